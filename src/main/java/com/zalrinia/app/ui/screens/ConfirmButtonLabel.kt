/*
 * Labels the confirmation dialog's button from the pending action string.
 */
package com.zalrinia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Any string other than "found" yields "Delete".
 */
@Composable
fun RowScope.ConfirmButtonLabel(what: String) =
    Text(if (what == "found") "Mark found" else "Delete")

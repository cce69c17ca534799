/*
 * Button label whose text follows the shared deleting flag, which DeleteForeverAction sets true
 * before its work and false after it.
 */
package com.zalrinia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.DeleteButtonLabel(
    deleting: MutableState<Boolean>,
) {
    // Reading deleting.value here subscribes this label to that state, so the text swaps each time
    // the flag changes.
    Text(if (deleting.value) "Deleting…" else "Delete forever", color = danger)
}

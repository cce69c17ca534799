/*
 * Click handler that clears the sign-out confirmation flag without signing out.
 */
package com.zalrinia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissSignOutClick(
    private val confirmSignOut: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmSignOut.value = false
    }
}

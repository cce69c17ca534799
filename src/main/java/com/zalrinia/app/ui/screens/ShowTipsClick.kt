/*
 * Click handler that sets the shared tips flag to true.
 */
package com.zalrinia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowTipsClick(
    private val showTips: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showTips.value = true
    }
}

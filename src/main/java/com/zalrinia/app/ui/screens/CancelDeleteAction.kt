/*
 * Callback that sets the shared confirmDelete flag to false, the same reset DeleteForeverAction
 * makes once it finishes.
 */
package com.zalrinia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CancelDeleteAction(
    private val confirmDelete: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        confirmDelete.value = false
    }
}

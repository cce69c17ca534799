/*
 * Confirm handler for sign-out that closes the confirmation, then starts the suspending sign-out
 * sequence.
 */
package com.zalrinia.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SignOutClick(
    private val scope: CoroutineScope,
    private val confirmSignOut: MutableState<Boolean>,
    private val context: Context,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        confirmSignOut.value = false
        // invoke cannot suspend, so signOutAndLeave runs in a coroutine launched on scope.
        scope.launch { signOutAndLeave(context, navController) }
    }
}

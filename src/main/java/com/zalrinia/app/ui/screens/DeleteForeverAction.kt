package com.zalrinia.app.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.zalrinia.app.goFresh
import com.zalrinia.app.data.AccountDeletion
import com.zalrinia.app.data.Blocks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Deletes the account for good. On success the local block list is cleared
 *  and navigation starts fresh at sign-in; on failure the error is shown as
 *  the status. Either way the deleting flag is reset afterwards. */

internal class DeleteForeverAction(
    private val scope: CoroutineScope,
    private val deleting: MutableState<Boolean>,
    private val context: Context,
    private val navController: NavHostController,
    private val confirmDelete: MutableState<Boolean>,
    private val status: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // Set before launching so the label switches to "Deleting…" at once.
        deleting.value = true
        scope.launch {
            try {
                // A non-Activity context fails this cast inside the try, so it reaches the user as
                // the status message.
                AccountDeletion.deleteEverything(context as Activity)
                // Blocks are cleared only after deletion succeeds.
                Blocks.clear()
                confirmDelete.value = false
                navController.goFresh("sign_in")
            } catch (error: Exception) {
                status.value = "Couldn't finish deleting: ${error.message}"
                confirmDelete.value = false
            }
            deleting.value = false
        }
    }
}

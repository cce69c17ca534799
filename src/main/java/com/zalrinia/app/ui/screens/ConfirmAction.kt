package com.zalrinia.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.zalrinia.app.data.LostPost
import com.zalrinia.app.data.PostRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Closes the confirmation dialog and runs the confirmed "Mark found" / "Delete" action.
fun confirmAction(
    scope: CoroutineScope,
    confirm: MutableState<String?>,
    what: String,
    repository: PostRepository,
    post: LostPost,
    navController: NavHostController,
    message: MutableState<String?>,
    photo: MutableState<String?>,
    reloadKey: MutableIntState,
): () -> Unit = {
    confirm.value = null
    scope.launch { runConfirmedAction(what, repository, post, navController, message, photo, reloadKey) }
}

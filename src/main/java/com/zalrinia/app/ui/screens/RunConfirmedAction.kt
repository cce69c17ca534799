package com.zalrinia.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.zalrinia.app.data.LostPost
import com.zalrinia.app.data.PostRepository

// A confirmed "Mark found" / "Delete" action. Marking found stays here and reloads the post;
// deleting returns to the previous screen. On failure a readable message is shown.
suspend fun runConfirmedAction(
    what: String,
    repository: PostRepository,
    post: LostPost,
    navController: NavHostController,
    message: MutableState<String?>,
    photo: MutableState<String?>,
    reloadKey: MutableIntState,
) {
    try {
        // Any value other than "found" takes the delete path.
        if (what == "found") {
            repository.markFound(post)
            message.value = "Marked found. So glad!"
            // Clear the photo.
            photo.value = null
            reloadKey.intValue = reloadKey.intValue + 1 // reload the post
        } else {
            repository.delete(post)
            // Runs only after delete returns; on failure the screen stays open and shows the
            // message.
            navController.popBackStack()
        }
    } catch (e: Exception) {
        message.value = "Couldn't do that: ${e.message}"
    }
}

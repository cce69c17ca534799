package com.zalrinia.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zalrinia.app.data.LostPost
import com.zalrinia.app.data.PostRepository

// Keeps this post up through the repository; on success the post is reloaded, on failure the
// error is shown.
suspend fun keepPostUp(
    repository: PostRepository,
    post: LostPost,
    message: MutableState<String?>,
    reloadKey: MutableIntState,
) {
    runCatching { repository.keepUp(post.id) }
        .onSuccess {
            message.value = "Kept up for 14 more days."
            // Incrementing gives a new value on every success, so repeated keep-ups each change
            // the key.
            reloadKey.intValue = reloadKey.intValue + 1
        }
        .onFailure { message.value = "Couldn't update: ${it.message}" }
}

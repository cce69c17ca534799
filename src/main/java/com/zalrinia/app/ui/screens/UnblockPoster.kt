package com.zalrinia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zalrinia.app.data.Blocks
import com.zalrinia.app.data.LostPost

// Removes the block on the post's author; a failure is shown as an error.
suspend fun unblockPoster(post: LostPost, error: MutableState<String?>) {
    // On success the error is left as it was, not cleared.
    runCatching { Blocks.unblock(post.posterUid) }
        .onFailure { error.value = "Couldn't unblock: ${it.message}" }
}

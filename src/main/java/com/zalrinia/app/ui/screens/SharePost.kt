package com.zalrinia.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalrinia.app.data.LostPost

// Shares the post together with the current photo.
suspend fun sharePost(context: Context, post: LostPost, photo: MutableState<String?>) {
    // Passes the photo as it is at call time, which may be null.
    share(context, post, photo.value)
}

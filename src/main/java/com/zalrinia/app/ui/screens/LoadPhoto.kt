package com.zalrinia.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.zalrinia.app.util.Photos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the picked photo off the UI thread into the photo state.
internal suspend fun loadPhoto(
    context: Context,
    uri: Uri,
    photoState: MutableState<Bitmap?>,
) {
    // The read runs on the IO dispatcher, and its result replaces any earlier photo.
    photoState.value = withContext(Dispatchers.IO) { Photos.load(context, uri) }
}

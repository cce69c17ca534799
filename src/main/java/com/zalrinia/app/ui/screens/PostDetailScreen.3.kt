package com.zalrinia.app.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import com.zalrinia.app.data.LostPost
import com.zalrinia.app.data.PostKind
import com.zalrinia.app.util.Geo
import com.zalrinia.app.util.Photos
import com.zalrinia.app.util.TimeText
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun openMaps(context: Context, lat: Double, lng: Double, place: String) {
    // The place is encoded so commas or parentheses in it cannot break the query.
    val geo = Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(place)})")
    // If no maps app is installed this will throw; fall back to a normal browser link.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, geo)) }.onFailure {
        // If this also fails, the error is swallowed and nothing opens.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Geo.mapsUrl(lat, lng)))) }
    }
}

private suspend fun share(context: Context, post: LostPost, typedPhoto: String?) {
    // Only person posts get the 911 line; a lost pet does not.
    val type = when (post.postKind) {
        PostKind.CHILD -> "MISSING CHILD"
        PostKind.ADULT -> "MISSING PERSON"
        PostKind.PET -> "LOST PET"
    }
    val lines = buildString {
        append("$type: ${post.name}\n")
        append("Last seen ${TimeText.full(post.lastSeenAt)}")
        if (post.lastSeenPlace.isNotBlank()) append(" near ${post.lastSeenPlace}")
        append(".\n")
        if (post.description.isNotBlank()) append("${post.description}\n")
        if (post.contact.isNotBlank()) append("Contact: ${post.contact}\n")
        if (post.postKind.isPerson()) append("If you see them, call 911.\n")
        append("Map: ${Geo.mapsUrl(post.lat, post.lng)}\n")
        append("Shared from the Find Them app.")
    }
    val send = Intent(Intent.ACTION_SEND)
        .putExtra(Intent.EXTRA_TEXT, lines)
        .putExtra(Intent.EXTRA_SUBJECT, "$type: ${post.name}")

    // The photo the poster just attached (not yet saved) wins over the saved thumbnail;
    // without any photo the share goes out as text only.
    val bmp = withContext(Dispatchers.Default) { Photos.decode(typedPhoto ?: post.thumb) }

    if (bmp == null) {
        send.type = "text/plain"
        // NEW_TASK lets this start from a context that is not an Activity.
        context.startActivity(Intent.createChooser(send, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return
    }

    // Saved as a real file and handed over read-only through FileProvider, never a file:// URI.
    val file = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "shared")
        dir.mkdirs()
        // One file per post id, so sharing the same post again overwrites its image instead of
        // piling up copies.
        dir.resolve("missing-${post.id}.jpg").also { f ->
            FileOutputStream(f).use { out -> bmp.compress(Bitmap.CompressFormat.JPEG, 90, out) }
        }
    }
    // The provider registered under this authority must cover cacheDir/shared, or getUriForFile
    // throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
    send.type = "image/jpeg"
    send.putExtra(Intent.EXTRA_STREAM, uri)
    // Without this read grant the receiving app cannot open the content URI.
    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

package com.zalrinia.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/** Photos are kept in Firestore as base64 JPEG, small enough to fit in a document. */
object Photos {
    /** Reads a picked image, scaled down on the way in so a camera photo doesn't fill memory. */
    fun load(context: Context, uri: Uri): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 2048) sample *= 2
        context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }.getOrNull()

    /**
     * JPEG at most [maxSide] pixels on its longer side and [maxBytes] bytes (before base64): the
     * quality goes down first, then the size.
     */
    fun toBase64(bmp: Bitmap, maxSide: Int, maxBytes: Int): String {
        var side = maxSide
        while (true) {
            val scale = minOf(1f, side.toFloat() / maxOf(bmp.width, bmp.height))
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(bmp, (bmp.width * scale).roundToInt().coerceAtLeast(1), (bmp.height * scale).roundToInt().coerceAtLeast(1), true)
            } else bmp
            for (quality in intArrayOf(85, 70, 55, 40)) {
                val out = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
                if (out.size() <= maxBytes || side <= 64 && quality == 40) {
                    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                }
            }
            side = side * 3 / 4
        }
    }

    /** Null for a blank string (a found post's thumb) or anything that isn't an image. */
    fun decode(b64: String): Bitmap? {
        if (b64.isBlank()) return null
        return runCatching {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()
    }
}

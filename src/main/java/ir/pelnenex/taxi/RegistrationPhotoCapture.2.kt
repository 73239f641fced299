package ir.pelnenex.taxi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import kotlin.math.max

/**
 * Any failure is logged and yields null.
 */
private fun decodeRegistrationPhoto(
    context: Context,
    uri: Uri
): Bitmap? = runCatching {
    // The first pass reads only the size, without allocating pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, bounds)
    }
    require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Invalid camera image" }
    val options = BitmapFactory.Options().apply { inSampleSize = 1 }
    // Halves the resolution until the longer side is at most 1200: 4000 px ends with sample size 4
    // (1000 px).
    while (
        max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1_200
    ) options.inSampleSize *= 2
    context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, options)
    }?.let { applyExifRotation(context, uri, it) }
}.getOrElse {
    Log.w("PelnenexCameraPreview", "Preview failed: ${it.javaClass.simpleName}")
    null
}

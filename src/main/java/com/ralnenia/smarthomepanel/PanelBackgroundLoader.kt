/*
 * Produces the panel background bitmap: a built-in resource wins, otherwise the URI is decoded
 * with downscaling, and when neither yields an image the default wallpaper is decoded instead. As
 * a side effect, the shared failed flag records whether a supplied URI failed to decode.
 */
package com.ralnenia.smarthomepanel

import android.content.Context
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max
import kotlin.jvm.internal.Ref

internal class PanelBackgroundLoader(
    private val builtinRes: Int?,
    private val resources: Resources,
    private val uri: String?,
    private val failed: Ref.BooleanRef,
    private val context: Context,
) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? {
        val decoded = if (builtinRes != null) {
            BitmapFactory.decodeResource(resources, builtinRes, BitmapFactory.Options().apply { inSampleSize = 1 })?.asImageBitmap()
        } else if (uri != null) {
            decodeUri(context, uri)
        } else {
            null
        }
        // True only when the URI was the chosen source and gave null; a failing built-in resource
        // or no source leaves it false.
        failed.element = uri != null && builtinRes == null && decoded == null
        // Fall back to the default wallpaper when nothing could be decoded.
        return decoded ?: BitmapFactory.decodeResource(resources, WallpaperCatalog.byId(null).imageResId, BitmapFactory.Options().apply { inSampleSize = 1 })?.asImageBitmap()
    }

    // Decodes the image at the given URI, downscaled so that neither side exceeds 2800 px.
    private fun decodeUri(context: Context, uri: String): ImageBitmap? = runCatching {
        // API 28+ scales inside the ImageDecoder header callback; older versions read bounds
        // first, then use a power-of-two sample size. Any exception becomes null.
        if (Build.VERSION.SDK_INT >= 28) {
            val source = ImageDecoder.createSource(context.contentResolver, Uri.parse(uri))
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                val largestSide = max(info.size.width, info.size.height)
                val targetSide = 2800
                // Example: 5600x3000 gives scale 2.0, so target 2800x1500; images already within
                // 2800 px keep their size.
                val scale = largestSide / targetSide.toDouble()
                if (scale > 1.0) decoder.setTargetSize((info.size.width / scale).toInt(), (info.size.height / scale).toInt())
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }.asImageBitmap()
        } else {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sampleSize = 1
            val targetSide = 2800
            // Example: width 6000 gives 3000 at sampleSize 2, still over 2800, so it ends at 4
            // (1500).
            while ((bounds.outWidth / sampleSize) > targetSide || (bounds.outHeight / sampleSize) > targetSide) sampleSize *= 2
            context.contentResolver.openInputStream(Uri.parse(uri))?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            }?.asImageBitmap()
        }
    }.getOrNull()
}

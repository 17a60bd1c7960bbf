/*
 * Decodes the panel icon atlas bitmap once and caches it. The lock keeps concurrent first calls
 * from decoding twice, and later calls return the cached instance.
 */
package com.ralnenia.smarthomepanel

import android.content.res.Resources
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal object IconAtlas {
    var bitmap: ImageBitmap? = null

    fun load(resources: Resources): ImageBitmap {
        return synchronized(this) {
            bitmap ?: BitmapFactory.decodeResource(resources, R.drawable.panel_icon_atlas)
                .asImageBitmap()
                .also { bitmap = it }
        }
    }
}

package com.ralnenia.smarthomepanel

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap

// Backdrop shared with the glass tiles. `bounds` is the root-coordinate rectangle
// that `image` covers, so glass tiles can crop the slice matching their own position
// without knowing the layout. `dim` is the alpha of the black overlay drawn over it.
internal data class GlassBackdrop(
    val image: ImageBitmap? = null,
    val bounds: Rect = Rect.Zero,
    val dim: Float = 0f,
)

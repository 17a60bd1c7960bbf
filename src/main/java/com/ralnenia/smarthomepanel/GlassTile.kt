/*
 * Renders a frosted-glass tile over a backdrop image supplied through a composition local. After
 * layout the tile stores its root bounds, and together with the backdrop's bounds they select a
 * source rectangle through glassCrop. The brightness sampling and the blurred Canvas both reuse
 * that rectangle. Because the stored bounds start empty, the first frame draws no backdrop until
 * positioning updates the state and triggers recomposition. The tint's opacity is then derived
 * from the blur setting, the sampled brightness and the Android version.
 */
package com.ralnenia.smarthomepanel

import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.max

/**
 * The default backdrop has a null image, so a tile with no provider above it skips the image and
 * gets brightness 0.
 */
internal val LocalGlassBackdrop: ProvidableCompositionLocal<GlassBackdrop> = compositionLocalOf { GlassBackdrop() }

// Frosted-glass tile: draws the blurred slice of the shared backdrop image that lies
// behind it, then a dark tint whose opacity follows the blur strength and the sampled
// brightness of that slice, a faint light gradient, the content and a hairline border.
@Composable
internal fun GlassTile(
    modifier: Modifier,
    cornerRadius: Dp,
    blurStrength: Float,
    content: @Composable BoxScope.() -> Unit,
) {
    val backdrop = LocalGlassBackdrop.current
    // Starts as Rect.Zero, which makes tileCrop return null until onGloballyPositioned reports
    // real bounds.
    var tileBounds by remember { mutableStateOf(Rect.Zero) }
    val shape = RoundedCornerShape(cornerRadius)
    // Maps the clamped range 0.15..0.9 onto 0..1; for example, 0.5 gives 0.35 / 0.75 ≈ 0.467.
    val strength = ((blurStrength.coerceIn(0.15f, 0.9f) - 0.15f) / 0.75f)
    // Blur runs from 8 dp at strength 0 to 30 dp at strength 1; 0.467 gives about 18.3 dp.
    val blurRadius = Dp(22f * strength + 8f)

    fun tileCrop(): ImageCrop? {
        val image = backdrop.image ?: return null
        val bounds = backdrop.bounds
        // Zero-sized backdrop or tile bounds would give an empty or undefined crop, so no crop is
        // produced.
        if (bounds.width <= 0f || bounds.height <= 0f || tileBounds.width <= 0f || tileBounds.height <= 0f) return null
        // The tile's offset is passed relative to the backdrop's bounds, not the root, because the
        // image covers only those bounds.
        return glassCrop(
            image.width,
            image.height,
            bounds.width,
            bounds.height,
            tileBounds.left - bounds.left,
            tileBounds.top - bounds.top,
            tileBounds.width,
            tileBounds.height,
        )
    }

    // Recomputed only when the image, its bounds or this tile's bounds change, not on every
    // recomposition.
    val crop = remember(backdrop.image, backdrop.bounds, tileBounds) { tileCrop() }
    // Average luminance of a 5x5 grid of samples over the crop, reduced by the dim overlay.
    val brightness = remember(backdrop.image, crop, backdrop.dim) {
        val image = backdrop.image ?: return@remember 0f
        val sourceCrop = crop ?: return@remember 0f
        // If reading pixels throws, brightness falls back to 0.4 instead of failing composition.
        runCatching {
            val bitmap = image.asAndroidBitmap()
            val columns = 5
            val rows = 5
            var total = 0f
            for (row in 0 until rows) {
                for (column in 0 until columns) {
                    // Samples sit at cell centres, the fractions 0.1, 0.3, 0.5, 0.7 and 0.9 of
                    // (width - 1); a crop at x=100 with width 201 samples x = 120, 160, 200, 240
                    // and 280.
                    val x = (sourceCrop.x + (sourceCrop.width - 1) * (column + .5f) / columns)
                        .toInt().coerceIn(0, bitmap.width - 1)
                    val y = (sourceCrop.y + (sourceCrop.height - 1) * (row + .5f) / rows)
                        .toInt().coerceIn(0, bitmap.height - 1)
                    total += Color(bitmap.getPixel(x, y)).luminance()
                }
            }
            // An average of 0.6 under dim 0.25 yields 0.45.
            total / (columns * rows) * (1f - backdrop.dim)
        }.getOrDefault(0.4f)
    }
    // Takes the larger of a strength term (0.22..0.82) and a brightness term (0.22..0.55,
    // saturating at brightness 0.61). With strength 0.467 and brightness 0.45, this is max(0.50,
    // 0.433) = 0.50.
    val baseOpacity = max(strength * 0.6f + 0.22f, ((brightness - 0.16f) / 0.45f).coerceIn(0f, 1f) * 0.33f + 0.22f)
    // Modifier.blur has no effect before Android 12, so older devices get a tint of at least 0.6
    // to hide the sharp image.
    val milkyOpacity = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        max(baseOpacity, 0.6f)
    } else {
        baseOpacity
    }

    // Bounds are recorded before shadow and clip, and shadow comes before clip so the shadow is
    // not clipped away.
    Box(
        modifier
            .onGloballyPositioned { tileBounds = it.boundsInRoot() }
            .shadow(Dp(3f), shape, ambientColor = Color.Black.copy(alpha = 0.22f), spotColor = Color.Black.copy(alpha = 0.35f))
            .clip(shape),
    ) {
        // Blurred crop of the backdrop under this tile, darkened by the backdrop's dim.
        Canvas(
            Modifier
                .matchParentSize()
                .blur(blurRadius, BlurredEdgeTreatment.Rectangle),
        ) {
            val image = backdrop.image
            val sourceCrop = crop
            if (image != null && sourceCrop != null) {
                // The crop is stretched to the tile size with truncated pixel dimensions.
                drawImage(
                    image = image,
                    srcOffset = IntOffset(sourceCrop.x, sourceCrop.y),
                    srcSize = IntSize(sourceCrop.width, sourceCrop.height),
                    dstSize = IntSize(size.width.toInt(), size.height.toInt()),
                    filterQuality = FilterQuality.High,
                )
                // The dim overlay is drawn inside the blurred Canvas and only when an image
                // exists.
                drawRect(color = Color.Black.copy(alpha = backdrop.dim))
            }
        }
        Box(
            Modifier
                .matchParentSize()
                .background(Color(0xFF191A18).copy(alpha = milkyOpacity)),
        )
        // Edge lighting, upper-left heaviest. Kept faint: this is glass, not a card.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color.White.copy(alpha = 0.085f - strength * 0.03f),
                            Color.White.copy(alpha = 0.018f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.10f),
                        ),
                    ),
                ),
        )
        // Content is drawn above the tint and gradient but below the border, so the hairline stays
        // on top.
        content()
        // Hairline gradient edge.
        Box(
            Modifier.matchParentSize().border(
                Dp(0.75f),
                Brush.linearGradient(
                    listOf(
                        Color.White.copy(alpha = 0.23f),
                        gold.copy(alpha = 0.16f),
                        Color.White.copy(alpha = 0.045f),
                        white.copy(alpha = 0.14f),
                    ),
                ),
                shape,
            ),
        )
    }
}

package com.ralnenia.smarthomepanel

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

// Splits `available` height between category tiles, room tiles and the gaps
// between rows (at most 12 per gap).
internal fun dashboardHeights(
    available: Float,
    hasCategories: Boolean,
    categoryRows: Int = 1,
    roomRows: Int = 1,
): DashboardHeights {
    // Negative space is treated as zero, so every height returned is non-negative.
    val pool = available.coerceAtLeast(0f)
    val cRows = if (hasCategories) categoryRows.coerceAtLeast(1) else 0
    val roomCount = roomRows.coerceAtLeast(1)
    val totalTiles = cRows + roomCount
    // One gap sits between each pair of adjacent rows, capped at 12. With 300 available and 2 rows
    // this gives min(12, 300) = 12. A single row has no gap.
    val row = if (totalTiles > 1) minOf(12f, pool / (totalTiles - 1)) else 0f

    if (cRows == 0) {
        // Without categories, the room height is capped at 240 rather than 220.
        val room = ((pool - row * (roomCount - 1)).coerceAtLeast(0f) / roomCount).coerceAtMost(240f)
        return DashboardHeights(0f, room, row)
    }

    val even = pool / cRows
    // Category rows take about 22% of the pool, held to 52..92 each but never more than an even
    // share. Example: 300 with 1 category row gives 66.
    val quietCategoryTileHeight = ((pool * 0.22f) / cRows).coerceIn(minOf(52f, even), minOf(92f, even))
    // Rooms split what remains after category tiles and every gap. Example: (300 - 66 - 12) / 1 =
    // 222, capped to 220.
    val room = ((pool - quietCategoryTileHeight * cRows - row * (totalTiles - 1)).coerceAtLeast(0f) / roomCount).coerceAtMost(220f)
    return DashboardHeights(quietCategoryTileHeight, room, row)
}

internal fun saverShift(elapsedMillis: Long): PixelShift {
    // The x offset repeats every 90 s with amplitude 18. The y offset repeats every 130 s with
    // amplitude 12. The two periods differ, so the path slowly drifts rather than looping quickly.
    val angle = elapsedMillis * 2.0 * Math.PI
    return PixelShift(
        (18 * sin(angle / 90_000.0)).toFloat(),
        (12 * sin(angle / 130_000.0)).toFloat(),
    )
}

/**
 * Zoom factor so a shifted image still covers the extent with a 2-unit margin per side. It is
 * never below 1.04. Example: extent 500, shift 18 gives 40 / 500 + 1 = 1.08.
 */
internal fun overscan(extent: Float, maxShift: Float): Float =
    max(1.04f, ((maxShift + 2f) * 2f) / extent.coerceAtLeast(1f) + 1f)



// Maps a screen rectangle to the matching region of an image drawn center-cropped
// over the screen, slightly zoomed in by `focus`.
internal fun glassCrop(
    imageWidth: Int, imageHeight: Int, screenWidth: Float, screenHeight: Float,
    left: Float, top: Float, width: Float, height: Float,
): ImageCrop {
    // Zero sizes would divide by zero below, so they fail fast here.
    require(imageWidth > 0 && imageHeight > 0 && screenWidth > 0f && screenHeight > 0f && width > 0f && height > 0f)
    val scale = maxOf(screenWidth / imageWidth, screenHeight / imageHeight)
    val focus = 1.025f
    // Dividing by focus shrinks the source region so it matches the 2.5% zoom.
    val cropWidth = ((width / scale) / focus).roundToInt().coerceIn(1, imageWidth)
    val cropHeight = ((height / scale) / focus).roundToInt().coerceIn(1, imageHeight)
    // The rectangle centre is converted to image pixels, then clamped so the crop stays inside the
    // image.
    val cropX = (((left + width / 2f) - (screenWidth - imageWidth * scale) / 2f) / scale - cropWidth / 2f)
        .roundToInt().coerceIn(0, imageWidth - cropWidth)
    val cropY = (((top + height / 2f) - (screenHeight - imageHeight * scale) / 2f) / scale - cropHeight / 2f)
        .roundToInt().coerceIn(0, imageHeight - cropHeight)
    return ImageCrop(cropX, cropY, cropWidth, cropHeight)
}

// Candidate components for a saved "package/activity" value: the canonical component
// of the same package, an exact live match, other live components of that package,
// then the saved value itself. Empty when the saved value has no package part.
internal fun launchComponentOrder(saved: String, canonical: String?, live: List<String>): List<String> {
    // Example: saved "a/X", canonical "a/Y", live ["a/Z", "a/X", "b/Q"] gives ["a/Y", "a/X",
    // "a/Z"]. A canonical value from another package is dropped.
    if (!saved.contains('/') || saved.substringBefore('/').isBlank()) return emptyList()
    val packageName = saved.substringBefore('/')
    val packageCandidates = live.filter { '/' in it && it.substringBefore('/') == packageName }
    return (listOfNotNull(canonical?.takeIf { '/' in it && it.substringBefore('/') == packageName }) +
        packageCandidates.filter { it == saved } + packageCandidates + saved).distinct()
}

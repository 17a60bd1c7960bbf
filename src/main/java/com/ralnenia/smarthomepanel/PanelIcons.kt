/*
 * Draws the panel's icons in Compose: a brand frame cut from a bitmap atlas, weather pictograms
 * painted from vector shapes, and the launcher icons of installed activities. BrandIcon and
 * InstalledIcon load their bitmaps off the main thread inside LaunchedEffect, keep them in
 * remembered state, and draw nothing until the bitmap arrives. A weather code goes through
 * novaWeatherKind to become a NovaWeatherKind, and NovaWeatherSymbol turns that kind into shapes
 * placed at fractions of the canvas size.
 */
package com.ralnenia.smarthomepanel

import android.content.ComponentName
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Draws frame [index] of the brand atlas. */
@Composable
fun BrandIcon(index: Int, modifier: Modifier) {
    // The effect is keyed on this Resources object, so a new Resources instance reloads the atlas.
    val resources = LocalContext.current.resources
    // The state is not keyed, so the previous atlas stays visible while a reload runs; null means
    // nothing has loaded yet.
    val atlas = remember { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(resources) {
        // IconAtlas.load runs on the IO dispatcher; writing its result to state triggers
        // recomposition and a redraw of the Canvas.
        atlas.value = withContext(Dispatchers.IO) { IconAtlas.load(resources) }
    }
    // Each entry holds the x, y, width and height of a source rectangle in the atlas; index must
    // be 0 to 4, or frames[index] throws IndexOutOfBoundsException.
    val frames = listOf(
        intArrayOf(149, 634, 139, 140),
        intArrayOf(437, 639, 140, 140),
        intArrayOf(723, 639, 140, 140),
        intArrayOf(1005, 631, 141, 145),
        intArrayOf(1300, 639, 141, 140),
    )
    Canvas(modifier.clip(RoundedCornerShape(27))) {
        // Until the atlas loads the canvas draws nothing, but it still takes its layout space.
        val image = atlas.value ?: return@Canvas
        val frame = frames[index]
        // The source rectangle is stretched over the whole canvas, so a 139 by 140 frame on a 40
        // by 60 canvas is distorted rather than letterboxed.
        drawImage(
            image = image,
            srcOffset = IntOffset(frame[0], frame[1]),
            srcSize = IntSize(frame[2], frame[3]),
            dstSize = IntSize(size.width.toInt(), size.height.toInt()),
            filterQuality = FilterQuality.High,
        )
    }
}

/** WMO weather code → icon kind; at night, a moon instead of the sun. */
internal fun novaWeatherKind(code: Int?, isDay: Boolean? = null): NovaWeatherKind = when (code) {
    // A missing code yields UNKNOWN, which draws a plain ring instead of weather.
    null -> NovaWeatherKind.UNKNOWN
    // Only an explicit false switches to night; a null isDay is drawn as day.
    0 -> if (isDay == false) NovaWeatherKind.MOON else NovaWeatherKind.SUN
    // For example, code 2 with isDay false gives MOON_CLOUD, and with isDay null it gives PARTLY.
    1, 2 -> if (isDay == false) NovaWeatherKind.MOON_CLOUD else NovaWeatherKind.PARTLY
    3 -> NovaWeatherKind.CLOUDY
    45, 48 -> NovaWeatherKind.FOG
    51, 53, 55, 56, 57 -> NovaWeatherKind.DRIZZLE
    61, 63, 65, 66, 67, 80, 81, 82 -> NovaWeatherKind.RAIN
    71, 73, 75, 77, 85, 86 -> NovaWeatherKind.SNOW
    // Codes not listed here, for example 4 or 100, fall through to CLOUDY through the else branch.
    95, 96, 99 -> NovaWeatherKind.STORM
    else -> NovaWeatherKind.CLOUDY
}

/** Weather icon for a WMO code. */
@Composable
fun WeatherSymbol(code: Int?, modifier: Modifier, isDay: Boolean? = null) {
    // Maps the code and day flag to a kind, then leaves all drawing to NovaWeatherSymbol.
    NovaWeatherSymbol(novaWeatherKind(code, isDay), modifier)
}

/** Draws the weather icon of [kind] on a Canvas. */
@Composable
internal fun NovaWeatherSymbol(kind: NovaWeatherKind, modifier: Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // All geometry is given in fractions: px scales by width and py by height, so on a
        // non-square canvas radii follow the width while vertical positions follow the height.
        fun px(f: Float) = w * f
        fun py(f: Float) = h * f

        // The gradient center is fixed at (0.5w, 0.42h) with radius 0.62w, wherever the glow
        // circle itself is drawn.
        val glow = Brush.radialGradient(listOf(Color(0xFFF6DFAE).copy(alpha = 0.55f), Color.Transparent), Offset(px(0.5f), py(0.42f)), px(0.62f))
        val ink = Color(0xFFE8C68C)
        val cloudHi = Color(0xFFF3E9D4)
        val cloudTop = Color(0xFFEFE6D2)
        val cloudShade = Color(0xFFB9AC93)
        // The fill fades from cloudTop at 0.30h to cloudShade at 0.80h, whatever the cloud's
        // position.
        val cloudFill = Brush.verticalGradient(listOf(cloudTop, cloudShade), startY = py(0.30f), endY = py(0.80f))

        // Cloud: three lobes on a rounded base.
        fun cloud(cx: Float, cy: Float, s: Float, fill: Brush = cloudFill) {
            // s scales the lobe radii and the base width, but not the base height or the offsets
            // between lobes; the lobes are drawn first, then the base, then the outline on top.
            // With s = 0.8 the middle lobe radius is 0.168w.
            drawCircle(fill, px(0.17f) * s, Offset(px(cx), py(cy)))
            drawCircle(fill, px(0.21f) * s, Offset(px(cx + 0.13f), py(cy - 0.05f)))
            drawCircle(fill, px(0.15f) * s, Offset(px(cx + 0.28f), py(cy + 0.02f)))
            drawRoundRect(fill, Offset(px(cx - 0.15f), py(cy)), Size(px(0.55f) * s, py(0.17f)), CornerRadius(w * 0.08f))
            // Soft outline over the largest lobe.
            drawCircle(ink.copy(alpha = 0.25f), px(0.21f) * s, Offset(px(cx + 0.13f), py(cy - 0.05f)), style = Stroke(w * 0.014f))
        }

        fun sunDisc(cx: Float, cy: Float, r: Float) {
            // The glow is drawn first at 2.4 times the disc radius, so the disc and its outline
            // paint over its center.
            drawCircle(glow, px(r) * 2.4f, Offset(px(cx), py(cy)))
            drawCircle(Brush.radialGradient(listOf(Color(0xFFFFF2C9), Color(0xFFDA9E43)), Offset(px(cx), py(cy)), px(r)), px(r), Offset(px(cx), py(cy)))
            drawCircle(ink.copy(alpha = 0.85f), px(r), Offset(px(cx), py(cy)), style = Stroke(w * 0.022f))
        }
        fun rays(cx: Float, cy: Float, r: Float, count: Int, inner: Float, outer: Float) {
            repeat(count) { i ->
                val a = (2 * Math.PI * i / count) - Math.PI / 2
                // The angle starts at minus pi/2, which points straight up on screen because y
                // grows downward, and steps by 2pi/count; with count 8 the rays sit every 45
                // degrees.
                val cxx = px(cx).toDouble(); val cyy = py(cy).toDouble()
                // Rays run from r plus inner to r plus outer from the center; for SUN that is
                // 0.30w to 0.39w.
                val rIn = (px(r) + px(inner)).toDouble()
                val rOut = (px(r) + px(outer)).toDouble()
                val x1 = cxx + Math.cos(a) * rIn
                val y1 = cyy + Math.sin(a) * rIn
                val x2 = cxx + Math.cos(a) * rOut
                val y2 = cyy + Math.sin(a) * rOut
                drawLine(ink, Offset(x1.toFloat(), y1.toFloat()), Offset(x2.toFloat(), y2.toFloat()), strokeWidth = w * 0.028f, cap = StrokeCap.Round)
            }
        }
        fun moon(cx: Float, cy: Float, r: Float) {
            drawCircle(glow, px(r) * 2.2f, Offset(px(cx), py(cy)))
            // Crescent: a circle cut by one shifted to the right.
            val path = Path().apply {
                // The first arc sweeps 280 degrees of the full circle from 110 degrees. The second
                // arc, on a smaller box shifted right and up, runs back with a negative sweep, so
                // the closed path is the crescent between the two arcs.
                arcTo(Rect(Offset(px(cx) - px(r), py(cy) - px(r)), Offset(px(cx) + px(r), py(cy) + px(r))), 110f, 280f, false)
                arcTo(Rect(Offset(px(cx) - px(r) * 0.45f, py(cy) - px(r)), Offset(px(cx) + px(r) * 0.95f, py(cy) + px(r) * 0.55f)), 293f, -253f, false)
                close()
            }
            drawPath(path, Brush.radialGradient(listOf(Color(0xFFFFF2C9), Color(0xFFD8A756)), Offset(px(cx), py(cy)), px(r)))
            drawPath(path, ink.copy(alpha = 0.6f), style = Stroke(w * 0.016f))
            // Little stars
            listOf(0.18f to 0.10f, 0.30f to -0.08f, 0.10f to -0.22f).forEach { (dx, dy) ->
                val c = Offset(px(cx + dx), py(cy + dy))
                // Each star is a plus sign with half-length 0.03w, placed at an offset from the
                // moon center and drawn after the crescent.
                val s = px(0.03f)
                drawLine(cloudHi, c - Offset(s, 0f), c + Offset(s, 0f), strokeWidth = w * 0.014f, cap = StrokeCap.Round)
                drawLine(cloudHi, c - Offset(0f, s), c + Offset(0f, s), strokeWidth = w * 0.014f, cap = StrokeCap.Round)
            }
        }

        // Items are spaced 0.18w apart starting at x = 0.32w, so three items land at 0.32, 0.50
        // and 0.68 of the width, and two at 0.32 and 0.50.
        fun drops(count: Int, snow: Boolean) {
            repeat(count) { i ->
                val x = px(0.32f + i * 0.18f)
                if (snow) {
                    val c = Offset(x, py(0.88f))
                    val r = px(0.045f)
                    // A snowflake is a plus with half-length 0.045w combined with a diagonal cross
                    // of 0.032w, centered at 0.88h.
                    drawLine(cloudHi, c - Offset(r, 0f), c + Offset(r, 0f), strokeWidth = w * 0.02f, cap = StrokeCap.Round)
                    drawLine(cloudHi, c - Offset(0f, r), c + Offset(0f, r), strokeWidth = w * 0.02f, cap = StrokeCap.Round)
                    val d = px(0.032f)
                    drawLine(cloudHi, c - Offset(d, d), c + Offset(d, d), strokeWidth = w * 0.018f, cap = StrokeCap.Round)
                    drawLine(cloudHi, c - Offset(d, -d), c + Offset(d, -d), strokeWidth = w * 0.018f, cap = StrokeCap.Round)
                } else {
                    val drop = px(0.012f)
                    // Each raindrop is a short line that leans left as it falls, from 0.80h to
                    // 0.95h.
                    drawLine(ink, Offset(x + drop, py(0.80f)), Offset(x - drop, py(0.95f)), strokeWidth = w * 0.03f, cap = StrokeCap.Round)
                }
            }
        }

        // Within each branch, later shapes cover earlier ones; in PARTLY and MOON_CLOUD, for
        // example, the cloud covers part of the sun or moon.
        when (kind) {
            NovaWeatherKind.SUN -> { sunDisc(0.5f, 0.46f, 0.22f); rays(0.5f, 0.46f, 0.22f, 8, 0.08f, 0.17f) }
            NovaWeatherKind.MOON -> moon(0.5f, 0.46f, 0.20f)
            NovaWeatherKind.PARTLY -> { sunDisc(cx = 0.38f, cy = 0.36f, r = 0.17f); rays(0.38f, 0.36f, 0.17f, 7, 0.06f, 0.13f); cloud(0.50f, 0.62f, 0.95f) }
            NovaWeatherKind.MOON_CLOUD -> { moon(cx = 0.36f, cy = 0.36f, r = 0.15f); cloud(0.55f, 0.62f, 0.95f) }
            // The back cloud is smaller and 75 percent opaque, and it is drawn first so the full
            // cloud in front overlaps it.
            NovaWeatherKind.CLOUDY -> { cloud(0.38f, 0.50f, 0.8f, Brush.verticalGradient(listOf(cloudTop.copy(alpha = 0.75f), cloudShade.copy(alpha = 0.75f)), startY = py(0.30f), endY = py(0.80f))); cloud(0.55f, 0.66f, 1f) }
            // Four bars sit at 0.34, 0.46, 0.58 and 0.70 of the height, and their alpha fades from
            // 0.85 to 0.55.
            NovaWeatherKind.FOG -> repeat(4) { row ->
                drawRoundRect(
                    Brush.horizontalGradient(listOf(Color.Transparent, cloudHi.copy(alpha = 0.85f - row * 0.10f), Color.Transparent)),
                    Offset(px(0.20f), py(0.34f + row * 0.12f)),
                    Size(px(0.60f), h * 0.05f),
                    CornerRadius(w * 0.03f),
                )
            }
            NovaWeatherKind.DRIZZLE -> { cloud(0.5f, 0.48f, 1f); drops(2, snow = false) }
            NovaWeatherKind.RAIN -> { cloud(0.5f, 0.46f, 1f); drops(3, snow = false) }
            NovaWeatherKind.SNOW -> { cloud(0.5f, 0.46f, 1f); drops(3, snow = true) }
            // The cloud sits higher than in RAIN so the bolt below it, which reaches 0.95h, stays
            // inside the canvas.
            NovaWeatherKind.STORM -> { cloud(0.5f, 0.42f, 1f)
                val bolt = Path().apply { moveTo(px(0.52f), py(0.60f)); lineTo(px(0.40f), py(0.78f)); lineTo(px(0.50f), py(0.78f)); lineTo(px(0.42f), py(0.95f)); lineTo(px(0.62f), py(0.72f)); lineTo(px(0.52f), py(0.72f)); close() }
                drawPath(bolt, Brush.linearGradient(listOf(Color(0xFFFFE9A8), ink)))
            }
            // Each of the three rows shifts 0.04w to the left and grows 0.06w wider, so the rows
            // start at 0.24, 0.20 and 0.16 of the width.
            NovaWeatherKind.WIND -> repeat(3) { row ->
                drawRoundRect(
                    Brush.horizontalGradient(listOf(Color.Transparent, cloudHi.copy(alpha = 0.9f - row * 0.12f), Color.Transparent)),
                    Offset(px(0.24f - row * 0.04f), py(0.40f + row * 0.12f)),
                    Size(px(0.55f + row * 0.06f), h * 0.05f),
                    CornerRadius(w * 0.03f),
                )
            }
            NovaWeatherKind.UNKNOWN -> drawCircle(gold.copy(alpha = 0.45f), px(0.22f), Offset(px(0.5f), py(0.5f)), style = Stroke(w * 0.035f))
        }
    }
}

/** Icon of the activity named by component; draws nothing if it cannot be loaded. */
@Composable
fun InstalledIcon(component: String, modifier: Modifier, tinted: Boolean = false) {
    val context = LocalContext.current
    // The state is keyed on component, so a new component resets the icon to null and shows
    // nothing until the new icon loads.
    val icon = remember(component) {
        mutableStateOf<ImageBitmap?>(null)
    }
    LaunchedEffect(component) {
        icon.value = withContext(Dispatchers.IO) {
            // Loading runs on IO; a string that ComponentName cannot parse, or any Throwable from
            // the package manager or the bitmap conversion, leaves the icon null.
            try {
                val cn = ComponentName.unflattenFromString(component) ?: return@withContext null
                val drawable = context.packageManager.getActivityIcon(cn)
                // The drawable is rasterized at 192 by 192 pixels, then ContentScale.Fit scales it
                // to the box.
                drawable.toBitmap(192, 192).asImageBitmap()
            } catch (_: Throwable) {
                null
            }
        }
    }
    // Each of the first three rows sets one output channel to a weighted sum of source red, green
    // and blue plus an offset, and the last row passes alpha through unchanged. The weights sum to
    // 1.00, 0.83 and 0.61, so a gray pixel keeps its red but loses blue, which gives a warm
    // single-hue image.
    val monochrome = ColorMatrix(floatArrayOf(
        0.30f, 0.59f, 0.11f, 0f, 12f,
        0.25f, 0.49f, 0.09f, 0f, 8f,
        0.18f, 0.36f, 0.07f, 0f, 4f,
        0f, 0f, 0f, 1f, 0f,
    ))
    Box(modifier.clip(RoundedCornerShape(24)), contentAlignment = Alignment.Center) {
        // With no bitmap, the clipped box stays empty.
        icon.value?.let { image ->
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                colorFilter = if (tinted) ColorFilter.colorMatrix(monochrome) else null,
            )
        }
    }
}

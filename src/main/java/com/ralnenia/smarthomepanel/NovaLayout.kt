package com.ralnenia.smarthomepanel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

const val DASHBOARD_SAFE_BOTTOM_DP = 16f
const val TOP_RIGHT_ACTIONS_WIDTH_DP = 168f
const val WEATHER_TO_ACTIONS_GAP_DP = 20f

internal fun novaHomeLayoutInfo(
    windowWidthDp: Float,
    windowHeightDp: Float
): NovaHomeLayoutInfo {
    // Breakpoints are checked widest first, so a window of exactly 900 dp falls into LARGE_TABLET
    // and anything under 700 dp falls into COMPACT_TABLET.
    val layoutMode = when {
        windowWidthDp >= 1200f -> NovaHomeLayoutMode.EXPANDED_TABLET
        windowWidthDp >= 900f -> NovaHomeLayoutMode.LARGE_TABLET
        windowWidthDp >= 700f -> NovaHomeLayoutMode.STANDARD_TABLET
        else -> NovaHomeLayoutMode.COMPACT_TABLET
    }
    // Scales are relative to a 570 dp tall reference panel.
    val heightScaleRaw = windowHeightDp / 570f
    // Font and padding share the raw height ratio but clamp it differently: a 450 dp window gives
    // 0.789, so fonts stay at 0.789 while padding is raised to 0.85.
    val fontScale = heightScaleRaw.coerceIn(0.78f, 1.15f)
    val paddingScale = heightScaleRaw.coerceIn(0.85f, 1.08f)
    val isLowHeight = windowHeightDp < 500f

    // This factor also shrinks the non-compact weather row and the moon rail and moon sizes on
    // short windows, so it affects more than haze.
    val hazeOpacityScale = if (isLowHeight) 0.82f else 1f
    val sideRailWidth =
        TOP_RIGHT_ACTIONS_WIDTH_DP.dp
    val dashboardHeight =
        (windowHeightDp - if (isLowHeight) 60f else 68f).dp
    val homeUsableHeight =
        dashboardHeight - DASHBOARD_SAFE_BOTTOM_DP.dp
    val weatherRowHeight =
        if (layoutMode == NovaHomeLayoutMode.COMPACT_TABLET) {
            if (isLowHeight) 120f.dp else 154f.dp
        } else {
            // With 540 dp of height this stays at 164 dp, but with 450 dp it drops to about 134.5
            // dp.
            164f.dp * hazeOpacityScale
        }
    // The clock row is never shorter than the weather row. At 570 dp tall it is about 53.6 + 84 +
    // 14, roughly 151.6 dp, so the 164 dp weather row wins.
    val clockRowHeight =
        maxOf(
            weatherRowHeight,
            ((if (isLowHeight) 0.115f else 0.094f) * windowHeightDp +
                (84f * fontScale).coerceIn(64f, 92f) + 14f).dp
        )
    // 240 dp are kept free below the clock row.
    val infoRowHeight =
        (homeUsableHeight - clockRowHeight - 240f.dp)
            .coerceAtLeast(
                if (layoutMode == NovaHomeLayoutMode.COMPACT_TABLET) {
                    // The floor keeps the info row visible when the other rows use up the height,
                    // which happens on every window under about 650 dp tall.
                    48f.dp
                } else {
                    64f.dp
                }
            )
    val moonRailWidth =
        if (layoutMode == NovaHomeLayoutMode.COMPACT_TABLET) {
            24f.dp
        } else {
            (36f * hazeOpacityScale).dp
        }
    val moonHeight =
        if (layoutMode == NovaHomeLayoutMode.COMPACT_TABLET) {
            40f.dp
        } else {
            (56f * hazeOpacityScale).dp
        }
    // No floor is applied, so windows narrower than 188 dp give a negative width. An 800 dp window
    // gives 612 dp.
    val actionSlotWidth =
        (windowWidthDp -
            TOP_RIGHT_ACTIONS_WIDTH_DP -
            WEATHER_TO_ACTIONS_GAP_DP)
            .dp
    val actionSlotGap =
        if (layoutMode == NovaHomeLayoutMode.COMPACT_TABLET) {
            10f.dp
        } else {
            12f.dp
        }
    // At 570 dp this is 64, and it is clamped to the range 46 to 76.
    val clockBottomInset =
        (64f * paddingScale).coerceIn(46f, 76f)
    val nextMetaAvailableHeightRatio =
        when (layoutMode) {
            NovaHomeLayoutMode.COMPACT_TABLET -> 0.44f
            NovaHomeLayoutMode.EXPANDED_TABLET -> 0.38f
            else -> 0.4f
        }
    // This repeats the factor used inside the clock row height, so change both together.
    val clockRowHeightRatio =
        if (isLowHeight) 0.115f else 0.094f
    val edgePaddingRatio =
        if (layoutMode == NovaHomeLayoutMode.COMPACT_TABLET) {
            0.04f
        } else {
            0.045f
        }
    val weatherMaxWidthRatio =
        if (layoutMode == NovaHomeLayoutMode.COMPACT_TABLET) {
            0.92f
        } else {
            0.89f
        }
    val nextCardMaxWidthRatio =
        if (layoutMode == NovaHomeLayoutMode.COMPACT_TABLET) {
            0.92f
        } else {
            0.89f
        }
    // This value is fixed and does not depend on the window size.
    val designEnvelopeWidth = 1600.dp
    val sectionSpacing = if (isLowHeight) 20f else 24f

    return NovaHomeLayoutInfo(
        windowWidthDp,
        windowHeightDp,
        layoutMode,
        fontScale,
        paddingScale,
        isLowHeight,
        moonRailWidth,
        moonHeight,
        clockRowHeight,
        infoRowHeight,
        sideRailWidth,
        actionSlotWidth,
        dashboardHeight,
        actionSlotGap,
        clockBottomInset,
        nextMetaAvailableHeightRatio,
        clockRowHeightRatio,
        edgePaddingRatio,
        weatherMaxWidthRatio,
        nextCardMaxWidthRatio,
        designEnvelopeWidth,
        sectionSpacing,
    )
}

@Composable
internal fun rememberNovaHomeLayoutInfo():
    NovaHomeLayoutInfo {
    val configuration = LocalConfiguration.current

    // The layout is recomputed only when the screen size in dp changes. Other configuration
    // changes reuse the cached value.
    return remember(
        configuration.screenWidthDp,
        configuration.screenHeightDp
    ) {
        novaHomeLayoutInfo(
            windowWidthDp = configuration.screenWidthDp.toFloat(),
            windowHeightDp = configuration.screenHeightDp.toFloat()
        )
    }
}

/** The dp size of [value] at the panel's [scale]. */
fun scaledDp(scale: Float, value: Float): Dp = (value * scale).dp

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
    // Text and clock share the raw height ratio but clamp it differently: a 450 dp window gives
    // 0.789, so text stays at 0.789 while the clock is raised to 0.85.
    val scale = heightScaleRaw.coerceIn(0.78f, 1.15f)
    val clockScale = heightScaleRaw.coerceIn(0.85f, 1.08f)
    val isLowHeight = windowHeightDp < 500f

    // This factor shrinks the non-compact weather row, the screen padding and the top offset on
    // short windows.
    val lowHeightScale = if (isLowHeight) 0.82f else 1f
    val reservedTopRightWidth =
        TOP_RIGHT_ACTIONS_WIDTH_DP.dp
    val bottomNavigationTop =
        (windowHeightDp - if (isLowHeight) 60f else 68f).dp
    val homeUsableHeight =
        bottomNavigationTop - DASHBOARD_SAFE_BOTTOM_DP.dp
    val weatherRowHeight =
        if (layoutMode == NovaHomeLayoutMode.COMPACT_TABLET) {
            if (isLowHeight) 120f.dp else 154f.dp
        } else {
            // With 540 dp of height this stays at 164 dp, but with 450 dp it drops to about 134.5
            // dp.
            164f.dp * lowHeightScale
        }
    // The dashboard never starts above the weather row's height. At 570 dp tall the clock row is
    // about 53.6 + 84 + 14, roughly 151.6 dp, so the 164 dp weather row wins.
    val dashboardTop =
        maxOf(
            weatherRowHeight,
            ((if (isLowHeight) 0.115f else 0.094f) * windowHeightDp +
                (84f * scale).coerceIn(64f, 92f) + 14f).dp
        )
    // 240 dp are kept free below the dashboard top.
    val dashboardBottomMargin =
        (homeUsableHeight - dashboardTop - 240f.dp)
            .coerceAtLeast(
                if (layoutMode == NovaHomeLayoutMode.COMPACT_TABLET) {
                    // The floor keeps a margin when the other rows use up the height, which
                    // happens on every window under about 650 dp tall.
                    48f.dp
                } else {
                    64f.dp
                }
            )
    val screenPadding =
        if (layoutMode == NovaHomeLayoutMode.COMPACT_TABLET) {
            24f.dp
        } else {
            (36f * lowHeightScale).dp
        }
    val topOffset =
        if (layoutMode == NovaHomeLayoutMode.COMPACT_TABLET) {
            40f.dp
        } else {
            (56f * lowHeightScale).dp
        }
    // No floor is applied, so windows narrower than 188 dp give a negative end. An 800 dp window
    // gives 612 dp.
    val weatherMaxEnd =
        (windowWidthDp -
            TOP_RIGHT_ACTIONS_WIDTH_DP -
            WEATHER_TO_ACTIONS_GAP_DP)
            .dp
    val cardGap =
        if (layoutMode == NovaHomeLayoutMode.COMPACT_TABLET) {
            10f.dp
        } else {
            12f.dp
        }
    // At 570 dp this is 64, and it is clamped to the range 46 to 76.
    val clockBaseSize =
        (64f * clockScale).coerceIn(46f, 76f)
    val weatherWidthFraction =
        when (layoutMode) {
            NovaHomeLayoutMode.COMPACT_TABLET -> 0.44f
            NovaHomeLayoutMode.EXPANDED_TABLET -> 0.38f
            else -> 0.4f
        }
    // This repeats the factor used inside the dashboard top, so change both together.
    val weatherTopFraction =
        if (isLowHeight) 0.115f else 0.094f
    val dashboardSideFraction =
        if (layoutMode == NovaHomeLayoutMode.COMPACT_TABLET) {
            0.04f
        } else {
            0.045f
        }
    val appsWidthFraction =
        if (layoutMode == NovaHomeLayoutMode.COMPACT_TABLET) {
            0.92f
        } else {
            0.89f
        }
    val scenariosWidthFraction =
        if (layoutMode == NovaHomeLayoutMode.COMPACT_TABLET) {
            0.92f
        } else {
            0.89f
        }
    // This value is fixed and does not depend on the window size.
    val contentMaxWidth = 1600.dp
    val maxTextSp = if (isLowHeight) 20f else 24f

    return NovaHomeLayoutInfo(
        windowWidthDp,
        windowHeightDp,
        layoutMode,
        scale,
        clockScale,
        isLowHeight,
        screenPadding,
        topOffset,
        dashboardTop,
        dashboardBottomMargin,
        reservedTopRightWidth,
        weatherMaxEnd,
        bottomNavigationTop,
        cardGap,
        clockBaseSize,
        weatherWidthFraction,
        weatherTopFraction,
        dashboardSideFraction,
        appsWidthFraction,
        scenariosWidthFraction,
        contentMaxWidth,
        maxTextSp,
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

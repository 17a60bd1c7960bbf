/*
 * Holds the sizes and fractions computed for one window, and derives column counts and dashboard
 * geometry from them. Column counts step up at 640, 900 and 1180dp of width. dashboardBottom comes
 * from dashboardHeight, and the navigation check reuses it.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal data class NovaHomeLayoutInfo(
    val windowWidthDp: Float,
    val windowHeightDp: Float,
    val layoutMode: NovaHomeLayoutMode,
    val scale: Float,
    val clockScale: Float,
    val isLowHeight: Boolean,
    val screenPadding: Dp,
    val topOffset: Dp,
    val dashboardTop: Dp,
    val dashboardBottomMargin: Dp,
    val reservedTopRightWidth: Dp,
    val weatherMaxEnd: Dp,
    val bottomNavigationTop: Dp,
    val cardGap: Dp,
    val clockBaseSize: Float,
    val weatherWidthFraction: Float,
    val weatherTopFraction: Float,
    val dashboardSideFraction: Float,
    val appsWidthFraction: Float,
    val scenariosWidthFraction: Float,
    val contentMaxWidth: Dp,
    val maxTextSp: Float
) {
    /**
     * At 900dp wide this gives 5 columns; below 640dp it falls back to 3.
     */
    val preferredDashboardColumns: Int
        get() = when {
            windowWidthDp >= 1180f -> 6
            windowWidthDp >= 900f -> 5
            windowWidthDp >= 640f -> 4
            else -> 3
        }

    /**
     * One column fewer than the dashboard in every width band, e.g. 4 at 900dp and 2 below 640dp.
     */
    val preferredScenarioColumns: Int
        get() = when {
            windowWidthDp >= 1180f -> 5
            windowWidthDp >= 900f -> 4
            windowWidthDp >= 640f -> 3
            else -> 2
        }

    val maxContentWidthFraction: Float
        get() = if (layoutMode == NovaHomeLayoutMode.EXPANDED_TABLET) 0.82f else 1f

    // Space between the dashboard top and the navigation bar, minus a gap, but never below 120dp.
    fun dashboardHeight(windowHeight: Dp): Dp {
        val gap = DASHBOARD_SAFE_BOTTOM_DP.dp
        return (bottomNavigationTop - dashboardTop - gap).coerceAtLeast(120.dp)
    }

    fun dashboardFits(windowHeight: Dp): Boolean = dashboardClearOfNavigation()

    val dashboardBottom: Dp
        get() = dashboardTop + dashboardHeight(windowHeightDp.dp)

    /**
     * The right edge plus the fixed gap must not pass the window width minus the reserved
     * top-right area.
     */
    fun weatherClearOfActions(weatherRight: Dp): Boolean {
        val rightReserve = WEATHER_TO_ACTIONS_GAP_DP.dp
        return weatherRight + rightReserve <= windowWidthDp.dp - reservedTopRightWidth
    }

    /**
     * Since dashboardHeight already subtracts this gap, this fails only when the 120dp floor
     * pushes the bottom past the navigation top.
     */
    fun dashboardClearOfNavigation(): Boolean {
        val gap = DASHBOARD_SAFE_BOTTOM_DP.dp
        return dashboardBottom + gap <= bottomNavigationTop
    }
}

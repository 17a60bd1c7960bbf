/*
 * Draws the content of one panel page, chosen by index into PanelPage.entries, from shared
 * MutableState holders passed in at construction. The home, apps and scenarios pages are placed
 * with absolute offsets worked out from the screen width and height (used as dp counts) and from
 * the NovaHomeLayoutInfo fractions. Composition reads each state's value, so a change to any
 * holder recomposes the page. Tap handlers do not navigate. They write flags or selections back
 * into those holders (settings, weatherDetails, editing, deviceSheet and others), so any reader of
 * the same holders sees the change. A title row is drawn after the page content.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own: every MutableState here is shared with the caller and is written only
 * from click handlers inside invoke, while width and height are raw numbers converted with .dp at
 * each use.
 */
internal class PanelPageContent(
    private val layout: NovaHomeLayoutInfo,
    private val width: Float,
    private val scale: Float,
    private val height: Float,
    private val home: HomeController,
    private val options: MutableState<PanelOptions>,
    private val city: MutableState<City?>,
    private val weather: MutableState<Weather?>,
    private val weatherError: MutableState<Boolean>,
    private val settings: MutableState<Boolean>,
    private val weatherDetails: MutableState<Boolean>,
    private val dashboardEditing: MutableState<Boolean>,
    private val displaySettings: MutableState<Boolean>,
    private val deviceOrigin: MutableState<Rect?>,
    private val deviceSheet: MutableState<Pair<String, String?>?>,
    private val tiles: MutableState<List<Tile>>,
    private val launch: (Tile) -> Unit,
    private val availableApps: MutableState<List<LaunchableApp>>,
    private val editing: MutableState<Int?>,
    private val missingApp: MutableState<Tile?>
) {
    @Composable
    operator fun invoke(
        pagerScope: PagerScope,
        pageIndex: Int
    ) {
        val page = PanelPage.entries[pageIndex]
        // Children are laid out from the top-left and positioned only by offset, so later children
        // draw over earlier ones; the title row, placed last, sits above the page content.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            when (page) {
                PanelPage.HOME -> {
                    if (options.value.showWeather) {
                        // Top edge is a share of the screen height, for example height 800 with a
                        // fraction of 0.1 gives 80dp.
                        val weatherTop = (height * layout.weatherTopFraction).dp
                        // Card height follows scale but is clamped: scale 0.5 gives 42dp, raised
                        // to 64dp; scale 1.2 gives 100.8dp, cut to 92dp.
                        val weatherHeight = (84 * layout.scale).dp.coerceIn(64.dp, 92.dp)
                        val preferredWeatherWidth = (width * layout.weatherWidthFraction).dp
                        // Capping the width at weatherMaxEnd minus 32% of the screen keeps the
                        // card's left edge at least 0.32 of the width from the left once it is
                        // aligned to weatherMaxEnd.
                        val maxWeatherWidth = layout.weatherMaxEnd - (0.32f * width).dp
                        // Worked case: width 1000, fraction 0.4 and weatherMaxEnd 900 give
                        // preferred 400dp and max 580dp, so the min is 400dp, which stays inside
                        // the 300dp to 580dp range.
                        val weatherWidth = minOf(preferredWeatherWidth, maxWeatherWidth)
                            .coerceIn((0.3f * width).dp.coerceAtLeast(180.dp), maxWeatherWidth)
                        // The card is right-aligned against weatherMaxEnd: the offset uses
                        // weatherMaxEnd minus weatherWidth, so a narrower card moves right and its
                        // right edge stays fixed.
                        val weatherModifier = Modifier
                            .offset(
                                layout.weatherMaxEnd - weatherWidth,
                                weatherTop
                            )
                            .size(weatherWidth, weatherHeight)
                        // This is remembered with no keys, so it is built once. It reads
                        // city.value when tapped rather than capturing the city of this
                        // composition, which keeps it from acting on a stale city after
                        // recomposition.
                        val weatherOnClick: () -> Unit = remember {
                            {
                                // Without a chosen city a tap opens settings so one can be picked;
                                // otherwise it opens the weather details.
                                if (city.value == null) {
                                    settings.value = true
                                } else {
                                    weatherDetails.value = true
                                }
                            }
                        }
                        WeatherCard(
                            city.value,
                            weather.value,
                            weatherError.value,
                            scale,
                            options.value.fahrenheit,
                            weatherModifier,
                            weatherOnClick
                        )
                    }
                    // Height is the gap between the dashboard top and the bottom navigation, less
                    // a fixed safe margin; below 120dp it is raised to 120dp, so the dashboard can
                    // then reach past bottomNavigationTop.
                    val dashboardHeight = layout.bottomNavigationTop - layout.dashboardTop - DASHBOARD_SAFE_BOTTOM_DP.dp
                    // Width is the screen width minus screenPadding on both sides, matching the
                    // left offset so the dashboard is centred.
                    val dashboardModifier = Modifier
                        .offset(
                            layout.screenPadding,
                            layout.dashboardTop
                        )
                        .width(width.dp - (layout.screenPadding * 2))
                        .height(dashboardHeight.coerceAtLeast(120.dp))
                    // Keyed on home so a new controller gets a new handler; snapshot is read at
                    // tap time, opening settings while no snapshot exists and display settings
                    // after.
                    val openHomeDashboardSettings: () -> Unit = remember(home) {
                        {
                            if (home.snapshot == null) {
                                settings.value = true
                            } else {
                                displaySettings.value = true
                            }
                        }
                    }
                    // Both string arguments are ignored; the lock is read when the long press
                    // happens, so locking later still blocks entering edit mode.
                    val startDashboardEditing: (String, String) -> Unit = remember {
                        { _: String, _: String ->
                            if (!options.value.locked) {
                                dashboardEditing.value = true
                            }
                        }
                    }
                    // The tapped bounds are stored before the sheet selection, so deviceOrigin is
                    // already set for any reader reacting to deviceSheet.
                    val openSmartDeviceSheet: (
                        String,
                        String?,
                        Rect
                    ) -> Unit = remember {
                        { title: String, roomId: String?, targetBounds: Rect ->
                            deviceOrigin.value = targetBounds
                            deviceSheet.value = title to roomId
                        }
                    }
                    HomeDashboard(
                        home = home,
                        options = options.value,
                        scale = scale,
                        editing = dashboardEditing.value,
                        modifier = dashboardModifier,
                        onOpenDisplay = openHomeDashboardSettings,
                        onLongClick = startDashboardEditing,
                        onOpen = openSmartDeviceSheet,
                        layout = layout
                    )
                }

                PanelPage.APPS -> {
                    // The apps width is a share of the screen capped at contentMaxWidth.
                    val effectiveContentWidth = (width * layout.appsWidthFraction).dp.coerceAtMost(layout.contentMaxWidth)
                    // A narrower grid is centred: width 1000 and content 800 give a 100dp start;
                    // otherwise the start is 5.5% of the width, 55dp here.
                    val appsStart = if (effectiveContentWidth < width.dp) (width.dp - effectiveContentWidth) / 2 else (width * 0.055f).dp
                    val appGrid = Modifier
                        .offset(appsStart, (height * 0.36f).dp)
                        .width(effectiveContentWidth)
                        .height((height * 0.28f).dp)
                    // Gap between tiles is 1.7% of the width, 17dp at width 1000.
                    val appGridArrangement = Arrangement.spacedBy((width * 0.017f).dp)
                    // Each tile has weight 1f, so tiles split the width left after gaps equally:
                    // 800dp with four tiles and three 17dp gaps gives 187.25dp each.
                    Row(appGrid, appGridArrangement, Alignment.Top) {
                        tiles.value.forEachIndexed { tileIndex, tile ->
                            val appTileModifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                            Box(appTileModifier, contentAlignment = Alignment.TopStart) {
                                // Computed during composition only to tell AppCard how to draw the
                                // tile.
                                val appInstalled = availableApps.value.any { it.component == tile.component }
                                // The keys leave out availableApps, so the installed check is
                                // repeated inside the handler to use the app list current at tap
                                // time instead of a captured result.
                                val handleAppTap: () -> Unit = remember(
                                    tile,
                                    tileIndex,
                                    launch
                                ) {
                                    {
                                        // An empty slot opens the editor for this index unless the
                                        // panel is locked; it never reaches the launch branch.
                                        if (tile.component == null) {
                                            if (!options.value.locked) {
                                                editing.value = tileIndex
                                            }
                                        } else if (availableApps.value.any { it.component == tile.component }) {
                                            launch(tile)
                                        } else {
                                            // A configured tile whose component is not among the
                                            // available apps is handed to missingApp instead of
                                            // being launched.
                                            missingApp.value = tile
                                        }
                                    }
                                }
                                // Long press opens the editor for any tile, empty or not, while
                                // unlocked; it captures only tileIndex and reads the lock at press
                                // time.
                                val handleAppLongPress: () -> Unit = remember(tileIndex) {
                                    {
                                        if (!options.value.locked) {
                                            editing.value = tileIndex
                                        }
                                    }
                                }
                                AppCard(
                                    tileIndex,
                                    tile,
                                    scale,
                                    options.value,
                                    Modifier.fillMaxSize(),
                                    appInstalled,
                                    handleAppTap,
                                    handleAppLongPress
                                )
                            }
                        }
                    }
                }

                PanelPage.SCENARIOS -> {
                    // Same sizing and centring rule as the apps page, using
                    // scenariosWidthFraction.
                    val effectiveContentWidth = (width * layout.scenariosWidthFraction).dp.coerceAtMost(layout.contentMaxWidth)
                    val scenariosStart = if (effectiveContentWidth < width.dp) (width.dp - effectiveContentWidth) / 2 else (width * 0.055f).dp
                    // The scenario area starts at 19% of the height and is 67% tall, so it ends at
                    // 86% of the screen height.
                    val scenarioPageModifier = Modifier
                        .offset(
                            scenariosStart,
                            (height * 0.19f).dp
                        )
                        .width(effectiveContentWidth)
                        .height((height * 0.67f).dp)
                    // Takes no keys because it only sets the shared settings flag.
                    val openScenarioSettings: () -> Unit = remember {
                        {
                            settings.value = true
                        }
                    }
                    ScenariosScreen(
                        controller = home,
                        options = options.value,
                        scale = scale,
                        modifier = scenarioPageModifier,
                        openSettings = openScenarioSettings,
                        columns = layout.preferredScenarioColumns
                    )
                }
            }
            // Title sits at screenPadding from the left and a fixed 28dp from the top on every
            // page.
            Row(
                modifier = Modifier.offset(
                    layout.screenPadding,
                    28.dp
                ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The home page uses HomeTitle built from the controller; other pages show plain
                // text.
                if (page == PanelPage.HOME) {
                    HomeTitle(
                        home,
                        scale
                    )
                } else {
                    Text(
                        text = when (page) {
                            // The apps page uses a fixed label here instead of its page title.
                            PanelPage.APPS -> "Приложения устройств"
                            else -> page.title
                        },
                        color = white,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

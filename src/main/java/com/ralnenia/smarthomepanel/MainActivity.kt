/*
 * Runs the whole panel UI in Compose. MainActivity tracks whether it is in the foreground and
 * hides the system bars on each resume. It themes the content and passes it to NovaEntry, which
 * shows the agreement screen until consent is stored and then shows a license-gated Panel. Panel
 * owns nearly all screen state: options, tiles, city, weather, pager page, dialogs, screen saver,
 * startup splash. It drives them with LaunchedEffects keyed on foreground and the relevant state,
 * so leaving the foreground stops polling and returning restarts it. A GlassBackdrop carrying the
 * loaded wallpaper, screen bounds and combined dim is provided to the glass tiles. Dialogs and
 * sheets are drawn after the main box, so they sit above it.
 */
package com.ralnenia.smarthomepanel

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import kotlin.math.abs
import android.graphics.BitmapFactory
import androidx.compose.animation.Crossfade
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.asImageBitmap
import java.time.Instant
import java.time.ZoneId
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.border
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.Dp
import kotlin.jvm.internal.Ref
import android.provider.Settings
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.material3.IconButton
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Single activity: the lifecycle flips the foreground flag, and Compose reacts to it.
 */
class MainActivity : ComponentActivity() {
    /**
     * Compose state, so each onResume/onPause recomposes NovaEntry and restarts every Panel effect
     * keyed on foreground; the private setter leaves it to the lifecycle methods below.
     */
    var foreground by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Dark scheme from panelColors, with rounded shapes stepping 12/16/20/24 dp from small
            // to extraLarge.
            MaterialTheme(colorScheme = panelColors(), shapes = Shapes(small = RoundedCornerShape(12.dp), medium = RoundedCornerShape(16.dp), large = RoundedCornerShape(20.dp), extraLarge = RoundedCornerShape(24.dp)), typography = bocaTypography()) {
                CompositionLocalProvider(LocalContentColor provides white) {
                    // Tile launches go through launchApp, and declining the agreement calls
                    // finish(), which closes the activity.
                    NovaEntry(foreground, ::launchApp, { finish() })
                }
            }
        }
    }

    /**
     * Applied on every resume, so edge-to-edge drawing and hidden status and navigation bars are
     * set again whenever the activity returns; a swipe shows the bars only transiently.
     */
    override fun onResume() { super.onResume(); foreground = true; WindowCompat.setDecorFitsSystemWindows(window, false); WindowInsetsControllerCompat(window, window.decorView).apply { isAppearanceLightNavigationBars = false; isAppearanceLightStatusBars = false; hide(WindowInsetsCompat.Type.systemBars()); systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE } }
    /**
     * Cleared before super.onPause, which cancels the clock, weather, refresh and saver loops that
     * require foreground.
     */
    override fun onPause() { foreground = false; super.onPause() }

    /**
     * launchTile reports failure with false; the user then gets a long toast about re-picking the
     * app by holding the tile.
     */
    fun launchApp(tile: Tile) {
        if (!launchTile(this, tile)) {
            Toast.makeText(
                this,
                "Не удалось открыть ${tile.title}. Удерживайте плитку и выберите приложение заново.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}

/**
 * Shared palette: gold accents, near-black ink, off-white text, plus two lighter neutrals.
 */
val gold = Color(0xFFD7BC94)
val ink = Color(0xFF151619)
val white = Color(0xFFF0EFEC)
val Pearl = Color(0xFFD9D3C8)
val Muted = Color(0xFFA8A196)

/**
 * Dark Material scheme that maps every accent role to gold with ink on top, and background and
 * surface to ink with off-white content.
 */
fun panelColors(): ColorScheme = darkColorScheme(
    primary = gold,
    onPrimary = ink,
    secondary = gold,
    onSecondary = ink,
    secondaryContainer = Color(0xFF55452F),
    onSecondaryContainer = white,
    tertiary = gold,
    onTertiary = ink,
    background = ink,
    onBackground = white,
    surface = ink,
    onSurface = white,
    surfaceVariant = Color(0xFF353027),
    onSurfaceVariant = Color(0xFFD5D1C9),
    outline = Color(0xFF9B8A70),
    outlineVariant = Color(0xFF554D40),
)

/**
 * Draws single-line light-weight text; when legible is set, the text is drawn twice so it reads
 * over bright wallpaper.
 */
@Composable
internal fun LegibleClockText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    letterSpacing: TextUnit,
    modifier: Modifier = Modifier,
    legible: Boolean,
) {
    // 78% black shadow, 2 px down, blur radius 8, used only for the legible fill pass.
    val style = if (legible) {
        TextStyle(shadow = Shadow(Color.Black.copy(alpha = 0.78f), Offset(0f, 2f), 8f))
    } else {
        TextStyle.Default
    }
    Box(modifier = modifier) {
        // Stroke width depends on the size's numeric value: 48.sp is over 30 and gets 1.1, while
        // 20.sp gets 0.7.
        if (legible) {
            // Dark outline drawn beneath the text to keep it readable on bright backgrounds
            Text(
                text = text,
                color = Color(0x65000000),
                fontSize = fontSize,
                fontWeight = FontWeight.Light,
                letterSpacing = letterSpacing,
                maxLines = 1,
                style = TextStyle(drawStyle = Stroke(width = if (fontSize.value > 30f) 1.1f else 0.7f)),
            )
        }
        // The fill pass comes after the outline in the Box, so it is painted on top of it.
        Text(
            text = text,
            color = color,
            fontSize = fontSize,
            fontWeight = FontWeight.Light,
            letterSpacing = letterSpacing,
            maxLines = 1,
            style = style,
        )
    }
}

/** Shows the agreement screen until consent is stored, then the licensed panel. */
@Composable
internal fun NovaEntry(
    foreground: Boolean,
    launch: (Tile) -> Unit,
    onDecline: () -> Unit,
) {
    val context = LocalContext.current
    // Consent is read from AgreementConsent only on first composition; after that only the accept
    // callback below changes it.
    var accepted by remember { mutableStateOf(AgreementConsent.isAccepted(context)) }
    if (accepted) {
        // The gate checks the license only while in the foreground.
        LicenseGate(enabled = foreground) { Panel(foreground, launch) }
    } else {
        // AgreementConsent.accept reports whether the consent was saved; on failure the agreement
        // screen stays and a toast asks to retry.
        val accept = remember(context) {
            {
                if (AgreementConsent.accept(context)) {
                    accepted = true
                } else {
                    Toast.makeText(context, "Не удалось сохранить согласие. Попробуйте ещё раз.", Toast.LENGTH_LONG).show()
                }
            }
        }
        AgreementScreen(onAccept = accept, onDecline = onDecline)
    }
}


/**
 * Glass weather strip: icon, city and status, current temperature, a divider, then high and low;
 * all sizes scale with scale.
 */
@Composable
internal fun WeatherCard(
    city: City?,
    weather: Weather?,
    isError: Boolean,
    scale: Float,
    useFahrenheit: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Celsius value rounded to whole degrees, converted to Fahrenheit when requested.
    fun temp(useFahrenheit: Boolean, celsius: Double): Int = if (useFahrenheit) ((celsius * 9.0 / 5.0) + 32.0).roundToInt() else celsius.roundToInt()

    // An error with data still at hand means the shown data is stale.
    val dimmed = isError && weather != null
    // A stale card (error while old data is still shown) is drawn at 78% opacity, and the whole
    // row opens onClick.
    Row(
        modifier
            .graphicsLayer { alpha = if (dimmed) .78f else 1f }
            .glass(28.dp * scale)
            .clickable(onClick = onClick)
            .padding(horizontal = 23.dp * scale),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        WeatherSymbol(weather?.code, Modifier.size(58.dp * scale), weather?.isDay)
        Spacer(Modifier.width(12.dp * scale))
        // Takes the width left over by the fixed-size parts, so long city or status text is
        // ellipsized instead of pushing the temperature off.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(city?.name ?: "Выбрать город", color = white, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Status precedence: no city, stale data, error without data, loading, then the
            // weather label for the code.
            Text(
                when {
                    city == null -> "Настроить погоду"
                    dimmed -> "Данные устарели"
                    isError -> "Нет данных • повторим"
                    weather == null -> "Обновление…"
                    else -> weatherLabel(weather.code)
                },
                color = white.copy(alpha = if (dimmed) .6f else .85f),
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(10.dp * scale))
        // A plus sign is added only when the rounded value is above 0, so 0 shows bare and
        // negatives keep their minus. Example in Fahrenheit: 21.6 °C gives 70.88, rounded to 71,
        // shown as "+71°".
        Text(
            weather?.let { "${if (temp(useFahrenheit, it.temperature) > 0) "+" else ""}${temp(useFahrenheit, it.temperature)}°" } ?: "—°",
            color = white,
            fontSize = 30.sp,
            fontWeight = FontWeight.Normal
        )
        Spacer(Modifier.width(17.dp * scale))
        // 1 dp vertical divider at 12% white, whose height scales with scale.
        Box(Modifier.width(1.dp).height(56.dp * scale).background(white.copy(alpha = .12f)))
        Column(Modifier.padding(start = 16.dp * scale), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // High and low use the same rounding and unit conversion as the current temperature,
            // with a dash when there is no data.
            Text("↑ ${weather?.let { temp(useFahrenheit, it.high) }?.toString() ?: "—"}°", color = white, fontSize = 15.sp)
            Text("↓ ${weather?.let { temp(useFahrenheit, it.low) }?.toString() ?: "—"}°", color = white, fontSize = 15.sp)
        }
    }
}

/**
 * Each of these helpers writes one value into the passed state holder; that is the same as
 * assigning the state directly, so readers of that holder recompose.
 */
private fun setPanelOptions(target: androidx.compose.runtime.MutableState<PanelOptions>, value: PanelOptions) {
    target.value = value
}
private fun setLongState(target: androidx.compose.runtime.MutableLongState, value: Long) {
    target.longValue = value
}
private fun setBitmap(target: androidx.compose.runtime.MutableState<ImageBitmap>, value: ImageBitmap) {
    target.value = value
}
private fun setRect(target: androidx.compose.runtime.MutableState<Rect>, value: Rect) {
    target.value = value
}
private fun setShift(target: androidx.compose.runtime.MutableState<PixelShift>, value: PixelShift) {
    target.value = value
}
private fun readFloat(target: androidx.compose.runtime.State<Float>): Float = target.value
private fun setTiles(target: androidx.compose.runtime.MutableState<List<Tile>>, value: List<Tile>) {
    target.value = value
}
private fun setCity(target: androidx.compose.runtime.MutableState<City?>, value: City?) {
    target.value = value
}
private fun setWeather(target: androidx.compose.runtime.MutableState<Weather?>, value: Weather?) {
    target.value = value
}
private fun setLongOffset(target: androidx.compose.runtime.MutableLongState, value: Long) {
    target.longValue = value
}
private fun setNullableInt(target: androidx.compose.runtime.MutableState<Int?>, value: Int?) {
    target.value = value
}
private fun setInt(target: androidx.compose.runtime.MutableIntState, value: Int) {
    target.intValue = value
}
private fun setPage(target: androidx.compose.runtime.MutableState<PanelPage>, value: PanelPage) {
    target.value = value
}
private fun setTile(target: androidx.compose.runtime.MutableState<Tile?>, value: Tile) {
    target.value = value
}
private fun setApps(target: androidx.compose.runtime.MutableState<List<LaunchableApp>>, value: List<LaunchableApp>) {
    target.value = value
}
private fun setPair(target: androidx.compose.runtime.MutableState<Pair<String, String>>, value: Pair<String, String>) {
    target.value = value
}
private fun setBounds(target: androidx.compose.runtime.MutableState<Rect?>, value: Rect) {
    target.value = value
}
private fun setText(target: androidx.compose.runtime.MutableState<String>, value: String) {
    target.value = value
}

// Small state accessors used by the panel background and the app card.

private fun appCardScale(scale: State<Float>): Float = scale.value

/**
 * Returns the lambda the State holds at call time, so code holding the State runs the newest
 * callback rather than one captured earlier.
 */
fun appCardAction(action: State<() -> Unit>): () -> Unit = action.value

fun appCardSecondaryAction(action: State<() -> Unit>): () -> Unit = action.value

/**
 * Same pattern for the background-loaded callback: the State's current lambda is returned on each
 * call.
 */
private fun panelBackgroundOnLoaded(onBackgroundLoaded: State<(ImageBitmap?) -> Unit>): (ImageBitmap?) -> Unit =
    onBackgroundLoaded.value

private fun setBackgroundBitmap(backgroundBitmap: MutableState<ImageBitmap?>, bitmap: ImageBitmap?) {
    backgroundBitmap.value = bitmap
}

/**
 * Root of the panel. It holds every piece of screen state, runs the timers and polling loops, and
 * draws background, pages, overlays, splash and dialogs in that order. An injected controller
 * replaces the HomeController it would otherwise build.
 */
@Composable
fun Panel(
    foreground: Boolean,
    launch: (Tile) -> Unit,
    controller: HomeController? = null,
) {
    val context = LocalContext.current
    // The store is created once; options, tiles and city are read from it only on first
    // composition, and later edits go to the store first and then into state.
    val store = remember { PanelStore(context) }
    val optionsState = remember { mutableStateOf(store.loadOptions()) }
    var options by optionsState
    val saverState = remember { mutableStateOf(false) }
    var saver by saverState
    val lastInteractionState = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    var lastInteraction by lastInteractionState
    var wallpaper by remember { mutableStateOf<ImageBitmap?>(null) }
    var screenBounds by remember { mutableStateOf(Rect.Zero) }
    var shift by remember { mutableStateOf(PixelShift()) }
    val density = LocalDensity.current
    // 0 when awake and 1 in full saver; entering takes 1300 ms, and waking snaps back in 250 ms.
    val saverProgress by animateFloatAsState(
        targetValue = if (saver) 1f else 0f,
        animationSpec = tween(if (saver) 1300 else 250),
        label = "saver transition",
    )
    // Dim scales with the transition, e.g. saverDim 0.6 at half progress gives 0.3.
    val saverDim = options.saverDim * saverProgress
    var charging by remember { mutableStateOf(false) }
    val awakeAlpha = 1f - saverProgress
    // The burn-in shift also scales with the transition, so it is zero while awake and eases in
    // with the saver.
    val visibleShift = PixelShift(shift.x * saverProgress, shift.y * saverProgress)
    val tilesState = remember { mutableStateOf(store.tiles()) }
    var tiles by tilesState
    val cityState = remember { mutableStateOf(store.city()) }
    var city by cityState
    // Seeded from the cache for the stored city so a value shows before the first network fetch.
    val weatherState = remember {
        mutableStateOf(city?.let { WeatherCacheCodec.cachedWeather(store, it) })
    }
    var weather by weatherState
    val weatherErrorState = remember { mutableStateOf(false) }
    var weatherError by weatherErrorState
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val connectedState = remember { mutableStateOf(false) }
    var connected by connectedState
    val editingState = remember { mutableStateOf<Int?>(null) }
    var editing by editingState
    val settingsState = remember { mutableStateOf(false) }
    var settings by settingsState
    var weatherRefresh by remember { mutableIntStateOf(0) }
    val pageState = remember { mutableStateOf(PanelPage.HOME) }
    var page by pageState
    // One pager page per PanelPage entry; pageState and the pager are kept in step by the next two
    // effects.
    val pager = rememberPagerState(initialPage = PanelPage.HOME.ordinal) { PanelPage.entries.size }

    // Scrolls the pager when page changes from a nav button or back; if the pager already settled
    // there (a swipe), nothing is animated.
    LaunchedEffect(page) {
        if (pager.settledPage != page.ordinal) {
            pager.animateScrollToPage(page.ordinal, animationSpec = tween(360, easing = FastOutSlowInEasing))
        }
    }
    // Every change of the pager's settled page is passed to a PagePickCollector built on
    // pageState, the pager-to-state direction.
    LaunchedEffect(pager) {
        snapshotFlow { pager.settledPage }.collect(PagePickCollector(pageState))
    }

    val weatherDetailsState = remember { mutableStateOf(false) }
    var weatherDetails by weatherDetailsState
    val missingAppState = remember { mutableStateOf<Tile?>(null) }
    var missingApp by missingAppState
    val availableAppsState = remember { mutableStateOf(emptyList<LaunchableApp>()) }
    var availableApps by availableAppsState

    // Installed apps are re-read on each return to the foreground; any failure gives an empty
    // list, but cancellation is rethrown so the effect can stop.
    LaunchedEffect(foreground) {
        if (!foreground) return@LaunchedEffect
        try {
            availableApps = installedApps(context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            availableApps = emptyList()
        }
    }

    val scope = rememberCoroutineScope()
    // An injected controller always wins; otherwise the controller is rebuilt when showroom mode
    // toggles, with the showroom one built from showroomSnapshot().
    val home = remember(controller, options.showroom) {
        controller ?: if (options.showroom) {
            HomeController(context, scope, showroomSnapshot(), true)
        } else {
            HomeController(context, scope)
        }
    }
    val deviceSheetState = remember { mutableStateOf<Pair<String, String?>?>(null) }
    var deviceSheet by deviceSheetState
    val deviceOriginState = remember { mutableStateOf<Rect?>(Rect.Zero) }
    val deviceOrigin by deviceOriginState
    val displaySettingsState = remember { mutableStateOf(false) }
    var displaySettings by displaySettingsState
    var displayTab by remember { mutableStateOf("Главная") }
    val dashboardEditingState = remember { mutableStateOf(false) }
    var dashboardEditing by dashboardEditingState
    // Captured once, so the splash's minimum time counts from the first composition.
    val startupStartedAt = remember { SystemClock.elapsedRealtime() }
    var startupVisible by remember { mutableStateOf(true) }
    val startupProgress = remember { Animatable(1f) }

    // Splash stays for at least 3 seconds, then fades out.
    LaunchedEffect(Unit) {
        // Polls every 50 ms until 3000 ms have passed, then fades the splash over 900 ms before
        // removing it.
        while (SystemClock.elapsedRealtime() - startupStartedAt < 3000L) delay(50L)
        startupProgress.animateTo(0f, tween(900))
        startupVisible = false
    }

    // 1 on the home page, dropping linearly to 0 one page away. Halfway to a neighbour the offset
    // is 0.5, so visibility is 0.5 and sideDim is 0.5 × 0.45 = 0.225; under the saver sideDim is
    // 0.
    val homeVisibility = (1f - abs(pager.currentPage + pager.currentPageOffsetFraction - PanelPage.HOME.ordinal))
        .coerceIn(0f, 1f)
    val sideDim = if (saver) 0f else (1f - homeVisibility) * 0.45f

    // Back returns to home only while no settings dialog or tile editor is open.
    BackHandler(enabled = page != PanelPage.HOME && !settings && editing == null) {
        page = PanelPage.HOME
    }
    // While dashboard editing is on, back leaves it, unless display settings is open on top.
    BackHandler(enabled = dashboardEditing && !displaySettings) {
        dashboardEditing = false
    }

    // Periodic refresh; slower while the screen saver is shown.
    LaunchedEffect(foreground, settings, saver, home) {
        // No polling while backgrounded, in settings or in demo mode. Restarting on a key change
        // refreshes at once, and the saver key switches the interval between 30 s and 2 min.
        if (!foreground || settings || home.demoMode) return@LaunchedEffect
        home.refresh()
        while (true) {
            delay(if (saver) 120_000L else 30_000L)
            home.refresh()
        }
    }

    // When the splash goes away while in the foreground, the panel starts awake on the home page
    // with a fresh interaction time.
    LaunchedEffect(startupVisible, foreground) {
        if (!startupVisible && foreground) {
            lastInteraction = SystemClock.elapsedRealtime()
            saver = false
            page = PanelPage.HOME
        }
    }

    // Keyed on the message, so a different message restarts the 6 s countdown before it is
    // cleared.
    LaunchedEffect(home.message) {
        if (home.message != null) {
            delay(6000L)
            home.message = null
        }
    }

    // Clock, connectivity and charging state, polled every second.
    LaunchedEffect(foreground) {
        // Each return to the foreground wakes the panel, resets the idle clock and shows home
        // before the loop starts.
        if (foreground) {
            lastInteraction = SystemClock.elapsedRealtime()
            saver = false
            page = PanelPage.HOME
        }
        if (!foreground) return@LaunchedEffect
        while (true) {
            now = System.currentTimeMillis()
            // The network counts as connected only when the active network is validated, not
            // merely present.
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            connected = capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // With a null receiver, registerReceiver returns the last sticky battery intent
            // without registering; any non-zero EXTRA_PLUGGED means a power source is attached.
            val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            charging = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
            delay(1000L)
        }
    }

    // Window options are reapplied when options, foreground or charging change: decor fitting,
    // brightness, keep-screen-on and system bar visibility.
    LaunchedEffect(options, foreground, charging) {
        val activity = context as? Activity ?: return@LaunchedEffect
        WindowCompat.setDecorFitsSystemWindows(activity.window, !options.fullscreen)
        activity.window.attributes = activity.window.attributes.apply {
            screenBrightness = options.brightness
        }
        // The screen is kept on only when the option is set and power is attached; unplugging
        // clears the flag on the next one-second charging poll.
        if (options.keepOnCharging && charging) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        WindowInsetsControllerCompat(activity.window, activity.window.decorView).apply {
            if (options.fullscreen) {
                hide(WindowInsetsCompat.Type.systemBars())
            } else {
                show(WindowInsetsCompat.Type.systemBars())
            }
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        // Turning the saver off in options wakes the panel at once.
        if (!options.saverEnabled) saver = false
    }

    // Screen saver timer; any open dialog or overlay keeps the panel awake.
    LaunchedEffect(
        foreground, settings, weatherDetails, missingApp, home.safetyConfirmation, editing,
        deviceSheet, displaySettings, dashboardEditing, options.saverEnabled, options.saverMinutes, startupVisible,
    ) {
        // startupVisible is a key, so hiding the splash starts the timer; the splash effect resets
        // lastInteraction itself.
        val blocked = !foreground || settings || weatherDetails || missingApp != null ||
            home.safetyConfirmation != null || editing != null || deviceSheet != null ||
            displaySettings || dashboardEditing || startupVisible
        // Any blocking state counts as activity: the idle clock resets and the saver is dismissed.
        if (blocked) {
            lastInteraction = SystemClock.elapsedRealtime()
            saver = false
        }
        if (blocked || !options.saverEnabled) return@LaunchedEffect
        while (true) {
            // Example: saverMinutes 5 needs 300,000 ms with no recorded interaction; the check
            // runs every second.
            if (SystemClock.elapsedRealtime() - lastInteraction >= options.saverMinutes * 60_000L) {
                saver = true
            }
            delay(1000L)
        }
    }

    // Includes the fade-out, so the shift keeps moving until saverProgress reaches 0.
    val motionActive = saver || saverProgress > 0f
    LaunchedEffect(motionActive, foreground) {
        // Shift resets on every restart; the loop then recomputes it from elapsed time about 30
        // times a second.
        shift = PixelShift()
        if (!motionActive || !foreground) return@LaunchedEffect
        val started = SystemClock.elapsedRealtime()
        while (true) {
            shift = saverShift(SystemClock.elapsedRealtime() - started)
            delay(33L)
        }
    }

    // A city change shows that city's cached weather right away and clears the error flag before
    // the fetch loop below runs.
    LaunchedEffect(city) {
        weather = city?.let { WeatherCacheCodec.cachedWeather(store, it) }
        weatherError = false
    }

    // Weather polling; retries sooner after a failure.
    LaunchedEffect(city, foreground, weatherRefresh, options.showWeather) {
        // Copied into a local so the loop keeps fetching the city the effect started with.
        val current = city
        if (!foreground || current == null || !options.showWeather) return@LaunchedEffect
        while (true) {
            try {
                val fresh = WeatherApi.weather(current)
                // On failure the old weather is kept and only the error flag is set, which the
                // card shows as stale.
                weather = fresh
                WeatherCacheCodec.rememberWeather(store, current, fresh)
                weatherError = false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                weatherError = true
            }
            // Retries after 1 minute on error, otherwise 30 minutes; bumping weatherRefresh
            // restarts the effect and fetches at once.
            delay(if (weatherError) 60_000L else 1_800_000L)
        }
    }

    // Combined dim from options.dim and sideDim: 0.3 and 0.225 give 1 − 0.7 × 0.775 ≈ 0.458.
    CompositionLocalProvider(
        LocalGlassBackdrop provides GlassBackdrop(
            wallpaper,
            screenBounds,
            1f - (1f - options.dim) * (1f - sideDim),
        ),
    ) {
        // Root bounds are recorded for the glass backdrop, and every pointer event goes through
        // trackInteraction with the idle-clock state read by the saver timer.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { screenBounds = it.boundsInRoot() }
                .background(Color.Black)
                .pointerInput(Unit) {
                    trackInteraction(lastInteractionState)
                },
        ) {
            val layout = rememberNovaHomeLayoutInfo()
            // The clock uses 24-hour "HH:mm" or unpadded "h:mm" without AM/PM; date parts are
            // Russian-localized and empty when showDate is off.
            val time = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
            val clockText = time.format(DateTimeFormatter.ofPattern(if (options.clock24) "HH:mm" else "h:mm"))
            fun date(pattern: String) = if (options.showDate) time.format(DateTimeFormatter.ofPattern(pattern, Locale.forLanguageTag("ru"))) else ""
            // All shared state holders are bundled once per composition, and the pager calls the
            // bundle for each page.
            val pageContent = PanelPageContent(
                layout, maxWidth.value, layout.scale, maxHeight.value, home, optionsState, cityState, weatherState,
                weatherErrorState, settingsState, weatherDetailsState, dashboardEditingState, displaySettingsState,
                deviceOriginState, deviceSheetState, tilesState, launch, availableAppsState, editingState, missingAppState,
            )
            // The loaded bitmap is also stored in wallpaper so glass tiles can paint their slice
            // of it.
            PanelBackground(options.wallpaperId, options.backgroundUri, saverProgress, visibleShift, now, city, weather?.code, weather?.fetchedAt) { wallpaper = it }
            // The black overlay that the glass tiles also lay over their slice of the wallpaper.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = LocalGlassBackdrop.current.dim)))
            // The awake layer moves with the burn-in shift and fades out as the saver fades in.
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        translationX = with(density) { visibleShift.x.dp.toPx() }
                        translationY = with(density) { visibleShift.y.dp.toPx() }
                        alpha = awakeAlpha
                    },
            ) {
                HorizontalPager(pager, Modifier.fillMaxSize()) { pageContent(this, it) }
                // The home clock block moves with the home page.
                Box(Modifier.fillMaxSize().graphicsLayer { translationX = (PanelPage.HOME.ordinal - pager.currentPage - pager.currentPageOffsetFraction) * size.width }) {
                    HomeScreenPreviewContent(clockText, "", date("EEE d").replaceFirstChar { it.titlecase() }, date("LLLL"), date("yyyy"), false, emptyList(), layout, options.clockScale)
                }
                Row(Modifier.align(Alignment.TopEnd).padding(top = 16.dp, end = layout.screenPadding), verticalAlignment = Alignment.CenterVertically) {
                    // A failure to open Wi-Fi settings is swallowed by runCatching.
                    IconButton({ runCatching { context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) } }) { ConnectionIcon(connectedState, layout.scale) }
                    IconButton({ home.refresh() }) { RefreshIcon(home, layout.scale) }
                    IconButton({ settings = true }) { SettingsIcon(layout.scale) }
                }
                // Page switcher at the layout's navigation offset, with the current page in gold.
                Row(Modifier.align(Alignment.TopCenter).offset(y = layout.bottomNavigationTop).glass(24.dp).padding(horizontal = 8.dp)) {
                    PanelPage.entries.forEach { item ->
                        TextButton({ page = item }) { Text(item.title, color = if (item == page) gold else white.copy(alpha = .7f), fontSize = (16 * layout.scale).sp) }
                    }
                }
                // Cleared by the effect above 6 s after it was set.
                home.message?.let { Text(it, Modifier.align(Alignment.TopCenter).padding(top = 24.dp).glass(16.dp).padding(horizontal = 18.dp, vertical = 8.dp), color = white, fontSize = 14.sp) }
            }
            // Saver dim layer drawn over the awake content but under the saver clock.
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = saverDim }
                    .background(Color.Black),
            )
            // The saver clock exists only while the saver is at least partly visible. Its position
            // is a fraction of the screen from saverClockPlacement for the wallpaper, and it moves
            // with the same shift.
            if (saverProgress > 0f) {
                val (clockX, clockY) = saverClockPlacement(options.wallpaperId)
                LegibleClockText(
                    clockText, white, (layout.clockBaseSize * options.clockScale).sp, (-1).sp,
                    Modifier.offset(maxWidth * clockX, maxHeight * clockY).graphicsLayer {
                        translationX = with(density) { visibleShift.x.dp.toPx() }
                        translationY = with(density) { visibleShift.y.dp.toPx() }
                        alpha = saverProgress
                    },
                    legible = true,
                )
            }
            // Under the saver a touch only wakes the panel on the home page.
            if (saver) Box(Modifier.fillMaxSize().semantics { contentDescription = "Заставка" }.pointerInput(Unit) { detectPanelTaps(pageState, saverState, lastInteractionState) })
        }
    }

    // Drawn after the main box so the splash covers everything; any press dismisses it early.
    if (startupVisible) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .graphicsLayer { alpha = startupProgress.value }
                .semantics { contentDescription = "Стартовая заставка NOVA HOME" }
                .pointerInput(Unit) {
                    detectTapGestures(onPress = { startupVisible = false })
                },
        ) {
            Image(
                painter = painterResource(R.drawable.nova_splash),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }

    // Sheet state is a title and optional room id; the sheet's settings action opens display
    // settings on the devices tab.
    deviceSheet?.let { (title, roomId) ->
        GlassDeviceSheet(
            title,
            roomId,
            home,
            deviceOrigin,
            {
                displayTab = "Устройства"
                displaySettings = true
            },
            { deviceSheet = null },
        )
    }

    if (displaySettings) {
        DisplaySettings(home, displayTab) { displaySettings = false }
    }

    // The editor gets the tile at the stored index; saving writes to the store, then closes.
    editing?.let { index ->
        TileEditor(index, tiles[index], { editing = null }) { updated ->
            store.saveTile(index, updated)
            // A new list copy is assigned so the state's value changes; mutating the old list in
            // place would not notify readers.
            tiles = tiles.toMutableList().also { it[index] = updated }
            editing = null
        }
    }

    // The water wording is used when any pending command targets a device listed under "Вода"; the
    // body lists the names of all command devices.
    home.safetyConfirmation?.let { commands ->
        val water = commands.any { (device) ->
            home.systemDevices("Вода").any { it.id == device.id }
        }
        AlertDialog(
            onDismissRequest = { home.dismissSafety() },
            confirmButton = {
                TextButton(onClick = { home.confirmSafety() }) { Text("Подтвердить") }
            },
            dismissButton = {
                TextButton(onClick = { home.dismissSafety() }) { Text("Отмена") }
            },
            title = {
                Text(if (water) "Открыть воду после протечки?" else "Открыть дверь?")
            },
            text = {
                val intro = if (water) {
                    "Убедитесь, что причина протечки устранена. "
                } else {
                    "Команда откроет доступ. "
                }
                Text(intro + commands.joinToString { it.first.name })
            },
        )
    }

    // For a tile whose app is missing, the package is the component up to '/', e.g.
    // "com.example.app/.Main" gives "com.example.app", opened as a store page.
    missingApp?.let { tile ->
        AlertDialog(
            onDismissRequest = { missingApp = null },
            confirmButton = {
                TextButton(onClick = {
                    missingApp = null
                    tile.component?.let { component ->
                        val packageName = component.substringBefore('/')
                        try {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName"),
                                ),
                            )
                        } catch (e: Exception) {
                            // Shown through the controller message, so it clears after 6 s like
                            // other messages.
                            home.message = "Не удалось открыть магазин приложений"
                        }
                    }
                }) { Text("Открыть магазин") }
            },
            dismissButton = {
                TextButton(onClick = { missingApp = null }) { Text("Закрыть") }
            },
            title = { Text("Приложение не найдено") },
            text = {
                Text("${tile.title}: установите приложение или назначьте другое удержанием плитки.")
            },
        )
    }

    // The retry action bumps weatherRefresh, which restarts the polling effect and fetches at
    // once.
    if (weatherDetails) {
        WeatherDetails(
            city,
            weather,
            weatherError,
            options.fahrenheit,
            { weatherDetails = false },
            { weatherRefresh++ },
        )
    }

    // Settings callbacks in order: open a display-settings tab, save options, close, save city,
    // edit a tile, refresh weather, start the saver.
    if (settings) {
        SettingsDialog(
            store,
            city,
            options,
            { tab ->
                displayTab = tab
                settings = false
                // Settings is closed before display settings opens, so the two never show
                // together.
                displaySettings = true
            },
            { updated ->
                store.saveOptions(updated)
                // Options are persisted before state changes, so the window effect runs on values
                // already saved.
                options = updated
            },
            { settings = false },
            { selected ->
                store.saveCity(selected)
                // Setting the city triggers both the cache-load and the polling effects keyed on
                // city.
                city = selected
            },
            { index ->
                settings = false
                // Settings closes first so the tile editor is the only dialog.
                editing = index
            },
            { weatherRefresh++ },
            {
                // Backdate the last interaction so the saver starts right away.
                settings = false
                // With saverMinutes 5 this backdates by 300,000 ms, so the timer's threshold is
                // already met; the saver is also set directly.
                lastInteraction = SystemClock.elapsedRealtime() - options.saverMinutes * 60_000L
                saver = true
            },
        )
    }
}

/**
 * Picks a wallpaper resource, loads the bitmap off the main thread, and crossfades to it, scaling
 * and shifting it during the saver.
 */
@Composable
private fun PanelBackground(
    wallpaperId: String?,
    uri: String?,
    saverProgress: Float,
    shift: PixelShift,
    timeMillis: Long,
    city: City?,
    weatherCode: Int?,
    weatherUpdatedAtMillis: Long?,
    onBitmapLoaded: (ImageBitmap) -> Unit
) {
    val resources = LocalContext.current.resources
    // The effect calls the newest callback without restarting when the lambda changes.
    val notifyLoaded by rememberUpdatedState(onBitmapLoaded)
    var bitmap by remember(resources) { mutableStateOf<ImageBitmap?>(null) }
    val context = LocalContext.current
    val time = remember(timeMillis) { Instant.ofEpochMilli(timeMillis).atZone(ZoneId.systemDefault()) }
    val followsTime = WallpaperCatalog.followsTime(wallpaperId, uri != null)
    // The light phase is computed only for time-following wallpapers, from local time, date, zone
    // and the city's coordinates if known.
    val phase = if (followsTime) {
        wallpaperLightPhase(
            time.toLocalTime(),
            city?.latitude,
            city?.longitude,
            time.toLocalDate(),
            time.zone
        )
    } else {
        null
    }
    // Weather is only trusted when it was updated within the last two hours.
    val weatherIsFresh = weatherUpdatedAtMillis != null &&
        (timeMillis - weatherUpdatedAtMillis) in 0L..7_200_000L
    // For time-following wallpapers, fresh rainy weather overrides time of day except for "bali",
    // and a missing phase falls back to NIGHT. Otherwise the id is looked up in the catalog,
    // giving null when unknown.
    val builtinRes: Int? = if (followsTime) {
        if (wallpaperId != "bali" && weatherIsFresh && weatherCode != null && isRainyWeatherCode(weatherCode)) {
            R.drawable.wallpaper_weather_rain
        } else {
            timeWallpaperResource(phase ?: WallpaperLightPhase.NIGHT, wallpaperId)
        }
    } else if (wallpaperId != null) {
        WallpaperCatalog.options.firstOrNull { it.id == wallpaperId }?.imageResId
    } else {
        null
    }

    // Reloads when resources, id, uri or chosen resource change; the loader runs on IO and sets
    // usedFallback when it had to fall back.
    LaunchedEffect(resources, wallpaperId, uri, builtinRes) {
        val usedFallback = Ref.BooleanRef()
        bitmap = withContext(Dispatchers.IO, PanelBackgroundLoader(builtinRes, resources, uri, usedFallback, context))
        // The callback runs only for a non-null bitmap.
        bitmap?.let { notifyLoaded(it) }
        // A long toast is shown when the loader used its fallback.
        if (usedFallback.element) {
            Toast.makeText(
                context,
                "\u0412\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u0435 \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e. \u041f\u043e\u043a\u0430\u0437\u0430\u043d \u0432\u0441\u0442\u0440\u043e\u0435\u043d\u043d\u044b\u0439 \u0444\u043e\u043d.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // Crossfades over 1300 ms between bitmaps; a null bitmap draws nothing.
    Crossfade(
        targetState = bitmap,
        animationSpec = tween(durationMillis = 1300),
        label = "wallpaper transition"
    ) { image ->
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // "bali" starts at 1.012. Saver progress adds the larger of the width and
                        // height overscan factors, minus 1.
                        val scale = (if (wallpaperId == "bali") 1.012f else 1f) +
                            (max(overscan(size.width, 18f), overscan(size.height, 12f)) - 1f) * saverProgress
                        scaleX = scale
                        scaleY = scale
                        translationX = shift.x
                        translationY = shift.y
                    }
                    .then(
                        if (wallpaperId == "bali") {
                            // Only "bali" is blurred, with rectangle edge treatment.
                            Modifier.blur(2.dp, BlurredEdgeTreatment.Rectangle)
                        } else {
                            Modifier
                        }
                    ),
                contentScale = ContentScale.Crop
            )
        }
    }
}


/**
 * Clipped diagonal gradient whose stop alphas scale with opacity; the darkest stop is capped, so
 * opacity 0.8 gives 1.04, clamped to 1. A gold gradient border is added on top.
 */
internal fun Modifier.glass(radius: Dp, opacity: Float = .52f) = this
    .clip(RoundedCornerShape(radius))
    .background(
        Brush.linearGradient(
            listOf(
                Color(0xFF746654).copy(opacity * .86f),
                Color(0xFF302C27).copy(alpha = opacity),
                Color(0xFF080909).copy(alpha = (opacity * 1.3f).coerceAtMost(1f))
            )
        )
    )
    .border(
        1.dp,
        Brush.linearGradient(
            listOf(
                gold.copy(alpha = .63f),
                white.copy(alpha = .12f),
                gold.copy(alpha = .28f)
            )
        ),
        RoundedCornerShape(radius)
    )

/**
 * Glass app tile that shrinks to 98% while pressed; its long-press timeout is the configured hold
 * time.
 */
@Composable
internal fun AppCard(
    index: Int,
    tile: Tile,
    scale: Float,
    options: PanelOptions,
    modifier: Modifier,
    installed: Boolean,
    onClick: () -> Unit,
    onEdit: () -> Unit
) {
    val defaultConfig = LocalViewConfiguration.current
    // Long press timeout follows the configured hold time
    val processedConfig = remember(defaultConfig, options.holdSeconds) {
        // Delegates every other setting to the current configuration, e.g. holdSeconds 2 gives a
        // 2000 ms long press.
        object : ViewConfiguration by defaultConfig {
            override val longPressTimeoutMillis = options.holdSeconds * 1000L
        }
    }
    // Shared with the tile content, which sets it during presses; it drives the 120 ms scale
    // animation.
    val pressed = remember { mutableStateOf(false) }
    val pressScale by animateFloatAsState(
        targetValue = if (pressed.value) .98f else 1f,
        animationSpec = tween(120),
        label = "Нажатие приложения"
    )
    // The tile body's pointerInput block does not restart for new lambdas, so callbacks are read
    // through updated state to avoid calling stale lambdas after recomposition.
    val latestClick = rememberUpdatedState(onClick)
    val latestEdit = rememberUpdatedState(onEdit)
    CompositionLocalProvider(LocalViewConfiguration provides processedConfig) {
        GlassTile(
            modifier
                .graphicsLayer {
                    scaleX = pressScale
                    scaleY = pressScale
                },
            20.dp,
            options.tileOpacity
        ) {
            // Index, options and installed state go to the content along with the up-to-date
            // callback holders.
            AppCardTileContent(tile, latestClick, latestEdit, index, options, pressed, installed, scale)
        }
    }
}

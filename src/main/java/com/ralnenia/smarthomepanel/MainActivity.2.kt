package com.ralnenia.smarthomepanel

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
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import kotlin.math.abs

@Composable
fun Panel(
    foreground: Boolean,
    launch: (Tile) -> Unit,
    controller: HomeController? = null,
) {
    val context = LocalContext.current
    val store = remember { PanelStore(context) }
    var options by remember { mutableStateOf(loadOptions(store)) }
    var saver by remember { mutableStateOf(false) }
    var lastInteraction by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val wallpaper by remember { mutableStateOf<ImageBitmap?>(null) }
    var screenBounds by remember { mutableStateOf(Rect.Zero) }
    var shift by remember { mutableStateOf(PixelShift()) }
    val density = LocalDensity.current
    // Fades in slowly over 1300 ms when the saver starts and back out in 250 ms when woken, so
    // waking feels immediate.
    val saverProgress by animateFloatAsState(
        targetValue = if (saver) 1f else 0f,
        animationSpec = tween(if (saver) 1300 else 250),
        label = "saver transition",
    )
    val saverDim = options.saverDim * saverProgress
    var charging by remember { mutableStateOf(false) }
    val awakeAlpha = 1f - saverProgress
    // Scaling the shift by saverProgress keeps the drift at zero while awake and eases it in and
    // out with the saver fade.
    val visibleShift = PixelShift(shift.x * saverProgress, shift.y * saverProgress)
    var tiles by remember { mutableStateOf(store.tiles()) }
    var city by remember { mutableStateOf(store.city()) }
    var weather by remember {
        mutableStateOf(city?.let { WeatherCacheCodec.cachedWeather(store, it) })
    }
    var weatherError by remember { mutableStateOf(false) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var connected by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Int?>(null) }
    var settings by remember { mutableStateOf(false) }
    var weatherRefresh by remember { mutableIntStateOf(0) }
    var page by remember { mutableStateOf(PanelPage.HOME) }
    val pager = rememberPagerState(initialPage = PanelPage.HOME.ordinal) { PanelPage.entries.size }

    LaunchedEffect(page) {
        // Only scroll when the pager is not already there; otherwise a page set by the settledPage
        // collector below would start a redundant animation back to itself.
        if (pager.settledPage != page.ordinal) {
            pager.animateScrollToPage(page.ordinal, animationSpec = tween(360, easing = FastOutSlowInEasing))
        }
    }
    LaunchedEffect(pager) {
        // settledPage only changes once a swipe finishes, so page follows the user's swipes
        // without jumping mid-drag.
        snapshotFlow { pager.settledPage }.collect { page = PanelPage.entries[it] }
    }

    var weatherDetails by remember { mutableStateOf(false) }
    var missingApp by remember { mutableStateOf<Tile?>(null) }
    var availableApps by remember { mutableStateOf(emptyList<LaunchableApp>()) }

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
    // Recreated when the showroom option flips; an injected controller always wins over both
    // built-in variants.
    val home = remember(controller, options.showroom) {
        controller ?: if (options.showroom) {
            HomeController(context, scope, showroomSnapshot(), true)
        } else {
            HomeController(context, scope)
        }
    }
    var deviceSheet by remember { mutableStateOf<Pair<String, String>?>(null) }
    val deviceOrigin by remember { mutableStateOf(Rect.Zero) }
    var displaySettings by remember { mutableStateOf(false) }
    var displayTab by remember { mutableStateOf("Главная") }
    var dashboardEditing by remember { mutableStateOf(false) }
    val startupStartedAt = remember { SystemClock.elapsedRealtime() }
    var startupVisible by remember { mutableStateOf(true) }
    val startupProgress = remember { Animatable(1f) }

    // Splash stays for at least 3 seconds, then fades out.
    LaunchedEffect(Unit) {
        // Polls in 50 ms steps rather than one fixed delay, so the splash holds until 3000 ms
        // after first composition even if this effect starts late; a tap that hides the splash
        // earlier does not stop this loop.
        while (SystemClock.elapsedRealtime() - startupStartedAt < 3000L) delay(50L)
        startupProgress.animateTo(0f, tween(900))
        startupVisible = false
    }

    // homeVisibility is 1 on the home page and falls to 0 one page away; halfway through a swipe
    // from home it is 0.5, giving sideDim 0.225.
    val homeVisibility = (1f - abs(pager.currentPage + pager.currentPageOffsetFraction - PanelPage.HOME.ordinal))
        .coerceIn(0f, 1f)
    // Side-page dimming is dropped under the saver so only saverDim darkens the screen.
    val sideDim = if (saver) 0f else (1f - homeVisibility) * 0.45f

    BackHandler(enabled = page != PanelPage.HOME && !settings && editing == null) {
        page = PanelPage.HOME
    }
    BackHandler(enabled = dashboardEditing && !displaySettings) {
        dashboardEditing = false
    }

    // Periodic refresh; slower while the screen saver is shown.
    LaunchedEffect(foreground, settings, saver, home) {
        // Refreshes once immediately, then every 30 s awake or 120 s under the saver; a change of
        // saver restarts the effect and so also triggers an immediate refresh.
        if (!foreground || settings || home.demoMode) return@LaunchedEffect
        home.refresh()
        while (true) {
            delay(if (saver) 120_000L else 30_000L)
            home.refresh()
        }
    }

    LaunchedEffect(startupVisible, foreground) {
        if (!startupVisible && foreground) {
            lastInteraction = SystemClock.elapsedRealtime()
            saver = false
            page = PanelPage.HOME
        }
    }

    LaunchedEffect(home.message) {
        // The message is cleared 6 s after it was set; a new message restarts this effect and the
        // timer.
        if (home.message != null) {
            delay(6000L)
            home.message = null
        }
    }

    // Clock, connectivity and charging state, polled every second.
    LaunchedEffect(foreground) {
        // Returning to the foreground always wakes the panel on the home page, even if it was left
        // under the saver.
        if (foreground) {
            lastInteraction = SystemClock.elapsedRealtime()
            saver = false
            page = PanelPage.HOME
        }
        if (!foreground) return@LaunchedEffect
        while (true) {
            now = System.currentTimeMillis()
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            // Only a validated network counts as connected, so a link with no working internet
            // still shows as offline.
            connected = capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // Registering a null receiver for the sticky battery intent just reads the last
            // broadcast; nothing stays registered.
            val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            // Any nonzero plug type (AC, USB or wireless) counts as charging; a missing intent
            // counts as not charging.
            charging = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
            delay(1000L)
        }
    }

    LaunchedEffect(options, foreground, charging) {
        val activity = context as? Activity ?: return@LaunchedEffect
        WindowCompat.setDecorFitsSystemWindows(activity.window, !options.fullscreen)
        activity.window.attributes = activity.window.attributes.apply {
            screenBrightness = options.brightness
        }
        // Keep-awake depends on charging, so unplugging clears the flag within about one poll of
        // the charging state.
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
        // Turning the saver option off also dismisses a saver that is already showing.
        if (!options.saverEnabled) saver = false
    }

    // Screen saver timer; any open dialog or overlay keeps the panel awake.
    LaunchedEffect(
        foreground, settings, weatherDetails, missingApp, home.safetyConfirmation, editing,
        deviceSheet, displaySettings, dashboardEditing, options.saverEnabled, options.saverMinutes,
    ) {
        // startupVisible is read here but is not a key, so hiding the splash only counts once
        // another key changes; the foreground and splash effects reset lastInteraction themselves
        // for that reason.
        val blocked = !foreground || settings || weatherDetails || missingApp != null ||
            home.safetyConfirmation != null || editing != null || deviceSheet != null ||
            displaySettings || dashboardEditing || startupVisible
        if (blocked) {
            lastInteraction = SystemClock.elapsedRealtime()
            saver = false
        }
        if (blocked || !options.saverEnabled) return@LaunchedEffect
        while (true) {
            // saverMinutes is whole minutes as a Long product, e.g. 5 minutes gives 300 000 ms of
            // idle time before the saver turns on.
            if (SystemClock.elapsedRealtime() - lastInteraction >= options.saverMinutes * 60_000L) {
                saver = true
            }
            delay(1000L)
        }
    }

    val motionActive = saver || saverProgress > 0f
    LaunchedEffect(motionActive, foreground) {
        // The shift is reset first so the screen returns to its resting position whenever motion
        // stops or the panel leaves the foreground.
        shift = PixelShift()
        if (!motionActive || !foreground) return@LaunchedEffect
        val started = SystemClock.elapsedRealtime()
        while (true) {
            shift = saverShift(SystemClock.elapsedRealtime() - started)
            // About 30 updates per second for smooth drift.
            delay(33L)
        }
    }

    LaunchedEffect(city) {
        // Switching city shows that city's cached weather at once, or nothing, before the network
        // request finishes.
        weather = city?.let { WeatherCacheCodec.cachedWeather(store, it) }
        weatherError = false
    }

    // Weather polling; retries sooner after a failure.
    LaunchedEffect(city, foreground, weatherRefresh, options.showWeather) {
        val current = city
        // Weather is only fetched for a chosen city while the widget is shown; weatherRefresh is a
        // key so bumping it forces an immediate refetch.
        if (!foreground || current == null || !options.showWeather) return@LaunchedEffect
        while (true) {
            try {
                val fresh = WeatherApi.weather(current)
                weather = fresh
                WeatherCacheCodec.rememberWeather(store, current, fresh)
                weatherError = false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                weatherError = true
            }
            // After a failure it retries in 1 minute; after success it waits 30 minutes.
            delay(if (weatherError) 60_000L else 1_800_000L)
        }
    }

    CompositionLocalProvider(
        LocalGlassBackdrop provides GlassBackdrop(
            wallpaper,
            screenBounds,
            1f - (1f - options.dim) * (1f - sideDim),
        ),
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { screenBounds = it.boundsInRoot() }
                .background(Color.Black)
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            // Reading on the Initial pass sees every touch before child handlers
                            // can consume it, so any tap anywhere resets the idle timer without
                            // stealing the gesture.
                            awaitPointerEvent(PointerEventPass.Initial)
                            lastInteraction = SystemClock.elapsedRealtime()
                        }
                    }
                },
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        translationX = with(density) { visibleShift.x.dp.toPx() }
                        translationY = with(density) { visibleShift.y.dp.toPx() }
                        alpha = awakeAlpha
                    },
            ) {
                wallpaper?.let {
                    Image(
                        bitmap = it,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = saverDim }
                    .background(Color.Black),
            )
        }
    }

    if (startupVisible) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .graphicsLayer { alpha = startupProgress.value }
                .semantics { contentDescription = "Стартовая заставка NOVA HOME" }
                .pointerInput(Unit) {
                    // onPress fires on touch-down, so any touch skips the rest of the splash.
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

    deviceSheet?.let { (deviceId, title) ->
        GlassDeviceSheet(
            deviceId,
            title,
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

    editing?.let { index ->
        TileEditor(index, tiles[index], { editing = null }) { updated ->
            store.saveTile(index, updated)
            // A new list is assigned rather than mutated in place so Compose sees the state change
            // and recomposes.
            tiles = tiles.toMutableList().also { it[index] = updated }
            editing = null
        }
    }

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
                            // Failure to open the store becomes a transient message instead of a
                            // crash.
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

    if (settings) {
        SettingsDialog(
            store,
            city,
            options,
            { tab ->
                displayTab = tab
                settings = false
                displaySettings = true
            },
            { updated ->
                saveOptions(store, updated)
                options = updated
            },
            { settings = false },
            { selected ->
                store.saveCity(selected)
                city = selected
            },
            { index ->
                settings = false
                editing = index
            },
            { weatherRefresh++ },
            {
                // Backdate the last interaction so the saver starts right away.
                settings = false
                // Backdating by exactly saverMinutes makes the idle check above pass on its next
                // tick, so the timer keeps the saver on instead of an awake state waiting out a
                // full timeout.
                lastInteraction = SystemClock.elapsedRealtime() - options.saverMinutes * 60_000L
                saver = true
            },
        )
    }
}

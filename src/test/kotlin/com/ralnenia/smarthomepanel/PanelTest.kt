/*
 * Exercises the Panel composable in a landscape tablet layout: paging by swipe, navigation and
 * back, the pageAfterSwipe rule on its own, the idle screen saver, a wallpaper picked through the
 * settings, and wallpaperLightPhase's sun-based phases. Each UI test composes Panel and taps the
 * splash away through panel(). Where a test needs options, it writes them with PanelStore before
 * composing, so the panel starts with them.
 */
package com.ralnenia.smarthomepanel

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class PanelTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /** Composes the panel and skips the splash with a touch. */
    private fun panel() {
        // launch is a no-op, so tapping an app tile starts nothing.
        rule.setContent { Panel(foreground = true, launch = {}) }
        // The splash covers the panel until touched; without this click no page text is reachable.
        rule.onNodeWithContentDescription("Стартовая заставка NOVA HOME").performClick()
        rule.waitForIdle()
    }

    @Test
    fun swipesAndTheNavigationReachThePagesAndBackReturnsHome() {
        panel()
        // The weather card without a city is on the home page.
        rule.onNodeWithText("Выбрать город").assertIsDisplayed()
        // A left swipe from home lands on the scenarios page.
        rule.onRoot().performTouchInput { swipeLeft() }
        rule.onNodeWithText("Сценарии вашего дома").assertIsDisplayed()
        // Back goes through the dispatcher on the UI thread and takes the panel from scenarios to
        // home.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Выбрать город").assertIsDisplayed()
        rule.onNodeWithText("Приложения").performClick()
        rule.onNodeWithText("Приложения устройств").assertIsDisplayed()
    }

    @Test
    fun aSwipeOutwardFromAnEdgePageKeepsItAndOneInwardReturnsHome() {
        // From APPS a right swipe (left = false) stays put and a left swipe returns HOME;
        // SCENARIOS mirrors this.
        assertEquals(PanelPage.APPS, pageAfterSwipe(PanelPage.APPS, left = false))
        assertEquals(PanelPage.HOME, pageAfterSwipe(PanelPage.APPS, left = true))
        assertEquals(PanelPage.SCENARIOS, pageAfterSwipe(PanelPage.SCENARIOS, left = true))
        assertEquals(PanelPage.HOME, pageAfterSwipe(PanelPage.SCENARIOS, left = false))
    }

    @Test
    fun theSaverComesAfterTheIdleTimeAndATouchWakesTheHomePage() {
        // One minute of idle time before the saver shows.
        PanelStore(rule.activity).saveOptions(PanelOptions(saverMinutes = 1))
        panel()
        // Leaves home first, so waking back to home is visible.
        rule.onNodeWithText("Приложения").performClick()
        // Moves Robolectric's system clock past 60 s, then the Compose clock by 2 s so the panel's
        // timer runs and sees the idle time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        rule.mainClock.advanceTimeBy(2_000)
        // The first touch on the saver only dismisses it.
        rule.onNodeWithContentDescription("Заставка").performClick()
        rule.onNodeWithContentDescription("Заставка").assertDoesNotExist()
        rule.onNodeWithText("Выбрать город").assertIsDisplayed()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPicturePickedInTheSettingsBecomesTheBackground() {
        // The file sits under cacheDir/updates so the FileProvider authority ending in "updates"
        // can hand out a content URI for it.
        val file = File(rule.activity.cacheDir, "updates/picked.png").apply { parentFile!!.mkdirs() }
        val red = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { red.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(rule.activity, "com.ralnenia.smarthomepanel.updates", file)
        panel()
        // Without a city the weather card opens the settings.
        rule.onNodeWithText("Выбрать город").performClick()
        rule.onNodeWithText("Оформление").performClick()
        // This opens a picker for a result; shadowOf replays that result below.
        rule.onNodeWithText("Своё изображение").performClick()
        val activity = shadowOf(rule.activity)
        // Answers the pending request with RESULT_OK and the uri.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.onNodeWithText("Своё изображение ✓").assertIsDisplayed()
        // The option stores the uri as a string.
        assertEquals(uri.toString(), PanelStore(rule.activity).loadOptions().backgroundUri)
        rule.onNodeWithText("Закрыть").performClick()
        val screen = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        // The screen's corner shows the wallpaper alone.
        rule.waitUntil(10_000) { screen.draw(Canvas(shot)); shot.getPixel(4, 4) == Color.RED }
    }

    @Test
    fun theLightPhaseFollowsTheSunAtTheCity() {
        // At the equinox day and night are near 12 h each, so noon and midnight lie well inside
        // DAY and NIGHT.
        val equinox = LocalDate.of(2024, 3, 20)
        val moscow = ZoneId.of("Europe/Moscow")
        // The coordinates are central Moscow.
        fun phase(time: LocalTime, zone: ZoneId = moscow) = wallpaperLightPhase(time, 55.75, 37.62, equinox, zone)
        assertEquals(WallpaperLightPhase.DAY, phase(LocalTime.NOON))
        assertEquals(WallpaperLightPhase.NIGHT, phase(LocalTime.MIDNIGHT))
        // 18:00 Moscow time is close to sunset on that date and falls in GOLDEN_HOUR.
        assertEquals(WallpaperLightPhase.GOLDEN_HOUR, phase(LocalTime.of(18, 0)))
        // The same instant as Moscow's noon, read on a device that keeps UTC.
        assertEquals(WallpaperLightPhase.DAY, phase(LocalTime.of(9, 0), ZoneOffset.UTC))
        // Without coordinates the phase is NIGHT even at noon.
        assertEquals(WallpaperLightPhase.NIGHT, wallpaperLightPhase(LocalTime.NOON, null, null, equinox, moscow))
    }
}

/*
 * Tests the settings side: PanelStore's option round-trip and its correction of out-of-range JSON,
 * the TileEditor app picker over launcher activities registered in the package manager shadow,
 * city search in SettingsDialog against a WeatherStub, and the "my location" path with and without
 * a fix. SettingsDialog is composed through settings(), which passes no-op lambdas except the city
 * callback each test captures. waitFor polls the tree for up to 10 s because search and location
 * answer asynchronously.
 */
package com.ralnenia.smarthomepanel

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ralnenia.smarthomepanel.stubs.WeatherStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun settings(onCity: (City) -> Unit) = rule.setContent {
        // Only the seventh argument, onCity, does anything here.
        SettingsDialog(PanelStore(rule.activity), null, PanelOptions(), {}, {}, {}, onCity, {}, {}, {})
    }

    @Test
    fun optionsRoundTripAndAreClampedOnLoad() {
        val store = PanelStore(rule.activity)
        // Every value here must survive save and load unchanged.
        val chosen = PanelOptions(clock24 = false, saverMinutes = 5, dim = 0.3f, holdSeconds = 5, wallpaperId = "bali", showRoomPhotos = false)
        store.saveOptions(chosen)
        assertEquals(chosen, store.loadOptions())
        // Raw JSON bypasses PanelOptions' types, so values it could never hold reach the loader.
        store.saveOptionJson(
            JSONObject().put("clockScale", 3).put("saverMinutes", 7).put("holdSeconds", 9).put("dim", -1)
                .put("tileOpacity", 2).put("wallpaperId", " ").put("showRoomPhotos", "yes"),
        )
        // clockScale 3 is clamped to 1.1 and tileOpacity 2 to 0.9; saverMinutes 7, holdSeconds 9,
        // dim -1, the blank wallpaperId and the string "yes" all end up at their PanelOptions
        // defaults.
        assertEquals(PanelOptions(clockScale = 1.1f, tileOpacity = 0.9f), store.loadOptions())
    }

    @Test
    fun tileEditorFiltersInstalledAppsAndSavesTheChosenOne() {
        // The two ResolveInfos below register under this launcher intent, which the editor lists.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        listOf("Календарь" to "org.example.calendar", "Камера" to "org.example.camera").forEach { (label, pkg) ->
            shadowOf(rule.activity.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
                nonLocalizedLabel = label
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; exported = true }
            })
        }
        val store = PanelStore(rule.activity)
        // Edits tile index 1 and saves it through saveTile on confirm.
        rule.setContent { TileEditor(1, store.tiles()[1], {}) { store.saveTile(1, it) } }
        waitFor("Календарь")
        // The lower-case "кам" matches "Камера", so the search ignores case and hides "Календарь".
        rule.onNodeWithText("Поиск приложения").performTextInput("кам")
        rule.onNodeWithText("Календарь").assertDoesNotExist()
        rule.onNodeWithText("Камера").performClick()
        rule.onNodeWithText("Сохранить").performClick()
        val saved = store.tiles()[1]
        // The label stays as it was; only the component changes, flattened as package/class.
        assertEquals(Tile("Mi Home", "org.example.camera/org.example.camera.Main", true), saved)
        // The saved tile launches the chosen activity.
        assertEquals(true, launchTile(rule.activity, saved))
        // launchTile starts exactly that component.
        assertEquals(saved.component, shadowOf(rule.activity).nextStartedActivity.component?.flattenToString())
    }

    @Test
    fun citySearchFindsNothingForABlankQueryAndChoosesAFoundCity() {
        val stub = WeatherStub()
        // The URL is set before composing so the search reaches this stub; finally clears it and
        // closes the stub for later tests.
        System.setProperty("nova.weather.url", stub.start())
        try {
            var chosen: City? = null
            settings { chosen = it }
            // A search with the field still empty ends in the nothing-found message.
            rule.onNodeWithText("Найти").performClick()
            waitFor("Ничего не найдено")
            rule.onNodeWithText("Поиск города").performTextInput("Каз")
            rule.onNodeWithText("Найти").performClick()
            waitFor("Казань, Татарстан, Россия")
            rule.onNodeWithText("Казань, Татарстан, Россия").performClick()
            // Tapping a result passes its City to onCity; the name is the first part of the shown
            // line.
            assertEquals("Казань", chosen?.name)
        } finally {
            System.clearProperty("nova.weather.url")
            stub.close()
        }
    }

    @Test
    fun myLocationSaysWhenLocationIsOffAndOtherwiseTakesTheFix() {
        // The permission is granted but no provider is enabled yet, so the first tap gets the
        // message to turn location on.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        var chosen: City? = null
        settings { chosen = it }
        rule.onNodeWithText("Моё местоположение").performClick()
        waitFor("Включите местоположение Android или выберите город вручную.")
        val manager = shadowOf(rule.activity.getSystemService(LocationManager::class.java))
        // With the network provider on and a last-known fix stamped with the current time, the
        // second tap takes that fix.
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 55.79; longitude = 49.12; time = System.currentTimeMillis()
        })
        rule.onNodeWithText("Моё местоположение").performClick()
        waitFor("Местоположение сохранено.")
        // Robolectric's geocoder finds no address, so the fix keeps the generic name.
        assertEquals("Моё местоположение" to 55.79, chosen?.name to chosen?.latitude)
    }
}

/*
 * Runs GlassDeviceSheet and DisplaySettings against SmartHomeStub, then pins the pure helpers
 * behind the controls. Each sheet test points YandexHomeApi at the stub through a system property,
 * saves a token and loads a HomeController on an unconfined scope. It then taps a control and
 * reads the stub's JSON state to confirm the command arrived and the sheet shows the result. The
 * later tests build HomeDevice and HomeCapability values directly. They pin waterCommand, step and
 * brightness snapping, light presets, vacuum status and room status.
 */
package com.ralnenia.smarthomepanel

import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import com.ralnenia.smarthomepanel.stubs.SmartHomeStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each sheet kind through GlassDeviceSheet against the smart-home stand-in, then the rules its controls rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class DeviceSheetTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * start returns the stub's base URL, which becomes the API property.
     */
    private val stub = SmartHomeStub()
    private lateinit var home: HomeController
    private var closed = false
    /**
     * This is the parent of the controller's scope, so settle can join every request the
     * controller launches.
     */
    private val job = SupervisorJob()

    /**
     * The token is valid for an hour, so read returns it for the whole test.
     */
    @Before fun start() { System.setProperty("nova.yandex.api.url", stub.start()); YandexCredentials(rule.activity).save("token", 3600) }
    /**
     * Clearing the property sends later requests back to the default URL.
     */
    @After fun stop() { stub.close(); System.clearProperty("nova.yandex.api.url") }

    /** Loads the stand-in's home, assigns [system] devices to the tile [title] and opens its sheet. */
    private fun sheet(title: String, roomId: String? = null, vararg system: String) {
        load()
        // Each named device id is assigned to the tile before the sheet is composed.
        system.forEach { home.assignSystem(title, it) }
        // The last callback sets closed, which the climate test checks after a tap outside the
        // sheet.
        rule.setContent { GlassDeviceSheet(title, roomId, home, null, {}, { closed = true }) }
        rule.waitForIdle()
    }

    /**
     * Unconfined runs each launch on the caller's thread until its first suspension, and job
     * collects every coroutine the controller starts.
     */
    private fun load() { home = HomeController(rule.activity, CoroutineScope(Dispatchers.Unconfined + job)); home.refresh(); settle() }
    /** Waits for the requests the controller has launched, then for the sheet to show their result. */
    private fun settle() { runBlocking { job.children.toList().forEach { it.join() } }; rule.waitForIdle() }
    /**
     * Each tap settles, so the assertions see both the stub and the sheet after the command.
     */
    private fun tap(text: String) { rule.onNodeWithText(text).performClick(); settle() }
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Matches by capability type or by the instance in its parameters, so keys such as on_off or
     * "temperature" both work. single fails when the id is missing or repeated.
     */
    private fun capability(id: String, type: String): JSONObject = objects(stub.state(), "devices").single { it.optString("id") == id }
        .let { device -> objects(device, "capabilities").first { it.optString("type") == type || it.optJSONObject("parameters")?.optString("instance") == type } }
    /**
     * Reads the stub's current value, not the controller's copy.
     */
    private fun value(id: String, type: String) = capability(id, type).getJSONObject("state").get("value")

    @Test
    fun aValveCloses() {
        sheet("Вода", null, "cold-water")
        tap("Перекрыть")
        assertEquals(false, value("cold-water", "devices.capabilities.on_off"))
        assertTrue(shows("Вода перекрыта"))
    }

    @Test
    fun aThermostatStepsUp() {
        sheet("Отопление", null, "thermostat")
        tap("+")
        // After one step up the stub holds 24.5, and the sheet shows it with a decimal comma.
        assertEquals(24.5, (value("thermostat", "temperature") as Number).toDouble(), 0.0)
        assertTrue(shows("24,5°C"))
    }

    @Test
    fun theDoorOpens() {
        sheet("Домофон", null, "intercom")
        tap("Открыть")
        assertEquals(true, value("intercom", "devices.capabilities.on_off"))
        assertTrue(shows("Открыто"))
    }

    @Test
    fun aCurtainMovesAndAnOfflineOneIsRefused() {
        sheet("Шторы", null, "curtain")
        tap("Закрыть")
        assertEquals(0, (value("curtain", "open") as Number).toInt())
        assertTrue(shows("Открыто: 0%"))
        // Only the stub's state is changed, so just the next command meets the offline device. The
        // open value stays 0, and the sheet reports none of one command confirmed.
        objects(stub.state(), "devices").single { it.optString("id") == "curtain" }.put("state", "offline")
        tap("Открыть")
        assertEquals(0, (value("curtain", "open") as Number).toInt())
        assertTrue(shows("Подтверждено: 0 из 1. Проверьте устройства."))
        assertTrue(shows("Не в сети"))
    }

    @Test
    fun climateShowsADevicesDetailAndATapOutsideCloses() {
        sheet("Климат")
        rule.onNodeWithText("Датчик климата").performClick()
        assertTrue(shows("Влажность") && shows("44%") && shows("620 ppm"))
        // A click at 4,4 px lands outside the sheet and must close it.
        rule.onRoot().performTouchInput { click(Offset(4f, 4f)) }
        assertTrue(closed)
    }

    @Test
    fun theVacuumStartsAndTakesASpeed() {
        sheet("Робот-пылесос")
        tap("Старт")
        assertEquals(true, value("vacuum", "devices.capabilities.on_off"))
        assertTrue(shows("Работает"))
        tap("Турбо")
        assertEquals("turbo", value("vacuum", "work_speed"))
    }

    @Test
    fun aLightDims() {
        sheet("Гостиная", "living")
        rule.onNodeWithText("Люстра").performClick()
        // The slider is found by its SetProgress action and set to 30 directly, without a drag.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        settle()
        assertEquals(30, (value("chandelier", "brightness") as Number).toInt())
        assertTrue(shows("Яркость: 30%"))
    }

    @Test
    fun displaySettingsHideADeviceOfARoom() {
        load()
        rule.setContent { DisplaySettings(home, "Устройства") {} }
        rule.onNodeWithText("Гостиная").performClick()
        rule.onNodeWithContentDescription("Люстра: на панели").performClick()
        // Hidden entries are stored as "device:" followed by the device id.
        assertTrue("device:chandelier" in home.hidden)
    }

    // Rules the controls rest on.

    private fun cap(type: String, instance: String, value: Any?, parameters: String = "{}") = HomeCapability(type, instance, value, JSONObject(parameters))
    private fun range(value: Any?, parameters: String) = cap("devices.capabilities.range", "temperature", value, parameters)
    /**
     * Every helper device has id d and name D, so only type, capabilities, readings and
     * availability vary.
     */
    private fun device(type: String = "devices.types.light", vararg caps: HomeCapability, readings: List<HomeReading> = emptyList(), availability: String = "online") =
        HomeDevice("d", "D", "h", "r", type, caps.toList(), readings, availability)
    private fun onOff(on: Boolean?) = cap("devices.capabilities.on_off", "on", on)
    private fun reading(instance: String, value: Any?) = HomeReading(instance, value, "", null)

    @Test
    fun waterCommandFollowsTheWiring() {
        val valve = device("devices.types.openable.valve", onOff(true))
        // third holds the on_off value that is sent: opening sends true, but sends false when
        // inverted is set.
        assertEquals(true, waterCommand(valve, open = true, inverted = false)?.third)
        assertEquals(false, waterCommand(valve, open = true, inverted = true)?.third)
        // A valve without an on_off capability yields no command.
        assertNull(waterCommand(device("devices.types.openable.valve"), open = true, inverted = false))
    }

    @Test
    fun stepsSnapToTheGridAndStayInBounds() {
        val bounds = """{"range": {"min": 16, "max": 30, "precision": 0.5}}"""
        // 20.3 plus one 0.5 step gives 21.0, not 20.8, so the result lands on the precision grid.
        assertEquals(21.0, range(20.3, bounds).nextValue(1)!!, 0.0)
        // A step past max or min is held at that bound.
        assertEquals(30.0, range(30, bounds).nextValue(1)!!, 0.0)
        assertEquals(16.0, range(16, bounds).nextValue(-1)!!, 0.0)
        // null is returned for a non-numeric value, random_access false, min above max, or no
        // range at all.
        assertNull(range("x", bounds).nextValue(1))
        assertNull(range(20, """{"random_access": false, "range": {"min": 16, "max": 30}}""").nextValue(1))
        assertNull(range(20, """{"range": {"min": 30, "max": 16}}""").nextValue(1))
        assertNull(range(20, "{}").nextValue(1))
    }

    @Test
    fun brightnessSnapsAndPresetsFitTheLamp() {
        val brightness = """{"range": {"min": 0, "max": 100, "precision": 5}}"""
        // 42.4 snaps to 40 on the 5 grid, 140 clamps to 100, and precision 0 still yields a whole
        // 42.
        assertEquals(40.0, brightnessValue(42.4f, range(0, brightness)), 0.0)
        assertEquals(100.0, brightnessValue(140f, range(0, brightness)), 0.0)
        assertEquals(42.0, brightnessValue(42.4f, range(0, """{"range": {"min": 0, "max": 100, "precision": 0}}""")), 0.0)
        // Only presets inside the lamp's temperature_k range are kept; an inverted range or no
        // range gives none.
        assertEquals(listOf("Вечерний" to 2700, "Чтение" to 4000), lightPresets(cap("devices.capabilities.color_setting", "", null, """{"temperature_k": {"min": 2700, "max": 4000}}""")))
        assertEquals(emptyList<Pair<String, Int>>(), lightPresets(cap("devices.capabilities.color_setting", "", null, """{"temperature_k": {"min": 5000, "max": 3000}}""")))
        assertEquals(emptyList<Pair<String, Int>>(), lightPresets(cap("devices.capabilities.color_setting", "", null)))
    }

    @Test
    fun vacuumStatusPutsTheDockFirst() {
        val pause = { on: Boolean -> cap("devices.capabilities.toggle", "pause", on) }
        // Offline outranks every other state, and a charging work_status reads as docked even
        // while pause is set.
        assertEquals("Недоступен", vacuumStatus(device("devices.types.vacuum_cleaner", onOff(true), availability = "offline")))
        assertEquals("На базе", vacuumStatus(device("devices.types.vacuum_cleaner", onOff(true), pause(true), readings = listOf(reading("work_status", "charging")))))
        assertEquals("На паузе", vacuumStatus(device("devices.types.vacuum_cleaner", onOff(true), pause(true))))
        assertEquals("Работает", vacuumStatus(device("devices.types.vacuum_cleaner", onOff(true), pause(false))))
        assertEquals("Остановлен", vacuumStatus(device("devices.types.vacuum_cleaner", onOff(false))))
        // A vacuum with neither on_off nor pause reports no data.
        assertEquals("Нет данных", vacuumStatus(device("devices.types.vacuum_cleaner")))
    }

    @Test
    fun roomStatusRanksAlarmsLoadingStaleOfflineAndActivity() {
        val leak = device("devices.types.sensor.water_leak", readings = listOf(reading("water_leak", "leak")))
        val light = device("devices.types.light", onOff(true))
        val offline = device("devices.types.socket", onOff(false), availability = "offline")
        // A leak is critical even when stale and loading are both set, so alarms rank first.
        assertEquals(BocaStatus(BocaLevel.CRITICAL, "Протечка"), roomStatus(listOf(light, leak), stale = true, loading = true))
        assertEquals(BocaLevel.LOADING, roomStatus(listOf(light), stale = true, loading = true).level)
        assertEquals(BocaStatus(BocaLevel.OFFLINE, "Данные устарели"), roomStatus(listOf(light), stale = true))
        assertEquals(BocaStatus(BocaLevel.OFFLINE, "Устройство недоступно"), roomStatus(listOf(light, offline)))
        assertEquals(BocaLevel.WARNING, roomStatus(listOf(light, device("devices.types.sensor.open", readings = listOf(reading("open", "opened"))))).level)
        assertEquals(BocaStatus(BocaLevel.WARNING, "Температура ≥ 30°"), roomStatus(listOf(light, device("devices.types.sensor.climate", readings = listOf(reading("temperature", 31))))))
        // Lights and climate devices are counted by group: two lights and one thermostat give
        // "Свет · 2 · Климат · 1".
        assertEquals(BocaStatus(BocaLevel.ACTIVE, "Свет · 2 · Климат · 1"), roomStatus(listOf(light, light, device("devices.types.thermostat", onOff(true)))))
        // A socket falls in no counted group, so the generic active text is used.
        assertEquals(BocaStatus(BocaLevel.ACTIVE, "Устройства включены"), roomStatus(listOf(device("devices.types.socket", onOff(true)))))
        assertEquals(BocaStatus(BocaLevel.IDLE, "Всё выключено"), roomStatus(listOf(device("devices.types.socket", onOff(false)))))
        assertEquals(BocaStatus(BocaLevel.IDLE, "Нет устройств"), roomStatus(emptyList()))
    }
}

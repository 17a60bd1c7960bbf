/*
 * Checks HomeController against SmartHomeStub on an unconfined scope, whose SupervisorJob lets
 * settle join every launched request. The tests cover category order, hidden categories and room
 * favourites reaching a new controller, and refresh for a chosen home. They also cover confirmed
 * and refused commands, a rejected token clearing the account, and the leak guard before water
 * opens. The last test checks that demo commands stay out of the stub.
 */
package com.ralnenia.smarthomepanel

import android.os.Looper
import com.ralnenia.smarthomepanel.stubs.SmartHomeStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * SupervisorJob keeps one failed request from cancelling the rest, and its children are what
     * settle waits for.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Unconfined + job)
    private val stub = SmartHomeStub()

    /**
     * The stub URL and an hour-long token are set before each test, so refresh reaches the stub.
     */
    @Before fun start() { System.setProperty("nova.yandex.api.url", stub.start()); YandexCredentials(context).save("token", 3600) }
    /** The controller writes Compose state from other threads: Compose's apply notice for them runs before the next test composes. */
    @After fun stop() { job.cancel(); stub.close(); System.clearProperty("nova.yandex.api.url"); shadowOf(Looper.getMainLooper()).idle() }

    /** Waits for the requests the controller has launched. */
    private fun settle() = runBlocking { job.children.toList().forEach { it.join() } }
    /**
     * refresh only launches requests, so settle must finish them before the controller is read.
     */
    private fun loaded() = HomeController(context, scope).also { it.refresh(); settle() }
    private fun HomeController.device(id: String) = allDevices.single { it.id == id }
    private fun stubDevice(id: String) = objects(stub.state(), "devices").single { it.optString("id") == id }
    private fun stubOn(id: String) = objects(stubDevice(id), "capabilities").first { it.optString("type") == "devices.capabilities.on_off" }.getJSONObject("state")

    @Test
    fun keepsCategoryOrderAndRoomFavouritesForANewController() {
        val home = loaded()
        home.setCategoryOrder(listOf("Шторы", "Вода"))
        home.toggleCategory("Климат")
        home.toggleRoom(home.rooms.single { it.id == "kitchen" })
        // A second controller on the same context and snapshot must see the first one's order,
        // hidden category and favourites.
        val next = HomeController(context, scope, home.snapshot)
        // Климат was toggled off, so it leaves visibleCategories but keeps a place in
        // categoryOrder.
        assertEquals(listOf("Шторы", "Вода", "Робот-пылесос", "Домофон"), next.visibleCategories)
        assertEquals(listOf("Шторы", "Вода", "Робот-пылесос", "Домофон", "Климат"), PanelSelection.ordered(defaultCategories, next.categoryOrder))
        // Toggling kitchen removes it from the favourites, and the rest keep their order.
        assertEquals(listOf("bedroom", "hall", "living", "bath"), next.roomFavorites)
    }

    @Test
    fun refreshFillsTheSnapshotForTheChosenHome() {
        // A separate controller chooses the home, and the next controller loads it, so the choice
        // outlives the controller that made it.
        HomeController(context, scope).chooseHome("dacha")
        val home = loaded()
        assertEquals("dacha", home.selectedHome)
        assertEquals(listOf("heater"), home.allDevices.map { it.id })
        assertEquals(listOf("veranda"), home.rooms.map { it.id })
        assertTrue(home.connected && !home.stale)
    }

    @Test
    fun commandIsConfirmedAndChangesTheDevice() {
        // The stand-in applies an action to the device its request body names under "id".
        val home = loaded()
        home.command(home.device("kettle"), home.device("kettle").onOff!!, false)
        settle()
        assertEquals("Команда выполнена", home.message)
        assertEquals(false, stubOn("kettle").get("value"))
        assertEquals(false, home.device("kettle").onOff?.value)
    }

    @Test
    fun offlineDeviceIsRefused() {
        val home = loaded()
        home.command(home.device("hall-light"), home.device("hall-light").onOff!!, true)
        settle()
        // hall-light is offline in the stub data, so the command is refused and the stub's value
        // stays false.
        assertEquals("Устройство не в сети. Обновите данные или откройте Яндекс.", home.message)
        assertEquals(false, stubOn("hall-light").get("value"))
    }

    @Test
    fun rejectedTokenForgetsTheAccount() {
        // A blank token is saved; after refresh the stored credentials, connection and snapshot
        // are all gone.
        YandexCredentials(context).save(" ", 3600)
        val home = loaded()
        assertNull(YandexCredentials(context).read())
        assertFalse(home.connected)
        assertNull(home.snapshot)
    }

    @Test
    fun latchedLeakAsksBeforeOpeningWater() {
        // The leak sensor's first property is set to leak and the valve is closed before loading.
        objects(stubDevice("leak"), "properties").first().getJSONObject("state").put("value", "leak")
        stubOn("cold-water").put("value", false)
        val home = loaded()
        home.assignSystem("Вода", "cold-water")
        home.command(home.device("cold-water"), home.device("cold-water").onOff!!, true)
        settle()
        // Opening water during a leak only raises safetyConfirmation, and confirmSafety then sends
        // the held command.
        assertNotNull(home.safetyConfirmation)
        assertEquals(false, stubOn("cold-water").get("value"))
        home.confirmSafety()
        settle()
        assertEquals(true, stubOn("cold-water").get("value"))
    }

    @Test
    fun showroomCommandsChangeOnlyTheDemoSnapshot() {
        val before = stub.state().toString()
        val home = HomeController(context, scope, showroomSnapshot(), demoMode = true)
        val light = home.device("showroom_light")
        home.command(light, light.onOff!!, false)
        settle()
        assertEquals(false, home.device("showroom_light").onOff?.value)
        // A fresh showroomSnapshot still has the light on, so the command changed only this
        // controller's copy.
        assertEquals(true, showroomSnapshot().devices.single { it.id == "showroom_light" }.onOff?.value)
        assertEquals(before, stub.state().toString())
    }
}

/*
 * Runs the YandexSettings screen against a SmartHomeStub whose state JSON the test reads and edits
 * directly. One test walks the whole account life: sign in, pick the home "flat", refresh after
 * removing a device from the stub, run a scenario and see the kettle switched off in the stub's
 * state, then remove the connection and find the stored credentials gone. counts() builds the
 * expected count line from the stub's current state, so each wait tracks whatever the stub holds
 * at that moment.
 */
package com.ralnenia.smarthomepanel

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ralnenia.smarthomepanel.stubs.SmartHomeStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class YandexSettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val stub = SmartHomeStub()

    @Before
    fun start() { System.setProperty("nova.yandex.api.url", stub.start()) }

    @After
    fun stop() {
        System.clearProperty("nova.yandex.api.url")
        stub.close()
    }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first because the settings sit in a vertically scrolling Column and the target may
     * lie outside the visible part.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun devices() = stub.state().getJSONArray("devices").let { all -> (0 until all.length()).map { all.getJSONObject(it) } }

    /** The count line of the home "flat" as the stand-in holds it now. */
    private fun counts() = "${devices().count { it.getString("household_id") == "flat" }} устройств · ${stub.state().getJSONArray("rooms").length()} комнат"

    /**
     * Reads the state value of the device's first capability.
     */
    private fun isOn(id: String) = devices().first { it.getString("id") == id }.getJSONArray("capabilities").getJSONObject(0).getJSONObject("state").get("value")

    @Test
    fun signInRefreshRunAScenarioAndRemoveTheConnection() {
        rule.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { YandexSettings(showDiagnostics = true) } }
        tap("Войти в Яндекс")
        waitFor("Данные обновлены.")
        rule.onNodeWithText("Аккаунт подключён").assertExists()
        tap("Квартира")
        waitFor(counts())
        // A device the account loses is gone after the next refresh.
        stub.state().getJSONArray("devices").remove(0)
        tap("Обновить данные")
        waitFor(counts())

        assertEquals(true, isOn("kettle"))
        // The row tap asks for confirmation; the plain button below runs the scenario.
        tap("Ухожу из дома · Запустить")
        rule.onNodeWithText("Запустить").performClick()
        waitFor("Яндекс принял запуск «Ухожу из дома».")
        // The scenario switched the kettle off in the stub's state.
        assertEquals(false, isOn("kettle"))

        tap("Удалить подключение")
        rule.onNodeWithText("Аккаунт не подключён").assertExists()
        rule.onNodeWithText("Войти в Яндекс").assertExists()
        // Removing the connection also clears the stored credentials.
        assertNull(YandexCredentials(rule.activity).read())
    }
}

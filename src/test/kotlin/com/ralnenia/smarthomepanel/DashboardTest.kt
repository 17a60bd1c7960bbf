/*
 * Drives HomeDashboard and ScenariosScreen on a 1280x800 landscape configuration, mostly with a
 * demo-mode controller built from showroomSnapshot. The tests check the category and room tiles
 * and the callback that opens them, removing a room while editing, and the settings path with no
 * account. They also check running a scenario.
 */
package com.ralnenia.smarthomepanel

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class DashboardTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * demoMode keeps commands inside the snapshot, as HomeControllerTest checks.
     */
    private fun showroom() = HomeController(rule.activity, MainScope(), showroomSnapshot(), demoMode = true)

    /**
     * onOpen records only title and room and drops the dashboard callback's third argument; the
     * other callback is ignored.
     */
    private fun dashboard(home: HomeController, editing: Boolean = false, onOpenDisplay: () -> Unit = {}, onOpen: (String, String?) -> Unit = { _, _ -> }) = rule.setContent {
        // Layout info is computed for the 1280x800 screen, while the dashboard itself is sized
        // 1180x560 dp.
        HomeDashboard(home, PanelOptions(showRoomPhotos = true), 1f, editing, Modifier.size(1180.dp, 560.dp), onOpenDisplay, { _, _ -> }, { title, room, _ -> onOpen(title, room) }, novaHomeLayoutInfo(1280f, 800f))
    }

    @Test
    fun showsTheSnapshotsCategoriesAndRoomsAndOpensARoom() {
        var opened: Pair<String, String?>? = null
        dashboard(showroom(), onOpen = { title, room -> opened = title to room })
        defaultCategories.forEach { rule.onNodeWithText(it).assertExists() }
        // The living room's light is on, so its status counts it.
        rule.onNodeWithText("Свет · 1").assertExists()
        rule.onNodeWithText("Кухня").performClick()
        // A room tile passes its room id, and a category tile passes a null room, as the check
        // below shows.
        assertEquals("Кухня" to "showroom_kitchen", opened)
        rule.onNodeWithText("Вода").performClick()
        assertEquals("Вода" to null, opened)
    }

    @Test
    fun editingRemovesARoomAndOffersToAddOne() {
        val home = showroom()
        var display = false
        dashboard(home, editing = true, onOpenDisplay = { display = true })
        rule.onNodeWithContentDescription("Убрать Кухня").performClick()
        // waitForIdle lets the removal settle before dashboardRooms is read.
        rule.waitForIdle()
        assertTrue(home.dashboardRooms.none { it.id == "showroom_kitchen" })
        rule.onNodeWithText("Добавить комнату").performClick()
        assertTrue(display)
    }

    @Test
    fun withoutAnAccountTheDashboardOpensTheSettings() {
        var display = false
        // With no snapshot, the dashboard shows the connect button, and its click goes to
        // onOpenDisplay.
        dashboard(HomeController(rule.activity, MainScope()), onOpenDisplay = { display = true })
        rule.onNodeWithText("Подключить Яндекс").performClick()
        assertTrue(display)
    }

    @Test
    fun aScenarioRunsFromTheScenariosPage() {
        val home = showroom()
        rule.setContent { ScenariosScreen(home, PanelOptions(), 1f, Modifier.fillMaxSize(), {}, columns = 3) }
        rule.onNodeWithText("Ночь").performClick()
        // In demo mode the run records its feedback under the scenario id.
        assertEquals("Демо запущено", home.scenarioFeedback["showroom_night"])
    }
}

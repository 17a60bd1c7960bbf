/*
 * Drives the whole app for inspection rather than assertion. It starts local stub servers for the
 * license, smart-home, weather and update-folder services once per class and exports their URLs
 * through nova.* system properties. Then it launches MainActivity and replays the taps listed in
 * launch.taps. After the start and after every tap it lets clocks and background threads run,
 * writes the decor view to a PNG under target/ and prints the semantics tree's texts and content
 * descriptions, indented by depth. The properties are set in @BeforeClass, so they exist before
 * the rule launches the activity for the test.
 */
package com.ralnenia.smarthomepanel

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import com.ralnenia.smarthomepanel.stubs.LicenseServerStub
import com.ralnenia.smarthomepanel.stubs.SmartHomeStub
import com.ralnenia.smarthomepanel.stubs.UpdateFolderStub
import com.ralnenia.smarthomepanel.stubs.WeatherStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app in Robolectric on a landscape tablet screen, with every outside service
 * pointed at the stand-ins of stubs/ on 127.0.0.1. Taps, in order, the texts or content
 * descriptions given in -Dlaunch.taps (separated by |), and after the launch and each tap saves a
 * screenshot under target/ and prints the texts on screen.
 *
 *     mvn -q test -Dtest=Launcher -Dlaunch.taps='Принять пользовательское соглашение|Принять и продолжить'
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class Launcher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        // Splits on '|', trims and drops blank pieces, so an unset property yields no taps and "x
        // | y" gives the two labels "x" and "y".
        val taps = System.getProperty("launch.taps").orEmpty().split('|').map { it.trim() }.filter { it.isNotEmpty() }
        // The launch gets a longer settle than each tap: 4 s against 2 s.
        settle(4_000)
        show(0, "launch")
        taps.forEachIndexed { index, label ->
            val matcher = hasText(label, substring = true) or hasContentDescription(label, substring = true)
            // The unmerged tree keeps child nodes that the merged tree folds into their parents,
            // so a text inside a clickable row is found on its own node.
            val nodes = rule.onAllNodes(matcher, useUnmergedTree = true)
            // Fails with the missing label instead of letting nodes[0] throw a less specific
            // error.
            if (nodes.fetchSemanticsNodes().isEmpty()) error("Nothing on screen reads \"$label\"")
            // When several nodes match, the first in tree order is clicked.
            nodes[0].performClick()
            settle(2_000)
            show(index + 1, label)
        }
    }

    /** Lets the app's clock and its background work (the stand-ins answer on other threads) run on. */
    private fun settle(millis: Long) {
        // Works in 250 ms slices: 4_000 gives 16 steps and 2_000 gives 8; a value under 250 runs
        // no step and only waits for idle.
        repeat((millis / 250).toInt()) {
            rule.mainClock.advanceTimeBy(250)
            // The real sleep lets threads outside the Compose clock deliver replies between steps.
            Thread.sleep(60)
        }
        rule.waitForIdle()
    }

    private fun show(step: Int, label: String) {
        val view = rule.activity.window.decorView
        // The NATIVE graphics mode on the class is what lets draw put real pixels into this
        // bitmap.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Step 0 is the launch and step n the nth tap, so each run overwrites the earlier files of
        // the same numbers.
        val file = File("target/launch-$step.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $step: $label -> ${file.path}")
        // Each root is printed from depth 1, so the output is indented by two spaces per tree
        // level.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { print(it, 1) }
    }

    private fun print(node: SemanticsNode, depth: Int) {
        // Text wins; editable text is printed only for a node without a Text property.
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
            ?: node.config.getOrNull(SemanticsProperties.EditableText)?.text
        val description = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        // A node with neither text nor description prints nothing, but its children are still
        // visited.
        listOfNotNull(text, description?.let { "[$it]" }).forEach { println("  ".repeat(depth) + it) }
        node.children.forEach { print(it, depth + 1) }
    }

    companion object {
        /**
         * Holds every started server so stopStubs can close them after the class.
         */
        private val stubs = mutableListOf<AutoCloseable>()

        @JvmStatic
        @org.junit.BeforeClass
        fun startStubs() {
            LicenseServerStub.trustJvm()
            // Creates target/launch-updates if absent; the update-folder stub is given this
            // directory.
            val updates = File("target/launch-updates").apply { mkdirs() }
            val license = LicenseServerStub().also(stubs::add)
            val home = SmartHomeStub().also(stubs::add)
            val weather = WeatherStub().also(stubs::add)
            val folder = UpdateFolderStub(updates).also(stubs::add)
            // Each start() returns the URL handed to the app through its nova.* property.
            System.setProperty("nova.license.url", license.start())
            System.setProperty("nova.yandex.api.url", home.start())
            System.setProperty("nova.weather.url", weather.start())
            System.setProperty("nova.disk.api.url", folder.start())
        }

        @JvmStatic
        @org.junit.AfterClass
        fun stopStubs() = stubs.forEach { it.close() }
    }
}

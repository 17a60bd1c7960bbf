/*
 * Checks the consent gate that NovaEntry shows. Tapping continue before ticking the agreement
 * stores nothing. Ticking and then continuing stores consent and opens the gate, which then shows
 * a device ID. Declining finishes the activity and stores nothing.
 */
package com.ralnenia.smarthomepanel

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgreementTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    // In the background the gate makes no server call, so no license server is needed here.
    private fun showEntry() = rule.setContent { NovaEntry(foreground = false, launch = {}, onDecline = { rule.activity.finish() }) }

    @Test
    fun acceptingStoresConsentAndOpensTheGate() {
        showEntry()
        rule.onNodeWithText("Принять и продолжить").performClick()
        // Continue is ignored until the agreement checkbox is ticked.
        assertFalse(AgreementConsent.isAccepted(rule.activity))
        rule.onNodeWithContentDescription("Принять пользовательское соглашение").performClick()
        rule.onNodeWithText("Принять и продолжить").performClick()
        assertTrue(AgreementConsent.isAccepted(rule.activity))
        // Waits up to 20 seconds for any text that contains the device ID prefix, which shows the
        // gate has opened.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("ID устройства: NH-", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun decliningFinishesTheActivity() {
        showEntry()
        rule.onNodeWithText("Выйти из приложения").performClick()
        assertTrue(rule.activity.isFinishing)
        assertFalse(AgreementConsent.isAccepted(rule.activity))
    }
}

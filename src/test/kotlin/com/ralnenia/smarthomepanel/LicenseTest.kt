/*
 * Covers the license flow in layers: the LicenseGate composable against a server that refuses,
 * LicenseStore's device secret and purchase proofs, LicenseApi.parseDecision's checks on server
 * replies, LicenseLease countdown arithmetic and NovaDeviceIdentity's device-ID rules.
 * parseDecision is always reached through decide, with device "NH-0A1B2C3D", time 1_000 and boot
 * value 7, which the leases built from its replies carry. The server URL property is cleared after
 * each test so one test's address does not reach the next.
 */
package com.ralnenia.smarthomepanel

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.ralnenia.smarthomepanel.stubs.LicenseServerStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    @get:Rule
    val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Device IDs are "NH-" and exactly eight upper-case hex digits; lower-case digits fail this
     * pattern.
     */
    private val idFormat = Regex("NH-[0-9A-F]{8}")

    @After
    fun clearServer() {
        System.clearProperty("nova.license.url")
    }

    @Test
    fun gateStaysClosedWhenTheServerRefuses() {
        LicenseServerStub.trustJvm()
        LicenseServerStub().use { stub ->
            System.setProperty("nova.license.url", stub.start())
            rule.setContent { LicenseGate(enabled = true) { Text("Панель") } }
            // Polls up to 30 s for the pending status, since the gate talks to the server on other
            // threads.
            rule.waitUntil(30_000) { rule.onAllNodesWithText("Статус: ожидает подтверждения").fetchSemanticsNodes().isNotEmpty() }
            val idLine = rule.onNodeWithText("ID устройства: NH-", substring = true).fetchSemanticsNode()
                .config[SemanticsProperties.Text].joinToString()
            // The failure message is the ID line itself, so a mismatch prints what the screen
            // showed.
            assertTrue(idLine, Regex("ID устройства: $idFormat").matches(idLine))
            rule.onNodeWithText("Купить лицензию").assertExists()
            rule.onNodeWithText("Проверить активацию").assertExists()
            // The gated content must not be composed while the status is pending.
            rule.onNodeWithText("Панель").assertDoesNotExist()
            // Even when refused, the device counts as registered.
            assertTrue(LicenseStore.registered(context))
        }
    }

    @Test
    fun storeMakesTheSecretOnceAndBindsProofsToTheirDevice() {
        val secret = LicenseStore.deviceSecret(context)
        // 43 URL-safe Base64 characters without padding is what 32 bytes encode to.
        assertTrue(Regex("[A-Za-z0-9_-]{43}").matches(secret))
        // A second call returns the stored secret instead of making a new one.
        assertEquals(secret, LicenseStore.deviceSecret(context))
        // The same secret with a padding '=' appended is refused.
        assertFalse(LicenseStore.restoreSecret(context, "$secret="))
        LicenseStore.storeDecision(context, "NH-0A1B2C3D", LicenseDecision(LicenseStatus.PURCHASED, true, null))
        // The proof is bound to the ID passed to storeDecision; another ID finds none.
        assertTrue(LicenseStore.hasPurchasedProof(context, "NH-0A1B2C3D"))
        assertFalse(LicenseStore.hasPurchasedProof(context, "NH-FFFFFFFF"))
        // A later blocked decision for the same ID removes the earlier proof.
        LicenseStore.storeDecision(context, "NH-0A1B2C3D", LicenseDecision(LicenseStatus.BLOCKED, false, null))
        assertFalse(LicenseStore.hasPurchasedProof(context, "NH-0A1B2C3D"))
    }

    private fun decide(json: String) = LicenseApi.parseDecision(JSONObject(json), "NH-0A1B2C3D", 1_000, 7)

    @Test
    fun decisionsForAnotherIdOrContradictoryGrantsAreErrors() {
        // Each reply is refused: the first names another device, the other two set allowed true
        // with a status that does not grant.
        listOf(
            """{"device_id":"NH-FFFFFFFF","status":"purchased","allowed":true}""",
            """{"device_id":"NH-0A1B2C3D","status":"pending","allowed":true}""",
            """{"device_id":"NH-0A1B2C3D","status":"blocked","allowed":true}""",
        ).forEach { assertThrows(IllegalStateException::class.java) { decide(it) } }
        // A refusal with a reason parses, and the reason string is kept as given.
        assertEquals(
            LicenseDecision(LicenseStatus.PENDING, false, "trial_expired"),
            decide("""{"device_id":"NH-0A1B2C3D","status":"pending","allowed":false,"reason":"trial_expired"}"""),
        )
    }

    @Test
    fun testLeaseIsBoundedByServerLeaseAndTestEnd() {
        fun lease(seconds: String, expires: String) = decide(
            """{"device_id":"NH-0A1B2C3D","status":"test","allowed":true,"lease_seconds":$seconds,
            "server_time":"2026-01-01T00:00:00Z","test_expires_at":"$expires"}""",
        ).lease
        // Server time 00:00 with the test end a day later and lease_seconds 900 still gives
        // 300_000 ms, below both the 900 s lease and the day left; start 1_000 and boot 7 come
        // from decide.
        assertEquals(LicenseLease(1_000, 300_000, 7), lease("900", "2026-01-02T00:00:00Z"))
        // A test end 10 s after server time cuts the 120 s server lease to 10_000 ms.
        assertEquals(10_000L, lease("120", "2026-01-01T00:00:10Z")?.durationMillis)
        // A test end already past gives a zero-length lease rather than an error.
        assertEquals(0L, lease("120", "2025-12-31T00:00:00Z")?.durationMillis)
        // A fractional or negative lease_seconds makes the whole reply an error.
        listOf("1.5", "-1").forEach { assertThrows(IllegalStateException::class.java) { lease(it, "2026-01-02T00:00:00Z") } }
    }

    @Test
    fun leaseCountsDownWithinItsBootOnly() {
        // Lease started at 1_000 ms, lasting 300_000 ms, in boot 3; remainingMillis takes the
        // current time and boot.
        val lease = LicenseLease(1_000, 300_000, 3)
        // 1_000 + 300_000 - 61_000 = 240_000.
        assertEquals(240_000L, lease.remainingMillis(61_000, 3))
        // Past the end at 301_000 the result is zero, never negative.
        assertEquals(0L, lease.remainingMillis(400_000, 3))
        // A different boot value voids the lease even though the time lies within it.
        assertEquals(0L, lease.remainingMillis(61_000, 4))
        // A current time before the start (500 < 1_000) also gives zero.
        assertEquals(0L, lease.remainingMillis(500, 3))
        // A duration one millisecond over 300_000 gives zero even mid-lease.
        assertEquals(0L, LicenseLease(1_000, 300_001, 3).remainingMillis(2_000, 3))
        // Boot value -1 gives zero even though 500 ms would remain.
        assertEquals(0L, LicenseLease(1_000, 1_000, -1).remainingMillis(1_500, -1))
    }

    @Test
    fun novaIdKeepsAValidIdAndReplacesOthers() {
        val saved = mutableListOf<String>()
        // novaId takes a reader, a saver and a generator; a valid stored ID is returned and
        // nothing is saved.
        assertEquals("NH-0A1B2C3D", NovaDeviceIdentity.novaId({ "NH-0A1B2C3D" }, { saved += it }, { "NH-FFFFFFFF" }))
        // The stored lower-case ID fails the format, so the generated one is used and saved.
        assertEquals("NH-FFFFFFFF", NovaDeviceIdentity.novaId({ "NH-0a1b2c3d" }, { saved += it }, { "NH-FFFFFFFF" }))
        // With nothing stored and a generator result that fails the format, novaId still returns a
        // valid random ID and saves it.
        val random = NovaDeviceIdentity.novaId({ null }, { saved += it }, { "bad" })
        assertTrue(idFormat.matches(random))
        // Only the two replacement IDs reach the saver, in that order.
        assertEquals(listOf("NH-FFFFFFFF", random), saved)
        // The same Android ID always maps to this fixed ID.
        assertEquals("NH-EA81812D", NovaDeviceIdentity.novaIdFromAndroidId("abc123"))
        // A blank Android ID yields no ID.
        assertNull(NovaDeviceIdentity.novaIdFromAndroidId(" "))
    }
}

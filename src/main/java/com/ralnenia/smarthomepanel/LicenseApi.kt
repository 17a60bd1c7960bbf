/*
 * Sends this device's credentials as JSON to a license server and turns the reply into a
 * LicenseDecision or a migration result. register and status both go through check, which reads
 * the elapsed-realtime clock and the boot count before the network call and passes them to
 * parseDecision so any lease starts from the request time. migrateId reuses the same credentials
 * body with an extra new id. request does the HTTP POST on the IO dispatcher, and parseDecision
 * rejects any inconsistent reply by throwing rather than guessing.
 */
package com.ralnenia.smarthomepanel

import android.content.Context
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object LicenseApi {
    // The system property nova.license.url, when set, replaces the server address.
    private val baseUrl get() = (System.getProperty("nova.license.url") ?: "https://license.example").trimEnd('/')
    /**
     * True only for https addresses; request checks this before opening any connection.
     */
    val configured get() = baseUrl.startsWith("https://")

    /**
     * The fingerprint field is added only when licenseFingerprint returns a non-null value; id and
     * secret are always sent.
     */
    private fun credentials(context: Context, deviceId: String) =
        JSONObject().put("device_id", deviceId).put("device_secret", LicenseStore.deviceSecret(context)).apply {
            NovaDeviceIdentity.licenseFingerprint(context)?.let { put("device_fingerprint", it) }
        }
    suspend fun register(context: Context, deviceId: String) = check(context, deviceId, "register")
    suspend fun status(context: Context, deviceId: String) = check(context, deviceId, "status")

    private suspend fun check(context: Context, deviceId: String, path: String): LicenseDecision {
        // Read before the request, so time spent waiting on the server counts against the lease.
        val started = SystemClock.elapsedRealtime()
        val boot = LicenseStore.bootCount(context)
        val payload = credentials(context, deviceId)
        // Only register sends the device's wall-clock time; status does not.
        if (path == "register") payload.put("device_time", Instant.now().toString())
        return parseDecision(request(path, payload), deviceId, started, boot)
    }

    suspend fun migrateId(context: Context, oldId: String, stableId: String): Boolean {
        val response = request("migrate-id", credentials(context, oldId).put("new_device_id", stableId))
        // Success needs the server to echo the new id and a recognised status; an unknown status
        // gives false instead of throwing.
        return response.optString("device_id") == stableId && parseStatus(response) != null
    }

    private suspend fun request(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        if (!configured) throw IllegalStateException("License server unavailable")
        val conn = URL("$baseUrl/api/v1/$path").openConnection() as HttpURLConnection
        try {
            conn.apply {
                // Redirects are not followed, so a 3xx reply falls through to the non-2xx error
                // below.
                requestMethod = "POST"; instanceFollowRedirects = false; connectTimeout = 10_000; readTimeout = 10_000; doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // 403 gets its own exception type so callers can tell rejected credentials apart from
            // other HTTP failures.
            if (conn.responseCode == 403) throw LicenseCredentialsRejected()
            if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode}")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            // A blank body becomes an empty object rather than a JSON parse error.
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            // Runs on both success and exceptions, so the connection is released either way.
            conn.disconnect()
        }
    }

    /**
     * Matching ignores case; a missing or unknown status gives null.
     */
    internal fun parseStatus(response: JSONObject) = when (response.optString("status").lowercase()) {
        "purchased" -> LicenseStatus.PURCHASED
        "active" -> LicenseStatus.ACTIVE
        "test" -> LicenseStatus.TEST
        "pending" -> LicenseStatus.PENDING
        "blocked" -> LicenseStatus.BLOCKED
        else -> null
    }

    internal fun parseDecision(response: JSONObject, expectedId: String, startedElapsed: Long, boot: Int): LicenseDecision {
        // The reply must name the same device id the caller sent.
        if (response.optString("device_id") != expectedId) error("License identity mismatch")
        val status = parseStatus(response) ?: error("Unknown license status")
        // allowed must be a real JSON boolean; a string such as "true" fails the cast and throws.
        val allowed = response.opt("allowed") as? Boolean ?: error("Missing license permission")
        val reason = response.optString("reason").ifBlank { null }
        // Pending and blocked are never allowed; a reply claiming otherwise is an error.
        if (status == LicenseStatus.PENDING || status == LicenseStatus.BLOCKED) {
            if (allowed) error("Contradictory license permission"); return LicenseDecision(status, false, reason)
        }
        if (!allowed) return LicenseDecision(status, false, reason)
        // Only TEST gets a lease; other allowed statuses return without one.
        if (status != LicenseStatus.TEST) return LicenseDecision(status, true, reason)
        val leaseSeconds = response.opt("lease_seconds") as? Number ?: error("Missing server lease")
        val leaseValue = leaseSeconds.toDouble()
        // The lease must be a finite, non-negative whole number, so 30.5 or -1 throws.
        if (!(leaseValue.isFinite() && leaseValue >= 0 && leaseValue % 1.0 == 0.0)) error("Invalid server lease")
        val serverTime = Instant.parse(response.getString("server_time"))
        val expires = Instant.parse(response.getString("test_expires_at"))
        // Both instants come from the server, so the device clock plays no part; an expiry in the
        // past clamps to 0.
        val serverRemaining = Duration.between(serverTime, expires).toMillis().coerceAtLeast(0)
        // Lease is capped by the server lease (at most 300 s), the remaining test time and MAX_MILLIS.
        val duration = (leaseValue.coerceAtMost(300.0).toLong() * 1000L)
            .coerceAtMost(serverRemaining).coerceAtMost(LicenseLease.MAX_MILLIS)
        // Example: lease_seconds 600 is capped to 300 s (300000 ms); if the test ends 120 s after
        // server_time, the lease is 120000 ms.
        return LicenseDecision(status, true, reason, LicenseLease(startedElapsed, duration, boot))
    }
}

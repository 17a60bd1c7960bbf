package com.ralnenia.smarthomepanel

import android.content.Context
import android.util.Base64
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.gms.tasks.Tasks
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Backup/Restore van de apparaat-credential via het Google Blockstore API.
 *
 * Opslag is GEBONDEN aan het toestel: de bytes bevatten een SHA-256
 * fingerprint van ANDROID_ID. Past die fingerprint niet bij dit toestel,
 * dan weigert restore ([Credential] = null).
 *
 * Privacy: er wordt NOOIT een ruwe ANDROID_ID opgeslagen, ook niet in
 * Blockstore.
 */
object LicenseRecovery {

    private const val KEY = "com.ralnenia.smarthomepanel.nova-license-v1"
    private const val TIMEOUT_SECONDS = 10L

    /** Gevalideerde credential. */
    data class Credential(val deviceId: String, val secret: String)

    // ── fingerprint ──────────────────────────────────────────────────────────

    /**
     * SHA-256 van `"NOVA-LICENSE:" + packageName + ":" + ANDROID_ID`,
     * base64url zonder padding+newlines, 43 chars.
     *
     * Terugkomst: null als er geen (of een lege) ANDROID_ID beschikbaar is.
     */
    private fun fingerprint(context: Context): String? {
        val androidId = NovaDeviceIdentity.androidId(context)?.takeIf { it.isNotBlank() }
            ?: return null
        /**
         * Including packageName makes the same ANDROID_ID give a different fingerprint for another
         * package.
         */
        val payload = "NOVA-LICENSE:${context.packageName}:$androidId"
        val digest = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(
            digest,
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
    }

    // ── store ────────────────────────────────────────────────────────────────

    /**
     * Bewaart de credential in Blockstore. Terugkomst: geslaagd / niet.
     */
    suspend fun store(context: Context, deviceId: String, secret: String): Boolean = withContext(Dispatchers.IO) {
        val fp = fingerprint(context) ?: return@withContext false

        // Formaatcheck: alleen een geldig id en secret worden opgeslagen.
        if (!idPattern.matches(deviceId) || !secret.matches(secretPattern)) {
            return@withContext false
        }

        val client = Blockstore.getClient(context)
        val bytes = JSONObject()
            .put("v", 1)
            .put("device_id", deviceId)
            .put("device_secret", secret)
            .put("bound_to", fp)
            .toString()
            .toByteArray(Charsets.UTF_8)

        val request = StoreBytesData.Builder()
            .setBytes(bytes)
            .setKey(KEY)
            .setShouldBackupToCloud(false)
            .build()

        // storeBytes reports the number of bytes stored; a timeout or failed task throws instead
        // of returning false.
        Tasks.await(
            client.storeBytes(request),
            TIMEOUT_SECONDS,
            TimeUnit.SECONDS
        ) > 0
    }

    // ── restore ──────────────────────────────────────────────────────────────

    /**
     * Haalt de credential terug als ze bestaat, past op dit toestel en
     * geldig formaat heeft. Anders (key ontbreekt, mismatch, ongeldig
     * formaat) → null.
     */
    suspend fun restore(context: Context): Credential? = withContext(Dispatchers.IO) {
        val fp = fingerprint(context) ?: return@withContext null

        val client = Blockstore.getClient(context)
        val request = RetrieveBytesRequest.Builder()
            .setKeys(listOf(KEY))
            .build()

        // A timeout or failed task throws here, so the caller gets an exception rather than null.
        val result = Tasks.await(
            client.retrieveBytes(request),
            TIMEOUT_SECONDS,
            TimeUnit.SECONDS
        )

        val bytes = result.blockstoreDataMap[KEY]?.bytes ?: return@withContext null

        val json = try {
            JSONObject(String(bytes, Charsets.UTF_8))
        } catch (_: Exception) {
            return@withContext null
        }
        // optInt gives 0 when "v" is missing or not numeric, so unversioned data is refused too.
        if (json.optInt("v") != 1) return@withContext null
        // A fingerprint computed on another device or under another package name never matches, so
        // those bytes are refused.
        if (json.optString("bound_to") != fp) return@withContext null

        val id = json.optString("device_id")
        val secret = json.optString("device_secret")
        // Checked again on read; a missing key makes optString return an empty string, which both
        // patterns reject.
        if (!idPattern.matches(id) || !secret.matches(secretPattern)) {
            return@withContext null
        }
        Credential(deviceId = id, secret = secret)
    }

    /**
     * Uppercase hex only, e.g. "NH-0A1B2C3D" matches while "NH-0a1b2c3d" is rejected.
     */
    private val idPattern = Regex("^NH-[0-9A-F]{8}$")
    /**
     * 43 base64url characters, the unpadded length of 32 bytes (32 * 4 / 3 rounded up = 43).
     */
    private val secretPattern = Regex("^[A-Za-z0-9_-]{43}$")
}

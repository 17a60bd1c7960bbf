/*
 * Gives each install a persistent panel id of "NH-" plus 8 uppercase hex digits. A stored valid id
 * is reused; otherwise one is derived from a SHA-256 of ANDROID_ID, or generated randomly if none
 * can be derived, then saved to private preferences. It also builds a per-package license
 * fingerprint from ANDROID_ID, and restoreId can store a given valid id.
 */
package com.ralnenia.smarthomepanel

import android.content.Context
import android.provider.Settings
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

object NovaDeviceIdentity {
    private const val PrefsName = "nova_identity"
    private const val KeyNovaId = "nova_id"
    private const val ALPHABET = "0123456789ABCDEF"
    private const val IdBodyLength = 8
    /**
     * Every id read, derived or restored must match this exact shape.
     */
    private val idFormat    = Regex("^NH-[0-9A-F]{$IdBodyLength}$")
    private val random = SecureRandom()

    /**
     * SecureRandom picks each of the 8 digits from the 16-character alphabet.
     */
    internal fun generateNovaId(): String {
        val body = buildString(IdBodyLength) {
            repeat(IdBodyLength) { append(ALPHABET[random.nextInt(ALPHABET.length)]) }
        }
        return "NH-$body"
    }

    // Pure selection logic; Android is adapted below.
    internal fun novaId(
        load: () -> String?,
        save: (String) -> Unit,
        derive: () -> String? = { null }
    ): String {
        // A valid stored id is returned without a write; a malformed stored value falls through
        // and is overwritten.
        load()?.takeIf { idFormat.matches(it) }?.let { return it }
        val id = derive()?.takeIf { idFormat.matches(it) } ?: generateNovaId()
        save(id)
        return id
    }

    // Derives a stable id from the device's ANDROID_ID.
    internal fun novaIdFromAndroidId(androidId: String?): String? {
        if (androidId.isNullOrBlank()) return null
        val digest = MessageDigest.getInstance("SHA-256").digest("NOVA-HOME:$androidId".toByteArray())
        // The first 4 digest bytes become 8 uppercase hex digits, matching idFormat; the same
        // ANDROID_ID always gives the same id.
        return "NH-" + digest.take(4).joinToString("") { "%02X".format(it) }
    }

    internal fun androidId(context: Context): String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    internal fun stableId(context: Context): String? = novaIdFromAndroidId(androidId(context))

    // Hashed together with the package name; stable for one package on one device.
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    internal fun licenseFingerprint(packageName: String, androidId: String?): String? {
        if (androidId.isNullOrBlank()) return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("NOVA-LICENSE:$packageName:$androidId".toByteArray())
        // Full 32-byte digest as 64 lowercase hex characters; a null or blank ANDROID_ID gives
        // null.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    internal fun licenseFingerprint(context: Context): String? =
        licenseFingerprint(context.packageName, androidId(context))

    // Stores the given id; rejects malformed tokens.
    internal fun restoreId(context: Context, id: String): Boolean =
        if (!idFormat.matches(id)) false
        else context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE).edit().putString(KeyNovaId, id).commit()

    /**
     * A failed preference commit throws IllegalStateException from check instead of returning an
     * id that was not saved.
     */
    internal fun novaId(context: Context): String {
        val prefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
        return novaId(
            load = { prefs.getString(KeyNovaId, null) },
            save = { id -> check(prefs.edit().putString(KeyNovaId, id).commit()) { "Cannot persist NOVA ID" } },
            derive = { stableId(context) }
        )
    }

    /**
     * Only novaId is filled; version fields come from BuildConfig, and the rest stay null.
     */
    internal fun info(context: Context): NovaDeviceInfo = NovaDeviceInfo(novaId(context))

    data class NovaDeviceInfo(
        val novaId: String,
        val appVersion: String = BuildConfig.VERSION_NAME,
        val buildNumber: Int = BuildConfig.VERSION_CODE,
        val deviceId: String? = null,
        val licenseStatus: String? = null,
        val licenseType: String? = null,
        val registeredAt: Long? = null
    )
}

package com.ralnenia.smarthomepanel

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Base64
import java.security.SecureRandom

/**
 * The device's license credential and the last server decision that granted access (the proof).
 * A proof is written only from a server decision and counts only for the device id it was given for.
 */
internal object LicenseStore {
    private const val PREFS = "nova_license"
    private const val KEY_REGISTERED = "registered"
    private const val KEY_SECRET = "device_secret"
    private const val KEY_PROOF_ID = "proof_device_id"
    private const val KEY_PROOF_STATUS = "proof_status"
    private const val KEY_LEASE_START = "lease_started_elapsed"
    private const val KEY_LEASE_DURATION = "lease_duration"
    private const val KEY_LEASE_BOOT = "lease_boot"

    /** 32 bytes as base64url without padding, the form LicenseRecovery backs up. */
    private val secretFormat = Regex("^[A-Za-z0-9_-]{43}$")

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun registered(context: Context) = prefs(context).getBoolean(KEY_REGISTERED, false)

    fun markRegistered(context: Context) = prefs(context).edit().putBoolean(KEY_REGISTERED, true).commit()

    /** Made once from 32 random bytes; later calls return the stored secret. */
    fun deviceSecret(context: Context): String {
        prefs(context).getString(KEY_SECRET, null)?.takeIf { secretFormat.matches(it) }?.let { return it }
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val secret = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        check(prefs(context).edit().putString(KEY_SECRET, secret).commit()) { "Cannot persist device secret" }
        return secret
    }

    /** Stores a backed-up secret; any other form is rejected. */
    fun restoreSecret(context: Context, secret: String) =
        secretFormat.matches(secret) && prefs(context).edit().putString(KEY_SECRET, secret).commit()

    /** Keeps an allowed decision as the proof for [deviceId]; any other decision clears the proof. */
    fun storeDecision(context: Context, deviceId: String, decision: LicenseDecision) {
        val edit = prefs(context).edit().dropProof()
        if (decision.allowed) {
            edit.putString(KEY_PROOF_ID, deviceId).putString(KEY_PROOF_STATUS, decision.status.name)
            decision.lease?.let {
                edit.putLong(KEY_LEASE_START, it.startedElapsedMillis)
                    .putLong(KEY_LEASE_DURATION, it.durationMillis)
                    .putInt(KEY_LEASE_BOOT, it.bootCount)
            }
        }
        edit.commit()
    }

    private fun SharedPreferences.Editor.dropProof() = remove(KEY_PROOF_ID).remove(KEY_PROOF_STATUS)
        .remove(KEY_LEASE_START).remove(KEY_LEASE_DURATION).remove(KEY_LEASE_BOOT)

    private fun proof(context: Context, deviceId: String): String? =
        prefs(context).takeIf { it.getString(KEY_PROOF_ID, null) == deviceId }?.getString(KEY_PROOF_STATUS, null)

    fun hasPurchasedProof(context: Context, deviceId: String) = proof(context, deviceId) == LicenseStatus.PURCHASED.name

    fun hasValidActiveProof(context: Context, deviceId: String) = proof(context, deviceId) == LicenseStatus.ACTIVE.name

    /** The lease of a stored TEST decision for [deviceId], or null. */
    fun testLease(context: Context, deviceId: String): LicenseLease? {
        if (proof(context, deviceId) != LicenseStatus.TEST.name) return null
        val p = prefs(context)
        if (!p.contains(KEY_LEASE_DURATION)) return null
        return LicenseLease(p.getLong(KEY_LEASE_START, -1), p.getLong(KEY_LEASE_DURATION, 0), p.getInt(KEY_LEASE_BOOT, -1))
    }

    fun clearTestProof(context: Context) {
        if (prefs(context).getString(KEY_PROOF_STATUS, null) != LicenseStatus.TEST.name) return
        prefs(context).edit().dropProof().commit()
    }

    /** Settings.Global.BOOT_COUNT, or -1 when unknown (a lease then gives no time). */
    fun bootCount(context: Context) = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
}

/*
 * Persists the accepted legal-text version in private shared preferences; isAccepted is true only
 * when the stored string equals VERSION, so changing VERSION invalidates earlier acceptances until
 * accept stores it again.
 */
package com.ralnenia.smarthomepanel

import android.content.Context

/** Records acceptance of the current legal text so updated documents require acceptance again. */
internal object AgreementConsent {
    const val VERSION = "2026-09-25-v1"

    private const val PREFS = "nova_legal_consent"
    private const val KEY_VERSION = "accepted_version"
    private const val KEY_ACCEPTED_AT = "accepted_at_epoch_ms"

    fun isAccepted(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_VERSION, null) == VERSION

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    fun accept(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_VERSION, VERSION)
            .putLong(KEY_ACCEPTED_AT, System.currentTimeMillis())
            .commit()
}

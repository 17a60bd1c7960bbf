package com.ralnenia.smarthomepanel

import android.content.Context

/** The smart-home OAuth token, kept in app preferences with the time it expires. */
class YandexCredentials(context: Context) {
    /**
     * A private preferences file holds only the token and its expiry, so clear removes both.
     */
    private val prefs = context.getSharedPreferences("yandex_credentials", Context.MODE_PRIVATE)

    /** The stored token, or null when there is none or it has expired. */
    fun read(): String? = prefs.getString("token", null)?.takeIf { System.currentTimeMillis() < prefs.getLong("expires_at", 0) }

    /** Stores [token], valid for [expiresIn] seconds; throws when it could not be written. */
    fun save(token: String, expiresIn: Long) {
        // commit writes synchronously and returns false on failure, which check turns into
        // IllegalStateException. Seconds become milliseconds: 3600 gives now + 3,600,000 ms.
        check(prefs.edit().putString("token", token).putLong("expires_at", System.currentTimeMillis() + expiresIn * 1000).commit()) { "Token not saved" }
    }

    /**
     * apply writes in the background, but a read right after already sees no token.
     */
    fun clear() { prefs.edit().clear().apply() }
}

/*
 * Keeps a single device id and trust token pair in private shared preferences, with its publish
 * time. write replaces all three values together, and read returns the pair only while it is under
 * seven days old, clearing the whole file once it is stale.
 */
package com.pridedor.suiteauth

import android.content.Context

/**
 * Session material (device id + trust token) published for [SuiteSessionProvider]. Entries older
 * than [TTL_MS] are cleared on read.
 */
object SuiteSessionStore {
    const val PREFS = "pridedor_suite_session"
    const val KEY_DEVICE = "device_id"
    const val KEY_TOKEN = "trust_token"
    const val KEY_AT = "published_at"

    private const val MAX_DEVICE = 128
    private const val MAX_TOKEN = 8192
    /**
     * Seven days is 604,800,000 ms.
     */
    private const val TTL_MS = 7L * 24 * 60 * 60 * 1000

    fun write(context: Context, deviceId: String, trustToken: String) {
        // Oversized or empty input is dropped silently and the earlier pair stays in place.
        if (deviceId.length > MAX_DEVICE || trustToken.length > MAX_TOKEN) return
        if (deviceId.isEmpty() || trustToken.isEmpty()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_DEVICE, deviceId)
            .putString(KEY_TOKEN, trustToken)
            .putLong(KEY_AT, System.currentTimeMillis())
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun read(context: Context): Pair<String, String>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val at = prefs.getLong(KEY_AT, 0L)
        // A value of 0 means nothing was ever written. A pair published eight days ago is past the
        // TTL, so the file is cleared.
        if (at <= 0L || System.currentTimeMillis() - at > TTL_MS) {
            clear(context)
            return null
        }
        val device = prefs.getString(KEY_DEVICE, null)?.trim().orEmpty()
        val token = prefs.getString(KEY_TOKEN, null)?.trim().orEmpty()
        // A blank field gives null but, unlike expiry, leaves the stored values in place.
        if (device.isEmpty() || token.isEmpty()) return null
        return device to token
    }
}

/*
 * Keeps one vault record in a private SharedPreferences file, together with the time it was
 * written. read returns the record only while that time is at most seven days old, and clears the
 * file once it is older. Writes go through apply, so they are persisted asynchronously.
 */
package com.pridedor.suiteauth

import android.content.Context

/// Merkezi vault anahtari deposu. SuiteVaultProvider buradan okur; kayit
/// TTL dolunca okuma sirasinda silinir.
object SuiteVaultStore {
    const val PREFS = "pridedor_suite_vault"
    const val KEY_MASTER = "master_key"
    const val KEY_OWNER = "owner_user_id"
    const val KEY_ENABLED = "sync_enabled"
    const val KEY_AT = "published_at"

    private const val MAX_MASTER = 512
    private const val MAX_OWNER = 128
    private const val TTL_MS = 7L * 24 * 60 * 60 * 1000 // 7 gun

    fun write(
        context: Context,
        masterKey: String,
        ownerUserId: String,
        syncEnabled: Boolean,
    ) {
        // Over-length input is dropped without notice and the previous record stays; a
        // 513-character key is ignored.
        if (masterKey.length > MAX_MASTER || ownerUserId.length > MAX_OWNER) return
        // The owner id may be empty, but the key may not.
        if (masterKey.isEmpty()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MASTER, masterKey)
            .putString(KEY_OWNER, ownerUserId)
            .putBoolean(KEY_ENABLED, syncEnabled)
            .putLong(KEY_AT, System.currentTimeMillis())
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /// owner + masterKey + synced toplu okuma. TTL dolmussa temizler.
    fun read(context: Context): Triple<String, String, Boolean>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val at = prefs.getLong(KEY_AT, 0L)
        // A missing stamp reads as 0 and clears the file. Because the test is strict, a record
        // exactly seven days old still reads.
        if (at <= 0L || System.currentTimeMillis() - at > TTL_MS) {
            clear(context)
            return null
        }
        // A key that is only whitespace returns null here without clearing the file.
        val master = prefs.getString(KEY_MASTER, null)?.trim().orEmpty()
        if (master.isEmpty()) return null
        val owner = prefs.getString(KEY_OWNER, null)?.trim().orEmpty()
        // A record without the flag reads as enabled.
        val enabled = prefs.getBoolean(KEY_ENABLED, true)
        return Triple(master, owner, enabled)
    }
}

package com.pridedor.suiteauth

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bounded store-and-forward mailbox kept in shared preferences. An item is an opaque wire blob plus
 * its delivery metadata (kind + target).
 *
 * Retention is TTL'd per kind: a short window for DSS, a longer one for DSO.
 * The box is capacity-capped; the newest entry is kept first and the oldest beyond the cap are dropped.
 */
object SuiteMailboxStore {
    const val PREFS = "pridedor_suite_mailbox"
    const val KEY = "items_v1"
    /** Max buffered envelopes per box (oldest dropped beyond this). */
    private const val MAX = 16
    /** Max accepted wire size, to bound storage abuse. */
    private const val MAX_WIRE = 64 * 1024
    /** DSS retention window. */
    private const val TTL_DSS_MS = 3 * 60_000L
    /** DSO retention window. */
    private const val TTL_DSO_MS = 7 * 24 * 60 * 60_000L

    /**
     * Any kind other than "dso", including a missing one, gets the DSS window: 180,000 ms, against
     * 604,800,000 ms for DSO.
     */
    private fun ttlMs(kind: String): Long = if (kind == "dso") TTL_DSO_MS else TTL_DSS_MS

    /** Store one opaque envelope for later delivery. Oldest entries beyond [MAX] are dropped. */
    fun put(context: Context, id: String, kind: String, target: String, wire: String) {
        // A wire over 65,536 chars is ignored, and the stored entries are left unchanged.
        if (wire.length > MAX_WIRE) return
        val existing = load(context)
        val now = System.currentTimeMillis()
        val kept = JSONArray()
        // New item first (most-recent), then the prior non-expired entries (any kind).
        kept.put(
            JSONObject()
                .put("id", id).put("kind", kind).put("target", target)
                .put("wire", wire).put("at", now),
        )
        for (i in 0 until existing.length()) {
            val entry = existing.optJSONObject(i) ?: continue
            // Drop if this is a re-issue of the same id, or past its per-kind TTL.
            if (entry.optString("id") == id) continue
            // An entry with no "at" reads as 0, so its age is huge and it is dropped.
            val age = now - entry.optLong("at")
            if (age > ttlMs(entry.optString("kind"))) continue
            kept.put(entry)
            // The cap counts the new item, so at most 15 earlier entries survive. Input is
            // newest-first, so the oldest are the ones cut.
            if (kept.length() >= MAX) break
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, kept.toString()).apply()
    }

    /** All currently-buffered (non-expired) envelopes, per-kind TTL applied. */
    fun load(context: Context): JSONArray {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null).orEmpty()
        // Missing or unparseable data reads as empty. The stored value is left as is until the
        // next write.
        if (raw.isEmpty()) return JSONArray()
        val arr = try {
            JSONArray(raw)
        } catch (_: Exception) {
            return JSONArray()
        }
        val now = System.currentTimeMillis()
        val fresh = JSONArray()
        var pruned = false
        for (i in 0 until arr.length()) {
            val entry = arr.optJSONObject(i) ?: continue
            val age = now - entry.optLong("at")
            if (age > ttlMs(entry.optString("kind"))) {
                pruned = true
                continue
            }
            fresh.put(entry)
        }
        // Pruned results are written back only when something expired, so a plain read does not
        // rewrite the prefs.
        if (pruned) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, fresh.toString()).apply()
        }
        return fresh
    }

    /** Remove a delivered envelope by id. */
    fun delete(context: Context, id: String): Boolean {
        val existing = load(context)
        val kept = JSONArray()
        var found = false
        for (i in 0 until existing.length()) {
            val entry = existing.optJSONObject(i) ?: continue
            if (entry.optString("id") == id) {
                found = true
                continue
            }
            kept.put(entry)
        }
        // The list is written even when the id is not found, which persists the pruned list.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, kept.toString()).apply()
        return found
    }
}

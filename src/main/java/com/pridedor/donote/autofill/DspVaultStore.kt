/*
 * Keeps autofill data in four files under one directory, each written through DspCrypto: a record
 * index, per-record secrets, a session deadline and a staged save payload. publish rebuilds the
 * index and secrets from a snapshot, then opens or closes the session. readSecret returns values
 * only while the session file holds a future deadline. Read failures become empty or null results,
 * not exceptions.
 */
package com.pridedor.donote.autofill

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.charset.StandardCharsets

/**
 * The engine's encrypted substore. Two tiers:
 *  - `index.dsp`   — NON-sensitive entries (id/noteId/kind/domains/packages), readable while locked.
 *  - `secrets.dsp` — sensitive values, only readable while the session is unlocked.
 *
 * All files are encrypted via [DspCrypto] under `filesDir/dsp/`.
 */
class DspVaultStore(private val context: Context) {

    /**
     * Recomputed on every access, so mkdirs runs before each file use and recreates the directory
     * if it has been removed.
     */
    private val dir: File get() = File(context.filesDir, DIR).apply { mkdirs() }

    /** Replace the whole store from a snapshot JSON. */
    fun publish(snapshotJson: String) {
        val snap = JSONObject(snapshotJson)
        val records = snap.optJSONArray("records") ?: JSONArray()
        val index = JSONArray()
        val secrets = JSONObject()
        // Records that are not objects, or that have no id, are left out of both files. When an id
        // repeats, the index lists both records, while the later record's secrets replace the
        // earlier ones under that key.
        for (i in 0 until records.length()) {
            val r = records.optJSONObject(i) ?: continue
            val id = r.optString("id")
            if (id.isEmpty()) continue
            index.put(toIndex(r))
            secrets.put(id, toSecrets(r))
        }
        // Missing header values fall back to version 1, the current time and DEFAULT_TTL_MS.
        val idx = JSONObject()
            .put("v", snap.optInt("v", 1))
            .put("proto", "DSP")
            .put("publishedAt", snap.optLong("publishedAt", System.currentTimeMillis()))
            .put("sessionTtlMs", snap.optLong("sessionTtlMs", DEFAULT_TTL_MS))
            .put("records", index)
        // Both files are rewritten in full, so records absent from the snapshot disappear.
        writeEncrypted(INDEX_FILE, idx.toString())
        writeEncrypted(SECRETS_FILE, secrets.toString())
        // An empty corpus cannot leave a session unlocked.
        if (records.length() == 0) lockSession() else unlockSession(snap.optLong("sessionTtlMs", DEFAULT_TTL_MS))
    }

    /** Non-sensitive index — safe to read while locked. */
    fun readIndex(): List<JSONObject> {
        val raw = readEncrypted(INDEX_FILE) ?: return emptyList()
        return try {
            // A file that decrypts but is not valid JSON, or has no records array, gives an empty
            // list.
            val arr = JSONObject(raw).optJSONArray("records") ?: return emptyList()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** One record's secrets, or null if locked / missing. */
    fun readSecret(id: String): JSONObject? {
        // The deadline is checked on each call, so secrets stop coming back once it passes, even
        // though the file remains.
        if (!isSessionUnlocked()) return null
        val raw = readEncrypted(SECRETS_FILE) ?: return null
        return try {
            JSONObject(raw).optJSONObject(id)
        } catch (_: Exception) {
            null
        }
    }

    fun isSessionUnlocked(): Boolean {
        val raw = readEncrypted(SESSION_FILE) ?: return false
        return try {
            // A missing until reads as 0, which counts as locked.
            JSONObject(raw).optLong("until", 0) > System.currentTimeMillis()
        } catch (_: Exception) {
            false
        }
    }

    fun unlockSession(ttlMs: Long = DEFAULT_TTL_MS) {
        // The TTL is clamped to one through thirty minutes: 10_000 becomes 60_000, 3_600_000
        // becomes 1_800_000, and the default 300_000 is unchanged.
        val until = System.currentTimeMillis() + ttlMs.coerceIn(60_000, 1_800_000)
        writeEncrypted(SESSION_FILE, JSONObject().put("until", until).toString())
    }

    /** Re-lock by dropping the session file. */
    fun lockSession() {
        File(dir, SESSION_FILE).delete()
    }

    /** Immediate secret wipe. */
    fun wipeSecrets() {
        lockSession()
        File(dir, SECRETS_FILE).delete()
        File(dir, PENDING_FILE).delete()
        // Also drop the index so nothing sensitive-adjacent lingers.
        File(dir, INDEX_FILE).delete()
    }

    /** Full teardown. */
    fun wipeAll() {
        // wipeSecrets has already removed the index, so afterwards none of the four files remain.
        wipeSecrets()
        File(dir, INDEX_FILE).delete()
    }

    /** Stage a pending "save this entry" payload. */
    fun writePendingSave(json: String) = writeEncrypted(PENDING_FILE, json)

    fun consumePendingSave(): String? {
        // If reading or decrypting fails, this returns null and leaves the file in place, so
        // peekPendingSave can still report true.
        val raw = readEncrypted(PENDING_FILE) ?: return null
        File(dir, PENDING_FILE).delete()
        return raw
    }

    fun peekPendingSave(): Boolean = File(dir, PENDING_FILE).exists()

    /**
     * This decrypts and parses the whole index just to count it, and it works whether or not the
     * session is unlocked.
     */
    fun recordCount(): Int = readIndex().size

    // --- helpers ------------------------------------------------------------

    /** Index = non-sensitive fields only. */
    private fun toIndex(r: JSONObject): JSONObject {
        val domains = r.optJSONArray("domains") ?: JSONArray()
        val packages = r.optJSONArray("packages") ?: JSONArray()
        return JSONObject()
            .put("id", r.optString("id"))
            .put("noteId", r.optString("noteId"))
            .put("kind", r.optString("kind"))
            .put("domains", domains)
            .put("packages", packages)
    }

    /** Secrets = everything sensitive, flattened. */
    private fun toSecrets(r: JSONObject): JSONObject {
        val s = JSONObject()
        // Missing keys and empty strings are left out, so a record with no secret values maps to
        // an empty object.
        for (k in SECRET_KEYS) {
            val v = r.optString(k)
            if (v.isNotEmpty()) s.put(k, v)
        }
        return s
    }

    private fun writeEncrypted(name: String, utf8: String) {
        File(dir, name).writeBytes(DspCrypto.encrypt(utf8.toByteArray(StandardCharsets.UTF_8)))
    }

    private fun readEncrypted(name: String): String? {
        val f = File(dir, name)
        // A missing or zero-length file and any decryption failure all give null, which callers
        // treat as no data.
        if (!f.exists() || f.length() == 0L) return null
        return try {
            String(DspCrypto.decrypt(f.readBytes()), StandardCharsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        private const val DIR = "dsp"
        private const val INDEX_FILE = "index.dsp"
        private const val SECRETS_FILE = "secrets.dsp"
        private const val SESSION_FILE = "session.dsp"
        private const val PENDING_FILE = "pending_save.dsp"
        const val DEFAULT_TTL_MS = 5 * 60 * 1000L

        /**
         * Only these keys reach the secrets file, so any record key outside this list and the
         * index fields is dropped by publish.
         */
        private val SECRET_KEYS = arrayOf(
            "title", "brand", "last4", "url",
            "password", "number", "holder", "expMonth", "expYear", "cvv",
            "firstName", "lastName", "fullName", "phone",
            "address", "city", "postalCode", "country",
            "company",
            "username", "email",
        )
    }
}

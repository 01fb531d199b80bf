/*
 * Stores voice settings and a queue of text to speak in one private SharedPreferences file. A
 * settings record is written only for the engines system, cloud or piper, with each string capped
 * in length, and it is readable once its time stamp is set. The queue is a JSON array string under
 * one key: writeSpeak appends to it and takeSpeak drains it. Both of these are synchronized on
 * this object, so their read-modify-write steps do not interleave within the process.
 */
package com.pridedor.suiteauth

import android.content.Context
import org.json.JSONArray

/// Suite ses ayarlarini ve okunacak metin kuyrugunu saklar.
object SuiteVoiceStore {
    private const val PREFS = "pridedor_suite_voice"
    private const val KEY_AT = "published_at"
    private const val KEY_ENGINE = "engine"
    private const val KEY_NAME = "voice_name"
    private const val KEY_LOCALE = "voice_locale"
    private const val KEY_RATE = "rate"
    private const val KEY_PITCH = "pitch"
    private const val KEY_VOLUME = "volume"
    private const val KEY_SIGNATURE = "signature"
    private const val KEY_SPEAK = "speak_text"

    fun writeConfig(
        context: Context,
        engine: String,
        voiceName: String,
        voiceLocale: String,
        rate: String,
        pitch: String,
        volume: String,
        signature: Boolean,
    ) {
        // An unknown engine drops the whole write and leaves the previous settings in place.
        if (engine != "system" && engine != "cloud" && engine != "piper") return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_AT, System.currentTimeMillis())
            .putString(KEY_ENGINE, engine)
            .putString(KEY_NAME, voiceName.take(128))
            .putString(KEY_LOCALE, voiceLocale.take(32))
            .putString(KEY_RATE, rate.take(16))
            .putString(KEY_PITCH, pitch.take(16))
            .putString(KEY_VOLUME, volume.take(16))
            .putBoolean(KEY_SIGNATURE, signature)
            .apply()
    }

    fun readConfig(context: Context): Map<String, Any>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // There is no expiry here; any positive stamp counts as present.
        if (prefs.getLong(KEY_AT, 0L) <= 0L) return null
        val engine = prefs.getString(KEY_ENGINE, null)?.trim().orEmpty()
        // The engine is checked again, so a stored value outside the three allowed names hides the
        // whole record.
        if (engine !in setOf("system", "cloud", "piper")) return null
        return mapOf(
            "engine" to engine,
            "voiceName" to prefs.getString(KEY_NAME, null)?.trim().orEmpty(),
            "voiceLocale" to prefs.getString(KEY_LOCALE, null)?.trim().orEmpty(),
            "rate" to prefs.getString(KEY_RATE, null).orEmpty(),
            "pitch" to prefs.getString(KEY_PITCH, null).orEmpty(),
            "volume" to prefs.getString(KEY_VOLUME, null).orEmpty(),
            "signature" to prefs.getBoolean(KEY_SIGNATURE, true),
        )
    }

    /// Metni okunmamis parcalarin sonuna ekler; takeSpeak hepsini birlestirip
    /// kuyrugu bosaltir.
    @Synchronized
    fun writeSpeak(context: Context, text: String) {
        val safe = text.trim()
        if (safe.isEmpty()) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Existing parts are loaded first, so new text is added after them.
        val items = readParts(prefs.getString(KEY_SPEAK, null)).toMutableList()
        var offset = 0
        while (offset < safe.length) {
            // A 40,000-character text yields parts [0,16000), [16000,32000) and [32000,40000).
            // Each part is trimmed, and any part that is only whitespace is dropped.
            val end = minOf(offset + MAX_SPEAK, safe.length)
            // Metin en fazla MAX_SPEAK uzunlugunda parcalara bolunur.
            val part = safe.substring(offset, end).trim()
            if (part.isNotEmpty()) items.add(part)
            offset = end
        }
        prefs.edit().putString(KEY_SPEAK, JSONArray(items).toString()).apply()
    }

    @Synchronized
    fun takeSpeak(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val items = readParts(prefs.getString(KEY_SPEAK, null))
        if (items.isEmpty()) return null
        // The key is removed before returning, so each queued part is returned once. For example,
        // ["a","b"] becomes "a\nb".
        prefs.edit().remove(KEY_SPEAK).apply()
        return items.joinToString("\n")
    }

    /// Tek-String kayitlar ve JSON dizisi birlikte okunur.
    private fun readParts(raw: String?): List<String> {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return emptyList()
        // Text that starts with "[" but fails to parse is kept as a single part. Blank array
        // elements are filtered out.
        if (value.startsWith("[")) {
            return try {
                val array = JSONArray(value)
                (0 until array.length())
                    .map { array.optString(it) }
                    .filter { it.isNotBlank() }
            } catch (e: Exception) {
                listOf(value)
            }
        }
        return listOf(value)
    }

    fun clearSpeak(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_SPEAK).apply()
    }

    /**
     * The same limit serves as the provider's insert cap and as the chunk size in writeSpeak.
     */
    const val MAX_SPEAK = 16_000
}

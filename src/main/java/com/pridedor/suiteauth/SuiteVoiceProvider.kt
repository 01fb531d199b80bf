/*
 * query returns one row of voice settings in COLUMNS order. insert on a URI whose last segment is
 * "speak" queues text through SuiteVoiceStore.writeSpeak. delete clears that queue whatever the
 * URI. Each of the three first requires SuiteCallerGuard.isAllowed on the calling package and
 * otherwise returns an empty cursor, null or 0.
 */
package com.pridedor.suiteauth

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/// Ses motoru ayarlarini izinli cagiricilara verir; "speak" yoluna yapilan
/// insert ile okunacak metni kuyruga alir, delete ile kuyrugu temizler.
class SuiteVoiceProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val ctx = context ?: return emptyCursor()
        if (!callerAllowed(ctx)) return emptyCursor()
        val config = SuiteVoiceStore.readConfig(ctx) ?: return emptyCursor()
        val cursor = MatrixCursor(COLUMNS)
        cursor.addRow(
            arrayOf<Any?>(
                config["engine"],
                config["voiceName"],
                config["voiceLocale"],
                config["rate"],
                config["pitch"],
                config["volume"],
                if (config["signature"] == true) "1" else "0",
            ),
        )
        return cursor
    }

    override fun getType(uri: Uri): String =
        "vnd.android.cursor.item/vnd.pridedor.suite.voice"

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val ctx = context ?: return null
        if (!callerAllowed(ctx) || values == null) return null
        // On success the same uri is returned; every rejection returns null.
        if (uri.lastPathSegment != "speak") return null
        val text = values.getAsString("text")?.trim().orEmpty()
        // The length is measured after trimming, so 16,001 characters are refused even though
        // writeSpeak itself could split them.
        if (text.isEmpty() || text.length > SuiteVoiceStore.MAX_SPEAK) return null
        SuiteVoiceStore.writeSpeak(ctx, text)
        return uri
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val ctx = context ?: return 0
        if (!callerAllowed(ctx)) return 0
        SuiteVoiceStore.clearSpeak(ctx)
        // Returns 1 even when the queue was already empty.
        return 1
    }

    private fun emptyCursor(): Cursor = MatrixCursor(COLUMNS)

    private fun callerAllowed(ctx: Context): Boolean =
        SuiteCallerGuard.isAllowed(ctx, callingPackage)

    companion object {
        // This order must match the order of values added in query.
        val COLUMNS = arrayOf(
            "engine",
            "voiceName",
            "voiceLocale",
            "rate",
            "pitch",
            "volume",
            "signature",
        )
    }
}

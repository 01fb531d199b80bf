package com.pridedor.suiteauth

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/**
 * Bounded store-and-forward mailbox for current-device delivery (DSS) and delivery to another
 * target (DSO), backed by [SuiteMailboxStore].
 *
 * The same suite allowlist + signing guard as [SuiteSessionProvider] is applied.
 *
 * Operations:
 *  insert(id, kind, target, wire) — store an envelope
 *  query(selection target=? AND kind=? AND id=?) — deliver matching envelopes; an empty id matches all
 *  delete(first selection arg, or last path segment, as id) — remove one delivered envelope
 *
 * The wire value is stored and returned as an opaque blob.
 */
class SuiteMailboxProvider : ContentProvider() {

    /**
     * Denied or invalid requests still get the same column layout, with no rows.
     */
    private fun emptyCursor(): Cursor = MatrixCursor(COLUMNS)

    private fun callerAllowed(ctx: Context): Boolean =
        SuiteCallerGuard.isAllowed(ctx, callingPackage)

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val ctx = context ?: return emptyCursor()
        // A rejected caller sees an empty result rather than an exception, so it looks the same as
        // having no mail.
        if (!callerAllowed(ctx)) return emptyCursor()
        // Supported probe:  query WHERE target=? AND kind=? AND id=?   (target, kind and optional id
        // passed as args, in that order). Rejects anything else so an odd selection can't widen the result.
        if (selection?.trim() != QUERY_SEL || selectionArgs == null || selectionArgs.size < 2) return emptyCursor()
        // Arguments after the third are ignored. A missing third argument means no id filter.
        val target = selectionArgs.getOrNull(0)?.trim().orEmpty()
        val kind = selectionArgs.getOrNull(1)?.trim().orEmpty()
        val wantedId = selectionArgs.getOrNull(2)?.trim().orEmpty()
        // Only "dss" and "dso" kinds can be queried.
        if (target.isEmpty() || kind.isEmpty() || kind !in KINDS) return emptyCursor()
        val cursor = MatrixCursor(COLUMNS)
        // load drops expired entries first, so only rows inside their TTL are returned.
        val env = SuiteMailboxStore.load(ctx)
        for (i in 0 until env.length()) {
            val item = env.optJSONObject(i) ?: continue
            val id = item.optString("id")
            val k = item.optString("kind")
            val t = item.optString("target")
            // An empty wantedId matches every id for this target and kind.
            if ((wantedId.isEmpty() || id == wantedId) && k == kind && t == target) {
                // Values are added in COLUMNS order.
                cursor.addRow(arrayOf(id, k, t, item.optString("wire"), item.optLong("at")))
            }
        }
        return cursor
    }

    override fun getType(uri: Uri): String = "vnd.android.cursor.dir/vnd.pridedor.suite.mailbox"

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val ctx = context ?: return null
        if (!callerAllowed(ctx) || values == null) return null
        // Values are trimmed before the length checks, so " a " is stored as "a".
        val id = values.getAsString("id")?.trim().orEmpty()
        val kind = values.getAsString("kind")?.trim().orEmpty()
        val target = values.getAsString("target")?.trim().orEmpty()
        val wire = values.getAsString("wire")?.trim().orEmpty()
        // The id must be 1 to 128 chars and the target 1 to 64 chars.
        if (id.isEmpty() || id.length > 128) return null
        if (kind !in KINDS || target.isEmpty() || target.length > 64) return null
        if (wire.isEmpty()) return null
        SuiteMailboxStore.put(ctx, id, kind, target, wire)
        return uri.buildUpon().appendPath(id).build()
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val ctx = context ?: return 0
        if (!callerAllowed(ctx)) return 0
        // The first selection argument takes precedence over the last path segment. The selection
        // string itself is not read.
        val id = selectionArgs?.firstOrNull()?.trim().orEmpty()
            .ifEmpty { uri.lastPathSegment?.trim().orEmpty() }
        if (id.isEmpty()) return 0
        // put keeps one entry per id, so the count is 0 or 1.
        return if (SuiteMailboxStore.delete(ctx, id)) 1 else 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    companion object {
        val COLUMNS = arrayOf("id", "kind", "target", "wire", "at")
        /**
         * This is compared as exact text after trimming, so different spacing or order is
         * rejected.
         */
        private const val QUERY_SEL = "target=? AND kind=? AND id=?"
        private val KINDS = setOf("dss", "dso")
    }
}

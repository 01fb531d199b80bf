/*
 * Serves the published device id and trust token to suite callers as a one-row cursor, read-only.
 * query runs three gates in order (caller check, then mayServeSession, then
 * SuiteSessionStore.read), and any failed gate yields an empty cursor with the same two columns.
 * insert returns null and delete and update return 0, so session material is never changed through
 * this provider.
 */
package com.pridedor.suiteauth

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class SuiteSessionProvider : ContentProvider() {

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val ctx = context ?: return emptyCursor()
        if (!callerAllowed(ctx)) return emptyCursor()
        // With the Hub installed, a non-Hub app answers only calls from its own package, and other
        // suite callers get an empty cursor.
        if (!mayServeSession(ctx)) return emptyCursor()
        // read gives null when nothing was published, the entry expired or a field is blank, and
        // each of these ends as an empty cursor.
        val pair = SuiteSessionStore.read(ctx) ?: return emptyCursor()
        val cursor = MatrixCursor(arrayOf("deviceId", "trustToken"))
        cursor.addRow(arrayOf(pair.first, pair.second))
        return cursor
    }

    override fun getType(uri: Uri): String =
        "vnd.android.cursor.item/vnd.pridedor.suite.session"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    override fun onCreate(): Boolean = true

    /**
     * Has the same columns as a served row, so callers read one schema whether or not they were
     * refused.
     */
    private fun emptyCursor(): Cursor = MatrixCursor(arrayOf("deviceId", "trustToken"))

    private fun callerAllowed(ctx: Context): Boolean =
        SuiteCallerGuard.isAllowed(ctx, callingPackage)

    // The Hub always serves; other apps serve themselves, or the suite only when no Hub is installed.
    private fun mayServeSession(ctx: Context): Boolean {
        if (ctx.packageName == SuiteCallerGuard.HUB_PACKAGE) return true
        // A null callingPackage never equals the package name, so it falls through to the Hub
        // check.
        if (callingPackage == ctx.packageName) return true
        return !hubInstalled(ctx)
    }

    private fun hubInstalled(ctx: Context): Boolean {
        return try {
            // Any exception, including package not found, counts as no Hub installed.
            ctx.packageManager.getPackageInfo(SuiteCallerGuard.HUB_PACKAGE, 0)
            true
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        fun isSuitePackage(packageName: String): Boolean = SuiteCallerGuard.isSuitePackage(packageName)
    }
}

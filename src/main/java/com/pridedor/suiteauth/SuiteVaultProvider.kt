/*
 * Serves the stored vault record (master key, owner id, sync flag) as a one-row cursor, but only
 * after two checks in order: SuiteCallerGuard.isAllowed on the calling package, then
 * mayServeVault. A missing context, a failed check, or an absent or expired record gives an empty
 * cursor with the same three columns, never null. Writes are refused: insert returns null, update
 * and delete return 0.
 */
package com.pridedor.suiteauth

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/// Vault anahtarini yalniz SuiteCallerGuard'in izin verdigi cagiricilara verir.
class SuiteVaultProvider : ContentProvider() {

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
        // Runs only after callerAllowed passes, so both checks must succeed before the store is
        // read.
        if (!mayServeVault(ctx)) return emptyCursor()
        val data = SuiteVaultStore.read(ctx) ?: return emptyCursor()
        val cursor = MatrixCursor(arrayOf("masterKey", "ownerUserId", "syncEnabled"))
        // The boolean goes out as a string, so true becomes "1" and false becomes "0".
        cursor.addRow(arrayOf<Any>(data.first, data.second, if (data.third) "1" else "0"))
        return cursor
    }

    override fun getType(uri: Uri): String =
        "vnd.android.cursor.item/vnd.pridedor.suite.vault"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    /**
     * The column names are kept so that readers can still look up column indexes on a zero-row
     * result.
     */
    private fun emptyCursor(): Cursor =
        MatrixCursor(arrayOf("masterKey", "ownerUserId", "syncEnabled"))

    /// Hub kendisi ise veya cagirici bu paketin kendisiyse sunar; aksi halde
    /// yalniz hub kurulu degilse sunar.
    private fun mayServeVault(ctx: Context): Boolean {
        if (ctx.packageName == SuiteCallerGuard.HUB_PACKAGE) return true
        if (callingPackage == ctx.packageName) return true
        return !hubInstalled(ctx)
    }

    /**
     * Any exception from getPackageInfo counts as not installed, and in mayServeVault that result
     * allows the vault to be served.
     */
    private fun hubInstalled(ctx: Context): Boolean {
        return try {
            ctx.packageManager.getPackageInfo(SuiteCallerGuard.HUB_PACKAGE, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun callerAllowed(ctx: Context): Boolean =
        SuiteCallerGuard.isAllowed(ctx, callingPackage)
}

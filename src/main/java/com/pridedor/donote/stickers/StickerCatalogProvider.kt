/*
 * Serves PNG stickers, listed in catalog.json files under the app's app_flutter data folder,
 * through a read-only content provider. Both query and openFile rebuild the list through loadItems
 * on every call, and nothing is cached between calls. loadItems walks the folder tree with
 * findCatalogs and parses each catalog it finds. It keeps an entry only when its id has not been
 * seen before and its path resolves to a .png file inside that catalog's own folder. Insert,
 * update and delete change nothing.
 */
package com.pridedor.donote.stickers

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor

import java.io.File

import org.json.JSONObject

class StickerCatalogProvider : ContentProvider() {

    companion object {
        const val COL_ID = "id"
        const val COL_NAME = "name"
    }

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val cursor = MatrixCursor(arrayOf(COL_ID, COL_NAME))
        for (item in loadItems()) {
            cursor.addRow(arrayOf(item.id, item.name))
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Any mode containing "w" or "t" gets no descriptor, so a caller must open with a plain
        // read mode such as "r".
        if (mode.contains("w") || mode.contains("t")) return null
        val path = uri.lastPathSegment ?: return null
        if (path.isEmpty() || path == "catalog") return null
        // Ids are unique across all catalogs because loadItems dedupes them, so the first catalog
        // that listed an id decides which file is returned.
        val item = loadItems().firstOrNull { it.id == path } ?: return null
        return ParcelFileDescriptor.open(item.file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String = "image/png"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    private fun loadItems(): List<Item> {
        // With no context or no app_flutter folder, query returns an empty cursor and openFile
        // returns null.
        val context = context ?: return emptyList()
        val documentsRoot = File(context.applicationInfo.dataDir, "app_flutter")
        if (!documentsRoot.isDirectory) return emptyList()

        val result = mutableListOf<Item>()
        val seen = HashSet<String>()
        findCatalogs(documentsRoot, 0).forEach { catalogFile ->
            val rootDir = catalogFile.parentFile ?: return@forEach
            val allowedRoot = try {
                rootDir.canonicalFile
            } catch (_: Exception) {
                return@forEach
            }
            val json = try {
                JSONObject(catalogFile.readText())
            } catch (_: Exception) {
                return@forEach
            }
            val items = json.optJSONArray("items") ?: return@forEach
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                val id = item.optString("id")
                val rawPath = item.optString("path")
                // The id is claimed in seen before its path is checked, so a later entry with the
                // same id is skipped even if the first one is rejected below.
                if (id.isEmpty() || rawPath.isEmpty() || !seen.add(id)) continue
                val file = try {
                    File(rawPath).canonicalFile
                } catch (_: Exception) {
                    continue
                }
                // Both sides are canonical, so "..", symlinks and relative paths are resolved
                // first. The trailing separator stops a sibling folder with the same prefix from
                // passing. For example, with root /d/stickers, the path /d/stickers2/a.png fails
                // because it lacks the /d/stickers/ prefix.
                if (!file.path.startsWith(allowedRoot.path + File.separator)) continue
                if (!file.isFile || !file.name.endsWith(".png", ignoreCase = true)) continue
                result += Item(id, item.optString("name").ifBlank { "Sticker" }, file)
            }
        }
        return result
    }

    private fun findCatalogs(dir: File, depth: Int): List<File> {
        // The root is listed at depth 0, so folders down to depth 6 are listed and a stickers
        // folder is found as a child of any of them.
        if (depth > 6 || !dir.isDirectory) return emptyList()
        val result = mutableListOf<File>()
        val children = dir.listFiles() ?: return emptyList()
        children.forEach { child ->
            if (!child.isDirectory || child.name.startsWith(".")) return@forEach
            // A stickers folder is never searched further, so nested catalogs inside it are not
            // found. Hidden folders are skipped entirely.
            if (child.name == "stickers") {
                val catalog = File(child, "catalog.json")
                if (catalog.isFile) result += catalog
            } else {
                result += findCatalogs(child, depth + 1)
            }
        }
        return result
    }

    private data class Item(val id: String, val name: String, val file: File)
}

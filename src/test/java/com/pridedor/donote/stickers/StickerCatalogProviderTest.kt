/*
 * Checks the sticker content provider through the app's ContentResolver. catalog() builds a folder
 * under the app_flutter data directory with a catalog.json listing each item's id, name and file
 * path. The test then queries the catalog path, reading id and name from columns 0 and 1, and
 * opens stickers by id. Only a read-only open of a png inside a stickers folder succeeds.
 */
package com.pridedor.donote.stickers

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileInputStream

@RunWith(RobolectricTestRunner::class)
class StickerCatalogProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val resolver = context.contentResolver
    private val root = File(context.applicationInfo.dataDir, "app_flutter")
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

    private fun catalog(dir: String, vararg items: Pair<String, String>): File {
        val folder = File(root, "$dir/stickers").apply { mkdirs() }
        val list = JSONArray()
        for ((id, name) in items) {
            // Both rejected cases get the same png bytes as the others, so their refusal depends
            // only on where the file is (the data root, outside any stickers folder) or on its
            // .jpg name.
            val file = if (name == "outside") File(root, "$id.png") else File(folder, if (name == "jpeg") "$id.jpg" else "$id.png")
            file.writeBytes(png)
            list.put(JSONObject().put("id", id).put("name", name).put("path", file.path))
        }
        File(folder, "catalog.json").writeText(JSONObject().put("items", list).toString())
        return folder
    }

    private fun uri(path: String) = Uri.parse("content://com.pridedor.donote.stickers/$path")

    private fun open(id: String, mode: String = "r") = runCatching { resolver.openFileDescriptor(uri(id), mode) }.getOrNull()

    @Test
    fun queryListsTheStickersOfEveryCatalogAndOpenFileServesThemReadOnly() {
        catalog("packs/cats", "cat" to "Chat", "blank" to " ", "cat" to "Autre chat")
        catalog("packs/dogs", "dog" to "Chien", "far" to "outside", "photo" to "jpeg")
        val rows = HashMap<String, String>()
        resolver.query(uri("catalog"), null, null, null, null)!!.use { c ->
            while (c.moveToNext()) rows[c.getString(0)] = c.getString(1)
        }
        // The map keeps the last row read per id, so cat passes only if the repeated entry does
        // not replace the first name; a blank name reads as Sticker, and far and photo give no
        // row.
        assertEquals(mapOf("cat" to "Chat", "blank" to "Sticker", "dog" to "Chien"), rows)

        open("dog")!!.use { assertArrayEquals(png, FileInputStream(it.fileDescriptor).readBytes()) }
        assertEquals(null, open("dog", "w"))
        assertEquals(null, open("dog", "rwt"))
        assertEquals(null, open("far"))
        assertEquals(null, open("photo"))
        assertEquals(null, open("catalog"))
    }
}

/*
 * Supplies the rows of a collection widget from a JSON array kept in shared preferences.
 * onDataSetChanged replaces the items snapshot, and getCount and getViewAt then read only that
 * snapshot. The payload is read only while the stored unlock deadline is later than the current
 * time; otherwise the list is empty. Each row shows a title plus either a Base64-decoded image or
 * body text, and it carries a fill-in intent holding the note's open_note deep link.
 */
package com.pridedor.donote.widgets

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import com.pridedor.donote.R

import org.json.JSONArray
import org.json.JSONObject

// RemoteViewsService backing the notes stack widget; the list is read from
// the 'donote_widget_notes_stack_json' preference.

class DoNoteNotesStackService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = Factory(applicationContext)

    class Factory(private val context: Context) : RemoteViewsFactory {
        // This field is replaced whole on each reload and cleared in onDestroy.
        private var items: List<JSONObject> = emptyList()

        override fun onCreate() = Unit
        override fun onDestroy() { items = emptyList() }

        override fun onDataSetChanged() {
            val prefs = context.getSharedPreferences(WidgetKeys.PREFS_NAME, Context.MODE_PRIVATE)
            // Only read the note payload while the vault is unlocked; otherwise show empty.
            val unlockedUntil = prefs.getLong(WidgetKeys.KEY_UNLOCKED_UNTIL, 0L)
            // The deadline defaults to 0, so a widget that has never been unlocked always gets
            // "[]".
            val raw = if (unlockedUntil > System.currentTimeMillis()) {
                prefs.getString(WidgetKeys.KEY_STACK_JSON, "[]") ?: "[]"
            } else {
                "[]"
            }
            // Malformed JSON yields an empty list, and entries that are not objects are dropped.
            // For example, [{"title":"a"}, 3] yields one item.
            items = try {
                val arr = JSONArray(raw)
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            } catch (_: Throwable) {
                emptyList()
            }
        }

        override fun getCount(): Int = items.size

        override fun getViewAt(position: Int): RemoteViews {
            // An out-of-range position gives a null item, which alone triggers the "DoNote" title.
            // A present item missing "title" gets the empty string from optString instead.
            val item = items.getOrNull(position)
            val title = item?.optString("title") ?: "DoNote"
            val body = item?.optString("body") ?: ""
            val noteId = item?.optString("id") ?: ""
            val image = item?.optString("image") ?: ""

            val row = RemoteViews(context.packageName, R.layout.widget_note_card_item)
            row.setTextViewText(R.id.item_title, title)
            row.setViewVisibility(R.id.item_lock_icon, View.GONE)

            var showedImage = false
            if (image.isNotBlank()) {
                try {
                    val bytes = Base64.decode(image, Base64.DEFAULT)
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    if (bmp != null) {
                        row.setImageViewBitmap(R.id.item_image, bmp)
                        row.setViewVisibility(R.id.item_image, View.VISIBLE)
                        row.setViewVisibility(R.id.item_body, View.GONE)
                        showedImage = true
                    }
                } catch (_: Throwable) {}
            }
            // The body text is used when there is no image, when the Base64 is invalid, or when
            // BitmapFactory returns null.
            if (!showedImage) {
                row.setViewVisibility(R.id.item_image, View.GONE)
                row.setViewVisibility(R.id.item_body, View.VISIBLE)
                row.setTextViewText(R.id.item_body, body.ifBlank { "Touchez pour ouvrir" })
            }

            // Without an id the row gets no fill-in intent, so tapping it does nothing.
            if (noteId.isNotBlank()) {
                // A collection row fills in the provider's template, which opens MainActivity.
                val launch = Intent().setData(Uri.parse("donote://widget?action=open_note&noteId=$noteId&edit=1"))
                row.setOnClickFillInIntent(R.id.item_root, launch)
                row.setOnClickFillInIntent(R.id.item_title, launch)
                row.setOnClickFillInIntent(R.id.item_body, launch)
                row.setOnClickFillInIntent(R.id.item_image, launch)
            }
            return row
        }

        override fun getLoadingView(): RemoteViews? = null
        override fun getViewTypeCount(): Int = 1
        // Positions serve as ids, so the ids are not stable, which matches hasStableIds returning
        // false.
        override fun getItemId(position: Int): Long = position.toLong()
        override fun hasStableIds(): Boolean = false
    }
}

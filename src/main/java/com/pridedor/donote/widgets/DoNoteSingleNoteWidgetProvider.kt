/*
 * Draws a single-note home-screen widget from preference values stored per widget id, falling back
 * to global values. onUpdate and onReceive both lead into update, which builds the RemoteViews.
 * These hold the title, lock icon, either an image or subtitle text, an optional voice play
 * button, and picker and edit deep links into MainActivity. Body and image are used only while the
 * unlock deadline lies in the future. After pushing the views, update posts three delayed redraws
 * on the main looper. These are throttled per widget through the companion's lastRescheduleAt map,
 * and the redraws themselves schedule nothing further.
 */
package com.pridedor.donote.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.RemoteViews

import com.pridedor.donote.MainActivity
import com.pridedor.donote.R

import es.antonborri.home_widget.HomeWidgetLaunchIntent

class DoNoteSingleNoteWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            update(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // For an update broadcast, super.onReceive already calls onUpdate, so the loop below draws
        // these widgets a second time. That second pass schedules no extra redraws, because the
        // throttle sees the timestamp set moments earlier.
        super.onReceive(context, intent)
        val mgr = AppWidgetManager.getInstance(context)
        // A broadcast without the ids extra redraws every placed instance of this provider.
        val ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            ?: mgr.getAppWidgetIds(
                ComponentName(
                    context,
                    DoNoteSingleNoteWidgetProvider::class.java
                )
            )
        for (id in ids) update(context, mgr, id)
    }

    private fun update(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, reschedule: Boolean = true) {
        val prefs: SharedPreferences =
            context.getSharedPreferences(WidgetKeys.PREFS_NAME, Context.MODE_PRIVATE)
        // This is evaluated on each call, so the delayed redraws pick up a lock that took effect
        // after the first draw.
        val unlocked =
            prefs.getLong(WidgetKeys.KEY_UNLOCKED_UNTIL, 0L) > System.currentTimeMillis()

        // Per-widget keys first, falling back to the global keys.
        val id = prefs.getString(WidgetKeys.singleNoteIdKey(appWidgetId), null)
            ?: prefs.getString(WidgetKeys.KEY_SINGLE_GLOBAL_NOTE_ID, null)
        val title = prefs.getString(WidgetKeys.singleNoteTitleKey(appWidgetId), null)
            ?: prefs.getString(WidgetKeys.KEY_SINGLE_GLOBAL_TITLE, null)
        val bodyRaw = prefs.getString(WidgetKeys.singleNoteBodyKey(appWidgetId), null)
            ?: prefs.getString(WidgetKeys.KEY_SINGLE_GLOBAL_BODY, null)
        val imageRaw = prefs.getString(WidgetKeys.singleNoteImageKey(appWidgetId), null)
            ?: prefs.getString(WidgetKeys.KEY_SINGLE_GLOBAL_IMAGE, null)
        // Only body and image are hidden while locked. Title, id, type and version are still shown
        // or used.
        val body = if (unlocked) bodyRaw else null
        val image = if (unlocked) imageRaw else null
        val type = prefs.getString(WidgetKeys.singleNoteTypeKey(appWidgetId), null)
            ?: prefs.getString(WidgetKeys.KEY_SINGLE_GLOBAL_TYPE, null)
        val versionText =
            prefs.getString(WidgetKeys.singleNoteVersionKey(appWidgetId), null)
                ?: prefs.getString(WidgetKeys.KEY_SINGLE_GLOBAL_VERSION, null)

        val views = RemoteViews(context.packageName, R.layout.widget_single_note)
        views.setTextViewText(R.id.widget_version, versionText ?: "")

        // A blank or missing title is treated as an unbound widget and shows the setup state
        // below.
        if (!title.isNullOrBlank()) {
            views.setTextViewText(R.id.widget_title, title)
            views.setViewVisibility(
                R.id.widget_lock_icon,
                if (unlocked) View.GONE else View.VISIBLE
            )

            var imageShown = false
            if (!image.isNullOrBlank()) {
                try {
                    val bytes = Base64.decode(image, Base64.DEFAULT)
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    if (bmp != null) {
                        views.setImageViewBitmap(R.id.widget_image, bmp)
                        views.setViewVisibility(R.id.widget_image, View.VISIBLE)
                        views.setViewVisibility(R.id.widget_subtitle, View.GONE)
                        imageShown = true
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (!imageShown) {
                views.setViewVisibility(R.id.widget_image, View.GONE)
                views.setViewVisibility(R.id.widget_subtitle, View.VISIBLE)
                views.setTextViewText(
                    R.id.widget_subtitle,
                    when {
                        // The lock message takes precedence, so an empty body shows "Touchez pour
                        // voir la note" only when unlocked.
                        !unlocked -> "Coffre verrouillé"
                        body.isNullOrBlank() -> "Touchez pour voir la note"
                        else -> body
                    }
                )
            }
            views.setTextViewText(R.id.widget_hint, "Touchez pour changer")

            // The play button needs all three conditions; otherwise it is hidden.
            if (type == "voice" && !id.isNullOrBlank() && unlocked) {
                views.setViewVisibility(R.id.widget_play, View.VISIBLE)
                val play = HomeWidgetLaunchIntent.getActivity(
                    context,
                    MainActivity::class.java,
                    Uri.parse("donote://widget?action=play_voice&noteId=$id")
                )
                views.setOnClickPendingIntent(R.id.widget_play, play)
            } else {
                views.setViewVisibility(R.id.widget_play, View.GONE)
            }
        } else {
            // The edit pencil is handled after this branch, so an id stored without a title still
            // shows it.
            views.setTextViewText(R.id.widget_title, "Choisir une note")
            views.setTextViewText(
                R.id.widget_subtitle,
                "Touchez pour sélectionner une note à afficher"
            )
            views.setViewVisibility(R.id.widget_lock_icon, View.GONE)
            views.setViewVisibility(R.id.widget_image, View.GONE)
            views.setViewVisibility(R.id.widget_play, View.GONE)
            views.setTextViewText(R.id.widget_hint, "Configurer")
        }

        // Tapping the widget opens the note picker for this widget.
        val openPicker = HomeWidgetLaunchIntent.getActivity(
            context,
            MainActivity::class.java,
            Uri.parse("donote://widget?action=pick_single&appWidgetId=$appWidgetId")
        )
        // Every visible area except widget_edit and widget_play opens the picker for this exact
        // appWidgetId.
        views.setOnClickPendingIntent(R.id.widget_root, openPicker)
        views.setOnClickPendingIntent(R.id.widget_title, openPicker)
        views.setOnClickPendingIntent(R.id.widget_subtitle, openPicker)
        views.setOnClickPendingIntent(R.id.widget_image, openPicker)
        views.setOnClickPendingIntent(R.id.widget_hint, openPicker)

        // Edit pencil — opens the currently-bound note in the editor.
        if (!id.isNullOrBlank()) {
            val edit = HomeWidgetLaunchIntent.getActivity(
                context,
                MainActivity::class.java,
                Uri.parse("donote://widget?action=open_note&noteId=$id&edit=1")
            )
            views.setOnClickPendingIntent(R.id.widget_edit, edit)
            views.setViewVisibility(R.id.widget_edit, View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.widget_edit, View.GONE)
        }

        // The views are pushed before any scheduling, so the first draw never waits on the redraw
        // logic.
        appWidgetManager.updateAppWidget(appWidgetId, views)

        // Schedule a few delayed redraws, at most once per 1.2 s per widget. The delayed redraws
        // themselves schedule none.
        if (!reschedule) return
        val now = System.currentTimeMillis()
        val last = lastRescheduleAt[appWidgetId] ?: 0L
        // Example: a call at t=0 schedules redraws at 450, 1400 and 2800 ms. A call at t=1000
        // returns here, since 1000 <= 1200, while a call at t=1500 schedules a new set.
        if (now - last <= 1200L) return
        lastRescheduleAt[appWidgetId] = now
        val handler = Handler(Looper.getMainLooper())
        listOf(450L, 1400L, 2800L).forEach { delayMs ->
            handler.postDelayed({
                try {
                    // Errors in a delayed redraw are swallowed, so one failure leaves the widget
                    // showing its last pushed views.
                    update(context, appWidgetManager, appWidgetId, reschedule = false)
                } catch (_: Throwable) {
                }
            }, delayMs)
        }
    }

    companion object {
        /**
         * This map is shared by every instance in the process and keyed by widget id. Entries are
         * never removed, and it is empty again after the process restarts.
         */
        private val lastRescheduleAt = mutableMapOf<Int, Long>()
    }
}

/*
 * Draws the voice player widget from the shared preferences and passes its button taps on to
 * DoNoteVoicePlaybackService. update wires every button to a broadcast PendingIntent aimed back at
 * this provider, carrying the widget id. onReceive turns the four custom actions into foreground
 * service starts that carry the widget ids, then redraws those widgets. The service writes the
 * playing flag and position and broadcasts ACTION_APPWIDGET_UPDATE, which super.onReceive routes
 * to onUpdate and which the trailing loop in onReceive draws again. The lock expiry, the note's
 * metadata and the global playback state decide whether a widget shows the picker prompt, the
 * locked state or the live player.
 */
package com.pridedor.donote.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews

import com.pridedor.donote.MainActivity
import com.pridedor.donote.R

import es.antonborri.home_widget.HomeWidgetLaunchIntent

class DoNoteVoicePlayerWidgetProvider : AppWidgetProvider() {
  override fun onReceive(context: Context, intent: Intent) {
    // The base class handles the standard widget broadcasts, such as calling onUpdate for updates;
    // the custom actions are handled below.
    super.onReceive(context, intent)
    val manager = AppWidgetManager.getInstance(context)
    // Without ids in the intent, every placed instance of this provider is targeted.
    val ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
      ?: manager.getAppWidgetIds(ComponentName(context, DoNoteVoicePlayerWidgetProvider::class.java))

    when (intent.action) {
      ACTION_TOGGLE -> {
        val svc = Intent(context, DoNoteVoicePlaybackService::class.java).apply {
          action = ACTION_TOGGLE
          putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
          // The single widget id is copied as well, or -1 if it is absent; the service then reads
          // only the global path.
          putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        }
        // startForegroundService needs API 26 or later; the service meets its foreground duty by
        // calling startForeground on every command.
        context.startForegroundService(svc)
      }
      ACTION_BACK -> {
        val svc = Intent(context, DoNoteVoicePlaybackService::class.java).apply {
          action = ACTION_BACK
          putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
          putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        }
        context.startForegroundService(svc)
      }
      ACTION_FORWARD -> {
        val svc = Intent(context, DoNoteVoicePlaybackService::class.java).apply {
          action = ACTION_FORWARD
          putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
          putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        }
        context.startForegroundService(svc)
      }
      ACTION_STOP -> {
        val svc = Intent(context, DoNoteVoicePlaybackService::class.java).apply {
          action = ACTION_STOP
          putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
          putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        }
        context.startForegroundService(svc)
      }
    }

    // Every broadcast that arrives redraws the target widgets, custom actions included, so a tap
    // shows the current state at once.
    ids.forEach { appWidgetId -> update(context, manager, appWidgetId) }
  }

  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    appWidgetIds.forEach { appWidgetId -> update(context, appWidgetManager, appWidgetId) }
  }

  /**
   * Unlocked means the expiry is strictly after now. Title, note id and duration are read per
   * widget first, then from the global keys. The playing flag and position exist only globally and
   * become false and 0 while locked.
   */
  private fun update(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
    val prefs = context.getSharedPreferences(WidgetKeys.PREFS_NAME, Context.MODE_PRIVATE)
    val unlockedUntil = prefs.getLong(WidgetKeys.KEY_UNLOCKED_UNTIL, 0L)
    val now = System.currentTimeMillis()
    val unlocked = unlockedUntil > now

    val title = prefs.getString(WidgetKeys.voiceTitleKey(appWidgetId), null)
      ?: prefs.getString(WidgetKeys.KEY_VOICE_GLOBAL_TITLE, null)
    val noteId = prefs.getString(WidgetKeys.voiceNoteIdKey(appWidgetId), null)
      ?: prefs.getString(WidgetKeys.KEY_VOICE_GLOBAL_NOTE_ID, null)
    // A per-widget duration of 0 or less counts as missing, so the global duration is used.
    val duration = prefs.getInt(WidgetKeys.voiceDurationKey(appWidgetId), 0)
      .takeIf { it > 0 }
      ?: prefs.getInt(WidgetKeys.KEY_VOICE_GLOBAL_DURATION_MS, 0)
    val isPlaying = unlocked && prefs.getBoolean(WidgetKeys.KEY_VOICE_GLOBAL_IS_PLAYING, false)
    val position = if (unlocked) prefs.getInt(WidgetKeys.KEY_VOICE_GLOBAL_POSITION_MS, 0) else 0

    val views = RemoteViews(context.packageName, R.layout.widget_voice_player)
    // Without both a title and a note id the widget shows the picker prompt. A locked vault shows
    // the title with zeroed time. Otherwise it shows the live state.
    if (title.isNullOrBlank() || noteId.isNullOrBlank()) {
      views.setTextViewText(R.id.widget_title, "Choisir une note vocale")
      views.setTextViewText(R.id.widget_subtitle, "Touchez pour sélectionner")
      views.setTextViewText(R.id.widget_status, "")
      views.setTextViewText(R.id.widget_time, "0:00 / 0:00")
      views.setProgressBar(R.id.widget_progress, 1000, 0, false)
      views.setImageViewResource(R.id.widget_play_pause, android.R.drawable.ic_media_play)
    } else {
      if (!unlocked) {
        views.setTextViewText(R.id.widget_title, title)
        views.setTextViewText(R.id.widget_subtitle, "Coffre verrouillé")
        views.setTextViewText(R.id.widget_status, "")
        views.setTextViewText(R.id.widget_time, "0:00 / 0:00")
        views.setProgressBar(R.id.widget_progress, 1000, 0, false)
        views.setImageViewResource(R.id.widget_play_pause, android.R.drawable.ic_media_play)
      } else {
        views.setTextViewText(R.id.widget_title, title)
        views.setTextViewText(R.id.widget_subtitle, formatMs(duration))
        views.setTextViewText(R.id.widget_status, if (isPlaying) "Lecture…" else "")
        views.setTextViewText(R.id.widget_time, formatMs(position) + " / " + formatMs(duration))
        // Progress is in thousandths: position 30,000 with duration 120,000 gives 250 of 1000. A
        // duration of 0 gives 0, avoiding division by zero.
        val progress = if (duration > 0) ((position.toDouble() / duration.toDouble()) * 1000.0).toInt().coerceIn(0, 1000) else 0
        views.setProgressBar(R.id.widget_progress, 1000, progress, false)
        views.setImageViewResource(R.id.widget_play_pause, if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
      }
    }

    // Both the root and the change button open the app on the picker link for this widget.
    val pickUri = Uri.parse("donote://widget?action=pick_voice&appWidgetId=$appWidgetId")
    val pickIntent = HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, pickUri)
    views.setOnClickPendingIntent(R.id.widget_change, pickIntent)
    views.setOnClickPendingIntent(R.id.widget_root, pickIntent)

    val toggleIntent = Intent(context, DoNoteVoicePlayerWidgetProvider::class.java).apply {
      action = ACTION_TOGGLE
      putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
      putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
    }
    // The request code is 200,000 plus the widget id, and the other buttons use 210,000, 220,000
    // and 230,000, so widget 42 gets 200042 to 230042. FLAG_UPDATE_CURRENT refreshes the extras of
    // an existing intent.
    val togglePending = PendingIntent.getBroadcast(
      context,
      200_000 + appWidgetId,
      toggleIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // Play/pause toggles only when a note is set and the vault is unlocked; otherwise it opens the
    // picker.
    views.setOnClickPendingIntent(
      R.id.widget_play_pause,
      if (!noteId.isNullOrBlank() && unlocked) togglePending else pickIntent
    )

    val backIntent = Intent(context, DoNoteVoicePlayerWidgetProvider::class.java).apply {
      action = ACTION_BACK
      putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
      putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
    }
    // Back, forward and stop are always wired; with nothing loaded, the service stops itself or
    // clears the state.
    val backPending = PendingIntent.getBroadcast(context, 210_000 + appWidgetId, backIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    views.setOnClickPendingIntent(R.id.widget_back, backPending)

    val forwardIntent = Intent(context, DoNoteVoicePlayerWidgetProvider::class.java).apply {
      action = ACTION_FORWARD
      putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
      putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
    }
    val forwardPending = PendingIntent.getBroadcast(context, 220_000 + appWidgetId, forwardIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    views.setOnClickPendingIntent(R.id.widget_forward, forwardPending)

    val stopIntent = Intent(context, DoNoteVoicePlayerWidgetProvider::class.java).apply {
      action = ACTION_STOP
      putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
      putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
    }
    val stopPending = PendingIntent.getBroadcast(
      context,
      230_000 + appWidgetId,
      stopIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    views.setOnClickPendingIntent(R.id.widget_stop, stopPending)

    // The open button gets an action only when a note id exists, and it is hidden otherwise.
    if (!noteId.isNullOrBlank()) {
      val openUri = Uri.parse("donote://widget?action=open_note&noteId=$noteId&edit=1")
      val openIntent = HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, openUri)
      views.setOnClickPendingIntent(R.id.widget_open, openIntent)
    }

    views.setViewVisibility(
      R.id.widget_open,
      if (noteId.isNullOrBlank()) View.GONE else View.VISIBLE
    )
    appWidgetManager.updateAppWidget(appWidgetId, views)
  }

  /**
   * Integer division truncates: 125,400 ms gives 125 s, 2 minutes and 5 seconds, shown as "2:05".
   */
  private fun formatMs(ms: Int): String {
    val totalSeconds = ms / 1000
    val m = totalSeconds / 60
    val s = totalSeconds % 60
    return m.toString() + ":" + s.toString().padStart(2, '0')
  }

  /**
   * These strings serve as the PendingIntent actions that reach onReceive and as the actions the
   * service dispatches on.
   */
  companion object {
    const val ACTION_TOGGLE = "com.pridedor.donote.widgets.voice.TOGGLE"
    const val ACTION_BACK = "com.pridedor.donote.widgets.voice.BACK"
    const val ACTION_FORWARD = "com.pridedor.donote.widgets.voice.FORWARD"
    const val ACTION_STOP = "com.pridedor.donote.widgets.voice.STOP"
  }
}

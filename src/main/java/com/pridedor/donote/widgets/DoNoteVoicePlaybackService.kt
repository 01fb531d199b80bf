/*
 * Plays a voice recording for the home-screen voice widgets as a foreground service, driven by the
 * action intents that DoNoteVoicePlayerWidgetProvider sends. Each command first re-posts the
 * foreground notification, then dispatches on its action to toggle, stop or seek. The playing flag
 * and position are written to the shared widget preferences, and while audio plays a main-thread
 * ticker rewrites the position every 650 ms and broadcasts widget updates so the provider redraws
 * from those values. The player, ticker and last intent are shared state: stopPlayback tears all
 * three down and ends the service, and onDestroy runs it as well.
 */
package com.pridedor.donote.widgets

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

class DoNoteVoicePlaybackService : Service() {

  /**
   * The single loaded player; null makes toggle build a new one and makes seekBy stop the service.
   */
  private var player: MediaPlayer? = null
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Kept so stopTicker can cancel the pending callback; startTicker cancels the old one first, so
   * at most one loop is scheduled.
   */
  private var ticker: Runnable? = null
  /**
   * Fallback source of widget ids for helpers, and the intent used by the completion listener and
   * onDestroy, which receive none of their own.
   */
  private var lastIntent: Intent? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    lastIntent = intent
    // Runs for every command, even those that end in stopSelf, because the provider starts this
    // service with startForegroundService, which requires startForeground soon after.
    ensureForeground()
    when (intent?.action) {
      DoNoteVoicePlayerWidgetProvider.ACTION_TOGGLE -> toggle(intent)
      DoNoteVoicePlayerWidgetProvider.ACTION_STOP -> stopPlayback(intent)
      DoNoteVoicePlayerWidgetProvider.ACTION_BACK -> seekBy(intent, -10_000)
      DoNoteVoicePlayerWidgetProvider.ACTION_FORWARD -> seekBy(intent, 10_000)
    }
    // Not sticky: if the process is killed the service is not recreated, so playback does not
    // resume by itself.
    return Service.START_NOT_STICKY
  }

  private fun toggle(intent: Intent?) {
    val prefs = getSharedPreferences(WidgetKeys.PREFS_NAME, Context.MODE_PRIVATE)
    val unlockedUntil = prefs.getLong(WidgetKeys.KEY_UNLOCKED_UNTIL, 0L)
    val now = System.currentTimeMillis()
    // An unset expiry reads as 0, so a vault that was never unlocked stops playback instead of
    // starting it.
    if (unlockedUntil <= now) {
      stopPlayback(intent)
      return
    }

    // A missing widget id becomes -1, which skips the per-widget path below.
    val appWidgetId = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) ?: -1
    // The per-widget path wins, then the global one, then an empty string.
    val path = if (appWidgetId > 0) {
      prefs.getString(WidgetKeys.voicePathKey(appWidgetId), null)
        ?: prefs.getString(WidgetKeys.KEY_VOICE_GLOBAL_PATH, null)
        ?: ""
    } else {
      prefs.getString(WidgetKeys.KEY_VOICE_GLOBAL_PATH, null) ?: ""
    }
    if (path.isBlank()) {
      // The player and preferences are left as they are here; if the service is destroyed,
      // onDestroy then releases any player.
      stopSelf()
      return
    }

    // Pausing keeps the service and its player, so a later toggle resumes where playback paused.
    val existing = player
    if (existing != null) {
      if (existing.isPlaying) {
        existing.pause()
        prefs.edit().putBoolean(WidgetKeys.KEY_VOICE_GLOBAL_IS_PLAYING, false).apply()
        stopTicker()
        notifyWidgetsUpdated(intent)
        return
      } else {
        existing.start()
        prefs.edit().putBoolean(WidgetKeys.KEY_VOICE_GLOBAL_IS_PLAYING, true).apply()
        startTicker(intent)
        notifyWidgetsUpdated(intent)
        return
      }
    }

    try {
      val mp = MediaPlayer()
      mp.setDataSource(path)
      // Uses lastIntent because completion can arrive after later commands have replaced the
      // intent that started playback.
      mp.setOnCompletionListener {
        prefs.edit().putBoolean(WidgetKeys.KEY_VOICE_GLOBAL_IS_PLAYING, false).apply()
        stopTicker()
        stopPlayback(lastIntent)
      }
      mp.prepare()
      mp.start()
      // The player is stored only once start succeeds, so a failed prepare leaves it null and the
      // next toggle retries from scratch.
      player = mp
      prefs.edit().putBoolean(WidgetKeys.KEY_VOICE_GLOBAL_IS_PLAYING, true).apply()
      startTicker(intent)
      notifyWidgetsUpdated(intent)
    } catch (_: Throwable) {
      prefs.edit().putBoolean(WidgetKeys.KEY_VOICE_GLOBAL_IS_PLAYING, false).apply()
      stopTicker()
      notifyWidgetsUpdated(intent)
      stopPlayback(intent)
    }
  }

  /**
   * Safe to call with no player loaded; it still clears the flag, resets the position, refreshes
   * the widgets and ends the service.
   */
  private fun stopPlayback(intent: Intent?) {
    val prefs = getSharedPreferences(WidgetKeys.PREFS_NAME, Context.MODE_PRIVATE)
    try {
      // stop and release are guarded separately, so a stop that throws (for example in a state
      // that forbids it) does not skip the release.
      player?.stop()
    } catch (_: Throwable) {}
    try {
      player?.release()
    } catch (_: Throwable) {}
    player = null
    stopTicker()
    prefs.edit().putBoolean(WidgetKeys.KEY_VOICE_GLOBAL_IS_PLAYING, false).apply()
    // The position goes back to 0, so the widget shows the start of the note after a stop.
    prefs.edit().putInt(WidgetKeys.KEY_VOICE_GLOBAL_POSITION_MS, 0).apply()
    notifyWidgetsUpdated(intent)
    stopForeground(Service.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  /**
   * The channel is created only when missing, on API 26 and later; older versions use the
   * deprecated builder with no channel.
   */
  private fun ensureForeground() {
    val channelId = "donote_voice_widget"
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (nm.getNotificationChannel(channelId) == null) {
        nm.createNotificationChannel(NotificationChannel(channelId, "DoNote widget audio", NotificationManager.IMPORTANCE_LOW))
      }
    }
    val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, channelId)
        .setContentTitle("DoNote")
        .setContentText("Lecture audio depuis le widget")
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setOngoing(true)
        .build()
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
        .setContentTitle("DoNote")
        .setContentText("Lecture audio depuis le widget")
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setOngoing(true)
        .build()
    }
    // The same notification id is used on every call, so repeated commands replace the
    // notification instead of adding new ones.
    startForeground(8001, notification)
  }

  /**
   * Widget ids come from the given intent, then lastIntent; with neither, or an empty array,
   * nothing is sent. The broadcast reaches the provider's onReceive, which redraws those ids.
   */
  private fun notifyWidgetsUpdated(sourceIntent: Intent?) {
    try {
      val ids = sourceIntent?.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
        ?: lastIntent?.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
        ?: return
      if (ids.isEmpty()) return
      val update = Intent(this, DoNoteVoicePlayerWidgetProvider::class.java).apply {
        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
      }
      sendBroadcast(update)
    } catch (_: Throwable) {
      // ignore
    }
  }

  private fun startTicker(sourceIntent: Intent?) {
    stopTicker()
    // The ids are captured once here, so the loop keeps refreshing the same widgets until it is
    // restarted.
    val ids = sourceIntent?.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
      ?: lastIntent?.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)

    // Saves the playback position and refreshes the widgets every 650 ms.
    val runnable = object : Runnable {
      override fun run() {
        try {
          val mp = player
          if (mp != null) {
            val prefs = getSharedPreferences(WidgetKeys.PREFS_NAME, Context.MODE_PRIVATE)
            val pos = try { mp.currentPosition } catch (_: Throwable) { 0 }
            prefs.edit().putInt(WidgetKeys.KEY_VOICE_GLOBAL_POSITION_MS, pos).apply()
            if (ids != null && ids.isNotEmpty()) {
              val update = Intent(this@DoNoteVoicePlaybackService, DoNoteVoicePlayerWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
              }
              sendBroadcast(update)
            }
          }
        } catch (_: Throwable) {}
        // Rescheduled even after an error or a null player, so the loop only ends through
        // stopTicker.
        handler.postDelayed(this, 650)
      }
    }
    ticker = runnable
    handler.post(runnable)
  }

  private fun stopTicker() {
    ticker?.let { handler.removeCallbacks(it) }
    ticker = null
  }

  /**
   * Example: at 7,000 ms, back gives -3,000, clamped to 0; forward from 7,000 seeks to 17,000. The
   * target is also saved, so a paused widget shows the new position.
   */
  private fun seekBy(intent: Intent?, deltaMs: Int) {
    // With nothing playing there is nothing to seek: the service started for this command stops.
    val mp = player ?: return stopSelf()
    try {
      val cur = mp.currentPosition
      val target = (cur + deltaMs).coerceAtLeast(0)
      mp.seekTo(target)
      val prefs = getSharedPreferences(WidgetKeys.PREFS_NAME, Context.MODE_PRIVATE)
      prefs.edit().putInt(WidgetKeys.KEY_VOICE_GLOBAL_POSITION_MS, target).apply()
    } catch (_: Throwable) {}
    notifyWidgetsUpdated(intent)
  }

  override fun onDestroy() {
    // Releases the player and clears the state when the system or stopSelf ends the service.
    stopPlayback(lastIntent)
    super.onDestroy()
  }
}

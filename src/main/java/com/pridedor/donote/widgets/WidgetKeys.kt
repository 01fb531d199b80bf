/*
 * Names the preferences file and the keys that the voice widget provider and the playback service
 * use to share state. Fixed global keys hold one value for the whole app. The builder functions
 * put a widget id into the key so that each placed widget can hold its own value, and readers try
 * that per-widget key before the global one. The voice keys drive the player, and the single keys
 * follow the same pattern for single-note values.
 */
package com.pridedor.donote.widgets

object WidgetKeys {
  const val PREFS_NAME = "HomeWidgetPreferences"

  /**
   * Holds an epoch time in milliseconds. Readers count the vault as unlocked only while it is
   * strictly later than now, and a missing value reads as 0, which means locked.
   */
  const val KEY_UNLOCKED_UNTIL = "donote_widget_unlocked_until"
  const val KEY_SHOW_CONTENT = "donote_widget_show_content"
  const val KEY_STACK_JSON = "donote_widget_notes_stack_json"

  const val KEY_VOICE_GLOBAL_NOTE_ID = "donote_widget_voice_global_note_id"
  const val KEY_VOICE_GLOBAL_TITLE = "donote_widget_voice_global_title"
  const val KEY_VOICE_GLOBAL_PATH = "donote_widget_voice_global_path"
  const val KEY_VOICE_GLOBAL_DURATION_MS = "donote_widget_voice_global_duration_ms"
  /**
   * The playing flag and position have no per-widget variant, so every voice widget shows the same
   * playback state.
   */
  const val KEY_VOICE_GLOBAL_IS_PLAYING = "donote_widget_voice_global_is_playing"
  const val KEY_VOICE_GLOBAL_POSITION_MS = "donote_widget_voice_global_position_ms"

  const val KEY_SINGLE_GLOBAL_NOTE_ID = "donote_widget_single_global_note_id"
  const val KEY_SINGLE_GLOBAL_TITLE = "donote_widget_single_global_title"
  const val KEY_SINGLE_GLOBAL_BODY = "donote_widget_single_global_body"
  const val KEY_SINGLE_GLOBAL_IMAGE = "donote_widget_single_global_image"
  const val KEY_SINGLE_GLOBAL_TYPE = "donote_widget_single_global_type"
  const val KEY_SINGLE_GLOBAL_VERSION = "donote_widget_single_global_version"

  /**
   * Example: voicePathKey(42) gives "donote_widget_voice_42_path".
   */
  fun voiceNoteIdKey(appWidgetId: Int) = "donote_widget_voice_${appWidgetId}_note_id"
  fun voiceTitleKey(appWidgetId: Int) = "donote_widget_voice_${appWidgetId}_title"
  fun voicePathKey(appWidgetId: Int) = "donote_widget_voice_${appWidgetId}_path"
  fun voiceDurationKey(appWidgetId: Int) = "donote_widget_voice_${appWidgetId}_duration_ms"

  fun singleNoteIdKey(appWidgetId: Int) = "donote_widget_single_${appWidgetId}_note_id"
  fun singleNoteTitleKey(appWidgetId: Int) = "donote_widget_single_${appWidgetId}_title"
  fun singleNoteBodyKey(appWidgetId: Int) = "donote_widget_single_${appWidgetId}_body"
  fun singleNoteImageKey(appWidgetId: Int) = "donote_widget_single_${appWidgetId}_image"
  fun singleNoteTypeKey(appWidgetId: Int) = "donote_widget_single_${appWidgetId}_type"
  fun singleNoteVersionKey(appWidgetId: Int) = "donote_widget_single_${appWidgetId}_version"
}

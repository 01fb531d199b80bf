/*
 * Robolectric tests for three home-screen widgets and the voice playback service, all driven by
 * the widget SharedPreferences. Each test writes WidgetKeys entries, places a widget with the
 * shadow AppWidgetManager and reads the RemoteViews it drew as real views. A redraw is an explicit
 * update broadcast followed by idling the main looper. Taps are real clicks, and the test checks
 * the activity or service intent they start. Unlocking is one time stamp, KEY_UNLOCKED_UNTIL;
 * without it, the single-note body and play button and the stack rows stay hidden.
 */
package com.pridedor.donote.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RemoteViews
import android.widget.StackView
import android.widget.TextView
import com.pridedor.donote.AUTOFILL
import com.pridedor.donote.R
import com.pridedor.donote.call
import com.pridedor.donote.launchApp
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Providers and the stack factory read this same preferences file, so committing keys here is
     * how each test sets what the widgets draw.
     */
    private val prefs = context.getSharedPreferences(WidgetKeys.PREFS_NAME, Context.MODE_PRIVATE)
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * One hour past the real clock, and also far past the near-zero Robolectric clock that an
     * instrumented provider reads, so as KEY_UNLOCKED_UNTIL it unlocks under either clock.
     */
    private val future = System.currentTimeMillis() + 3_600_000L

    /**
     * Robolectric also hands an explicit broadcast to every receiver whose filter matches its
     * action; Android hands it to the named component only. The widget providers are re-registered
     * without a filter, so each update reaches its own provider alone, as on a device.
     */
    @Before
    fun deliverExplicitBroadcastsToTheirComponentOnly() {
        // The list is copied first, because the loop unregisters and re-registers receivers while
        // walking it.
        for (w in shadowOf(context).registeredReceivers.toList()) {
            if (w.intentFilter.hasAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                context.unregisterReceiver(w.broadcastReceiver)
                context.registerReceiver(w.broadcastReceiver, IntentFilter(), Context.RECEIVER_NOT_EXPORTED)
            }
        }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * Only VISIBLE counts as shown, so GONE and INVISIBLE both read false; a missing id throws
     * instead of passing.
     */
    private fun View.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    private fun redraw(provider: Class<*>, vararg ids: Int) {
        context.sendBroadcast(
            Intent(context, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The activity intent that a tap on [id] in the placed widget starts. */
    private fun tap(widget: View, id: Int): Intent {
        widget.findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(context).nextStartedActivity
    }

    /**
     * The provider is instrumented so that its clock is Robolectric's, which the looper moves. That
     * clock starts near 0, so it is first moved past the provider's 1.2 s redraw throttle.
     */
    @Test
    @Config(instrumentedPackages = ["com.pridedor.donote.widgets.DoNoteSingleNoteWidgetProvider"])
    fun singleNoteDrawsSetupLockedAndUnlockedStates() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // No prefs exist yet for this id, so the first draw is the setup state.
        val id = widgets.createWidget(DoNoteSingleNoteWidgetProvider::class.java, R.layout.widget_single_note)
        var view = widgets.getViewFor(id)
        assertEquals("Choisir une note", view.text(R.id.widget_title))
        assertEquals("Configurer", view.text(R.id.widget_hint))
        assertEquals(false, view.shown(R.id.widget_edit))
        assertEquals("donote://widget?action=pick_single&appWidgetId=$id", tap(view, R.id.widget_root).dataString)

        // A note id, title, body and voice type move the widget out of setup, but
        // KEY_UNLOCKED_UNTIL is still unset, so the next draw is locked.
        prefs.edit().putString(WidgetKeys.singleNoteIdKey(id), "n1").putString(WidgetKeys.singleNoteTitleKey(id), "Courses")
            .putString(WidgetKeys.singleNoteBodyKey(id), "Lait, pain").putString(WidgetKeys.singleNoteTypeKey(id), "voice").commit()
        redraw(DoNoteSingleNoteWidgetProvider::class.java, id)
        view = widgets.getViewFor(id)
        assertEquals("Courses", view.text(R.id.widget_title))
        // While locked, the body gives way to the lock line and the play button stays hidden even
        // for a voice note, yet the edit button still opens the note.
        assertEquals("Coffre verrouillé", view.text(R.id.widget_subtitle))
        assertEquals(true, view.shown(R.id.widget_lock_icon))
        assertEquals(false, view.shown(R.id.widget_play))
        assertEquals("donote://widget?action=open_note&noteId=n1&edit=1", tap(view, R.id.widget_edit).dataString)

        prefs.edit().putLong(WidgetKeys.KEY_UNLOCKED_UNTIL, future).commit()
        redraw(DoNoteSingleNoteWidgetProvider::class.java, id)
        view = widgets.getViewFor(id)
        // With the unlock stamp in the future, the same prefs draw the body and the play button,
        // whose tap asks to play this note's voice.
        assertEquals("Lait, pain", view.text(R.id.widget_subtitle))
        assertEquals(false, view.shown(R.id.widget_lock_icon))
        assertEquals(true, view.shown(R.id.widget_play))
        assertEquals("donote://widget?action=play_voice&noteId=n1", tap(view, R.id.widget_play).dataString)

        // An image stored as a base64 PNG takes the subtitle's place.
        prefs.edit().putString(WidgetKeys.singleNoteImageKey(id), pngBase64()).commit()
        redraw(DoNoteSingleNoteWidgetProvider::class.java, id)
        view = widgets.getViewFor(id)
        assertEquals(true, view.shown(R.id.widget_image))
        assertEquals(false, view.shown(R.id.widget_subtitle))
        // The delayed redraws of an update end; they schedule no further rounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // ZERO is what the shadow looper reports when no task is left in its queue.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun notesStackShowsTheStackOnlyWhileUnlockedAndATappedRowOpensItsNote() {
        // Two notes, one with a body and one with only an image, are stored before the widget
        // exists.
        prefs.edit().putString(
            WidgetKeys.KEY_STACK_JSON,
            JSONArray().put(JSONObject().put("id", "a").put("title", "Idées").put("body", "Un roman"))
                .put(JSONObject().put("id", "b").put("title", "Photo").put("image", pngBase64())).toString(),
        ).commit()
        val id = widgets.createWidget(DoNoteNotesStackWidgetProvider::class.java, R.layout.widget_notes_stack)
        val stack = widgets.getViewFor(id).findViewById<StackView>(R.id.widget_stack)
        // The placed StackView falls back to widget_empty when its adapter has no rows.
        assertEquals(R.id.widget_empty, stack!!.emptyView.id)

        // The factory is asked for this widget's id, as the launcher's binding would pass it.
        val factory = Robolectric.setupService(DoNoteNotesStackService::class.java)
            .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        factory.onDataSetChanged()
        // While locked, the factory yields no rows although the JSON holds two.
        assertEquals(0, factory.count)

        prefs.edit().putLong(WidgetKeys.KEY_UNLOCKED_UNTIL, future).commit()
        // onDataSetChanged re-reads prefs, which is how the unlock reaches the factory.
        factory.onDataSetChanged()
        assertEquals(2, factory.count)
        val parent = FrameLayout(context)
        val first = factory.getViewAt(0).apply(context, parent)
        assertEquals("Idées", first.text(R.id.item_title))
        assertEquals("Un roman", first.text(R.id.item_body))
        val second = factory.getViewAt(1).apply(context, parent)
        assertEquals(true, second.shown(R.id.item_image))
        assertEquals(false, second.shown(R.id.item_body))

        // As a launcher does: the row is a collection child inside the placed StackView.
        val row = factory.getViewAt(1).apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }
        // A one-row adapter lets the StackView hold the inflated row, so an item click runs
        // through the stack's own click handling.
        stack.adapter = object : BaseAdapter() {
            override fun getCount() = 1
            override fun getItem(position: Int) = row
            override fun getItemId(position: Int) = 1L
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) = row.apply(context, parent)
        }
        // The click starts from the row's item_root view at position 0, and the started intent
        // must carry note b, the row's note, with edit=1.
        stack.performItemClick(stack.findViewById(R.id.item_root), 0, 1L)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("donote://widget?action=open_note&noteId=b&edit=1", shadowOf(context).nextStartedActivity?.dataString)
    }

    @Test
    fun voicePlayerPlaysSeeksAndStops() {
        val path = "/data/voice/memo.m4a"
        // The shadow player knows only the sources registered here; this one lasts 120 000 ms and
        // prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(120_000, 0))
        prefs.edit().putLong(WidgetKeys.KEY_UNLOCKED_UNTIL, future).putString(WidgetKeys.KEY_VOICE_GLOBAL_TITLE, "Mémo")
            .putString(WidgetKeys.KEY_VOICE_GLOBAL_NOTE_ID, "v1").putString(WidgetKeys.KEY_VOICE_GLOBAL_PATH, path)
            .putInt(WidgetKeys.KEY_VOICE_GLOBAL_DURATION_MS, 120_000).commit()
        val id = widgets.createWidget(DoNoteVoicePlayerWidgetProvider::class.java, R.layout.widget_voice_player)
        var view = widgets.getViewFor(id)
        assertEquals("Mémo", view.text(R.id.widget_title))
        assertEquals("0:00 / 2:00", view.text(R.id.widget_time))

        // The play button's broadcast reaches the provider, which starts the playback service.
        view.findViewById<View>(R.id.widget_play_pause)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric records started services without running them, so the provider's intent is
        // replayed into a service built by hand.
        val toggle = shadowOf(context).nextStartedService
        assertEquals(DoNoteVoicePlayerWidgetProvider.ACTION_TOGGLE, toggle.action)
        val service = Robolectric.buildService(DoNoteVoicePlaybackService::class.java, toggle).create().startCommand(0, 1)
        // 60 × 650 ms is 39 000 ms of playback on the shadow clock, which shows as 0:39.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60 * 650L))
        view = widgets.getViewFor(id)
        assertEquals("Lecture…", view.text(R.id.widget_status))
        assertEquals("0:39 / 2:00", view.text(R.id.widget_time))
        // 39 000 of 120 000 ms is 0.325, so the bar counts in thousandths of the duration: 325.
        assertEquals(325, view.findViewById<ProgressBar>(R.id.widget_progress)!!.progress)

        // Clicks the button for the action and checks the service intent it produced. It then
        // feeds that intent to the same service with start id 2, so the player state carries over.
        fun command(action: String) {
            view.findViewById<View>(
                when (action) {
                    DoNoteVoicePlayerWidgetProvider.ACTION_FORWARD -> R.id.widget_forward
                    DoNoteVoicePlayerWidgetProvider.ACTION_BACK -> R.id.widget_back
                    DoNoteVoicePlayerWidgetProvider.ACTION_TOGGLE -> R.id.widget_play_pause
                    else -> R.id.widget_stop
                }
            )!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(context).nextStartedService
            assertEquals(action, intent.action)
            service.withIntent(intent).startCommand(0, 2)
            // idle() runs due tasks without moving the clock, so playback does not advance between
            // commands.
            shadowOf(Looper.getMainLooper()).idle()
            view = widgets.getViewFor(id)
        }
        // Forward moves 10 s, from 0:39 to 0:49; the two backs below go 0:49, 0:39, 0:29.
        command(DoNoteVoicePlayerWidgetProvider.ACTION_FORWARD)
        assertEquals("0:49 / 2:00", view.text(R.id.widget_time))
        command(DoNoteVoicePlayerWidgetProvider.ACTION_BACK)
        command(DoNoteVoicePlayerWidgetProvider.ACTION_BACK)
        assertEquals("0:29 / 2:00", view.text(R.id.widget_time))
        // Pausing keeps the service and its player, so playing again goes on where it paused.
        command(DoNoteVoicePlayerWidgetProvider.ACTION_TOGGLE)
        assertEquals(false, shadowOf(service.get()).isStoppedBySelf)
        assertEquals("", view.text(R.id.widget_status))
        command(DoNoteVoicePlayerWidgetProvider.ACTION_TOGGLE)
        assertEquals("Lecture…", view.text(R.id.widget_status))
        assertEquals("0:29 / 2:00", view.text(R.id.widget_time))
        command(DoNoteVoicePlayerWidgetProvider.ACTION_STOP)
        assertEquals("", view.text(R.id.widget_status))
        assertEquals("0:00 / 2:00", view.text(R.id.widget_time))
        // The default of true means this passes only if stop wrote false, not if the key is
        // missing.
        assertEquals(false, prefs.getBoolean(WidgetKeys.KEY_VOICE_GLOBAL_IS_PLAYING, true))

        // A seek with nothing playing leaves no foreground service behind.
        val seek = Intent(context, DoNoteVoicePlaybackService::class.java).setAction(DoNoteVoicePlayerWidgetProvider.ACTION_FORWARD)
        // A fresh service given a seek with no playback started stops itself at once.
        val idle = Robolectric.buildService(DoNoteVoicePlaybackService::class.java, seek).create().startCommand(0, 1).get()
        assertEquals(true, shadowOf(idle).isStoppedBySelf)
    }

    @Test
    fun wipeWidgetSecretsBlanksPrefsAndRedrawsEveryWidgetLocked() {
        // Every kind of widget secret is stored and unlocked, so the single-note widget first
        // shows the body.
        prefs.edit().putLong(WidgetKeys.KEY_UNLOCKED_UNTIL, future).putString(WidgetKeys.KEY_SINGLE_GLOBAL_NOTE_ID, "n1")
            .putString(WidgetKeys.KEY_SINGLE_GLOBAL_TITLE, "Journal").putString(WidgetKeys.KEY_SINGLE_GLOBAL_BODY, "Cher journal")
            .putString(WidgetKeys.KEY_VOICE_GLOBAL_TITLE, "Mémo").putString(WidgetKeys.KEY_VOICE_GLOBAL_NOTE_ID, "v1")
            .putString(WidgetKeys.KEY_STACK_JSON, """[{"id":"a","title":"Idées"}]""").commit()
        val single = widgets.createWidget(DoNoteSingleNoteWidgetProvider::class.java, R.layout.widget_single_note)
        val voice = widgets.createWidget(DoNoteVoicePlayerWidgetProvider::class.java, R.layout.widget_voice_player)
        widgets.createWidget(DoNoteNotesStackWidgetProvider::class.java, R.layout.widget_notes_stack)
        assertEquals("Cher journal", widgets.getViewFor(single).text(R.id.widget_subtitle))

        assertEquals(true, launchApp().call(AUTOFILL, "wipeWidgetSecrets").value)
        shadowOf(Looper.getMainLooper()).idle()
        // Defaults of -1 and null make each check fail if a key was removed instead of
        // overwritten; the wipe must write 0, [] and empty strings.
        assertEquals(0L, prefs.getLong(WidgetKeys.KEY_UNLOCKED_UNTIL, -1))
        assertEquals("[]", prefs.getString(WidgetKeys.KEY_STACK_JSON, null))
        assertEquals("", prefs.getString(WidgetKeys.KEY_SINGLE_GLOBAL_BODY, null))
        // After idling, both placed widgets are redrawn back to their setup titles.
        assertEquals("Choisir une note", widgets.getViewFor(single).text(R.id.widget_title))
        assertEquals("Choisir une note vocale", widgets.getViewFor(voice).text(R.id.widget_title))
    }

    /**
     * A 4×4 bitmap compressed to PNG and base64-encoded, the form in which the widgets read images
     * from prefs.
     */
    private fun pngBase64(): String {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
    }
}

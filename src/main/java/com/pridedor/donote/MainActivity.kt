/*
 * Hosts the Flutter UI in a window that blocks screenshots, and serves two method channels. One
 * channel passes vault, session and pending-save calls to DspVaultStore and opens the system
 * autofill settings. The other joins video files in one of two ways. transformClips re-encodes a
 * list of clips through Media3 Transformer and replies later from a listener. mergeVideos remuxes
 * exactly two files without re-encoding, using the track-index helpers and copyTrackData to place
 * the second file's samples after the first. A separate wipe path clears the home-widget shared
 * preferences and asks each placed widget type to redraw.
 */
package com.pridedor.donote

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer

import com.pridedor.donote.autofill.DspVaultStore
import com.pridedor.donote.widgets.DoNoteNotesStackWidgetProvider
import com.pridedor.donote.widgets.DoNoteSingleNoteWidgetProvider
import com.pridedor.donote.widgets.DoNoteVoicePlayerWidgetProvider
import com.pridedor.donote.widgets.WidgetKeys

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.nio.ByteBuffer

class MainActivity: FlutterFragmentActivity() {
    /**
     * Must equal the channel name used on the Dart side; otherwise Dart calls get no handler on
     * this side.
     */
    private val VIDEO_MERGER_CHANNEL = "com.pridedor.donote/video_merger"
    private val AUTOFILL_CHANNEL = "com.pridedor.donote/autofill"

    /**
     * The secure flag is set before super.onCreate, so the window is already secure when the
     * Flutter view is attached.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        // Bloque les captures d'écran / aperçus récents.
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE
        )
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // OCR handlers are registered on the same engine before the two channels below. Their
        // behaviour is defined in OnDeviceOcrChannel.
        OnDeviceOcrChannel.register(this, flutterEngine)

        // Canal autofill/DSP : coffre, session et sauvegardes en attente.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, AUTOFILL_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "publishVault" -> {
                        // Both a missing and an empty snapshot are rejected before any store is
                        // built.
                        val snapshot = call.argument<String>("snapshot")
                        if (snapshot.isNullOrEmpty()) {
                            result.error("INVALID_ARGUMENT", "snapshot requis", null)
                        } else {
                            try {
                                // A new DspVaultStore is built for each call, here and in the
                                // other branches, so no store object is kept between calls. Any
                                // exception from publish becomes a DSP_PUBLISH error carrying its
                                // message.
                                DspVaultStore(this).publish(snapshot)
                                result.success(true)
                            } catch (e: Exception) {
                                result.error("DSP_PUBLISH", e.message, null)
                            }
                        }
                    }
                    "consumePendingSave" -> {
                        // Whatever consumePendingSave returns, null included, is passed to Dart
                        // unchanged.
                        val pending = DspVaultStore(this).consumePendingSave()
                        result.success(pending)
                    }
                    "openAutofillSettings" -> {
                        try {
                            // The autofill-service picker exists from API 26 (O). The package: URI
                            // points it at this app. Older devices get the general settings screen
                            // instead.
                            val intent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                Intent(
                                    android.provider.Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE
                                ).apply { data = Uri.parse("package:$packageName") }
                            } else {
                                Intent(android.provider.Settings.ACTION_SETTINGS)
                            }
                            // startActivity throws when no activity handles the intent; the catch
                            // below turns that into UNAVAILABLE.
                            startActivity(intent)
                            result.success(null)
                        } catch (e: Exception) {
                            result.error("UNAVAILABLE", e.message, null)
                        }
                    }
                    "dspStatus" -> {
                        // One store instance answers all three reads. Dart receives a map with the
                        // keys records, sessionUnlocked and pendingSave.
                        val store = DspVaultStore(this)
                        result.success(
                            hashMapOf(
                                "records" to store.recordCount(),
                                "sessionUnlocked" to store.isSessionUnlocked(),
                                "pendingSave" to store.peekPendingSave(),
                            )
                        )
                    }
                    "unlockSession" -> {
                        // Unlock, lock and wipe each reply true once the store call returns. None
                        // of these three branches catches exceptions.
                        DspVaultStore(this).unlockSession()
                        result.success(true)
                    }
                    "lockSession" -> {
                        DspVaultStore(this).lockSession()
                        result.success(true)
                    }
                    "wipeSecrets" -> {
                        DspVaultStore(this).wipeSecrets()
                        result.success(true)
                    }
                    "wipeWidgetSecrets" -> {
                        // Efface aussi les prefs widget partagées :
                        // verrouille le widget et retire les extraits perso affichés.
                        wipeHomeWidgetSecrets()
                        // Always replies true, because wipeHomeWidgetSecrets swallows its own
                        // exceptions.
                        result.success(true)
                    }
                    "isAutofillEnabled" -> {
                        // AutofillManager exists only from API 26. A null manager also yields
                        // false through the == true comparison.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            val manager = getSystemService(android.view.autofill.AutofillManager::class.java)
                            result.success(manager?.hasEnabledAutofillServices() == true)
                        } else {
                            result.success(false)
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        // transformClips replies asynchronously, whereas mergeVideos replies before the handler
        // returns.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, VIDEO_MERGER_CHANNEL).setMethodCallHandler { call, result ->
            if (call.method == "transformClips") {
                // Each map needs a "path" string and may carry numeric "startMs" and "endMs".
                val clips = call.argument<List<Map<String, Any>>>("clips")
                val outputPath = call.argument<String>("outputPath")

                // An empty list is rejected here too, so the Transformer is never handed an empty
                // sequence.
                if (clips == null || clips.isEmpty() || outputPath == null) {
                    result.error("INVALID_ARGUMENT", "clips/outputPath requis", null)
                    return@setMethodCallHandler
                }

                // No reply is sent here; the Transformer listener or the catch in transformClips
                // sends it.
                transformClips(clips, outputPath, result)
            } else if (call.method == "mergeVideos") {
                val videoPath1 = call.argument<String>("videoPath1")
                val videoPath2 = call.argument<String>("videoPath2")
                val outputPath = call.argument<String>("outputPath")

                if (videoPath1 == null || videoPath2 == null || outputPath == null) {
                    result.error("INVALID_ARGUMENT", "Les chemins des vidéos sont requis", null)
                    return@setMethodCallHandler
                }

                try {
                    // The whole remux runs synchronously inside the handler. mergeVideos catches
                    // its own exceptions and returns false, so failures usually surface as
                    // MERGE_FAILED rather than MERGE_ERROR.
                    val success = mergeVideos(videoPath1, videoPath2, outputPath)
                    if (success) {
                        result.success(true)
                    } else {
                        result.error("MERGE_FAILED", "La fusion des vidéos a échoué", null)
                    }
                } catch (e: Exception) {
                    result.error("MERGE_ERROR", e.message, null)
                }
            } else {
                result.notImplemented()
            }
        }
    }

    /**
     * Enchaîne plusieurs extraits vidéo/audio en un seul fichier via Media3 Transformer
     * (H.264 + AAC). En cas d'échec, l'erreur TRANSFORM_FAILED est renvoyée une seule fois.
     */
    private fun transformClips(clips: List<Map<String, Any>>, outputPath: String, result: MethodChannel.Result) {
        // The Transformer is built and started on the UI thread, so its listener callbacks come
        // back on that looper.
        runOnUiThread {
            // Ensures the Result is answered once only, whether the outcome comes from the
            // listener or from the catch. A Flutter Result must not be replied to twice.
            var replied = false
            try {
                val editedItems = ArrayList<EditedMediaItem>(clips.size)
                for (clip in clips) {
                    // A missing or non-string path throws here. The catch below reports it as
                    // TRANSFORM_FAILED.
                    val path = clip["path"] as String
                    // Dart integers can arrive as Int or Long, hence the Number cast. A missing
                    // start means 0, and a missing end means -1, which stands for "to the end".
                    val startMs = (clip["startMs"] as? Number)?.toLong() ?: 0L
                    val endMs = (clip["endMs"] as? Number)?.toLong() ?: -1L

                    val builder = MediaItem.Builder().setUri(Uri.fromFile(File(path)))
                    // For example, {startMs: 0, endMs: 4000} clips to 0–4000 ms and {startMs:
                    // 1500} clips from 1500 ms to the end, while a clip with neither key is used
                    // whole.
                    if (startMs > 0L || endMs > 0L) {
                        val clipBuilder = MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(startMs)
                        if (endMs > 0L) clipBuilder.setEndPositionMs(endMs)
                        builder.setClippingConfiguration(clipBuilder.build())
                    }
                    editedItems.add(EditedMediaItem.Builder(builder.build()).build())
                }

                // A single sequence plays the items back to back, and both audio and video track
                // types are declared for the whole sequence.
                val sequence = EditedMediaItemSequence.Builder(setOf(C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_VIDEO))
                    .addItems(editedItems)
                    .build()
                val composition = Composition.Builder(listOf(sequence)).build()

                // Any earlier file at the output path is removed before export starts.
                File(outputPath).delete()
                val transformer = Transformer.Builder(this)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            if (!replied) { replied = true; result.success(true) }
                        }
                        override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                            // A partially written output is deleted before the error is reported.
                            File(outputPath).delete()
                            if (!replied) { replied = true; result.error("TRANSFORM_FAILED", exportException.message, null) }
                        }
                    })
                    .build()
                // start returns immediately, and completion or failure arrives later through the
                // listener above.
                transformer.start(composition, outputPath)
            } catch (e: Exception) {
                if (!replied) { replied = true; result.error("TRANSFORM_FAILED", e.message, null) }
            }
        }
    }

    /**
     * Returns true only after muxer.stop succeeds. The output gets one video track, created from
     * file 1's format, into which the samples of both files are written. The audio track, if any,
     * is also created from a single file's format. Any exception is printed and turns into false,
     * and the finally block releases both extractors and the muxer.
     */
    private fun mergeVideos(videoPath1: String, videoPath2: String, outputPath: String): Boolean {
        var extractor1: MediaExtractor? = null
        var extractor2: MediaExtractor? = null
        var muxer: MediaMuxer? = null
        
        try {
            // Créer les extracteurs pour les deux vidéos
            extractor1 = MediaExtractor()
            extractor1.setDataSource(videoPath1)
            
            extractor2 = MediaExtractor()
            extractor2.setDataSource(videoPath2)
            
            // Créer le muxer pour la sortie
            muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            
            // Obtenir les pistes de la première vidéo
            val videoTrackIndex1 = getVideoTrackIndex(extractor1)
            val audioTrackIndex1 = getAudioTrackIndex(extractor1)
            
            // Obtenir les pistes de la deuxième vidéo
            val videoTrackIndex2 = getVideoTrackIndex(extractor2)
            val audioTrackIndex2 = getAudioTrackIndex(extractor2)
            
            // Both files need a video track, but audio is optional.
            if (videoTrackIndex1 == -1 || videoTrackIndex2 == -1) {
                return false // Les deux vidéos doivent avoir une piste vidéo
            }
            
            // Ajouter les pistes au muxer
            val videoFormat1 = extractor1.getTrackFormat(videoTrackIndex1)
            
            val muxerVideoTrack = muxer.addTrack(videoFormat1)
            
            // The audio track's format comes from file 1, or from file 2 when file 1 has none. For
            // example, if file 1 is silent and file 2 has audio, only file 2's audio is written,
            // starting at the offset. If neither file has audio, muxerAudioTrack stays -1 and no
            // audio is copied.
            var muxerAudioTrack = -1
            if (audioTrackIndex1 != -1) {
                val audioFormat1 = extractor1.getTrackFormat(audioTrackIndex1)
                muxerAudioTrack = muxer.addTrack(audioFormat1)
            } else if (audioTrackIndex2 != -1) {
                val audioFormat2 = extractor2.getTrackFormat(audioTrackIndex2)
                muxerAudioTrack = muxer.addTrack(audioFormat2)
            }
            
            // Every addTrack call has to happen before start, so the track layout is fixed from
            // here on.
            muxer.start()
            
            // Obtenir la durée de la première vidéo pour l'offset
            val videoDurationUs1 = videoFormat1.getLong(MediaFormat.KEY_DURATION)
            
            // Copier les données de la première vidéo
            var extractor1Clone: MediaExtractor? = null
            var audioExtractor1Clone: MediaExtractor? = null
            try {
                // The copy for each track uses its own new extractor that selects only that track.
                // The outer extractors serve only for track discovery and formats.
                extractor1Clone = MediaExtractor()
                extractor1Clone.setDataSource(videoPath1)
                extractor1Clone.selectTrack(videoTrackIndex1)
                copyTrackData(extractor1Clone, muxer, videoTrackIndex1, muxerVideoTrack, 0)

                if (audioTrackIndex1 != -1 && muxerAudioTrack != -1) {
                    audioExtractor1Clone = MediaExtractor()
                    audioExtractor1Clone.setDataSource(videoPath1)
                    audioExtractor1Clone.selectTrack(audioTrackIndex1)
                    copyTrackData(audioExtractor1Clone, muxer, audioTrackIndex1, muxerAudioTrack, 0)
                }
            } finally {
                // The copy extractors are released even when a copy throws. The exception then
                // reaches the outer catch.
                extractor1Clone?.release()
                audioExtractor1Clone?.release()
            }
            
            // Copier les données de la deuxième vidéo avec un offset temporel
            var extractor2Clone: MediaExtractor? = null
            var audioExtractor2Clone: MediaExtractor? = null
            try {
                extractor2Clone = MediaExtractor()
                extractor2Clone.setDataSource(videoPath2)
                extractor2Clone.selectTrack(videoTrackIndex2)
                // File 2's video goes into the same muxer track as file 1's, shifted by the
                // offset.
                copyTrackData(extractor2Clone, muxer, videoTrackIndex2, muxerVideoTrack, videoDurationUs1)

                if (audioTrackIndex2 != -1 && muxerAudioTrack != -1) {
                    audioExtractor2Clone = MediaExtractor()
                    audioExtractor2Clone.setDataSource(videoPath2)
                    audioExtractor2Clone.selectTrack(audioTrackIndex2)
                    copyTrackData(audioExtractor2Clone, muxer, audioTrackIndex2, muxerAudioTrack, videoDurationUs1)
                }
            } finally {
                extractor2Clone?.release()
                audioExtractor2Clone?.release()
            }
            
            // This finalizes the MP4 and is reached only after both files have been copied.
            muxer.stop()
            
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            extractor1?.release()
            extractor2?.release()
            muxer?.release()
        }
    }
    
    /**
     * Returns the first track whose MIME starts with "video/", or -1 when none matches or the MIME
     * is null.
     */
    private fun getVideoTrackIndex(extractor: MediaExtractor): Int {
        for (i in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith("video/") == true) {
                return i
            }
        }
        return -1
    }
    
    /**
     * Same scan as for video, but it matches the first "audio/" track.
     */
    private fun getAudioTrackIndex(extractor: MediaExtractor): Int {
        for (i in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith("audio/") == true) {
                return i
            }
        }
        return -1
    }
    
    /**
     * Reads every sample of the one selected track from the start and writes it to the muxer
     * track, shifted by timeOffsetUs. Along the way it makes timestamps strictly increasing and,
     * on video, pushes key frames at least 1 s apart.
     */
    private fun copyTrackData(
        extractor: MediaExtractor,
        muxer: MediaMuxer,
        sourceTrackIndex: Int,
        muxerTrackIndex: Int,
        timeOffsetUs: Long
    ) {
        // A single 2 MB array is reused for every sample. It is wrapped in a new ByteBuffer on
        // each pass.
        val buffer = ByteArray(1024 * 1024 * 2) // 2MB buffer
        val info = MediaCodec.BufferInfo()
        
        // Rewinds to the first sync sample so the copy starts at the beginning of the track.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        
        // Both trackers are local to this call, so the ordering rules apply within one track copy
        // only. File 2's samples are not compared with file 1's.
        var previousTimeStamp = -1L
        var lastSyncTimeStamp = -1L
        // The step, in µs, added to a timestamp that fails to move forward. 33333 µs is about one
        // thirtieth of a second, and the same step also applies to audio samples.
        val frameDuration = 33333L
        // Key frames are spaced on video only: every sample of an AAC track is a sync sample.
        val isVideo = sourceTrackIndex == getVideoTrackIndex(extractor)
        
        while (true) {
            info.offset = 0
            val byteBuffer = ByteBuffer.wrap(buffer)
            // readSampleData returns a negative size at the end of the stream, which ends the
            // loop.
            info.size = extractor.readSampleData(byteBuffer, 0)
            
            if (info.size < 0) {
                info.size = 0
                break
            }
            
            // Samples of other tracks are skipped, and the loop only advances past them.
            if (extractor.sampleTrackIndex == sourceTrackIndex) {
                val sampleTime = extractor.sampleTime
                if (sampleTime >= 0) {
                    info.flags = extractor.sampleFlags
                    val isKeyFrame = (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                    // Décaler le temps de l'offset (fin de la vidéo 1 pour la vidéo 2)
                    var currentTimeStamp = sampleTime + timeOffsetUs

                    // S'assurer que le timestamp est monotone strictement croissant
                    if (currentTimeStamp <= previousTimeStamp) {
                        // For example, previous = 1,000,000 and current = 533,333 gives 1,033,333.
                        currentTimeStamp = previousTimeStamp + frameDuration
                    }

                    // Forcer un écart minimal entre Keyframes (min 1 seconde)
                    if (isKeyFrame && isVideo) {
                        // For example, key frames at 0 and 500,000 µs: the second moves to
                        // 1,000,000. Later samples then get bumped past it by the monotonic rule
                        // above.
                        if (lastSyncTimeStamp >= 0L && (currentTimeStamp - lastSyncTimeStamp) < 1000000L) {
                            currentTimeStamp = lastSyncTimeStamp + 1000000L
                        }
                        lastSyncTimeStamp = currentTimeStamp
                    }

                    previousTimeStamp = currentTimeStamp
                    info.presentationTimeUs = currentTimeStamp
                    
                    // The sample is copied into a direct buffer of exactly info.size bytes. The
                    // limit set below stops the put at the sample's end.
                    val sampleBuffer = ByteBuffer.allocateDirect(info.size)
                    // Réinitialiser la position du byteBuffer source avant de la copier
                    byteBuffer.position(0)
                    byteBuffer.limit(info.size)
                    sampleBuffer.put(byteBuffer)
                    sampleBuffer.flip()
                    
                    try {
                        // If a single write fails, that sample is dropped and the copy goes on
                        // with the next one.
                        muxer.writeSampleData(muxerTrackIndex, sampleBuffer, info)
                    } catch (e: Exception) {
                        // Ignorer l'échec d'écriture de cet échantillon
                        e.printStackTrace()
                    }
                }
            }
            
            extractor.advance()
        }
    }

    /**
     * Efface les secrets widget dans les préférences HomeWidget : verrouillage et
     * extraits perso (titres/corps/images/chemins). Les widgets sont ensuite redessinés.
     */
    private fun wipeHomeWidgetSecrets() {
        try {
            // These are the shared preferences read through WidgetKeys.PREFS_NAME.
            val prefs = getSharedPreferences(WidgetKeys.PREFS_NAME, MODE_PRIVATE)
            val prefEditor = prefs.edit()
            // Verrouillage immédiat.
            prefEditor.putLong(WidgetKeys.KEY_UNLOCKED_UNTIL, 0L)
            // Pile de notes vidée.
            prefEditor.putString(WidgetKeys.KEY_STACK_JSON, "[]")
            // Vide les extraits perso (titres, corps, images, chemins).
            for (key in prefs.all.keys) {
                if (key.endsWith("_body") || key.endsWith("_image") || key.endsWith("_path") ||
                    key.endsWith("_title") || key.contains("_body") || key.contains("_image")
                ) {
                    prefEditor.putString(key, "")
                }
            }
            // The global single-note and voice-player keys are cleared explicitly, whether or not
            // the loop already matched them.
            prefEditor.putString(WidgetKeys.KEY_SINGLE_GLOBAL_TITLE, "")
            prefEditor.putString(WidgetKeys.KEY_SINGLE_GLOBAL_BODY, "")
            prefEditor.putString(WidgetKeys.KEY_SINGLE_GLOBAL_IMAGE, "")
            prefEditor.putString(WidgetKeys.KEY_VOICE_GLOBAL_TITLE, "")
            prefEditor.putString(WidgetKeys.KEY_VOICE_GLOBAL_PATH, "")
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so readers in the same process see the cleared values.
            prefEditor.apply()
            val appWidgetManager = AppWidgetManager.getInstance(this)
            // Each provider gets ACTION_APPWIDGET_UPDATE for its own placed widget ids. A widget
            // type with no placed instances gets no broadcast.
            val singleNoteIds = appWidgetManager.getAppWidgetIds(ComponentName(this, DoNoteSingleNoteWidgetProvider::class.java))
            if (singleNoteIds.isNotEmpty()) {
                val intent = Intent(this, DoNoteSingleNoteWidgetProvider::class.java)
                intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, singleNoteIds)
                sendBroadcast(intent)
            }
            val voicePlayerIds = appWidgetManager.getAppWidgetIds(ComponentName(this, DoNoteVoicePlayerWidgetProvider::class.java))
            if (voicePlayerIds.isNotEmpty()) {
                val intent = Intent(this, DoNoteVoicePlayerWidgetProvider::class.java)
                intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, voicePlayerIds)
                sendBroadcast(intent)
            }
            val notesStackIds = appWidgetManager.getAppWidgetIds(ComponentName(this, DoNoteNotesStackWidgetProvider::class.java))
            if (notesStackIds.isNotEmpty()) {
                val intent = Intent(this, DoNoteNotesStackWidgetProvider::class.java)
                intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, notesStackIds)
                sendBroadcast(intent)
            }
        } catch (e: Exception) {
            // Best-effort
        }
    }
}

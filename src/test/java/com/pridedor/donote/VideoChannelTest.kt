/*
 * Drives the video channel's mergeVideos and transformClips through the messenger. Merge tests
 * feed the shadow MediaExtractor hand-made tracks and compare the raw bytes written. Transform
 * tests build a real clip with ffmpeg and check the export with ffprobe, so both tools must be on
 * the PATH.
 */
package com.pridedor.donote

import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoChannelTest {
    private val app = launchApp()

    /**
     * Registers one track of a 2 s clip under the given path; the string's bytes become its whole
     * sample data, so merged output can be compared as text.
     */
    private fun track(path: String, mime: String, bytes: String) {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime); setLong(MediaFormat.KEY_DURATION, 2_000_000L) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, bytes.toByteArray())
    }

    private fun run(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        // The output is read to the end before waitFor, so a full pipe cannot stall the process; a
        // non-zero exit fails with that output as the message.
        return process.inputStream.bufferedReader().readText().also { assertEquals(it, 0, process.waitFor()) }
    }

    @Test
    fun mergeVideosWritesTheFirstClipThenTheSecond() {
        track("/clips/a.mp4", "video/avc", "[video-a]")
        track("/clips/a.mp4", "audio/mp4a-latm", "[audio-a]")
        track("/clips/b.mp4", "video/avc", "[video-b]")
        track("/clips/b.mp4", "audio/mp4a-latm", "[audio-b]")
        val out = File(app.cacheDir, "merged.mp4")
        val args = mapOf("videoPath1" to "/clips/a.mp4", "videoPath2" to "/clips/b.mp4", "outputPath" to out.path)
        assertEquals(true, app.call(VIDEO, "mergeVideos", args).value)
        // The expected text shows the order: each clip's tracks in the order they were added, with
        // the first clip before the second.
        assertEquals("[video-a][audio-a][video-b][audio-b]", out.readText())

        track("/clips/sound.m4a", "audio/mp4a-latm", "[audio-only]")
        assertEquals("MERGE_FAILED", app.call(VIDEO, "mergeVideos", args + ("videoPath2" to "/clips/sound.m4a")).errorCode)
        assertEquals("INVALID_ARGUMENT", app.call(VIDEO, "mergeVideos", args - "outputPath").errorCode)
    }

    @Test
    fun transformClipsExportsAClipTrimmedToItsEnd() {
        val clip = File(app.cacheDir, "clip.mp4")
        // A 64 by 64 test pattern at 10 fps with a sine tone, cut to 2 s; -g 10 puts a keyframe
        // every second.
        run(
            "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x64:rate=10", "-f", "lavfi", "-i", "sine=frequency=440",
            "-t", "2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "10", "-c:a", "aac", "-shortest", clip.path,
        )
        val out = File(app.cacheDir, "export.mp4")
        val clips = listOf(mapOf("path" to clip.path, "startMs" to 0, "endMs" to 1000))
        assertEquals(true, app.call(VIDEO, "transformClips", mapOf("clips" to clips, "outputPath" to out.path)).value)
        // ffprobe lists each stream as codec,type and then the duration, so this expects one H.264
        // and one AAC stream lasting exactly 1 s, the 0 to 1000 ms range.
        assertEquals(
            "h264,video\naac,audio\n1.000000",
            run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,codec_type:format=duration", "-of", "csv=p=0", out.path).trim(),
        )
    }

    @Test
    fun transformClipsRefusesMissingClipsAndLeavesNoOutput() {
        val out = File(app.cacheDir, "export.mp4").apply { writeText("old export") }
        val missing = listOf(mapOf("path" to File(app.cacheDir, "gone.mp4").path))
        assertEquals("TRANSFORM_FAILED", app.call(VIDEO, "transformClips", mapOf("clips" to missing, "outputPath" to out.path)).errorCode)
        // A failed transform must also delete an output file that existed before the call.
        assertFalse(out.exists())
        // A clip without a path fails the transform, while an empty clip list is refused as
        // INVALID_ARGUMENT.
        assertEquals("TRANSFORM_FAILED", app.call(VIDEO, "transformClips", mapOf("clips" to listOf(mapOf("endMs" to 5)), "outputPath" to out.path)).errorCode)
        assertEquals("INVALID_ARGUMENT", app.call(VIDEO, "transformClips", mapOf("clips" to listOf<Any>(), "outputPath" to out.path)).errorCode)
        assertEquals(true, app.call(VIDEO, "reverse").notImplemented)
    }
}

/*
 * Replays method calls from the command line against MainActivity's Flutter engine under
 * Robolectric. main checks that the arguments come in triples, parks them in a system property and
 * runs HostSession through JUnitCore. HostSession.run launches the activity, reads the triples
 * back and decodes each JSON argument with DartSide. Before a mergeVideos call it feeds
 * ffmpeg-demuxed tracks to the shadow extractor, then sends the call and prints the reply.
 */
package com.pridedor.donote.host

import android.content.pm.PackageManager
import android.media.MediaFormat
import android.net.Uri
import com.pridedor.donote.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import kotlin.system.exitProcess

/**
 * The start command's entry point: launches MainActivity under Robolectric (the app's host here),
 * then sends each CHANNEL METHOD JSON triple of the command line through the engine's messenger
 * and prints the reply.
 */
object AppHost {
    /**
     * Key of the property that carries the NUL-joined arguments from main to HostSession.run.
     */
    const val CALLS_PROPERTY = "donote.host.calls"

    @JvmStatic
    fun main(args: Array<String>) {
        // Each call takes three arguments: six make two calls, none just launches the activity,
        // and four exit with code 2.
        if (args.size % 3 != 0) {
            System.err.println("usage: ./start [CHANNEL METHOD JSON]...")
            exitProcess(2)
        }
        // Robolectric runs the session in its own class loader: the calls cross over as a property.
        System.setProperty(CALLS_PROPERTY, args.joinToString("\u0000"))
        // Failures print their traces to stderr, and the exit code is 0 only when the session
        // passes.
        val result = JUnitCore().run(HostSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class HostSession {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity started in ${activity.packageName}")
        // On a device an app's calls to its own providers carry its package as the caller; Robolectric's carry none.
        activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
            .flatMap { it.authority.split(';') }
            .forEach { shadowOf(ShadowContentResolver.getProvider(Uri.parse("content://$it"))).setCallingPackage(activity.packageName) }
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        val calls = System.getProperty(AppHost.CALLS_PROPERTY).orEmpty()
        // Without this check an empty property would split into one empty chunk, and destructuring
        // that chunk throws.
        if (calls.isEmpty()) return
        // Command-line arguments cannot contain NUL, so splitting on it gives back exactly the
        // triples that main joined.
        for ((channel, method, json) in calls.split('\u0000').chunked(3)) {
            // A blank JSON argument stands for a call without arguments.
            val args = DartSide.fromJson(json.ifBlank { "null" })
            if (method == "mergeVideos" && args is Map<*, *>) {
                listOf(args["videoPath1"], args["videoPath2"]).filterIsInstance<String>().forEach(::handTracksToTheExtractor)
            }
            val reply = DartSide.call(messenger, channel, method, args)
            println("$channel $method -> $reply")
        }
    }

    /**
     * A device's MediaExtractor reads a file's tracks itself; Robolectric's knows only the tracks
     * handed to it. This hands it each track of [path], demuxed by Debian's ffmpeg.
     */
    private fun handTracksToTheExtractor(path: String) {
        if (!File(path).isFile) return
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,codec_type:format=duration", "-of", "csv=p=0", path)
            .start().inputStream.bufferedReader().readLines().filter { it.isNotBlank() }
        // The last probe line is the format duration in seconds, so 1.5 becomes 1500000
        // microseconds; a non-numeric line leaves the extractor untouched.
        val durationUs = ((probe.lastOrNull()?.toDoubleOrNull() ?: return) * 1_000_000).toLong()
        // The remaining lines are the streams in file order, one codec,type line each, so the line
        // index is also ffmpeg's stream index for -map.
        probe.dropLast(1).forEachIndexed { index, stream ->
            val (codec, type) = stream.split(',')
            val format = MediaFormat().apply {
                setString(MediaFormat.KEY_MIME, "$type/$codec")
                setLong(MediaFormat.KEY_DURATION, durationUs)
            }
            // Copies that stream's packets unchanged to stdout as raw data, and those bytes become
            // the track's samples.
            val samples = ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-map", "0:$index", "-c", "copy", "-f", "data", "-")
                .start().inputStream.readBytes()
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, samples)
        }
    }
}

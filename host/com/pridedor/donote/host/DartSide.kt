/*
 * Sends one method call through a Flutter BinaryMessenger and drives Robolectric's main looper
 * until its Reply arrives or time runs out. It also turns JSON text into plain maps, lists and
 * scalars, and turns replies back into JSON.
 */
package com.pridedor.donote.host

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The part of the Dart side that the host plays: sends a method call on a channel through the
 * engine's messenger and waits, running the main looper, for the one reply.
 */
object DartSide {

    class Reply : MethodChannel.Result {
        /**
         * done is volatile and written last, so a thread that sees it true also sees the value or
         * error set before it.
         */
        @Volatile var done = false
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var notImplemented = false

        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode; this.errorMessage = errorMessage; done = true
        }
        override fun notImplemented() { notImplemented = true; done = true }

        /**
         * The checks run in order: a missing reply, then notImplemented, then an error code, so
         * only a success reaches the JSON form.
         */
        override fun toString(): String = when {
            !done -> "no reply"
            notImplemented -> "not implemented"
            errorCode != null -> "error $errorCode: $errorMessage"
            else -> toJson(value)
        }
    }

    fun call(messenger: BinaryMessenger, channel: String, method: String, args: Any?, timeoutMs: Long = 120_000): Reply {
        val reply = Reply()
        messenger.send(channel, MethodCall(method, args), reply)
        val deadline = System.currentTimeMillis() + timeoutMs
        // Each turn advances the looper 5 ms; on timeout, 120 s by default, the Reply comes back
        // with done still false.
        while (!reply.done && System.currentTimeMillis() < deadline) {
            // The host's clock moves only when told; background loopers (Media3's, say) wait on it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            if (!reply.done) Thread.sleep(5)
        }
        return reply
    }

    /** JSON text to the values that Flutter's codec hands over: maps, lists, strings, numbers. */
    fun fromJson(json: String): Any? = plain(JSONArray("[$json]").get(0))

    /**
     * fromJson wraps the text in brackets so that a bare scalar parses too: 5 gives 5, and null
     * gives JSONObject.NULL, which this maps to null.
     */
    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }

    private fun toJson(v: Any?): String = if (v is String) JSONObject.quote(v) else JSONObject.wrap(v).toString()
}

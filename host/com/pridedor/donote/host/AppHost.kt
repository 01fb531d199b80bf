package com.pridedor.donote.host

import android.app.Application
import com.pridedor.donote.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The start command's entry point: launches MainActivity under Robolectric (the app's host here),
 * then sends each CHANNEL METHOD JSON triple of the command line through the engine's messenger
 * and prints the reply.
 */
object AppHost {
    const val CALLS_PROPERTY = "donote.host.calls"

    @JvmStatic
    fun main(args: Array<String>) {
        if (args.size % 3 != 0) {
            System.err.println("usage: ./start [CHANNEL METHOD JSON]...")
            exitProcess(2)
        }
        // Robolectric runs the session in its own class loader: the calls cross over as a property.
        System.setProperty(CALLS_PROPERTY, args.joinToString("\u0000"))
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
        println("MainActivity started in ${(activity.application as Application).packageName}")
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        val calls = System.getProperty(AppHost.CALLS_PROPERTY).orEmpty()
        if (calls.isEmpty()) return
        for ((channel, method, json) in calls.split('\u0000').chunked(3)) {
            val reply = DartSide.call(messenger, channel, method, DartSide.fromJson(json.ifBlank { "null" }))
            println("$channel $method -> $reply")
        }
    }
}

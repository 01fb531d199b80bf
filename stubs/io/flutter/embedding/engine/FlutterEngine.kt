// Stand-in for the Flutter engine (no registry serves it): a message router between the Dart side
// (here the host launcher and the tests) and the platform channels, plus the plug-in registry.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

/**
 * Adding a plug-in twice attaches it twice here; Flutter skips repeats.
 */
class FlutterEngine(context: Context) {
    private val applicationContext: Context = context.applicationContext
    val dartExecutor = DartExecutor(BinaryMessenger())
    val plugins = Plugins()

    class DartExecutor(val binaryMessenger: BinaryMessenger)

    inner class Plugins {
        fun add(plugin: FlutterPlugin) {
            plugin.onAttachedToEngine(
                FlutterPlugin.FlutterPluginBinding(applicationContext, dartExecutor.binaryMessenger)
            )
        }
    }
}

// Stand-in for the Flutter embedding's FlutterFragmentActivity (no registry serves the Flutter
// embedding). It builds a FlutterEngine stand-in in onCreate and hands it to configureFlutterEngine,
// whose base registers the app's generated plug-ins. There is no Dart VM and no rendering.
package io.flutter.embedding.android

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The engine exists from onCreate, and a missing or failing registerWith throws here, where
 * Flutter only logs the error.
 */
open class FlutterFragmentActivity : FragmentActivity() {
    /** The engine of this activity, once onCreate has run; the Dart side talks through it. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /** Registers the plug-ins of the app's io.flutter.plugins.GeneratedPluginRegistrant. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                .getMethod("registerWith", FlutterEngine::class.java)
                .invoke(null, flutterEngine)
        } catch (_: ClassNotFoundException) {
            // An app without plug-ins has no registrant.
        }
    }
}

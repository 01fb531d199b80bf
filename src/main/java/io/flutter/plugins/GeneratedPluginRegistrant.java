/*
 * Adds the app's one Flutter plug-in to an engine.
 */
package io.flutter.plugins;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Generated file. Registers the app's Flutter plug-ins with the engine.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.pridedor.suiteauth.PrideDorSuiteAuthPlugin());
    } catch (Exception e) {
      // A failing plug-in is only logged, so the engine still starts without it.
      Log.e(TAG, "Error registering plugin pridedor_suite_auth, com.pridedor.suiteauth.PrideDorSuiteAuthPlugin", e);
    }
  }
}

/*
 * Serves on-device text recognition to the Flutter side over a method channel. A `recognize` call
 * carrying a file path is checked, the image is loaded from that file, and ML Kit's Latin
 * recognizer runs on it asynchronously. Each request answers once, with the text or an
 * `ocr-unavailable` error. The recognizer it creates is closed on every path after that point.
 */
package com.pridedor.donote

import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Channel `com.pridedor.donote/ocr` — OCR intra-téléphone (Google ML Kit).
 *
 * Reçoit `recognize` {path} → lit l'image locale → retourne le texte brut reconnu
 * (ou "" si rien de lisible). En cas d'échec, renvoie une erreur "ocr-unavailable".
 */
object OnDeviceOcrChannel {

    fun register(activity: MainActivity, engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor.binaryMessenger, "com.pridedor.donote/ocr")
            .setMethodCallHandler { call, result ->
                if (call.method != "recognize") {
                    result.notImplemented()
                    return@setMethodCallHandler
                }
                val path = call.argument<String>("path")
                if (path.isNullOrEmpty()) {
                    result.error("ocr-unavailable", "missing path", null)
                    return@setMethodCallHandler
                }
                val file = File(path)
                if (!file.exists()) {
                    result.error("ocr-unavailable", "missing image", null)
                    return@setMethodCallHandler
                }
                // A new recognizer per request means closing it in one call's callbacks cannot
                // disturb another request still running.
                val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                try {
                    // Reading or decoding the file can throw here; the catch maps that to the same
                    // error code as an asynchronous failure.
                    val image = InputImage.fromFilePath(activity, Uri.fromFile(file))
                    recognizer.process(image)
                        .addOnSuccessListener { visionText ->
                            result.success(visionText.text ?: "")
                            recognizer.close()
                        }
                        .addOnFailureListener { e ->
                            recognizer.close()
                            result.error("ocr-unavailable", e.message, null)
                        }
                } catch (e: Exception) {
                    recognizer.close()
                    result.error("ocr-unavailable", e.message, null)
                }
            }
    }
}

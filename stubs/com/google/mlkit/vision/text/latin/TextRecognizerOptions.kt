// Stand-in for ML Kit's Latin-script recognizer options: the Latin script is tesseract's "eng" data.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor(val language: String) {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions("eng")
    }
}

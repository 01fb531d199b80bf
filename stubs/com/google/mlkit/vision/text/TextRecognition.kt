// Stand-in for ML Kit's TextRecognition entry point: gives a recognizer that runs Debian's
// tesseract-ocr on the image file.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TesseractTextRecognizer(options.language)
}

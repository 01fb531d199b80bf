// Stand-in for ML Kit's InputImage (its recognizer engine is Android-native code that no JVM runs):
// an image file on local storage, handed to Debian's tesseract-ocr by the TextRecognizer stand-in.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

class InputImage private constructor(val file: File) {
    companion object {
        @JvmStatic
        fun fromFilePath(context: Context, imageUri: Uri): InputImage {
            // Context unused here; ML Kit resolves the URI through its ContentResolver.
            val file = File(imageUri.path ?: throw IOException("no path in $imageUri"))
            if (!file.canRead()) throw IOException("cannot read $file")
            return InputImage(file)
        }
    }
}

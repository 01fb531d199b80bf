// Stand-in for ML Kit's recognition result: the recognized text as one string.
package com.google.mlkit.vision.text

/**
 * Holds no text blocks, unlike ML Kit's Text.
 */
class Text(val text: String)

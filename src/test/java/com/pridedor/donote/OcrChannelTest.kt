/*
 * Checks the OCR channel against a real image drawn with AWT and against inputs it must refuse,
 * each time through a freshly launched activity.
 */
package com.pridedor.donote

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class OcrChannelTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity.
     */
    private val app = launchApp()

    @Test
    fun recognizeReadsTheWordsOfAnImage() {
        // A 720 by 120 white canvas with 48-point black text on the baseline at y 80, leaving
        // margin above and below the line.
        val image = BufferedImage(720, 120, BufferedImage.TYPE_INT_RGB)
        with(image.createGraphics()) {
            color = Color.WHITE
            fillRect(0, 0, image.width, image.height)
            color = Color.BLACK
            font = Font("DejaVu Sans", Font.PLAIN, 48)
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            drawString("Buy milk and bread", 20, 80)
            dispose()
        }
        val file = File(app.cacheDir, "words.png")
        ImageIO.write(image, "png", file)
        assertEquals("Buy milk and bread", app.call(OCR, "recognize", mapOf("path" to file.path)).value)
    }

    @Test
    fun missingOrUnreadableImagesAnswerOcrUnavailable() {
        assertEquals("ocr-unavailable", app.call(OCR, "recognize", mapOf("path" to "")).errorCode)
        assertEquals("ocr-unavailable", app.call(OCR, "recognize", mapOf("path" to File(app.cacheDir, "none.png").path)).errorCode)
        // A text file with a .png name shows that the extension alone is not enough to be read.
        val notAnImage = File(app.cacheDir, "note.png").apply { writeText("not an image") }
        assertEquals("ocr-unavailable", app.call(OCR, "recognize", mapOf("path" to notAnImage.path)).errorCode)
        assertEquals(true, app.call(OCR, "translate").notImplemented)
    }
}

// Stand-in for ML Kit's TextRecognizer. process() runs Debian's tesseract-ocr on the image file in
// the background and completes the real play-services Task with what tesseract read.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

interface TextRecognizer : Closeable {
    fun process(image: InputImage): Task<Text>
    override fun close()
}

internal class TesseractTextRecognizer(private val language: String) : TextRecognizer {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    override fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        worker.execute {
            try {
                val proc = ProcessBuilder("tesseract", image.file.path, "stdout", "-l", language)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()
                val out = proc.inputStream.bufferedReader().readText()
                if (proc.waitFor() != 0) throw IOException("tesseract failed on ${image.file}")
                // The result is tesseract's whole output, trimmed; ML Kit's Text also carries
                // blocks, lines and bounding boxes.
                source.setResult(Text(out.trim()))
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    override fun close() {
        worker.shutdown()
    }
}

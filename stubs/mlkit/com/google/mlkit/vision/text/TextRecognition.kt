// Stand-in for ML Kit's on-device text recognizer (com.google.mlkit.vision.text), whose served
// package runs native Android libraries that a JVM cannot load. It hands the work to Debian's
// tesseract: the image goes in as PNG, and the lines of tesseract's TSV output come back as
// lines, grouped in their blocks, with their boxes in the image's pixels.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** The options of one script: [language] is the tesseract language that reads it. */
interface TextRecognizerOptionsInterface {
    val language: String
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface) = TextRecognizer(options.language)
}

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}

class TextRecognizer internal constructor(private val language: String) {
    private val worker = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Text> = Tasks.call(worker, Callable { recognize(image.bitmap) })

    private fun recognize(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val proc = ProcessBuilder("tesseract", png.path, "stdout", "-l", language, "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = proc.inputStream.bufferedReader().readText()
            check(proc.waitFor() == 0) { "tesseract exited with ${proc.exitValue()}" }
            return parse(tsv)
        } finally {
            png.delete()
        }
    }

    /** TSV columns: level page block par line word left top width height conf text. */
    private fun parse(tsv: String): Text {
        // Chinese and Japanese words join without spaces.
        val gap = if (language == "chi_sim" || language == "jpn") "" else " "
        val boxes = LinkedHashMap<List<String>, Rect>()
        val words = HashMap<List<String>, MutableList<String>>()
        for (row in tsv.lineSequence().drop(1)) {
            val c = row.split('\t')
            if (c.size < 12) continue
            val line = c.subList(1, 5)
            val (l, t, w, h) = c.subList(6, 10).map { it.toInt() }
            when (c[0]) {
                "4" -> boxes[line] = Rect(l, t, l + w, t + h)
                "5" -> if (c[11].isNotBlank()) words.getOrPut(line) { ArrayList() }.add(c[11].trim())
            }
        }
        val blocks = LinkedHashMap<String, MutableList<Text.Line>>()
        for ((line, box) in boxes) {
            val text = words[line]?.joinToString(gap) ?: continue
            blocks.getOrPut(line[1]) { ArrayList() }.add(Text.Line(text, box))
        }
        return Text(blocks.values.map { Text.TextBlock(it) })
    }
}

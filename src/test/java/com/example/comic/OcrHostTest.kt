package com.example.comic

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrHostTest {
    /** A white page with black text lines at the given baselines. */
    private fun page(height: Int, vararg lines: Pair<Int, String>): String {
        val bmp = Bitmap.createBitmap(800, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        val paint = Paint().apply { color = Color.BLACK; textSize = 48f; isAntiAlias = true }
        for ((y, text) in lines) canvas.drawText(text, 40f, y.toFloat(), paint)
        val file = File.createTempFile("page", ".png").apply { deleteOnExit() }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    @Suppress("UNCHECKED_CAST")
    private fun recognize(path: String): Map<String, Any?> {
        val reply = DartSide.call(DartSide.start(), "comic/ocr", "recognize", mapOf("path" to path, "script" to "latin"))
        assertEquals("OK", reply.status)
        return reply.value as Map<String, Any?>
    }

    @Test
    fun shortPage() {
        val out = recognize(page(400, 100 to "HELLO WORLD", 300 to "SECOND LINE"))
        assertEquals(800, out["width"])
        val lines = out["lines"] as List<Map<String, Any?>>
        assertEquals(listOf("HELLO WORLD", "SECOND LINE"), lines.map { it["text"] })
        assertTrue((lines[1]["t"] as Int) in 250..300)
    }

    @Test
    fun tallPageInStrips() {
        // Strips of 1280 px overlap by 213: the line at 1150 lies in the first two.
        val out = recognize(page(2400, 200 to "TOP LINE", 1150 to "OVERLAP LINE", 2000 to "BOTTOM LINE"))
        val lines = out["lines"] as List<Map<String, Any?>>
        assertEquals(listOf("TOP LINE", "OVERLAP LINE", "BOTTOM LINE"), lines.map { it["text"] })
        assertTrue((lines[2]["t"] as Int) in 1950..2000)
    }

    @Test
    fun notAnImage() {
        val file = File.createTempFile("page", ".png").apply { deleteOnExit(); writeText("not an image") }
        val reply = DartSide.call(DartSide.start(), "comic/ocr", "recognize", mapOf("path" to file.path))
        assertEquals("ERROR ocr 图片解码失败", reply.toString())
    }
}

/*
 * Runs on-device ML Kit text recognition on an image file for a Flutter method channel and returns
 * each recognized line with a pixel box in the source image. register passes every "recognize"
 * call to one background thread, which calls recognize and posts the success or error back to the
 * main looper. recognize reads the image size without decoding pixels. It then scans either the
 * whole bitmap once or an overlapping window slid down a tall image. scan shifts each line box
 * into source coordinates and drops any box that overlaps judges already seen.
 */
package com.example.comic

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.os.Handler
import android.os.Looper

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 漫画图片的本地 OCR：Google ML Kit 端上文字识别，扫出带坐标的文字行。
 *
 * 接 Flutter 的 `comic/ocr`：
 *   recognize(path, script) → { width, height, lines:[{text,l,t,r,b}] }  像素坐标
 */
object OcrHost {

    /**
     * With a single worker thread, calls run one at a time in arrival order. In the code shown,
     * the recognizers cache and each call's result lists are only touched from this thread.
     */
    private val pool: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Clients are cached under the script string exactly as received. An unrecognized script
     * therefore gets its own entry, even though every such script uses the Latin options.
     */
    private val recognizers = HashMap<String, TextRecognizer>()

    private fun recognizer(script: String): TextRecognizer = recognizers.getOrPut(script) {
        val options: TextRecognizerOptionsInterface = when (script) {
            "korean" -> KoreanTextRecognizerOptions.Builder().build()
            "japanese" -> JapaneseTextRecognizerOptions.Builder().build()
            "chinese" -> ChineseTextRecognizerOptions.Builder().build()
            else -> TextRecognizerOptions.DEFAULT_OPTIONS // 拉丁文字（英/法/西等）
        }
        TextRecognition.getClient(options)
    }

    fun register(messenger: BinaryMessenger) {
        MethodChannel(messenger, "comic/ocr").setMethodCallHandler { call, result ->
            if (call.method != "recognize") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            val path = call.argument<String>("path")!!
            val script = call.argument<String>("script") ?: "latin"
            pool.execute {
                try {
                    val out = recognize(path, script)
                    // The reply goes back through the main looper, so the channel result is
                    // answered on the platform thread rather than on the worker.
                    main.post { result.success(out) }
                } catch (t: Throwable) {
                    main.post {
                        // If the exception has no message, the class name is used instead, so the
                        // error message is never null.
                        result.error("ocr", t.message ?: t.javaClass.simpleName, null)
                    }
                }
            }
        }
    }

    /**
     * 只有版面明显比块高长的竖长图才分块识别（高度 > 块高 ×5/4），其余整张识别。
     * 块高 = 原宽 ×1.6，限定在 1200..2400 像素；相邻块重叠 1/6。块内坐标偏移回原图后
     * 按行框重叠去重。
     */
    private fun recognize(path: String, script: String): Map<String, Any?> {
        val recognizer = recognizer(script)
        // inJustDecodeBounds makes decodeFile fill only outWidth/outHeight without allocating
        // pixels. For an unreadable file these are non-positive, and the check below turns that
        // into an error.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        val srcW = bounds.outWidth
        val srcH = bounds.outHeight
        if (srcW <= 0 || srcH <= 0) throw IllegalStateException("图片解码失败")
        val lines = ArrayList<Map<String, Any?>>()
        val seen = ArrayList<Rect>()

        /** 把一块 bitmap 识别后合入（坐标加上块在原图的顶部偏移 top）。 */
        fun scan(bmp: Bitmap, top: Int) {
            // Tasks.await blocks the worker until ML Kit finishes. This runs on the pool thread,
            // so the main thread is not held.
            val document = Tasks.await(recognizer.process(InputImage.fromBitmap(bmp, 0)))
            for (block in document.textBlocks) for (line in block.lines) {
                val raw = line.boundingBox ?: continue
                // Only the vertical offset is added, because every chunk spans the full image
                // width.
                val box = Rect(raw.left, raw.top + top, raw.right, raw.bottom + top)
                if (seen.any { overlaps(it, box) }) continue // 块重叠带的同段行，留先到的一份
                seen.add(box)
                val text = line.text.trim()
                lines.add(
                    mapOf(
                        "text" to text,
                        "l" to box.left, "t" to box.top,
                        "r" to box.right, "b" to box.bottom,
                    ))
            }
        }

        // For a 1000×5000 image the budget is 1600, and the image is tall because 5000 > 2000.
        // That gives overlap 266 and step 1334, so chunks start at 0, 1334, 2668 and 4002, and the
        // last one ends at 5000.
        val budget = (srcW * 1.6).toInt().coerceIn(1200, 2400)
        // A 1000×1900 image is scanned whole, because 1900 is not greater than 1600×5/4 = 2000.
        val tall = srcH > budget * 5 / 4
        // 竖长图才开 region decoder；打不开或不分块时为 null，走整张识别。
        val region = if (tall) runCatching { newRegionDecoder(path) }.getOrNull() else null
        if (region != null) {
            val overlap = budget / 6
            val step = budget - overlap
            var top = 0
            try { while (true) {
                val bottom = minOf(top + budget, srcH)
                // If decodeRegion returns null, that chunk is skipped but the loop still advances.
                region.decodeRegion(Rect(0, top, srcW, bottom), null)?.let { bmp ->
                    try { scan(bmp, top) } finally { bmp.recycle() }
                }
                // The loop stops once a chunk reaches the bottom edge. Because the budget is at
                // least 1200, the step is always positive and top keeps moving down.
                if (bottom >= srcH) break
                top += step
            } } finally { region.recycle() }
        } else {
            // 短图 / 无 region decoder：整张一次识。
            val whole = BitmapFactory.decodeFile(path)
                ?: throw IllegalStateException("图片解码失败")
            try { scan(whole, 0) } finally { whole.recycle() }
        }

        // width and height are the original image size, in the same coordinate space as every line
        // box.
        return mapOf("width" to srcW, "height" to srcH, "lines" to lines)
    }

    /** 分块识别用的 region 解码器。 */
    private fun newRegionDecoder(path: String): BitmapRegionDecoder =
        BitmapRegionDecoder.newInstance(path, false)

    /** 两框相交面积 > 较小框的一半 → 视作同一段（重叠带的边切行容差）。 */
    private fun overlaps(a: Rect, b: Rect): Boolean {
        // A zero or negative extent on either axis means the boxes don't intersect.
        val interW = minOf(a.right, b.right) - maxOf(a.left, b.left)
        val interH = minOf(a.bottom, b.bottom) - maxOf(a.top, b.top)
        if (interW <= 0 || interH <= 0) return false
        val interArea = interW.toLong() * interH
        val smaller = minOf(a.width() * a.height(), b.width() * b.height())
        // Boxes (0,0,100,20) and (0,10,100,30) intersect over 1000 against a smaller area of 2000.
        // Since 2000 > 2000 is false, an overlap of exactly half is kept as a separate line.
        return interArea * 2 > smaller
    }
}

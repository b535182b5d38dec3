// The Dart side, standing in for the Flutter app, which no registry here serves; the README's
// start command: mvn -q test -Dtest=DartSide -Dcalls=FILE. It starts MainActivity under
// Robolectric, sends the calls of FILE (one JSON object a line: channel, method, args) in turn,
// and prints each reply and each event that the app pushes to Dart.
package com.example.comic

import android.os.Looper
import com.example.comic.legado.hexOf
import com.example.comic.legado.toMap
import io.flutter.embedding.engine.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DartSide {
    @Test
    fun run() {
        val dart = start { channel, call -> println("EVENT $channel ${call.method} ${json(call.arguments)}") }
        for (line in File(System.getProperty("calls") ?: error("-Dcalls=FILE")).readLines()) {
            if (line.isBlank() || line.trimStart().startsWith("#")) continue
            val o = JSONObject(line)
            val channel = o.getString("channel")
            val method = o.getString("method")
            println("REPLY $channel $method ${call(dart, channel, method, o.optJSONObject("args")?.toMap())}")
        }
    }

    /** One reply: OK with its value, ERROR with code and message, NOTIMPLEMENTED or TIMEOUT. */
    class Reply(val status: String, val value: Any? = null, val code: String? = null, val message: String? = null) {
        override fun toString() = when (status) {
            "OK" -> "OK ${json(value)}"
            "ERROR" -> "ERROR $code $message"
            else -> status
        }
    }

    companion object {
        /** Starts MainActivity; [events] hears each call that the app sends to Dart. */
        fun start(events: (String, MethodCall) -> Unit = { _, _ -> }): DartExecutor {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            return activity.flutterEngine!!.dartExecutor.also { it.dartSide = events }
        }

        /** Sends one call and runs the main looper until its reply comes, 60 s at most. */
        fun call(dart: DartExecutor, channel: String, method: String, args: Any?): Reply {
            var reply: Reply? = null
            dart.dispatch(channel, MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = Reply("OK", result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply = Reply("ERROR", code = errorCode, message = errorMessage)
                }
                override fun notImplemented() { reply = Reply("NOTIMPLEMENTED") }
            })
            val end = System.currentTimeMillis() + 60_000
            while (reply == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            return reply ?: Reply("TIMEOUT")
        }

        /** A value as JSON; a byte array as its length and SHA-256. */
        fun json(v: Any?): String = when (v) {
            null -> "null"
            is ByteArray -> "{\"bytes\":${v.size},\"sha256\":\"${hexOf(MessageDigest.getInstance("SHA-256").digest(v))}\"}"
            is Map<*, *> -> v.entries.joinToString(",", "{", "}") { JsonPrimitive(it.key.toString()).toString() + ":" + json(it.value) }
            is Iterable<*> -> v.joinToString(",", "[", "]") { json(it) }
            is Array<*> -> json(v.toList())
            is Number, is Boolean -> v.toString()
            else -> JsonPrimitive(v.toString()).toString()
        }
    }
}

// Stand-in for Flutter's engine (io.flutter.embedding.engine), which no registry here serves: it
// runs no Dart code. Its messenger hands the Dart side's calls to the channels' handlers and the
// app's events to whoever plays the Dart side.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}

class DartExecutor : BinaryMessenger {
    val binaryMessenger: BinaryMessenger get() = this

    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side: receives each call that the app sends on a channel. */
    var dartSide: ((channel: String, call: MethodCall) -> Unit)? = null

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall) {
        dartSide?.invoke(channel, call)
    }

    /** A call from the Dart side; a channel that nobody handles answers notImplemented. */
    fun dispatch(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }
}

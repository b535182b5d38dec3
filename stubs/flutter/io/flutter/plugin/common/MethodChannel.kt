// Stand-in for Flutter's platform channels (io.flutter.plugin.common), which no registry here
// serves: the members that the hosts call. Calls pass as objects, already in the form that
// Flutter's standard codec gives them, so no codec is needed.
package io.flutter.plugin.common

/** Carries the calls of named channels between the app and the Dart side. */
interface BinaryMessenger {
    /** [handler] answers the calls that the Dart side sends on [channel]; null removes it. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Hands a call that the app makes on [channel] to the Dart side. */
    fun send(channel: String, call: MethodCall)
}

/** A method name and its arguments. */
class MethodCall(val method: String, val arguments: Any?) {
    /** The argument under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

/** A named channel of method calls over a [BinaryMessenger]. */
class MethodChannel(private val messenger: BinaryMessenger, val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The answer to one call: exactly one of these is called, once. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    /** Sends an event to the Dart side; no answer is awaited. */
    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, MethodCall(method, arguments))
}

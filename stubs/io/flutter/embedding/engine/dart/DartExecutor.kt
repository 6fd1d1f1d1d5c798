// Stand-in for the Flutter engine's DartExecutor, the messenger between the app's plugins and the Dart side.
// No Dart runs here: the Dart side's part is taken by whoever calls sendFromDart and setDartHandler.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class DartExecutor : BinaryMessenger {
    private val appHandlers = HashMap<String, MethodCallHandler>()
    private val dartHandlers = HashMap<String, MethodCallHandler>()

    override fun send(channel: String, call: MethodCall, reply: Result?) = deliver(dartHandlers, channel, call, reply)

    override fun setMessageHandler(channel: String, handler: MethodCallHandler?) = register(appHandlers, channel, handler)

    /** A call from the Dart side; a channel with no handler answers notImplemented. */
    fun sendFromDart(channel: String, call: MethodCall, reply: Result) = deliver(appHandlers, channel, call, reply)

    /** What the Dart side listens with on the channel. */
    fun setDartHandler(channel: String, handler: MethodCallHandler?) = register(dartHandlers, channel, handler)

    private fun register(handlers: HashMap<String, MethodCallHandler>, channel: String, handler: MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    private fun deliver(handlers: Map<String, MethodCallHandler>, channel: String, call: MethodCall, reply: Result?) {
        val handler = handlers[channel]
        if (handler == null) {
            reply?.notImplemented()
            return
        }
        handler.onMethodCall(call, reply ?: object : Result {
            override fun success(result: Any?) {}

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}

            override fun notImplemented() {}
        })
    }
}

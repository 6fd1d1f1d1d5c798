package com.zalvilix

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric

/** The Dart side of the app: starts MainActivity as Android does and sends calls on the plugins' channels. */
class DartSide {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine!!.dartExecutor

    /** The calls that plugins sent to Dart, as "channel method". */
    val received = mutableListOf<String>()

    fun call(channel: String, method: String, arguments: Any? = null): Reply =
        Reply().also { messenger.sendFromDart(channel, MethodCall(method, arguments), it) }

    fun listen(channel: String) = messenger.setDartHandler(channel) { call, result ->
        received.add("$channel ${call.method}")
        result.success(null)
    }

    class Reply : MethodChannel.Result {
        /** "success VALUE", "error CODE MESSAGE", "notImplemented", or null while unanswered. */
        var text: String? = null
        var value: Any? = null
        var errorDetails: Any? = null

        override fun success(result: Any?) {
            value = result
            text = "success $result"
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorDetails = errorDetails
            text = "error $errorCode $errorMessage"
        }

        override fun notImplemented() {
            text = "notImplemented"
        }
    }
}

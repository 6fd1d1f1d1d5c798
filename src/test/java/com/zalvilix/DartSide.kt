package com.zalvilix

import android.content.ComponentName
import android.content.IntentFilter
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The Dart side of the app: starts MainActivity as Android does and sends calls on the plugins' channels. */
class DartSide {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine!!.dartExecutor

    init {
        // Each test has a new data folder, but FileProvider keeps the paths of the first: it forgets them here.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /** The calls that plugins sent to Dart, as "channel method". */
    val received = mutableListOf<String>()

    fun call(channel: String, method: String, arguments: Any? = null): Reply =
        Reply().also { messenger.sendFromDart(channel, MethodCall(method, arguments), it) }

    fun listen(channel: String) = messenger.setDartHandler(channel) { call, result ->
        received.add("$channel ${call.method}")
        result.success(null)
    }

    /** The device has an app whose activity takes images sent with this action. */
    fun handles(action: String, packageName: String) {
        val component = ComponentName(packageName, "$packageName.ShareActivity")
        shadowOf(activity.packageManager).addActivityIfNotPresent(component)
        shadowOf(activity.packageManager).addIntentFilterForActivity(component, IntentFilter(action, "image/jpeg"))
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

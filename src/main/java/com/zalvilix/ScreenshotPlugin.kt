/*
 * Forwards Android 14+ screen-capture notifications to Dart over a method channel, but only
 * between Dart's initialize and dispose calls. The activity lifecycle callbacks register the
 * shared ScreenCaptureCallback instance on each attached activity and unregister it on detach,
 * including across configuration changes; on older API levels both steps do nothing. The handler
 * reads the initialized flag when a capture happens, so Dart can enable or mute events without
 * re-registering. The handler also uses the channel, which onAttachedToEngine must create before
 * any capture arrives.
 */
package com.zalvilix

import android.app.Activity
import android.os.Build
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class ScreenshotPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Kept so that detachScreenshotHandler can unregister from the same activity it registered on,
     * and null between a detach and the next attach.
     */
    private var activity: Activity? = null
    private lateinit var channel : MethodChannel
    /**
     * Set by Dart's initialize and cleared by dispose, and any capture that arrives while it is
     * false is dropped without a message.
     */
    private var initialized = false

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_screenshot_callback")
        channel.setMethodCallHandler(this)
        Log.d("ScreenshotPlugin", "Initialized Screenshot Plugin")
    }

    private fun attachScreenshotHandler(binding: ActivityPluginBinding) {
        // registerScreenCaptureCallback exists only from API 34, so below that this plugin never
        // produces capture events.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val instance = ScreenCaptureCallback.getInstance()
            // The callback is a shared singleton that outlives this plugin; its one handler is
            // replaced on every attach, so captures reach the plugin of the current activity.
            instance.attachHandler {
                if (initialized) {
                    Log.i("screenshot", "Screenshot detected on Android")
                    channel.invokeMethod("onScreenshotCallback", null)
                }
            }
            // The callback runs on the activity's main executor, so invokeMethod is called on the
            // main thread, as the channel requires.
            binding.activity.registerScreenCaptureCallback(
                binding.activity.mainExecutor,
                instance
            )
        }
    }

    private fun detachScreenshotHandler() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Uses the stored activity, so it must run before that field is cleared, which is the
            // order both detach callbacks keep.
            activity?.unregisterScreenCaptureCallback(ScreenCaptureCallback.getInstance())
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        attachScreenshotHandler(binding)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when(call.method) {
            "initialize" -> {
                // Only the flag changes here, and registration is separate, so calling initialize
                // before an activity attaches still takes effect once one does.
                initialized = true
                Log.i("screenshot", "Initialization completed in Android")
                result.success(null)
            }
            "dispose" -> {
                initialized = false
                Log.i("screenshot", "Screenshot callback disposed completed in Android")
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromActivity() {
        detachScreenshotHandler()
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // A configuration change unregisters from the old activity, and
        // onReattachedToActivityForConfigChanges registers again on the new instance.
        detachScreenshotHandler()
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        attachScreenshotHandler(binding)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}

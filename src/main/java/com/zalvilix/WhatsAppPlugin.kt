/*
 * Shares an image file to WhatsApp from a Dart method call, passing it as a content URI that
 * FileProvider builds. The engine callbacks set up the channel and the application context, and
 * the activity callbacks keep the current activity, which is needed to check for the share screen
 * and launch it. Results go back as strings: "success" when the share screen was started and
 * "error" when nothing on the device handles the intent. A channel error is sent instead when no
 * activity is attached.
 */
package com.zalvilix

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File

class WhatsAppPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    /**
     * Null while detached, including during configuration changes, and shareMessageWithImage
     * checks it before launching.
     */
    private var activity: Activity? = null
    private lateinit var context: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_whatsapp")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when(call.method) {
            "shareMessageWithImage" -> shareMessageWithImage(call, result)
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    private fun shareMessageWithImage(call: MethodCall, result: Result) {
        // Dart passes the image path under the key "file".
        val imagePath = call.argument<Any>("file") as? String
        val imageFile = File(imagePath)
        // The authority is the package name plus ".provider", and it must match a declared
        // FileProvider whose paths cover this file, or getUriForFile throws
        // IllegalArgumentException.
        val fileUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.provider",
            imageFile
        )

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            // Limiting the intent to this package means only that app can receive it, so
            // resolveActivity returns null when it is not installed.
            setPackage("com.whatsapp")
            putExtra(Intent.EXTRA_STREAM, fileUri)
            // The read grant lets the receiving app open the content URI, which it could not read
            // otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The MIME type is always JPEG, whatever the file actually holds.
            type = "image/jpeg"
        }

        if (activity != null)
        {
            // Resolving first avoids the ActivityNotFoundException that startActivityForResult
            // would throw when no app matches.
            if (activity!!.packageManager.resolveActivity(shareIntent, 0) != null)
            {
                // This class never receives the activity result, so "success" only means the share
                // screen was launched, not that anything was sent.
                activity!!.startActivityForResult(shareIntent, 0)
                result.success("success")
            }
            else
            {
                result.success("error")
            }
        }
        else
        {
            result.error("error", "No activity attached", null)
        }

    }
}

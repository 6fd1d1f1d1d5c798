/*
 * Answers the "flutter_share" method channel: for "shareImage" it turns a file path into a content
 * URI through the app's FileProvider and starts the system chooser with a JPEG send intent. Engine
 * attachment sets the channel and context and must come before any call. The activity is tracked
 * apart through the ActivityAware callbacks and is null between a detach and the next attach, when
 * a share answers an error instead.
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

/**
 * Shares an image file through the system share sheet.
 */
class SharePlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private var activity: Activity? = null
    private lateinit var context: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_share")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when(call.method) {
            "shareImage" -> shareImage(call, result)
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

    private fun shareImage(call: MethodCall, result: Result) {
        val imageFile = File(call.argument<String>("file"))
        val fileUri = FileProvider.getUriForFile(context, "${context.packageName}.provider", imageFile)

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_STREAM, fileUri)
            // Without this grant the chosen app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            type = "image/jpeg"
        }

        // Only with an attached activity is the chooser started and success answered.
        activity?.let {
            it.startActivity(Intent.createChooser(shareIntent, null))
            result.success("success")
        } ?: result.error("error", "No activity attached", null)
    }
}

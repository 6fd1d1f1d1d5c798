/*
 * Handles the "flutter_notification" channel, whose one handled call, "remove", cancels this app's
 * active notifications whose tag begins with a given prefix. onAttachedToEngine sets the channel
 * and the application context that this call needs. The activity callbacks do nothing.
 */
package com.zalvilix

import android.app.NotificationManager
import android.content.Context
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class NotificationPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_notification")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext

    }

    override fun onDetachedFromActivity() {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        when (call.method) {
            "remove" -> {
                // The call's arguments must be a map; a missing or null "tag" cancels nothing but
                // still replies "ok".
                val arguments = call.arguments as HashMap<*, *>
                val tag = arguments["tag"] as String?
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (tag != null) {
                    // Prefix match: tag "chat" cancels notifications tagged "chat" and "chat_1"
                    // but not "groupchat". Untagged notifications are skipped, because a null tag
                    // makes the comparison null rather than true.
                    for (notification in notificationManager.activeNotifications) {
                        if (notification.tag?.startsWith(tag) == true) {
                            // Both tag and id are passed because a notification is identified by
                            // that pair.
                            notificationManager.cancel(notification.tag, notification.id)
                        }
                    }
                }
                // Sent once the loop ends, whether or not anything was cancelled.
                result.success("ok")
            }
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }
}

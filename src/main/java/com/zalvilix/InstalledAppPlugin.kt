/*
 * Answers the "flutter_installed_app" channel's isAppInstalled call by asking the PackageManager
 * whether a package name is known on the device. It replies with a Boolean, or with
 * INVALID_ARGUMENT when the name is missing. onAttachedToEngine must run first, because it sets
 * the context.
 */
package com.zalvilix

import android.content.Context
import android.content.pm.PackageManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class InstalledAppPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_installed_app")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "isAppInstalled") {
            val packageName = call.argument<String>("packageName")
            if (packageName != null) {
                result.success(isAppInstalled(packageName))
            } else {
                result.error("INVALID_ARGUMENT", "Package name cannot be null", null)
            }
        } else {
            result.notImplemented()
        }
    }

    /**
     * getPackageInfo is called only for its outcome: a return means installed,
     * NameNotFoundException means false; on newer Android versions a package hidden by
     * package-visibility rules also throws and reads as not installed.
     */
    private fun isAppInstalled(packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}

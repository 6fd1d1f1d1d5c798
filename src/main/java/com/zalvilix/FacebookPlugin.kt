/*
 * Bridges the "flutter_facebook" method channel to the Facebook SDK. onMethodCall routes each call
 * by name to a handler that either logs an app event or a purchase through the AppEventsLogger, or
 * opens a share flow for a local image file. onAttachedToEngine must run before any call arrives,
 * because it creates the channel and sets the lateinit context and logger that the handlers read.
 * The ActivityAware callbacks fill and clear the activity field, and both share handlers reply
 * with an error when it is null. createBundleFromMap turns Dart parameter maps into Android
 * Bundles before logging.
 */
package com.zalvilix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.annotation.NonNull
import androidx.core.content.FileProvider
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.math.BigDecimal
import java.util.Currency

class FacebookPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private lateinit var appEventsLogger: AppEventsLogger
    /**
     * Null from detach until the next attach or reattach, so share calls in that window get the
     * "No activity attached" error.
     */
    private var activity: Activity? = null

    /**
     * Chosen once per instance by substring match on the build flavor, checked in the listed
     * order, so a flavor containing both "extreme" and "party" takes the first branch; the value
     * is used here only in the initialization log line.
     */
    private val appId: String = when {
        BuildConfig.FLAVOR.contains("extreme") -> "YOUR_EXTREME_FACEBOOK_APP_ID"
        BuildConfig.FLAVOR.contains("party") -> "YOUR_PARTY_FACEBOOK_APP_ID"
        BuildConfig.FLAVOR.contains("cards") -> "YOUR_CARDS_FACEBOOK_APP_ID"
        else -> ""
    }

    /**
     * Recurses into nested maps and returns null only for a null map. Any other value type, such
     * as a List, throws IllegalArgumentException and aborts the whole log call. Example: {"level":
     * 3, "meta": {"win": true}} yields an Int entry and a nested Bundle holding a Boolean.
     */
    private fun createBundleFromMap(parameterMap: Map<String, Any>?): Bundle? {
        if (parameterMap == null) {
            return null
        }
        val bundle = Bundle()
        for ((key, value) in parameterMap) {
            when (value) {
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    val nestedBundle = createBundleFromMap(value as Map<String, Any>)
                    bundle.putBundle(key, nestedBundle)
                }

                else -> throw IllegalArgumentException("Unsupported value type: ${value::class}")
            }
        }
        return bundle
    }

    private fun handleLogEvent(call: MethodCall, result: Result) {
        val eventName = call.argument<Any>("name") as? String
        val parameterMap: Map<String, Any>? = call.argument<Any>("parameters") as? Map<String, Any>
        // Each argument is read with as?, so a missing or differently typed value becomes null; a
        // _valueToSum that arrives as an integer fails the Double cast and the event is logged
        // without a value.
        val valueToSum: Double? = call.argument<Any>("_valueToSum") as? Double

        // Picks the logEvent overload matching which of value and parameters are present, so
        // absent ones are left out rather than passed as null.
        if (valueToSum != null && parameterMap != null) {
            val bundle = createBundleFromMap(parameterMap)
            appEventsLogger.logEvent(eventName, valueToSum, bundle)
        } else if (valueToSum != null) {
            appEventsLogger.logEvent(eventName, valueToSum)
        } else if (parameterMap != null) {
            val bundle = createBundleFromMap(parameterMap)
            appEventsLogger.logEvent(eventName, bundle)
        } else {
            appEventsLogger.logEvent(eventName)
        }
        result.success(null)
    }

    private fun handleLogPurchase(call: MethodCall, result: Result) {
        val amount = call.argument<Any>("amount") as? Double
        // Going through the decimal string keeps 9.99 as exactly 9.99, where BigDecimal(9.99)
        // would carry the double's binary rounding error.
        val bigDecimalAmount: BigDecimal? = amount?.let { BigDecimal(it.toString()) }

        val currency = Currency.getInstance(call.argument<Any>("currency") as? String)
        val parameterMap: Map<String, Any>? = call.argument<Any>("parameters") as? Map<String, Any>
        // The purchase call always receives a Bundle, empty when no parameters were sent.
        var parameters: Bundle? = createBundleFromMap(parameterMap)
        if (parameters == null) {
            parameters = Bundle()
        }

        appEventsLogger.logPurchase(bigDecimalAmount, currency, parameters)
        result.success(null)
    }

    private fun handleShareFacebookPost(call: MethodCall, result: Result) {
        val file = File(call.argument<String>("file"))
        // The authority is the package name plus ".provider", e.g. com.zalvilix.provider; a
        // FileProvider with exactly that authority must be declared, and the file must lie in its
        // configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)

        val photo = SharePhoto.Builder()
            .setImageUrl(uri)
            .build()

        val content = SharePhotoContent.Builder()
            .addPhoto(photo)
            .build()

        activity?.let {
            val shareDialog = ShareDialog(it)
            // Check if the dialog can be shown
            if (ShareDialog.canShow(SharePhotoContent::class.java)) {
                shareDialog.show(content)
                // Success is reported as soon as the dialog opens, not when the user posts or
                // cancels.
                result.success("success")
            } else {
                // Handle the scenario where the Facebook share dialog cannot be shown
                result.error("error", "Cannot show Facebook share dialog", null)
            }
        } ?: result.error("error", "No activity attached", null)
    }


    private fun handleShareInstagramStory(call: MethodCall, result: Result) {
        val photoPath = call.argument<Any>("file") as? String
        val file = File(photoPath)
        val photoUri: Uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".provider",
            file,
        )
        // Instagram's story-sharing action; the read-URI grant lets the receiving app open the
        // content URI, and NEW_TASK starts it in its own task.
        val intent = Intent("com.instagram.share.ADD_TO_STORY")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setDataAndType(photoUri, "image/jpeg")

        activity?.let {
            // resolveActivity returns null when no installed app handles the action; that case
            // replies with the string "error" as a success, not a channel error, so the Dart side
            // must check the returned value.
            if (it.packageManager.resolveActivity(intent, 0) != null) {
                it.startActivityForResult(intent, 0)
                result.success("success")
            } else {
                result.success("error")
            }
        } ?: result.error("error", "No activity attached", null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onAttachedToEngine(
        @NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding,
    ) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_facebook")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        appEventsLogger = AppEventsLogger.newLogger(flutterPluginBinding.applicationContext)
        // Enables the SDK's automatic event logging alongside the events the handlers log by hand.
        FacebookSdk.setAutoLogAppEventsEnabled(true)
        Log.d("FacebookPlugin", "Initialized Facebook Plugin for app $appId and flavor ${BuildConfig.FLAVOR}")
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * Also cleared on configuration changes, so a share call before
     * onReattachedToActivityForConfigChanges reports no activity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Unknown method names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "shareFacebookPost" -> handleShareFacebookPost(call, result)
            "shareInstagramStory" -> handleShareInstagramStory(call, result)
            "logPurchase" -> handleLogPurchase(call, result)
            "logEvent" -> handleLogEvent(call, result)
            else -> result.notImplemented()
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }
}

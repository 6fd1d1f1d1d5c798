/*
 * Drives the remaining plugins through their channels, each test on a new MainActivity built by
 * DartSide. It covers installed-app checks, notification removal, billing receipts, screen-capture
 * forwarding, sound playback and sharing to WhatsApp or the share sheet. Device state is set
 * through Robolectric shadows or the billing stub's test hooks. Results are read from the reply's
 * text or value, the shadow activity's started intents, or the calls Dart received.
 */
package com.zalvilix

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PluginJobsTest {
    private val dart = DartSide()
    private val photo = "${dart.activity.cacheDir}/photo.jpg"
    /**
     * The URI the app's FileProvider gives for photo; the tests never create the file itself.
     */
    private val photoUri = Uri.parse("content://com.zalvilix.provider/cache/photo.jpg")

    @Test
    fun isAppInstalledAnswersForTheGivenPackage() {
        shadowOf(dart.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        assertEquals("success true", dart.call("flutter_installed_app", "isAppInstalled", hashMapOf("packageName" to "com.whatsapp")).text)
        assertEquals("success false", dart.call("flutter_installed_app", "isAppInstalled", hashMapOf("packageName" to "com.other")).text)
        // A missing packageName answers INVALID_ARGUMENT rather than false.
        assertEquals("error INVALID_ARGUMENT Package name cannot be null", dart.call("flutter_installed_app", "isAppInstalled", hashMapOf<String, Any>()).text)
    }

    @Test
    fun removeCancelsTheNotificationsWhoseTagStartsWithTheTag() {
        val manager = dart.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The index becomes the notification id, so the four notifications get ids 0 to 3, and the
        // last has no tag.
        listOf("chat_1", "chat_42", "news_1", null).forEachIndexed { id, tag -> manager.notify(tag, id, Notification()) }
        assertEquals("success ok", dart.call("flutter_notification", "remove", hashMapOf("tag" to "chat")).text)
        // Only chat_1 and chat_42 start with "chat"; news_1 and the untagged one stay.
        assertEquals(setOf("news_1", null), manager.activeNotifications.map { it.tag }.toSet())
    }

    @Test
    fun getLastUnlockAllReceiptMapsOwnedProductsToTokens() {
        // With nothing owned, the receipt is an empty map.
        assertEquals("success {}", dart.call("flutter_purchases", "getLastUnlockAllReceipt").text)
        BillingClient.addOwnedPurchase(dart.activity, BillingClient.ProductType.INAPP, """{"productId":"unlock_all","purchaseToken":"token1"}""")
        // A purchase whose JSON has no purchaseToken is expected to be left out of the map.
        BillingClient.addOwnedPurchase(dart.activity, BillingClient.ProductType.INAPP, """{"productId":"no_token"}""")
        assertEquals(mapOf("unlock_all" to "token1"), dart.call("flutter_purchases", "getLastUnlockAllReceipt").value)
        // The stub's startConnection now reports code 3, and a failed setup is expected to answer
        // success with null.
        BillingClient.setSetupResponseCode(dart.activity, 3)
        assertEquals("success null", dart.call("flutter_purchases", "getLastUnlockAllReceipt").text)
    }

    @Test
    fun screenCapturesReachDartBetweenInitializeAndDispose() {
        dart.listen("flutter_screenshot_callback")
        // The system's own path of a screen capture: the activity's capture observer fires.
        fun capture() {
            // The field names are Android's own Activity internals; idle() then runs what the
            // capture posted to the main looper before received is checked.
            val handler = ReflectionHelpers.getField<Any>(dart.activity, "mScreenCaptureCallbackHandler")
            ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.getField<Any>(handler, "mObserver"), "onScreenCaptured")
            shadowOf(Looper.getMainLooper()).idle()
        }
        capture()
        // Before initialize, nothing is attached, so a capture reaches no one.
        assertEquals(listOf<String>(), dart.received)
        dart.call("flutter_screenshot_callback", "initialize")
        capture()
        assertEquals(listOf("flutter_screenshot_callback onScreenshotCallback"), dart.received)
        dart.call("flutter_screenshot_callback", "dispose")
        capture()
        // After dispose, the count stays at one: the capture no longer reaches Dart.
        assertEquals(1, dart.received.size)
    }

    @Test
    fun playSingleSoundPlaysTheFlutterAsset() {
        assertEquals("error INVALID_ARGUMENT Path is required", dart.call("flutter_sound", "playSingleSound", hashMapOf<String, Any>()).text)
        val click = hashMapOf("path" to "sounds/click.wav")
        // With no media info for the asset, the shadow player fails, which the plugin reports as
        // MEDIA_ERROR.
        assertTrue(dart.call("flutter_sound", "playSingleSound", click).text!!.startsWith("error MEDIA_ERROR"))
        // Every source now decodes as 100 ms, so the one second idled below is past its end.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        assertEquals("success null", dart.call("flutter_sound", "playSingleSound", click).text)
        // While the sound plays, a call for it is answered without playing; once it has ended the same player plays it again.
        assertEquals("success null", dart.call("flutter_sound", "playSingleSound", click).text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("success null", dart.call("flutter_sound", "playSingleSound", click).text)
    }

    @Test
    fun shareMessageWithImageSendsToWhatsApp() {
        // With no app handling ACTION_SEND for com.whatsapp, the reply is success with "error" as
        // its value.
        assertEquals("success error", dart.call("flutter_whatsapp", "shareMessageWithImage", hashMapOf("file" to photo)).text)
        dart.handles(Intent.ACTION_SEND, "com.whatsapp")
        assertEquals("success success", dart.call("flutter_whatsapp", "shareMessageWithImage", hashMapOf("file" to photo)).text)
        val started = shadowOf(dart.activity).nextStartedActivity
        assertEquals("com.whatsapp", started.`package`)
        assertEquals(photoUri, started.getParcelableExtra(Intent.EXTRA_STREAM))
        // A path outside the provider's folders makes getUriForFile throw, and that
        // IllegalArgumentException comes back as the error details.
        val outside = dart.call("flutter_whatsapp", "shareMessageWithImage", hashMapOf("file" to "/elsewhere/photo.jpg"))
        assertTrue(outside.errorDetails.toString().startsWith("java.lang.IllegalArgumentException"))
    }

    @Test
    fun shareImageOpensTheShareSheet() {
        assertEquals("success success", dart.call("flutter_share", "shareImage", hashMapOf("file" to photo)).text)
        val chooser = shadowOf(dart.activity).nextStartedActivity
        // shareImage wraps the send intent in a chooser, so the send intent is read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(photoUri, send.getParcelableExtra(Intent.EXTRA_STREAM))
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}

/*
 * Checks FacebookPlugin over the "flutter_facebook" channel, with the stub AppEventsLogger and
 * ShareDialog in place of the SDK. Event tests read the last AppEventsLogger log line, whose text
 * shows which logEvent overload the plugin chose. Share tests install or register the target app
 * on the shadow package manager and inspect the intent that was started.
 */
package com.zalvilix

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FacebookPluginTest {
    private val dart = DartSide()
    private val photo = "${dart.activity.cacheDir}/photo.jpg"

    /**
     * Each call must answer success null before its log line is read; last() throws if nothing was
     * logged under the tag.
     */
    private fun logged(method: String, arguments: Map<String, Any>): String {
        assertEquals("success null", dart.call("flutter_facebook", method, HashMap(arguments)).text)
        return ShadowLog.getLogsForTag("AppEventsLogger").last().msg
    }

    @Test
    fun logEventLogsWithTheOverloadOfWhatWasSent() {
        // Nested maps are expected to arrive as nested Bundles.
        val nested = hashMapOf("level" to hashMapOf("stars" to 2))
        assertEquals("logEvent name=won valueToSum=2.5 parameters=Bundle[{level=Bundle[{stars=2}]}]",
            logged("logEvent", mapOf("name" to "won", "_valueToSum" to 2.5, "parameters" to nested)))
        assertEquals("logEvent name=won valueToSum=2.5", logged("logEvent", mapOf("name" to "won", "_valueToSum" to 2.5)))
        assertEquals("logEvent name=won parameters=Bundle[{level=Bundle[{stars=2}]}]",
            logged("logEvent", mapOf("name" to "won", "parameters" to nested)))
        assertEquals("logEvent name=won", logged("logEvent", mapOf("name" to "won")))
        // A 5 sent as Int is expected to log the name-only overload: only a Double is taken as the
        // value to sum.
        assertEquals("logEvent name=won", logged("logEvent", mapOf("name" to "won", "_valueToSum" to 5)))
    }

    @Test
    fun logEventWithAListFails() {
        // A list inside parameters is expected to fail the whole call, with an
        // IllegalArgumentException as the error details.
        val reply = dart.call("flutter_facebook", "logEvent", hashMapOf("name" to "won", "parameters" to hashMapOf("l" to arrayListOf(1))))
        assertTrue(reply.text!!.startsWith("error error Unsupported value type"))
        assertTrue(reply.errorDetails.toString().startsWith("java.lang.IllegalArgumentException"))
    }

    @Test
    fun logPurchaseLogsTheExactAmountAndCurrency() {
        assertEquals("logPurchase amount=9.99 currency=EUR parameters=Bundle[{pack=all}]",
            logged("logPurchase", mapOf("amount" to 9.99, "currency" to "EUR", "parameters" to hashMapOf("pack" to "all"))))
        // Without parameters, logPurchase still receives an empty Bundle, not null.
        assertEquals("logPurchase amount=9.99 currency=EUR parameters=Bundle[{}]",
            logged("logPurchase", mapOf("amount" to 9.99, "currency" to "EUR")))
    }

    @Test
    fun shareFacebookPostNeedsTheFacebookApp() {
        // Until com.facebook.katana is installed, ShareDialog.canShow fails and the call errors.
        // Once it is installed, the stub dialog's send intent carries the provider URI of the
        // cache file.
        assertEquals("error error Cannot show Facebook share dialog", dart.call("flutter_facebook", "shareFacebookPost", hashMapOf("file" to photo)).text)
        shadowOf(dart.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.facebook.katana" })
        assertEquals("success success", dart.call("flutter_facebook", "shareFacebookPost", hashMapOf("file" to photo)).text)
        val started = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Uri.parse("content://com.zalvilix.provider/cache/photo.jpg"), started.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun shareInstagramStoryStartsTheStoryAction() {
        // With no app handling the story action, the reply is still success, with "error" as its
        // value rather than a channel error.
        assertEquals("success error", dart.call("flutter_facebook", "shareInstagramStory", hashMapOf("file" to photo)).text)
        dart.handles("com.instagram.share.ADD_TO_STORY", "com.instagram.android")
        assertEquals("success success", dart.call("flutter_facebook", "shareInstagramStory", hashMapOf("file" to photo)).text)
        val started = shadowOf(dart.activity).nextStartedActivity
        assertEquals("com.instagram.share.ADD_TO_STORY", started.action)
        assertEquals(Uri.parse("content://com.zalvilix.provider/cache/photo.jpg"), started.data)
        assertEquals("image/jpeg", started.type)
        // The receiving app needs this grant to read the content URI.
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}

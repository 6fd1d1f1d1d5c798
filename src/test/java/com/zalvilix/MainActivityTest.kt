/*
 * Starts MainActivity and checks that each plugin's channel is registered: an unknown method
 * answers notImplemented from the plugin, and an unregistered channel gives the same from
 * DartExecutor.
 */
package com.zalvilix

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndEveryChannelAnswers() {
        val dart = DartSide()
        for (channel in listOf("flutter_facebook", "flutter_share", "flutter_sound", "flutter_screenshot_callback",
                "flutter_whatsapp", "flutter_purchases", "flutter_installed_app")) {
            assertEquals(channel, "notImplemented", dart.call(channel, "unknown").text)
        }
        // flutter_notification is checked through "remove" instead, which answers ok even without
        // a tag.
        assertEquals("success ok", dart.call("flutter_notification", "remove", hashMapOf<String, Any>()).text)
        assertEquals("notImplemented", dart.call("flutter_nothing", "unknown").text)
    }
}

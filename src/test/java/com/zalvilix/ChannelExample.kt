package com.zalvilix

import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * The start, kept out of `mvn test`: MainActivity runs under Robolectric and this does the Dart side's part.
 * Each line `CHANNEL METHOD {json arguments}` of examples/calls.txt (or -Dcalls=FILE) is sent on its channel;
 * the reply, the activity that the call started and the calls that plugins sent to Dart are printed. $CACHE in
 * a line stands for the app's cache folder.
 *     mvn -q test -Dtest=ChannelExample -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner::class)
class ChannelExample {
    @Test
    fun run() {
        // The device's decoder: every sound decodes as 100 ms of audio.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        val dart = DartSide()
        for (line in File(System.getProperty("calls") ?: "examples/calls.txt").readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            val (channel, method, json) = "${line.replace("\$CACHE", dart.activity.cacheDir.path)}  ".split(" ", limit = 3)
            dart.listen(channel)
            val reply = dart.call(channel, method, json.trim().takeIf { it.isNotEmpty() }?.let { decode(JSONObject(it)) })
            println("$line\n  -> ${reply.text ?: "no reply"}")
            shadowOf(dart.activity).nextStartedActivity?.let { println("  started ${describe(it)}") }
            dart.received.forEach { println("  to Dart: $it") }
            dart.received.clear()
        }
    }

    /** As Flutter's standard codec hands arguments over: maps as HashMap, lists as ArrayList. */
    private fun decode(value: Any?): Any? = when (value) {
        is JSONObject -> HashMap<String, Any?>().apply { value.keys().forEach { put(it, decode(value.get(it))) } }
        is JSONArray -> ArrayList(List(value.length()) { decode(value.get(it)) })
        JSONObject.NULL -> null
        else -> value
    }

    @Suppress("DEPRECATION")
    private fun describe(intent: Intent): String =
        "${intent.action} package=${intent.`package`} type=${intent.type} " +
            "uri=${intent.data ?: intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)}" +
            (intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { " of ${describe(it)}" } ?: "")
}

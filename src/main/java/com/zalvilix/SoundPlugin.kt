/*
 * Plays bundled Flutter assets through one MediaPlayer per asset, chosen by the path Dart passes
 * in. Players are created lazily, kept in mediaPlayers for reuse on later calls, and released
 * together when the engine detaches. A call made while the same asset is still playing returns
 * success without restarting it, so one sound never overlaps itself while different assets can
 * play at once.
 */
package com.zalvilix

import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import androidx.annotation.RequiresApi
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.IOException

class SoundPlugin: FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * One player per Dart asset path, never removed until the engine detaches.
     */
    private val mediaPlayers = linkedMapOf<String, MediaPlayer>()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_sound")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when(call.method) {
            "playSingleSound" -> playSingleSound(call, result)
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Releasing frees each player's native resources, and clearing the map ensures no released
        // player is reused.
        mediaPlayers.values.forEach { it.release() }
        mediaPlayers.clear()
    }

    /**
     * setDataSource with an AssetFileDescriptor needs API 24, which this annotation records.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    private fun playSingleSound(call: MethodCall, result: Result) {
        val path = call.argument<String>("path")
        if(path == null) {
            result.error("INVALID_ARGUMENT", "Path is required", null)
            return
        }
        // The Dart asset path is mapped to the key under which the engine stores that asset in the
        // APK, and that key is what the asset manager opens.
        val pathKey = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(path)
        val assets = context.assets
        // A missing asset makes openFd throw IOException, which is reported as MEDIA_ERROR before
        // any player is touched.
        val afd = try {
            assets.openFd(pathKey)
        } catch (e: IOException) {
            result.error("MEDIA_ERROR", "Failed to play sound", e.localizedMessage)
            return
        }

        // The map is keyed by the Dart path rather than pathKey, so the same asset always finds
        // the same player.
        var player = mediaPlayers[path]
        if(player == null) {
            player = MediaPlayer()
            mediaPlayers[path] = player
        } else if(player.isPlaying) {
            // The descriptor opened above is not used on this path, so it is closed before
            // returning.
            afd.close()
            result.success(null)
            return
        } else {
            // A finished or stopped player must go back to the idle state before it accepts a new
            // data source.
            player.reset()
        }

        try{
            player.setDataSource(afd)
            // prepare is synchronous, so it blocks the calling thread until the asset is ready to
            // play.
            player.prepare()
            player.start()
            result.success(null)
        }catch (e:Exception){
            result.error("MEDIA_ERROR", "Failed to play sound", e.localizedMessage)
        }finally {
            // MediaPlayer no longer needs the descriptor once setDataSource has run, so it is
            // closed whether playback started or failed.
            afd.close()
        }
    }
}

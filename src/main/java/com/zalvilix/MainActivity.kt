/*
 * Hosts the Flutter UI and registers this app's plugins with its engine before the default engine
 * configuration runs.
 */
package com.zalvilix

import android.content.Intent
import androidx.annotation.NonNull
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    /**
     * Each plugin is one instance kept for the activity's lifetime; adding it to the engine
     * triggers its onAttachedToEngine, and ActivityAware ones are then handed this activity.
     */
    private val facebookPlugin = FacebookPlugin()
    private val purchasesPlugin = PurchasesPlugin()
    private val sharePlugin = SharePlugin()
    private val notificationPlugin = NotificationPlugin()
    private val soundPlugin = SoundPlugin()
    private val screenshotPlugin = ScreenshotPlugin()
    private val whatsAppPlugin = WhatsAppPlugin()
    private val installedAppPlugin = InstalledAppPlugin()
    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(facebookPlugin)
        flutterEngine.plugins.add(notificationPlugin)
        flutterEngine.plugins.add(sharePlugin)
        flutterEngine.plugins.add(soundPlugin)
        flutterEngine.plugins.add(screenshotPlugin)
        flutterEngine.plugins.add(whatsAppPlugin)
        flutterEngine.plugins.add(purchasesPlugin)
        flutterEngine.plugins.add(installedAppPlugin)

        super.configureFlutterEngine(flutterEngine)
    }
    /**
     * Only forwards to FlutterActivity, which passes activity results on to the engine's attached
     * plugins.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}

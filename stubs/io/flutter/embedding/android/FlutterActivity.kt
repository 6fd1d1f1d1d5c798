// Stand-in for the Flutter engine's FlutterActivity: makes its engine on create, attaches it to itself and lets
// the app configure it; on destroy the plugins are detached from the activity and the engine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        engine.plugins.attachToActivity(this)
        configureFlutterEngine(engine)
    }

    /** Where the generated plugin registration would run; this app has none beside its own plugins. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }

    override fun onDestroy() {
        flutterEngine?.plugins?.removeAll()
        flutterEngine = null
        super.onDestroy()
    }
}

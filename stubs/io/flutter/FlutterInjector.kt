// Stand-in for the Flutter engine's FlutterInjector (io.flutter is served by no registry here).
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val injector = FlutterInjector()

        fun instance(): FlutterInjector = injector
    }
}

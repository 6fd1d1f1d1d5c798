// Stand-in for the Flutter engine's FlutterLoader: Flutter's assets lie under flutter_assets/ in the APK.
package io.flutter.embedding.engine.loader

class FlutterLoader {
    fun getLookupKeyForAsset(asset: String): String = "flutter_assets/$asset"
}

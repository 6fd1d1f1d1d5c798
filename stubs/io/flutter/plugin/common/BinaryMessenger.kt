// Stand-in for the Flutter engine's BinaryMessenger. Its messages are method calls as Flutter's standard codec
// hands them over (maps as HashMap, whole numbers as Int or Long, decimals as Double), each with its reply.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Sends a call from the app's side to whatever the Dart side listens with on the channel. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result?)

    /** Sets the app's handler of the calls that the Dart side sends on the channel; null removes it. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}

/*
 * Stand-in for Flutter's BinaryMessenger. Method calls cross it as objects instead of encoded
 * bytes: the native side registers handlers by channel name, and every call that the native
 * side sends to Dart is handed to the Dart end (see DartExecutor).
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void sendToDart(String channel, MethodCall call, MethodChannel.Result callback);
}

// Stand-in for the Dart side of the Flutter engine. No Dart code runs here: the Dart app is played
// by the handler that a caller (a test, or the README's start) sets with setDartSide. Without one,
// every call is answered with notImplemented(), as Flutter does for a method nobody handles.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /**
     * Static, so one handler serves every engine; Flutter's executor belongs to a single engine.
     */
    private static MethodChannel.MethodCallHandler dartSide;

    public static void setDartSide(MethodChannel.MethodCallHandler handler) {
        dartSide = handler;
    }

    @Override
    public void send(String channel, MethodChannel.MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = dartSide;
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(channel, call, result);
        }
    }
}

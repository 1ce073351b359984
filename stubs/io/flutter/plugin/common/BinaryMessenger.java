// Stand-in for Flutter's messenger: carries a method call over a named channel to the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Flutter's sends encoded bytes instead.
     */
    void send(String channel, MethodChannel.MethodCall call, MethodChannel.Result result);
}

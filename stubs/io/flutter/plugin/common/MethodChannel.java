// Stand-in for Flutter's MethodChannel: invokeMethod hands the call, with the channel's name, to
// the Dart side through the messenger, and the Dart side answers through Result.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /** What the Dart side does with a call on a channel. */
    public interface MethodCallHandler {
        void onMethodCall(String channel, MethodCall call, Result result);
    }

    public static final class MethodCall {
        public final String method;
        public final Object arguments;

        public MethodCall(String method, Object arguments) {
            this.method = method;
            this.arguments = arguments;
        }
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        // Arguments and answers pass as plain objects with no codec, where Flutter's channel
        // encodes them into bytes.
        messenger.send(name, new MethodCall(method, arguments), callback);
    }
}

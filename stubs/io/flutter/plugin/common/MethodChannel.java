package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's method channel: a named channel over the messenger.
 */
public class MethodChannel {

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Sends a call to the Dart side.
     */
    public void invokeMethod(String method, Object arguments) {
        messenger.record(new BinaryMessenger.Message(name, method, arguments, false));
    }

    /**
     * Sets the handler for calls from the Dart side.
     */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        /** Replies with a result. */
        void success(Object result);

        /** Replies that the method is not implemented. */
        void notImplemented();
    }
}

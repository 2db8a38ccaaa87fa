package io.flutter.plugin.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's messenger between the app and its Dart side. A call from the
 * Dart side reaches the handler set for its channel; what the app sends there, and each reply it
 * gives, is kept in order and logged for the host to read.
 */
public class BinaryMessenger {

    /** Reply value recorded when the app answers that a method is not implemented. */
    public static final String NOT_IMPLEMENTED = "notImplemented";

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();

    /**
     * One message to the Dart side: a call the app made, or its reply to a call from there.
     */
    public static class Message {
        public final String channel;
        public final String method;
        public final Object arguments;
        public final boolean reply;

        Message(String channel, String method, Object arguments, boolean reply) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
            this.reply = reply;
        }

        @Override
        public String toString() {
            return (reply ? "reply to " : "") + method + " " + arguments;
        }
    }

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void record(Message message) {
        Log.i("BinaryMessenger", message.toString());
        synchronized (messages) {
            messages.add(message);
        }
    }

    /**
     * The Dart side calls a method on a channel; the app's handler runs on this thread.
     */
    public void call(String channel, String method, Object arguments) {
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                record(new Message(channel, method, result, true));
            }

            @Override
            public void notImplemented() {
                record(new Message(channel, method, NOT_IMPLEMENTED, true));
            }
        });
    }

    /**
     * Everything the app has sent to the Dart side so far, in order.
     */
    public List<Message> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }
}

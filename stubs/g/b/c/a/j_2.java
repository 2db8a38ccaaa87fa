package g.b.c.a;

/**
 * Stand-in for the Flutter engine's method channel: a named channel over the messenger.
 */
public class j_2 {

    private final Messenger messenger;
    private final String name;

    public j_2(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Sends a call to the Dart side.
     */
    public void c(String method, Object arguments) {
        messenger.record(new Messenger.Message(name, method, arguments, false));
    }

    /**
     * Sets the handler for calls from the Dart side.
     */
    public void e(c_2 handler) {
        messenger.setHandler(name, handler);
    }

    public interface c_2 {
        void i(i_2 call, d_2 result);
    }

    public interface d_2 {
        /** Replies with a result. */
        void a(Object result);

        /** Replies that the method is not implemented. */
        void c();
    }
}

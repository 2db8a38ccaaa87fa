package g.b.c.a;

/**
 * Stand-in for the Flutter engine's method call: a is the method name, b its arguments.
 */
public final class i_2 {

    public final String a;
    public final Object b;

    public i_2(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }
}

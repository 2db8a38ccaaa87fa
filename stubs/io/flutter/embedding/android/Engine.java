package io.flutter.embedding.android;

import g.b.c.a.Messenger;

/**
 * Stand-in for the Flutter engine: it only holds the messenger between the app and its Dart side.
 */
public class Engine {

    private final Messenger messenger = new Messenger();

    public Messenger i() {
        return messenger;
    }
}

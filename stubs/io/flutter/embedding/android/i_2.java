package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Flutter engine's host activity, which no registry serves: it owns an Engine
 * whose messenger carries the method channels. The Dart screens are played by the host through
 * that messenger.
 */
public class i_2 extends Activity {

    private Engine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new Engine();
    }

    public Context getContext() {
        return this;
    }

    public Engine I() {
        return engine;
    }
}

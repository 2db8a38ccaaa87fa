package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for the Flutter engine's host activity, which no registry serves: it owns a FlutterEngine
 * whose messenger carries the method channels. The Dart screens are played by the host through
 * that messenger.
 */
public class FlutterActivity extends Activity {

    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine();
    }

    public Context getContext() {
        return this;
    }

    public FlutterEngine getFlutterEngine() {
        return engine;
    }
}

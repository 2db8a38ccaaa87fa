package io.flutter.plugins;

import io.flutter.embedding.android.Engine;

/**
 * Stand-in for the Flutter engine's generated plug-in registrant: this app registers no plug-ins.
 */
public final class GeneratedPluginRegistrant {

    public static void registerWith(Engine engine) {
    }
}

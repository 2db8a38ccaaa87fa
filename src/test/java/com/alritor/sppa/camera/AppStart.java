/*
 * Plays one whole session in a single test: the set screen, the reference check, then a
 * measurement of five blows ended by stopMeasure. The channel traffic is printed after each step.
 * Nothing is asserted, so the run fails only on an exception or a missing view.
 */
package com.alritor.sppa.camera;

import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Starts the app as Android and its Flutter screens would: Robolectric creates the Application
 * and MainActivity, this class sends the screens' commands over the channel, starts each camera
 * screen that MainActivity asks for, plays the devices, and prints every message the app sends
 * back, in order. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String CHANNEL = "com.alritor.sppa.camera/channels";
    private MainActivity main;
    /**
     * The index of the first message not yet printed. It lets print show only what is new since
     * the last call.
     */
    private int printed;

    @Test
    public void run() {
        Devices.install();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The maps are copied into HashMap because Map.of builds immutable maps.
        Map<String, Object> config = new HashMap<>(Map.of("hamm_type", "낙하식", "ID", 1));
        Map<String, Object> cache = new HashMap<>(Map.of("hamm_type", "낙하식", "driv_stand_cnt", 3, "set_stand_avg", 10));

        // The arguments are the pile folder, the config, a false debug flag and the cache.
        send("setCameraActivity", Arrays.asList("/sdcard/sppa/pile-1", config, false, cache));
        ActivityController<CameraActivity> screen = Devices.open(shadowOf(main).getNextStartedActivity());
        Devices.level();
        Devices.fix(LocationManager.GPS_PROVIDER, 37.5665, 126.978);
        // Waits at most 20 rounds of 10 device steps for the set button to be enabled.
        for (int i = 0; i < 20 && !screen.get().findViewById(R.id.btn_view_main_set).isEnabled(); i++) {
            Devices.run(10);
        }
        System.out.println("(the set button is enabled: the user presses it)");
        screen.get().findViewById(R.id.btn_view_main_set).performClick();
        print();

        // Each screen is torn down before the next command, because MainActivity starts a fresh
        // camera screen for every command.
        screen.pause().stop().destroy();
        send("goToCameraActivity", null);
        screen = Devices.open(shadowOf(main).getNextStartedActivity());
        Devices.run(70);
        print();

        screen.pause().stop().destroy();
        send("startMeasure", cache);
        screen = Devices.open(shadowOf(main).getNextStartedActivity());
        Devices.fix(LocationManager.GPS_PROVIDER, 37.5665, 126.978);
        Devices.run(35);
        System.out.println("(the hammer strikes five times)");
        for (int i = 0; i < 5; i++) {
            Devices.blow(40);
        }
        print();

        send("stopMeasure", null);
        // Waits up to 100 device steps for finishDriv before closing, so the result is printed
        // before the screen goes.
        for (int i = 0; i < 100 && main.getFlutterEngine().getDartExecutor().messages().stream().noneMatch(m -> m.method.equals("finishDriv")); i++) {
            Devices.run(1);
        }
        send("closeAndroid", null);
        screen.pause().stop().destroy();
    }

    /**
     * Prints what is pending before and after the call, so each command appears in the output
     * between the replies around it.
     */
    private void send(String method, Object arguments) {
        print();
        System.out.println("Flutter -> app: " + method + " " + arguments);
        main.getFlutterEngine().getDartExecutor().call(CHANNEL, method, arguments);
        print();
    }

    private void print() {
        List<BinaryMessenger.Message> messages = main.getFlutterEngine().getDartExecutor().messages();
        for (; printed < messages.size(); printed++) {
            System.out.println("app -> Flutter: " + messages.get(printed));
        }
    }
}

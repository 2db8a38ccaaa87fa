/*
 * Robolectric tests of CameraActivity, driven the way the Flutter side drives it. Each test sends
 * commands to MainActivity's channel, opens the camera screen that MainActivity starts, and moves
 * the simulated devices forward with Devices.run. It then checks views, toasts, dialogs and the
 * messages sent back over the channel. setUp resets the static state in AppConfig and Devices, and
 * tearDown destroys the last screen, so every test must open one.
 */
package com.alritor.sppa.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alritor.sppa.camera.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private static final String CHANNEL = "com.alritor.sppa.camera/channels";
    private MainActivity main;
    private ActivityController<CameraActivity> screen;
    private final Map<String, Object> cache = new HashMap<>(Map.of("hamm_type", "낙하식", "driv_stand_cnt", 3, "set_stand_avg", 10));

    @Before
    public void setUp() {
        // These static fields outlive a test, and the cancel test reads lastSavedName.
        AppConfig.lastSavedName = "";
        AppConfig.lastLocation = null;
        Devices.install();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // screen is never null here, because every test opens a screen through open or measure.
        screen.pause().stop().destroy();
    }

    private void call(String method, Object arguments) {
        main.getFlutterEngine().getDartExecutor().call(CHANNEL, method, arguments);
    }

    /** MainActivity's settings command, then the camera screen it starts with the given command. */
    private CameraActivity open(boolean debug, String command) {
        // setCameraActivity is always sent first, with the debug flag. For any other command, the
        // screen it started is skipped and the command is sent. Only startMeasure gets the cache
        // as its arguments.
        call("setCameraActivity", Arrays.asList("/sdcard/pile", new HashMap<>(Map.of("hamm_type", "낙하식", "ID", 1)), debug, cache));
        if (!command.equals("setCameraActivity")) {
            shadowOf(main).getNextStartedActivity();
            call(command, command.equals("startMeasure") ? cache : null);
        }
        // Only one screen is alive at a time. The previous one is destroyed before the new one is
        // shown.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        screen = Devices.open(shadowOf(main).getNextStartedActivity());
        return screen.get();
    }

    /**
     * Returns the arguments of the last message with that name, or null if none was sent. A
     * message sent with null arguments also reads as null, which is why wasSent exists.
     */
    private Object sent(String method) {
        Object arguments = null;
        for (BinaryMessenger.Message message : main.getFlutterEngine().getDartExecutor().messages()) {
            if (message.method.equals(method)) arguments = message.arguments;
        }
        return arguments;
    }

    private boolean wasSent(String method) {
        return main.getFlutterEngine().getDartExecutor().messages().stream().anyMatch(message -> message.method.equals(method));
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private int background(int id) {
        return ((ColorDrawable) screen.get().findViewById(id).getBackground()).getColor();
    }

    /** The reference check that the measuring needs, then the measuring screen with the marker still. */
    private CameraActivity measure() {
        // A measurement needs a reference, so a full reference check (goToCameraActivity and 70
        // steps) comes first. The three fixes go network, GPS, network, and the result test
        // expects the GPS coordinates, so a later network fix must not replace a GPS fix.
        open(false, "goToCameraActivity");
        Devices.run(70);
        open(false, "startMeasure");
        Devices.fix(LocationManager.NETWORK_PROVIDER, 1, 2);
        Devices.fix(LocationManager.GPS_PROVIDER, 37.5665, 126.978);
        Devices.fix(LocationManager.NETWORK_PROVIDER, 3, 4);
        Devices.run(35);
        return screen.get();
    }

    private void awaitResult() {
        for (int i = 0; i < 100 && sent("finishDriv") == null; i++) {
            Devices.run(1);
        }
    }

    @Test
    public void setScreenEnablesTheSetButtonAndSendsTheSetting() {
        CameraActivity activity = open(false, "setCameraActivity");
        View set = activity.findViewById(R.id.btn_view_main_set);
        // The set button stays disabled until the device has been levelled and enough steps have
        // passed.
        assertFalse(set.isEnabled());

        Devices.level();
        Devices.run(50);
        assertTrue(set.isEnabled());
        assertEquals(View.VISIBLE, set.getVisibility());
        assertEquals("장비와 적정거리입니다. ", text(R.id.tv_view_main_state));

        set.performClick();
        Map<?, ?> setted = (Map<?, ?>) sent("setted");
        assertEquals("150", setted.get("qr_size"));
        // driv_distance must look like "12.3(4.5)": a number with one decimal, then another in
        // brackets.
        assertTrue(setted.get("driv_distance").toString().matches("\\d+\\.\\d\\(\\d+\\.\\d\\)"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void referenceCheckFindsTheCropAndTheCommonPoints() {
        CameraActivity activity = open(false, "goToCameraActivity");
        Devices.run(70);

        // A successful check sends true for both imageCrop and point, and both guide lines turn
        // the highlight blue.
        assertEquals(true, sent("imageCrop"));
        assertEquals(true, sent("point"));
        int blue = activity.getColor(R.color.highlight_blue);
        assertEquals(blue, background(R.id.layout_main_crop_line));
        assertEquals(blue, background(R.id.layout_main_point_line));
        assertEquals(activity.getString(R.string.main_state_finish_for_deflection_check), text(R.id.tv_view_main_state));
        // The GPS dialog has been made but is not showing.
        AlertDialog gpsDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(gpsDialog);
        assertFalse(gpsDialog.isShowing());
    }

    @Test
    public void referenceCheckWithoutTheMarkerReportsThatNoCropWasFound() {
        open(false, "goToCameraActivity");
        // The marker is hidden after the screen opens but before any step, so the check runs on
        // frames without it.
        Devices.markerShown = false;
        Devices.run(70);

        assertEquals(false, sent("imageCrop"));
        assertEquals("특징점 추출에 실패하였습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pausedRightAfterMeasuringStartsTheScreenStopsGpsAndMeasuresOnResume() {
        open(false, "goToCameraActivity");
        Devices.run(70);
        open(false, "startMeasure");
        ShadowLocationManager locations = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        // The listener count is taken before the pause, so after the resume the same listeners are
        // expected back.
        int listeners = locations.getLocationUpdateListeners().size();

        screen.pause();
        // Idles the main looper for 1 s so that work posted by the pause has run before the
        // listeners are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        Devices.show(screen.resume());
        Devices.run(35);
        assertEquals(listeners, locations.getLocationUpdateListeners().size());
        assertTrue(wasSent("startDriv"));
    }

    @Test
    public void measuringReportsFramesAndTheResultOfTheBlows() {
        measure();
        for (int i = 0; i < 4; i++) {
            Devices.blow(40);
        }
        assertTrue(wasSent("startDriv"));
        List<?> frames = (List<?>) sent("frameData");
        assertNotNull(frames);

        call("stopMeasure", null);
        awaitResult();
        Map<?, ?> result = (Map<?, ?>) ((Map<?, ?>) sent("finishDriv")).get("main_rate");
        // Four blows are expected to give levels in steps of 9 px, the same levels as the
        // drop-hammer signal in SignalAnalyzerTest.
        assertEquals(Arrays.asList(9f, 18f, 27f, 36f), result.get("set_data"));
        assertEquals(30, result.get("fps"));
        assertEquals(37.5665, result.get("lat"));
        assertEquals(126.978, result.get("lon"));
    }

    @Test
    public void backPressedTwiceCancelsARunningMeasurement() {
        CameraActivity activity = measure();
        Devices.blow(40);

        // Two back presses 10 steps apart cancel the measurement. The cancel saves under the name
        // "stop", still sends finishDriv, and leaves the activity open.
        activity.onBackPressed();
        Devices.run(10);
        activity.onBackPressed();
        awaitResult();
        assertEquals("작업이 취소되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("stop", AppConfig.lastSavedName);
        assertNotNull(sent("finishDriv"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void keysOnTheSetScreen() {
        CameraActivity activity = open(false, "setCameraActivity");
        Devices.run(5);

        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(activity.getString(R.string.main_state_standard_disp), text(R.id.tv_view_main_state));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // After 70 steps, the second press is too late to pair with the first and does not finish
        // the screen. The third comes 10 steps after the second and does. So two presses pair
        // within a window longer than 10 steps and shorter than 70.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Devices.run(70);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        Devices.run(10);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorShowsADialog() {
        open(false, "setCameraActivity");
        // A camera disconnect opens the error dialog after a single step.
        shadowOf((CameraManager) main.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        Devices.run(1);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Camera disconnected.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aCameraWithoutTheHighSpeedModeShowsTheErrorDialog() {
        // The default camera "0" is replaced by a 1280 by 720 back camera. Per the test name, it
        // lacks the high-speed mode, so the screen shows the error dialog as soon as it opens.
        shadowOf((CameraManager) main.getSystemService(Context.CAMERA_SERVICE)).removeCamera("0");
        Devices.backCamera(1280, 720);
        open(false, "setCameraActivity");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Required resoulution is not supported.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void debugModeChecksTheReferenceThenMeasuresAndSendsErrors() {
        CameraActivity activity = open(true, "setCameraActivity");
        // In debug mode the set button is hidden, and the offline control starts the reference
        // check directly.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_view_main_set).getVisibility());

        activity.findViewById(R.id.layout_view_main_ctrl_offline).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_main_ready).getVisibility());
        assertEquals("기준 변위 검사", text(R.id.tv_view_main_title));
        // 110 steps cover both the reference check and the start of measuring.
        Devices.run(110);
        assertEquals(true, sent("point"));
        assertTrue(wasSent("startDriv"));

        // In debug mode a disconnect is also sent over the channel as "error", and the screen
        // finishes.
        shadowOf((CameraManager) main.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        Devices.run(1);
        assertEquals("Camera disconnected.", sent("error"));
        assertTrue(activity.isFinishing());
    }
}

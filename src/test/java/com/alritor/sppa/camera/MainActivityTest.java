/*
 * Drives MainActivity's method channel under Robolectric and checks what each call starts, stores
 * and replies. Each test gets a fresh MainActivity from setUp and invokes channel methods through
 * the Flutter engine's Dart executor, whose recorded messages list is then read for replies and
 * for calls sent toward Dart. Commands reach CameraActivity as the "command" extra of the next
 * started activity, and settings land in AppConfig's static fields, so tests clear or restore the
 * fields they rely on.
 */
package com.alritor.sppa.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alritor.sppa.camera.model.Measurement;
import com.alritor.sppa.camera.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CHANNEL = "com.alritor.sppa.camera/channels";
    private MainActivity main;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Sends the method with its arguments on CHANNEL as if from Dart; the reply, or
     * NOT_IMPLEMENTED, then shows up among the executor's recorded messages.
     */
    private void call(String method, Object arguments) {
        main.getFlutterEngine().getDartExecutor().call(CHANNEL, method, arguments);
    }

    /**
     * The newest recorded message; with nothing recorded, get(-1) throws an index error.
     */
    private BinaryMessenger.Message last() {
        List<BinaryMessenger.Message> messages = main.getFlutterEngine().getDartExecutor().messages();
        return messages.get(messages.size() - 1);
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call consumes one intent; it
     * must target CameraActivity, and its command extra is returned.
     */
    private String startedCommand() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("command");
    }

    @Test
    public void goToCameraActivityStartsTheReferenceCheckAndReplies() {
        call("goToCameraActivity", null);
        assertEquals("ready", startedCommand());
        assertTrue(last().reply);
        assertEquals("okdk", last().arguments);
    }

    @Test
    public void setCameraActivityStoresTheSettingsAndStartsTheSetScreen() {
        Map<String, Object> config = Map.of("hamm_type", "유압식", "ID", 3);
        Map<String, Object> cache = Map.of("driv_stand_cnt", 10);
        // Cleared first, so the check below shows that a call with the debug flag false leaves
        // cacheValues unset.
        AppConfig.cacheValues = null;
        call("setCameraActivity", Arrays.asList("/sdcard/a", config, false, cache));
        assertEquals("set", startedCommand());
        assertEquals("/sdcard/a", AppConfig.lastSavedPath);
        assertSame(config, AppConfig.configValues);
        assertFalse(AppConfig.isDebugMode);
        assertEquals(null, AppConfig.cacheValues);

        // The same call with the debug flag true also stores the cache.
        call("setCameraActivity", Arrays.asList("/sdcard/b", config, true, cache));
        assertTrue(AppConfig.isDebugMode);
        assertSame(cache, AppConfig.cacheValues);
        // Reset because isDebugMode is static and the next test would otherwise see true.
        AppConfig.isDebugMode = false;
    }

    @Test
    public void startMeasureStoresTheCacheAndStartsMeasuring() {
        Map<String, Object> cache = Map.of("driv_stand_cnt", 5);
        call("startMeasure", cache);
        assertEquals("start", startedCommand());
        assertSame(cache, AppConfig.cacheValues);
    }

    @Test
    public void closeAndroidFinishesTheOpenCameraScreen() {
        // With no camera screen open, this first call only has to complete without throwing.
        CameraActivity.activity = null;
        call("closeAndroid", null);

        // Devices must be installed before the screen opens, since opening waits for the camera's
        // burst and for location listeners.
        Devices.install();
        call("goToCameraActivity", null);
        ActivityController<CameraActivity> screen = Devices.open(shadowOf(main).getNextStartedActivity());
        call("closeAndroid", null);
        assertTrue(screen.get().isFinishing());
        // Takes the screen through pause, stop and destroy once the finishing check is done.
        screen.pause().stop().destroy();
    }

    @Test
    public void saveTestWritesTheTestFile() throws Exception {
        call("saveTest", null);
        File file = new File(main.getDataDir(), "qr_error/error_dfdf.txt");
        assertEquals("dsfffff", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        call("takePicture", null);
        assertEquals(BinaryMessenger.NOT_IMPLEMENTED, last().arguments);
    }

    /**
     * Each send call records one message in call order, so indexes 0 to 6 match the seven calls
     * before notifyFinishDriv, whose message is the last.
     */
    @Test
    public void sendMethodsReachTheDartSide() {
        MainActivity.sendImageCrop(true);
        MainActivity.sendPoint(false);
        MainActivity.sendError("fault");
        MainActivity.sendErrorImages("/data/images.zip");
        MainActivity.sendFrameData(Arrays.asList(1.5f));
        MainActivity.sendSetted("3.6(2.0)", "150");
        MainActivity.sendStartDriv();
        AppConfig.lastSavedPath = "/sdcard/pile";
        AppConfig.isDebugMode = false;
        AppConfig.configValues = Map.of("ID", 4);
        AppConfig.cacheValues = Map.of("driv_stand_cnt", 1, "set_stand_avg", 10);
        MainActivity.notifyFinishDriv(new Measurement(new ArrayList<>(Arrays.asList(2f, 5f)), null, 0, 30, 0, 0, true));

        List<String> texts = new ArrayList<>();
        for (BinaryMessenger.Message message : main.getFlutterEngine().getDartExecutor().messages()) {
            texts.add(message.method + " " + message.arguments);
        }
        assertEquals("imageCrop true", texts.get(0));
        assertEquals("point false", texts.get(1));
        assertEquals("error fault", texts.get(2));
        assertEquals("errorImages /data/images.zip", texts.get(3));
        assertEquals("frameData [1.5]", texts.get(4));
        // Compared as a map rather than as text, because Map.of gives no fixed order for its
        // string form.
        assertEquals(Map.of("driv_distance", "3.6(2.0)", "qr_size", "150"), main.getFlutterEngine().getDartExecutor().messages().get(5).arguments);
        assertEquals("startDriv null", texts.get(6));
        Map<?, ?> finish = (Map<?, ?>) last().arguments;
        assertEquals("/sdcard/pile", finish.get("guid"));
        assertEquals(true, finish.get("is_edit"));
        // The checks read nested maps from the finish message, main_rate holding the measurement's
        // list as it was given.
        assertEquals(Arrays.asList(3f), ((Map<?, ?>) finish.get("sub_Rate")).get("set_data"));
        assertEquals(Arrays.asList(2f, 5f), ((Map<?, ?>) finish.get("main_rate")).get("set_data"));
    }
}

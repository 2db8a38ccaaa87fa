package com.alritor.sppa.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Device stand-ins for the camera screen under Robolectric: a back camera with a constrained
 * high-speed session, its picture (a QR marker on a pile) through PixelCopy, the recorder's
 * persistent surface, GPS and network fixes, the accelerometer of a level phone, the device clock
 * and the display.
 */
public class Devices {
    /** Frame period of the high-speed session's repeating burst, in ms (30 fps). */
    static final int FRAME_MS = 33;
    /** The marker's module size in px and its top-left corner in the camera picture. */
    static final double MODULE = 4.5, MARKER_X = 484, MARKER_Y = 700;
    public static BitMatrix QR = qr(2);

    /** How far the pile has been driven down in the picture, in px. */
    public static volatile double drop = 0;
    /** Whether the camera sees the marker at all. */
    public static volatile boolean markerShown = true;
    /** Captures the session has completed. */
    static volatile long captures = 0;
    static TextureView preview;
    /** The last frame copied from the window, which a measuring worker recycles once it takes it. */
    static volatile Bitmap windowFrame;
    /** The camera screen on the display, which is drawn whenever a view asks for it. */
    static Activity screen;
    static volatile Session session;

    /** The marker as a QR code of the given version. */
    public static BitMatrix qr(int version) {
        try {
            return new QRCodeWriter().encode("150_PILE-A_TEST", BarcodeFormat.QR_CODE, 0, 0,
                    Map.of(EncodeHintType.QR_VERSION, version, EncodeHintType.MARGIN, 0));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The camera picture at (x, y): grey ground, a light pile, and the marker on it. */
    static int pixel(double x, double y) {
        double mx = (x - MARKER_X) / MODULE, my = (y - MARKER_Y - drop) / MODULE;
        int size = QR.getWidth();
        if (markerShown && mx >= -4 && mx < size + 4 && my >= -4 && my < size + 4) {
            boolean dark = mx >= 0 && my >= 0 && mx < size && my < size && QR.get((int) mx, (int) my);
            return dark ? 0xFF000000 : 0xFFFFFFFF;
        }
        return x >= 400 && x < 680 ? 0xFFC8C8C8 : 0xFF5A5A5A;
    }

    /** Fills the bitmap with the picture's area src, scaled to it, as the camera shows it. */
    public static void film(Rect src, Bitmap dest, int offsetX, int offsetY) {
        int w = dest.getWidth(), h = dest.getHeight();
        int[] pixels = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                pixels[j * w + i] = pixel(src.left - offsetX + (i + 0.5) * src.width() / w,
                        src.top - offsetY + (j + 0.5) * src.height() / h);
            }
        }
        dest.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** The picture's area as a bitmap of the area's size. */
    public static Bitmap picture(Rect area) {
        Bitmap bitmap = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
        film(area, bitmap, 0, 0);
        return bitmap;
    }

    @Implements(PixelCopy.class)
    public static class CameraPixelCopy {
        @Implementation
        protected static void request(Surface source, Rect srcRect, Bitmap dest,
                                      PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
            film(srcRect, dest, 0, 0);
            handler.post(() -> listener.onPixelCopyFinished(PixelCopy.SUCCESS));
        }

        @Implementation
        protected static void request(Window source, Rect srcRect, Bitmap dest,
                                      PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
            int[] location = new int[2];
            preview.getLocationInWindow(location);
            film(srcRect, dest, location[0], location[1]);
            windowFrame = dest;
            handler.post(() -> listener.onPixelCopyFinished(PixelCopy.SUCCESS));
        }
    }

    /** The recorder's persistent input surface, which Robolectric's MediaCodec lacks. */
    @Implements(MediaCodec.class)
    public static class PersistentSurfaceCodec extends ShadowMediaCodec {
        @Implementation
        protected static Surface createPersistentInputSurface() throws ReflectiveOperationException {
            java.lang.reflect.Constructor<?> constructor =
                    Class.forName("android.media.MediaCodec$PersistentSurface").getDeclaredConstructor();
            constructor.setAccessible(true);
            return (Surface) constructor.newInstance();
        }
    }

    /** The camera device, with the constrained high-speed session that Robolectric lacks. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class HighSpeedCamera extends ShadowCameraDeviceImpl {
        @Implementation
        protected void createConstrainedHighSpeedCaptureSession(List<Surface> outputs,
                CameraCaptureSession.StateCallback callback, Handler handler) {
            handler.post(() -> callback.onConfigured(session = new Session()));
        }
    }

    /** Repeats its burst every FRAME_MS, completing captures with rising frame numbers. */
    static class Session extends CameraConstrainedHighSpeedCaptureSession {
        volatile boolean repeating;

        @Override
        public List<CaptureRequest> createHighSpeedRequestList(CaptureRequest request) {
            return Collections.singletonList(request);
        }

        @Override
        public int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback callback, Handler handler) {
            repeating = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!repeating) return;
                    TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
                    ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", captures);
                    callback.onCaptureCompleted(Session.this, requests.get(0), result);
                    captures++;
                    handler.postDelayed(this, FRAME_MS);
                }
            }, FRAME_MS);
            return 0;
        }

        @Override
        public void stopRepeating() {
            repeating = false;
        }

        @Override
        public void close() {
            repeating = false;
        }

        @Override public CameraDevice getDevice() { return null; }
        @Override public void prepare(Surface surface) { }
        @Override public void prepare(int maxCount, Surface surface) { }
        @Override public void tearDown(Surface surface) { }
        @Override public void finalizeOutputConfigurations(List<OutputConfiguration> configs) { }
        @Override public int capture(CaptureRequest request, CaptureCallback listener, Handler handler) { return 0; }
        @Override public int captureBurst(List<CaptureRequest> requests, CaptureCallback listener, Handler handler) { return 0; }
        @Override public int setRepeatingRequest(CaptureRequest request, CaptureCallback listener, Handler handler) { return 0; }
        @Override public void abortCaptures() { }
        @Override public boolean isReprocessable() { return false; }
        @Override public Surface getInputSurface() { return null; }
    }

    /**
     * Installs the devices: the device clock set to today, the back camera (1920x1080 high-speed
     * video at [30,120], continuous AF), GPS and network providers with permission, and an
     * accelerometer.
     */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        drop = 0;
        markerShown = true;
        session = null;
        windowFrame = null;
        screen = null;
        backCamera(1920, 1080);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** Back camera "0": high-speed video at width x height and [30,120], continuous AF. */
    public static void backCamera(int width, int height) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                new int[]{CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                new StreamConfiguration[]{new StreamConfiguration(ImageFormat.PRIVATE, 1920, 1080, false),
                        new StreamConfiguration(ImageFormat.YUV_420_888, 1920, 1080, false)},
                new StreamConfigurationDuration[0], new StreamConfigurationDuration[0], null, null, null,
                null, null, null, null, null, null, null, null, null,
                new HighSpeedVideoConfiguration[]{new HighSpeedVideoConfiguration(width, height, 30, 120, 4)}, null, false));
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    /** The phone held upright and level: gravity along its y axis. */
    public static void level() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{0, 9.8f, 0}).build());
    }

    /** A fix from the given provider. */
    public static void fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
    }

    /** Starts the camera screen from the intent MainActivity started, as Android would. */
    public static ActivityController<CameraActivity> open(Intent intent) {
        return show(Robolectric.buildActivity(CameraActivity.class, intent).setup());
    }

    /**
     * The started or resumed camera screen's newest preview surface becomes available, the
     * camera's burst starts repeating, and the screen has finished starting: it is locating.
     */
    public static ActivityController<CameraActivity> show(ActivityController<CameraActivity> controller) {
        screen = controller.get();
        preview = find(screen.getWindow().getDecorView());
        SurfaceTexture texture = new SurfaceTexture(0);
        session = null;
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1920);
        for (int wait = 0; (session == null || !session.repeating) && wait < 3000; wait++) {
            sleep(1);
        }
        LocationManager locations = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        for (int wait = 0; shadowOf(locations).getLocationUpdateListeners().isEmpty() && wait < 3000; wait++) {
            sleep(1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** One hammer blow: the pile is driven 10 px, springs back 1 px, then rests for the given frames. */
    public static void blow(int restFrames) {
        double base = drop;
        for (double step : new double[]{6, 10, 9}) {
            drop = base + step;
            run(1);
        }
        run(restFrames);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static TextureView find(View view) {
        if (view instanceof TextureView) return (TextureView) view;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                TextureView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Lets the camera run for the given number of frames: the display draws the screen when a view
     * asks for it, the clock moves one frame period, and each step waits until the camera has
     * delivered that frame and a measuring worker has taken the frame copied from the window.
     */
    public static void run(int frames) {
        for (int i = 0; i < frames; i++) {
            if (screen != null && screen.getWindow().getDecorView().isDirty()) {
                screen.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
            }
            long target = captures + 1;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            for (int wait = 0; (captures < target || windowFrame != null && !windowFrame.isRecycled()) && wait < 2000; wait++) {
                sleep(1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

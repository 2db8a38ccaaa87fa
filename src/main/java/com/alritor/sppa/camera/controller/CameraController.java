/*
 * Coordinates one camera session. init builds the preview, recorder, measurement, high-speed
 * camera and overlay controllers, all sharing one ControllerListener, and startPreview wires the
 * preview surfaces into the measurement and high-speed controllers on a background thread. State
 * reports then arrive at onStateChanged, which records the state, maps it to calls on
 * CameraActivity or MainActivity, and finally hands it to the measurement controller. A
 * single-permit semaphore, released on PREVIEW and CAMERA, paces startPreview. GPS fixes go to
 * AppConfig.lastLocation, and orientation readings move the overlay focus and feed the measured
 * tilt.
 */
package com.alritor.sppa.camera.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.view.TextureView;
import android.view.View;

import com.alritor.sppa.camera.CameraActivity;
import com.alritor.sppa.camera.MainActivity;
import com.alritor.sppa.camera.highspeed.HighSpeedCameraController;
import com.alritor.sppa.camera.layout.PreviewOverlay;
import com.alritor.sppa.camera.measure.MeasureController;
import com.alritor.sppa.camera.preview.PreviewManager;
import com.alritor.sppa.camera.recording.ScreenRecorder;
import com.alritor.sppa.camera.model.Measurement;
import com.alritor.sppa.camera.location.GpsManager;
import com.alritor.sppa.camera.location.LocationCallback;
import com.alritor.sppa.camera.guide.OrientationListener;
import com.alritor.sppa.camera.guide.OrientationTracker;
import com.alritor.sppa.camera.util.AppConfig;
import com.alritor.sppa.camera.util.CommonUtils;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Owns the preview, recorder, high-speed camera, measurement and overlay controllers. init() must
 * run before startPreview. stop() drops the high-speed camera, measure and overlay controllers, so
 * init() is needed again after it.
 */
public class CameraController {
    private MeasureController measureController;
    private ScreenRecorder screenRecorder;
    private PreviewManager textureController;
    private PreviewOverlay overlayController;
    private HighSpeedCameraController highSpeedController;
    private OrientationTracker sensorTracker;
    private GpsManager locationTracker;
    private Context context;
    private Activity activity;
    private MeasureState state;
    protected AlertDialog gpsDialog;
    private CameraActivity cameraActivity;
    /**
     * Starts with one permit. startPreview takes one on the calling thread and one more in its
     * background task, and only PREVIEW and CAMERA in onStateChanged give permits back.
     */
    private Semaphore semaphore = new Semaphore(1);

    /**
     * Levels passed to CameraActivity. onStateChanged maps only IDLE, IMAGE and POINT, so ACTIVE
     * is never sent from here.
     */
    public enum GuideLevel {
        GUIDE_LEVEL_IDLE,
        GUIDE_LEVEL_ACTIVE,
        GUIDE_LEVEL_IMAGE,
        GUIDE_LEVEL_POINT
    }

    /**
     * States with no switch case in onStateChanged, such as PRECHECK_START, STOP or DEBUG, reach
     * only the tracking check and measureController.handleState.
     */
    public enum MeasureState {
        PREVIEW, CAMERA, ERROR, GUIDE_LEVEL_IDLE, GUIDE_LEVEL_ACTIVE, GUIDE_LEVEL_IMAGE, GUIDE_LEVEL_POINT, GUIDE_LEVEL_DISP, PREPARE, MEASURE, CLOSING, RESULT, PRECHECK_START, PRECHECK_END, STOP, DEBUG
    }

    /**
     * One listener is shared by every sub-controller built in init. It forwards torch, text and
     * status to CameraActivity, feature points to the overlay, and resets to measureController.
     */
    private ControllerListener callback = new ControllerListener() {
        @Override
        public void setTorch(boolean enable) {
            cameraActivity.sendEnableMessage(enable);
        }

        @Override
        public void showMessage(String txt, boolean click) {
            cameraActivity.updateState(txt, click);
        }

        @Override
        public void onReset() {
            measureController.tick();
        }

        @Override
        public void setPath(String path) {
            CameraController.this.path = path;
        }

        // The new state is stored before it is dispatched. Every state, including ones not in the
        // switch, ends in measureController.handleState, so measureController must still exist
        // (it is null after stop).
        @Override
        public void onStateChanged(MeasureState state) {
            CameraController.this.state = state;
            {
                switch (CameraController.this.state) {
                    case PREVIEW:
                    case CAMERA:
                        // Returns a permit so the background acquire in startPreview can proceed.
                        // Each such state adds one, so repeats can raise the count above one.
                        semaphore.release();
                        break;
                    case ERROR:
                        cameraActivity.handleControllerState(MeasureState.ERROR);
                        break;
                    case PRECHECK_END:
                        cameraActivity.handleControllerState(MeasureState.PRECHECK_END);
                        // Shows the GPS dialog and stops GPS, then clears the overlay and drops
                        // it, so overlayController stays null until the next init.
                        showGpsDialog();
                        releaseOverlay();
                        break;
                    case MEASURE:
                        // The high-speed controller is given a frame-rate value of 0 before the
                        // activity switches to MEASURE.
                        highSpeedController.onFrameRateChanged(0);
                        cameraActivity.handleControllerState(MeasureState.MEASURE);
                        break;
                    case PREPARE:
                        System.out.println(">>>>>>>>>>> PREPARE");
                        cameraActivity.handleControllerState(MeasureState.PREPARE);
                        break;
                    case CLOSING:
                        cameraActivity.handleControllerState(MeasureState.STOP);
                        break;
                    case RESULT:
                        System.out.println(">>>>>>>> MainActivity.finishDriv()");
                        // Reads the measurement result and sends it to Dart as finishDriv, so
                        // measureController must still exist when RESULT arrives.
                        MainActivity.notifyFinishDriv(getMeasureResult());
                        break;
                    case GUIDE_LEVEL_IDLE:
                        cameraActivity.updateGuideLevel(GuideLevel.GUIDE_LEVEL_IDLE);
                        break;
                    case GUIDE_LEVEL_IMAGE:
                        cameraActivity.updateGuideLevel(GuideLevel.GUIDE_LEVEL_IMAGE);
                        break;
                    case GUIDE_LEVEL_POINT:
                        cameraActivity.updateGuideLevel(GuideLevel.GUIDE_LEVEL_POINT);
                        break;
                }
                // only an error or the start of the precheck stops tracking and focus
                if (state == MeasureState.ERROR || state == MeasureState.PRECHECK_START) {
                    if (sensorTracker != null)
                        sensorTracker.stopTracking();
                    if (overlayController != null)
                        overlayController.clearFocus();
                }
                measureController.handleState(state);
            }
        }

        @Override
        public void onSamples(ArrayList<app.model.FeaturePoint> points) {
            overlayController.setFeaturePoints(points);
        }

        @Override
        public void showTitle(String txt) {
            cameraActivity.sendInfoMessage(txt);
        }

        @Override
        public void showStatus(String txt) {
            cameraActivity.sendProgressMessage(txt);
        }
    };


    private LocationCallback locationListener = new LocationCallback() {
        @Override
        public void onLocation(Location location) {
            if (location != null)
                AppConfig.lastLocation = location;
        }

        @Override
        public void onGpsState(int lastGpsState, double[] position) {
            // gpsDialog is created only by showGpsDialog, so there is none when GPS stops before
            // PRECHECK_END.
            if (lastGpsState == 1 && gpsDialog != null) {
                // Only state 1 dismisses the dialog, and only while it is still on screen.
                if (gpsDialog.isShowing())
                    gpsDialog.dismiss();
            }
        }
    };

    /**
     * Set through the listener's setPath; it stays null until that is called.
     */
    String path;
    private OrientationListener orientationListener = new OrientationListener() {
        @Override
        public void onOrientation(double azimuth, double distance) {
            // Needs both overlayController and measureController; stop halts the tracker before
            // clearing them.
            overlayController.updateFocus(azimuth, distance);
            measureController.onTiltChanged(distance);
        }
    };


    public CameraController(Activity activity, Context context, CameraActivity cameraActivity) {
        this.activity = activity;
        this.context = context;
        this.state = MeasureState.PREPARE;
        this.cameraActivity = cameraActivity;
    }

    /**
     * The null check makes repeat calls harmless, since the first call already dropped the
     * overlay.
     */
    private void releaseOverlay() {
        if (overlayController != null) {
            overlayController.clear();
            overlayController = null;
        }
    }

    private void showGpsDialog() {
        // Each call builds a new dialog and keeps only the latest in gpsDialog, which onGpsState
        // dismisses on state 1.
        gpsDialog = CommonUtils.createProgressDialog(this.context, "GPS 해제중.");
        if (!gpsDialog.isShowing())
            gpsDialog.show();

        if (locationTracker != null)
            locationTracker.stopGps();
    }

    private void startLocation() {
        // Each call replaces the reference, so stop and showGpsDialog reach only the newest
        // GpsManager; startSensor does the same for the tracker.
        locationTracker = new GpsManager(context, locationListener);
        locationTracker.startGps();
    }

    private void startSensor() {
        sensorTracker = new OrientationTracker(context, orientationListener);
        sensorTracker.startTracking();
    }

    /**
     * Sensors and GPS stop first. The measure controller gets CLOSING directly, not through
     * onStateChanged, so the activity is not notified. The camera is set to CLOSING before
     * release. The texture, recorder and GPS objects are not cleared.
     */
    public void stop() {
        System.out.println("!!!!!!!!!!!! controller = stop()");
        // Trackers stop first so their callbacks no longer touch the controllers nulled at the
        // end.
        if (sensorTracker != null)
            sensorTracker.stopTracking();
        if (locationTracker != null)
            locationTracker.stopGps();

        if (measureController != null)
            measureController.handleState(MeasureState.CLOSING);

        if (screenRecorder != null)
            screenRecorder.releaseRecorder();

        if (highSpeedController != null) {
            highSpeedController.setState(HighSpeedCameraController.PreviewState.CLOSING);
            highSpeedController.release();
        }

        if (overlayController != null)
            overlayController.reset();

        highSpeedController = null;
        measureController = null;
        overlayController = null;
    }

    /**
     * Builds fresh instances on every call and resets state to PREPARE without notifying anyone;
     * startPreview reads surfaces from the texture and recorder made here.
     */
    public void init() {
        textureController = new PreviewManager(context, callback);
        screenRecorder = new ScreenRecorder(context, callback);
        measureController = new MeasureController(activity, context, callback);
        highSpeedController = new HighSpeedCameraController(context, callback);
        overlayController = new PreviewOverlay(activity, context, callback);
        state = MeasureState.PREPARE;
    }

    /**
     * Sends DEBUG straight to the measure controller, bypassing onStateChanged, so neither the
     * stored state nor the activity changes.
     */
    public void setDebug() {
        measureController.handleState(MeasureState.DEBUG);
    }

    public String getPath() {
        return this.path;
    }
    public TextureView getTextureView() {
        return textureController.getTextureView();
    }

    /**
     * Index 0 of the overlay views, while getSecondView takes index 1, so the overlay must still
     * exist and provide at least two views.
     */
    public View getFirstView() {
        return overlayController.getViews()[0];
    }

    public Measurement getMeasureResult() {
        return measureController.getResult();
    }

    public View getSecondView() {
        return overlayController.getViews()[1];
    }

    public MeasureState getState() {
        return this.state;
    }

    /**
     * Uses the same dispatch as sub-controller reports, so passing PREVIEW or CAMERA here also
     * releases a semaphore permit.
     */
    public void setState(MeasureState newState) {
        // 현재 state 와 관계없이 전달된 state 값으로 변경한다
        callback.onStateChanged(newState);
    }

    public void startPreview() {
        try {
            // The first wait blocks the calling thread for up to 3 seconds; if no permit frees up,
            // the call returns and nothing starts.
            if (!semaphore.tryAcquire(3000, TimeUnit.MILLISECONDS))
                return;
            // AsyncTask runs onPreExecute and onPostExecute on the main thread and doInBackground
            // on a worker, so the activity sees PREVIEW before any surface wiring and the view
            // work comes after it.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    try {
                        // Succeeds only after a PREVIEW or CAMERA state returns a permit. On
                        // timeout the wiring is skipped, but onPostExecute still runs.
                        if (!semaphore.tryAcquire(3000, TimeUnit.MILLISECONDS))
                            return null;

                        // 데이터 컨트롤러에 설정
                        measureController.setWindow(textureController.getWindow(), textureController.getWindowLocation());
                        measureController.setSurface(textureController.getSurface());
                        // 미리보기를 위한 카메라 동작
                        highSpeedController.setPreviewSurface(textureController.getSurface(), screenRecorder.getSurface());
                        highSpeedController.start();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPreExecute() {
                    cameraActivity.handleControllerState(MeasureState.PREVIEW);
                    super.onPreExecute();
                }

                protected void onProgressUpdate(Object[] progress) {
                    super.onProgressUpdate(progress);
                }

                protected void onPostExecute(Object result) {

                    // lastSavedName picks the extra steps: start adds no overlay views, set also
                    // starts orientation tracking, and ready resets to the precheck, while GPS
                    // starts in every case. Example: set adds the views, starts GPS and starts the
                    // sensor.
                    measureController.start();
                    if (!AppConfig.lastSavedName.equals("start")) {
                        for (View v : overlayController.getViews())
                            cameraActivity.addView(v);
                    }
                    startLocation();
                    if (AppConfig.lastSavedName.equals("set"))
                        startSensor();
                    super.onPostExecute(result);
                    if (AppConfig.lastSavedName.equals("ready"))
                        cameraActivity.resetToPrecheck();
                }
            }.execute();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

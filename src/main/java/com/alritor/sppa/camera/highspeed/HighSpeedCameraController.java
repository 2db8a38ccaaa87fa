/*
 * Drives the first back-facing camera through a constrained high-speed capture session that
 * repeats a burst of preview requests into one surface. The constructor runs initCamera, which
 * checks the AF mode, the size and the fps range against AppConfig and reports each failure
 * through the listener's setPath and onStateChanged(ERROR). start() opens the device on a
 * background handler thread. onOpened builds the request, createCaptureRequest creates the
 * session, and onConfigured starts the repeating burst, so setPreviewSurface must be called before
 * start. A one-permit semaphore orders opening against closing, and callbacks return early while
 * the state is CLOSING.
 */
package com.alritor.sppa.camera.highspeed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.alritor.sppa.camera.controller.CameraController.MeasureState;
import com.alritor.sppa.camera.controller.ControllerListener;
import com.alritor.sppa.camera.util.AppConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class HighSpeedCameraController {
    private String cameraId;
    private CameraCharacteristics cameraCharacteristics;
    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CaptureRequest.Builder captureRequestBuilder;
    /**
     * Set only in onConfigured, so it stays null until the session is configured; stopPreview and
     * closeCamera check for null before using it.
     */
    private CameraConstrainedHighSpeedCaptureSession captureSession;
    private Context context;
    private ControllerListener callback;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    /**
     * One permit, taken by openCamera and given back by whichever device callback fires;
     * closeCamera also takes it, so it waits until an open in progress has stored cameraDevice.
     */
    private Semaphore cameraLock = new Semaphore(1);
    /**
     * Read by the device and session callbacks on the background thread; setState is synchronized
     * but getState is not.
     */
    private PreviewState state = PreviewState.IDLE;
    private Surface previewSurface;
    private Timer elapsedTimerThread;

    /**
     * Runs on backgroundHandler, because that handler is passed to setRepeatingBurst.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        // Highest frame number seen so far; a result numbered below it is dropped, so after frame
        // 10 a late frame 9 returns without counting.
        private long lastFrameNumber = 0;

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            if (result.getFrameNumber() < lastFrameNumber) {
                return;
            }
            lastFrameNumber = result.getFrameNumber();
            ++frameCount;
            // This changes only the builder, so it affects requests built later, not the burst
            // list that startRepeating already built and repeats.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            // Fires once for every frame that passes the ordering check.
            callback.onReset();
        }
    };

    public HighSpeedCameraController(Context context, ControllerListener callback) {
        this.context = context;
        this.callback = callback;
        initCamera();
    }
    public void onFrameRateChanged(int frameRate) {
    }
    private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

    /**
     * quitSafely lets queued messages finish and join waits for the thread to end; the references
     * are cleared only if join is not interrupted.
     */
    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops only the repeating burst; the session itself is closed later in closeCamera.
     */
    private void stopPreview() {
        try {
            if (captureSession != null) {
                captureSession.stopRepeating();
            }
        } catch (CameraAccessException e) {
            reportError("Fail to stop preview.");
        }
    }

    private float elapsedSeconds;
    private int frameCount = 0;
    /**
     * startTime is fixed when the controller is constructed, not when the task is scheduled, so
     * the elapsed time includes the time before the camera opened. For example, 2500 ms gives
     * elapsedSeconds 2.5.
     */
    TimerTask elapsedTimer = new TimerTask() {
        long startTime = System.currentTimeMillis();

        @Override
        public void run() {
            long passedTime = System.currentTimeMillis() - startTime;
            float result = passedTime / 1000.f;
            elapsedSeconds = result;
            Date passedDate = new Date(passedTime);
            timeFormat.format(passedDate);
        }
    };

    /**
     * Takes the first camera whose LENS_FACING is BACK; configurationMap is read only from that
     * camera, and each check below that returns leaves the later checks unrun.
     */
    private void initCamera() {
        try {
            cameraId = null;
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            StreamConfigurationMap configurationMap = null;
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                CameraCharacteristics.Key<Integer> key = CameraCharacteristics.LENS_FACING;
                int facing = characteristics.get(key);
                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                    configurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    break;
                }
            }
            if (null == cameraId) {
                reportError("No back-facing camera exist.");
                return;
            }

            // A missing continuous-picture AF mode is reported, but the method does not return and
            // goes on to the size check.
            int[] afmodes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (!containsMode(afmodes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                reportError("Required AF mode is not supported.");
            }

            boolean mIsSizeFound = false;
            // The width argument is pictureHeight, and Size.equals compares width and height in
            // order, so a supported 1280x720 does not match a required 720x1280.
            Size requiredSize = new Size(AppConfig.pictureHeight, AppConfig.pictureWidth);
            Size[] supportedSizes = configurationMap.getHighSpeedVideoSizes();
            // The loop keeps going after a match; only the flag is used afterwards.
            for (Size mSize : supportedSizes) {
                if (mSize.equals(requiredSize)) {
                    mIsSizeFound = true;
                }
            }
            if (!mIsSizeFound) {
                reportError("Required resoulution is not supported.");
                return;
            }

            boolean mIsFpsFound = false;
            // Range.equals compares both bounds, so a supported [30,120] does not match a required
            // [120,120].
            Range<Integer>[] supportedFPSRange = configurationMap.getHighSpeedVideoFpsRanges();
            for (Range<Integer> mRange : supportedFPSRange) {
                if (mRange.equals(AppConfig.fpsRange)) {
                    mIsFpsFound = true;
                }
            }
            if (!mIsFpsFound) {
                reportError("Required fps is not supported.");
                return;
            }

        } catch (CameraAccessException e) {
            reportError("Required featurese is not supported");
        }
    }

    /**
     * The session is closed before the device it belongs to, and each reference is cleared so a
     * repeat call skips what is already closed.
     */
    private void closeCamera() {
        try {
            cameraLock.acquire();
            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            cameraManager = null;
        } catch (InterruptedException e) {
            Log.e("ContentValues", "Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraLock.release();
        }
    }

    /**
     * Linear scan of the array, which must be non-null.
     */
    private boolean containsMode(int[] array, int mode) {
        for (int v : array) {
            if (v == mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * A high-speed session takes only request lists made by createHighSpeedRequestList from one
     * built request; setRepeatingBurst then repeats that list with results on backgroundHandler.
     */
    private void startRepeating() {
        try {
            List mSessionRequests = new ArrayList();
            List<CaptureRequest> requestList = captureSession.createHighSpeedRequestList(captureRequestBuilder.build());
            captureSession.setRepeatingBurst(requestList, captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            reportError("Preview can't start");
        }
    }

    private PreviewState getState() {
        return state;
    }

    /**
     * The handler thread starts before openCamera because the device callbacks are posted to
     * backgroundHandler.
     */
    @SuppressLint({"MissingPermission"})
    private void openCamera() {
        try {
            setState(PreviewState.IDLE);
            startBackgroundThread();
            // Waits at most 3000 ms for the permit.
            if (!cameraLock.tryAcquire(3000, TimeUnit.MILLISECONDS)) {
                reportError("Camera open timeout.");
            }
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                // The permit is released before the state check, so a closing path waiting on the
                // lock can proceed whatever the state.
                public void onDisconnected(CameraDevice camera) {
                    cameraLock.release();
                    if (getState() == PreviewState.CLOSING) {
                        return;
                    }
                    reportError("Camera disconnected.");
                }

                public void onError(CameraDevice camera, int error) {
                    cameraLock.release();
                    if (getState() == PreviewState.CLOSING) {
                        return;
                    }
                    reportError("Error while camera open. " + camera.getId() + "  " + error);
                }

                // The device is stored before the lock is freed, so that a closeCamera waiting
                // for the lock closes it.
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    cameraLock.release();
                    if (getState() == PreviewState.CLOSING) {
                        return;
                    }
                    // The timer runs only after a successful open that is not closing, and ticks
                    // every 1000 ms from the start.
                    elapsedTimerThread = new Timer();
                    elapsedTimerThread.schedule(elapsedTimer, 0, 1000);
                    // Starts the chain request, then session, then repeating burst, all on the
                    // background thread.
                    createCaptureRequest();
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e("ContentValues", "Cannot open the camera.", e);
            reportError("Cannot open the camera.");
        } catch (InterruptedException e2) {
            // An interrupted wait for the lock is rethrown unchecked instead of being reported
            // through the listener.
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e2);
        }
    }

    /**
     * previewSurface must be set before start, because it is the only target. The AE fps range is
     * the same AppConfig.fpsRange that initCamera checked.
     */
    private void createCaptureRequest() {
        try {
            // cameraDevice must already be set, which holds because this runs only from onOpened.
            this.captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            this.captureRequestBuilder.addTarget(previewSurface);
            this.captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, AppConfig.fpsRange);
            this.captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            this.captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            // AE is left unlocked, so exposure keeps adjusting within the target fps range.
            this.captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.valueOf(false));
            this.captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, Float.valueOf(0.0f));
            this.captureRequestBuilder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_OFF);
            // The session is created only after the builder is ready, because onConfigured builds
            // from it at once.
            createCaptureSession();
        } catch (CameraAccessException e) {
            e.printStackTrace();
            reportError("Fail to create capture request.");
        }
    }

    /**
     * A daemon thread does not keep the process alive; the handler is bound to its looper, so the
     * thread must be started first.
     */
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("Background Camera Thread");
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * The message goes to setPath before the ERROR state is sent, so a listener handling the state
     * change can already read it; it may be called from the background thread.
     */
    public void reportError(String message) {
        callback.setPath(message);
        callback.onStateChanged(MeasureState.ERROR);
    }

    public void createCaptureSession() {
        // The single surface must be non-null and must be the same surface added as the request
        // target.
        List<Surface> list = Arrays.asList(previewSurface);
        try {
            cameraDevice.createConstrainedHighSpeedCaptureSession(list, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    if (getState() == PreviewState.CLOSING) {
                        return;
                    }
                    reportError("Fail to create camera capture session.");
                }

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    if (getState() == PreviewState.CLOSING) {
                        return;
                    }
                    // Returns without starting the burst when initCamera found no back-facing
                    // camera.
                    if (cameraId == null) {
                        return;
                    }
                    // The cast holds because this callback belongs to
                    // createConstrainedHighSpeedCaptureSession.
                    captureSession = (CameraConstrainedHighSpeedCaptureSession) session;
                    startRepeating();
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            reportError("Fail to create camera capture session.");
        }
    }

    public synchronized void setState(PreviewState state) {
        this.state = state;
    }

    public enum PreviewState {
        IDLE,
        PREPARATION,
        MEASURE,
        CLOSING
    }
    /**
     * Stores the surface that becomes the only target of both the request and the session; it must
     * be called before start.
     */
    public void setPreviewSurface(Surface previewSurface, Surface recordingSurface) {
        this.previewSurface = previewSurface;
    }

    public void start() {
        openCamera();
    }

    /**
     * Stops the timer first, then the repeating burst, then the session and device, and ends the
     * handler thread last, after the device it serves is closed.
     */
    public void release() {
        elapsedTimer.cancel();
        if (elapsedTimerThread != null)
            elapsedTimerThread.cancel();
        stopPreview();
        closeCamera();
        stopBackgroundThread();
    }
}

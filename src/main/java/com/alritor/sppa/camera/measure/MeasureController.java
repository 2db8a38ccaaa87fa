/*
 * Runs a camera measurement session in stages, driven by handleState and by an external tick()
 * loop. Preparation copies small cropped frames to detect markers, and switches the torch when
 * both tilt and marker level pass. The precheck copies 30 full preview frames to find corner
 * points and stores a crop rectangle in AppConfig.sessionValues, then copies 30 more to find
 * common points. Measuring reads those session values back, feeds window crops through a shared
 * queue to four FrameProcessor threads, and reports progress each second. Stopping waits for the
 * queue to drain, zips any saved error images, then turns the time-ordered values into a
 * Measurement.
 */
package com.alritor.sppa.camera.measure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.Window;
import android.widget.Toast;

import com.alritor.sppa.camera.MainActivity;
import com.alritor.sppa.camera.R;
import com.alritor.sppa.camera.controller.CameraController;
import com.alritor.sppa.camera.controller.ControllerListener;
import com.alritor.sppa.camera.model.Measurement;
import com.alritor.sppa.camera.util.AppConfig;
import com.alritor.sppa.camera.util.CommonUtils;
import com.alritor.sppa.camera.util.ZipUtils;

import app.vision.core.DeltaAnalyzer;
import app.model.FeaturePoint;
import app.marker.MarkerDetector;
import app.signal.SignalAnalyzer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

// 측정 관련 메니저
public class MeasureController {

    /**
     * Key into the AppConfig config and cache maps; its value is compared with the three TYPE
     * strings, where TYPE_3 switches measuring copies to a fixed-rate timer and each type chooses
     * an AppConfig mode in computeResult.
     */
    private static String HAMM_TYPE_KEY = "hamm_type";
    private static String TYPE_1 = "낙하식";
    private static String TYPE_2 = "보조항";
    private static String TYPE_3 = "유압식";

    /**
     * Full preview size used for the precheck copies in captureGuideImage and captureImage.
     */
    private Size previewSize = new Size(AppConfig.previewWidth, AppConfig.previewHeight);

    private ControllerListener uiListener;
    private Activity activity;
    private Context context;
    private ErrorImageSaver errorSaver;
    /**
     * Created in startMeasure; every worker shares pendingBitmaps, timedValues, valueList and the
     * same errorSaver.
     */
    private FrameProcessor[] workerThreads;
    /**
     * Corner detection result: index 0 is used as the crop origin and index 1 as the crop width
     * and height; it is also passed to findCommonPoints.
     */
    private FeaturePoint[] featurePoints;

    private MarkerDetector guideAnalyzer;
    private Handler mainHandler;
    private DeltaAnalyzer deltaAnalyzer;
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;

    private Surface surface;

    protected AlertDialog progressDialog;
    private Measurement measurement;
    /**
     * tiltValues receives the time-ordered samples and is appended to, not reset, by
     * computeResult; valueList is handed to the workers and read in slices by sampleTimerTask
     * under its own lock.
     */
    private ArrayList<Float> resultValues, tiltValues = new ArrayList<>(), valueList = new ArrayList<>();
    /**
     * Values keyed by a long, written by the workers; its size sets the slice end in
     * sampleTimerTask, and a TreeMap copy orders it in computeResult.
     */
    private Map<Long, Float> timedValues = new HashMap<>();

    /**
     * Frames copied from the window: the copy callback adds under this queue's lock, the workers
     * take them, and stopBackgroundThread waits for it to empty.
     */
    private Queue<Bitmap> pendingBitmaps;
    private Rect cropRect = null;
    private Window window;
    /**
     * x and y added to the detected corner coordinates, so that cropRect is in window coordinates
     * for PixelCopy from the window.
     */
    private int[] windowOffset;

    private long startTime = 0;
    /**
     * guideFrameCount and pointFrameCount cap how many frames the precheck and preparation stages
     * collect before analysing them.
     */
    private int errorCount, guideFrameCount = 30, pointFrameCount = 10;
    int imageFrameCount = 30;
    /**
     * Set by the first stop(), so later calls return at once and the drain and result steps run a
     * single time.
     */
    private boolean finishing = false;
    private float elapsedSeconds;
    /**
     * Counts only successful window copies during measuring; it is the denominator of the error
     * ratio and an input to the score.
     */
    private int copyCount = 0;

    private ArrayList<Bitmap> precheckBitmaps;
    /**
     * sampleTimer fires every second; guideTimer is created only for TYPE_3.
     */
    private Timer sampleTimer, guideTimer;

    private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    private long lastCaptureTime = 0;

    /**
     * Flags polled by tick(): guideCapturing drives measuring copies, prepareCapturing the marker
     * stage, and guideLevelPending and imageCapturePending the two precheck batches.
     */
    private boolean guideCapturing = false,
            guideLevelPending = false,
            imageCapturePending = false,
            prepareCapturing = false;

    /**
     * True while a batch of pointFrameCount marker frames is being collected; capturePoint arms it
     * at most once per second.
     */
    private boolean pointCapturing = false;

    /**
     * levelOk comes from marker detection and tiltOk from onTiltChanged; lastLevelState is the
     * torch state last sent, so updateLevelState reports only changes.
     */
    private boolean levelOk = false, tiltOk = false, lastLevelState = false;

    private ArrayList<Bitmap> prepareBitmaps;

    // 점수
    private int score = 0;
    /**
     * Crop size stored by captureGuideImage and read back in startMeasure; it sizes the bitmaps in
     * requestPixelCopy.
     */
    private int cropWidth = 0, cropHeight = 0;

    /**
     * Index in valueList up to which values have already been sent; only sampleTimerTask advances
     * it.
     */
    int processedIndex = 0;
    /**
     * Runs once per second on the Timer thread. It shows elapsed time as mm:ss and errors over
     * copies; for example, 3 errors in 120 copies shows 3/120 (2). It then forwards the unsent
     * slice of valueList to the activity on the main thread.
     */
    TimerTask sampleTimerTask = new TimerTask() {
        @Override
        public void run() {
            elapsedSeconds = ((System.currentTimeMillis() - startTime) / 1000.0F);
            long elapsedMillis = System.currentTimeMillis() - startTime;
            String titleText = timeFormat.format(new Date(elapsedMillis));
            errorCount = errorSaver.getErrorCount();
            int progress = (int) ((errorCount / (float) copyCount) * 100);
            String statusText = errorCount + "/" + copyCount + " (" + Integer.toString(progress) + ")";

            uiListener.showTitle(titleText);
            uiListener.showStatus(statusText);

            if (timedValues.size() > 0) {

                // The slice ends, exclusively, one below the number of timed values; for example,
                // 51 entries with processedIndex 20 sends valueList[20..49] and sets
                // processedIndex to 50.
                int currentIdx = timedValues.size() - 1;
                List<Float> copiedList;

                synchronized (valueList) {
                    // A copy is taken, rather than the live subList view, because the list keeps
                    // changing after the lock is released and the post runs later.
                    copiedList = new ArrayList<Float>(valueList.subList(processedIndex, currentIdx));
                    processedIndex = currentIdx;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.sendFrameData(copiedList);
                    }
                });
            }
        }
    };
    /**
     * Fixed-rate source of window copies for TYPE_3, scheduled every 17 ms, which is about 58
     * requests per second.
     */
    TimerTask guideTimerTask = new TimerTask() {
        @Override
        public void run() {
            requestPixelCopy();
        }
    };
    /**
     * Listener for the preview copies; it ignores the result, so the bitmaps added after each
     * request are not tied to copy completion.
     */
    PixelCopy.OnPixelCopyFinishedListener pixelCopyListener = new PixelCopy.OnPixelCopyFinishedListener() {
        @Override
        public void onPixelCopyFinished(int copyResult) {

        }
    };

    /**
     * Only sets up handlers and analyzers; the capture steps later use the surface and window
     * passed in through setSurface and setWindow.
     */
    public MeasureController(Activity activity, Context context, ControllerListener uiListener) {

        this.activity = activity;
        this.context = context;
        this.uiListener = uiListener;

        mainHandler = new Handler(Looper.getMainLooper());
        guideAnalyzer = new MarkerDetector();

        // This instance is put into sessionValues as gmxDelta after a successful crop, and
        // startMeasure reads it back from there.
        deltaAnalyzer = new DeltaAnalyzer();
    }

    // 백그라운드 쓰레드 생성
    private void startBackgroundThread() {
        // PixelCopy callbacks run on this thread. start() creates it before PREPARE issues any
        // copy request.
        backgroundThread = new HandlerThread("Background Thread2");
        // Daemon, so this thread does not keep the process alive; quitSafely in CLOSING ends it.
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        // PixelCopy results for every copy request are delivered on this looper, so the additions
        // to pendingBitmaps happen on this thread.
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    // 측정시작
    private void startMeasure() {

        // The precheck must have stored these entries; cropWidth and cropHeight are unboxed, so a
        // missing entry throws here.
        deltaAnalyzer = (DeltaAnalyzer) AppConfig.sessionValues.get("gmxDelta");
        cropRect = (Rect) AppConfig.sessionValues.get("cropRect");
        cropWidth = (int) AppConfig.sessionValues.get("cropWidth");
        cropHeight = (int) AppConfig.sessionValues.get("cropHeight");
        startTime = System.currentTimeMillis();
        // A fresh queue for each measurement, shared by reference between the copy callback and
        // all workers.
        pendingBitmaps = new LinkedList<Bitmap>();

        workerThreads = new FrameProcessor[4];
        errorSaver = new ErrorImageSaver(activity, context);
        // Started before the workers that receive it; its getErrorCount feeds both the per-second
        // status and the final error rate.
        errorSaver.start();

        for (int i = 0; i < workerThreads.length; i++) {
            workerThreads[i] = new FrameProcessor(startTime, pendingBitmaps, deltaAnalyzer, errorSaver, timedValues, valueList);
            workerThreads[i].setDaemon(true);
            workerThreads[i].setRegion(cropRect);
            workerThreads[i].start();

        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.sendStartDriv();
            }
        });

        sampleTimer = new Timer();
        // First run immediately, then every 1000 ms.
        sampleTimer.schedule(sampleTimerTask, 0, 1000);

        // TYPE_3 gets copies at a fixed 17 ms period from guideTimer; the other types copy once
        // per tick() through guideCapturing.
        if (AppConfig.configValues.get(HAMM_TYPE_KEY).toString().equals(TYPE_3)) {
            guideTimer = new Timer();
            guideTimer.schedule(guideTimerTask, 0, 17);
        } else {
            guideCapturing = true;
        }
    }

    // 백그라운드 쓰레드 종료
    private void stopBackgroundThread() {

        if (backgroundThread != null) {
            // Waits up to 60000 ms for the workers to empty pendingBitmaps; the loop polls without
            // sleeping.
            long start = 0, timeout = 60000;
            boolean pending = true;

            try {
                start = System.currentTimeMillis();
                // 대기 중인 프레임이 모두 처리될 때까지 최대 timeout 동안 대기
                while (!pendingBitmaps.isEmpty()) {
                    if ((System.currentTimeMillis() - start) >= timeout) {
                        pending = false;
                        Log.d("TesterController", "stopBackgroundThread: break");
                        break;
                    }
                }

                // Only a fully drained queue leads to a result; a timeout shows the failure
                // message instead, and computeResult is not reached.
                if (pending) {

                    // 사진저장때 사용할 경로정의
                    String resultPath = context.getDataDir() + "/" + AppConfig.zipDir;
                    String imagesPath = context.getDataDir() + "/" + AppConfig.imagesDir;

                    System.out.println("*** makeZip");
                    // The result is produced asynchronously: the zip task ends by calling
                    // computeResult.
                    sendResultZip(resultPath, imagesPath);

                } else {
                    showError(CommonUtils.getStringResource(context, R.string.alert_measure_fail_result));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendResultZip(String resultPath, String imagesPath) {
        new AsyncTask<Void, Void, Boolean>() {
            // Set in onPreExecute on the UI thread before doInBackground reads it.
            boolean errorFilesExist = false;

            @Override
            protected Boolean doInBackground(Void... args0) {
                // Stays true when there is nothing to zip, so the result step still runs.
                Boolean result = true;

                if (errorFilesExist) {
                    try {
                        ZipUtils ziputil = new ZipUtils();
                        result = ziputil.zipFolder(imagesPath, resultPath, "images");
                    } catch (Exception ex) {
                        Log.e("SendMail", ex.getMessage(), ex);
                        result = false;
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The images folder is deleted whether or not zipping worked, and computeResult
                // runs in every case.
                if (errorFilesExist) {
                    if (result) {
                        MainActivity.sendErrorImages(resultPath + "/images.zip");
                    } else {
                        Toast toast = Toast.makeText(context, "압축 실패", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                    // 사진 폴더 삭제
                    File img_Path = new File(context.getDataDir(), AppConfig.imagesDir);
                    CommonUtils.deleteRecursive(img_Path);
                }

                computeResult();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = CommonUtils.createProgressDialog(context, "결과 생성");
                progressDialog.show();

                File path = new File(imagesPath);
                // Any entry in the images directory counts as an error file.
                int fileCount = path.list().length;
                if (fileCount < 1) {
                    errorFilesExist = false;
                    System.out.println("*** 에러 파일 미존재");
                } else {
                    System.out.println("*** 에러 파일 존재");
                    errorFilesExist = true;
                }

            }
        }.execute();
    }

    // 틸트와 수평이 모두 맞으면 켜고, 켜진 상태에서 하나라도 어긋나면 끈다
    private void updateLevelState() {
        // Acts only on transitions: off to on when tilt and level both pass, on to off when either
        // fails. For example, with tiltOk true, levelOk false and the torch off, it returns
        // without a call.
        boolean newState;

        if (!lastLevelState && tiltOk && levelOk) {
            newState = true;

        } else if (lastLevelState && !(tiltOk && levelOk)) {
            newState = false;

        } else {
            return;
        }

        lastLevelState = newState;
        uiListener.setTorch(newState);

    }

    private void requestPixelCopy() {
        try {
            // Bitmap sized from the stored crop; cropRect is already in window coordinates because
            // windowOffset was added when it was built.
            Bitmap target = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
            PixelCopy.request(window, cropRect, target, result -> {
                // Only successful copies are counted and queued, so copyCount matches the frames
                // the workers can receive.
                if (result == PixelCopy.SUCCESS) {
                    synchronized (pendingBitmaps) {
                        copyCount++;
                        pendingBitmaps.add(target);
                    }
                }
            }, backgroundHandler);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void computeResult() {

        ArrayList<ArrayList<Float>> segments;

        // Cleared first so that a result from an earlier run is not kept.
        resultValues = null;
        measurement = null;


        double latitude = 0;
        double longitude = 0;
        Location location = AppConfig.lastLocation;
        if (location != null) {
            latitude = location.getLatitude();
            longitude = AppConfig.lastLocation.getLongitude();
        }
        // The location is used once per result, so a later measurement without a fix records 0, 0.
        AppConfig.lastLocation = null;

        synchronized (timedValues) {
            // TreeMap sorts by the long keys, so tiltValues receives the samples in key order
            // rather than in HashMap order.
            Map<Long, Float> sortedMap = new TreeMap<Long, Float>(timedValues);
            Set<Long> keySet = sortedMap.keySet();

            for (Long key : keySet) {
                tiltValues.add(sortedMap.get(key));
            }

        }

        errorCount = errorSaver.getErrorCount();
        // A percentage rounded to two decimals: 7 errors in 300 copies gives 2.333…, and
        // round(233.3) = 233 gives 2.33.
        float errorRate = ((float) errorCount / copyCount) * 100;
        errorRate = (float) (Math.round((errorRate) * 100) / 100.0);

        System.out.println("----------------- " + (float) errorCount + "        " + (float) copyCount + "    " + errorRate);

        // The cached type is the fallback; configValues, when present, overrides it.
        String hammType = AppConfig.cacheValues.get(HAMM_TYPE_KEY).toString();
        if (AppConfig.configValues != null) {
            hammType = AppConfig.configValues.get(HAMM_TYPE_KEY).toString();
        }


        // Maps the type to the analyzer mode; an unmatched type leaves AppConfig.modeNormal as it
        // was.
        if (hammType.equals(TYPE_1)) {
            // 낙하식
            AppConfig.modeNormal = AppConfig.modeOff;

        } else if (hammType.equals(TYPE_3)) {
            // 유압식
            AppConfig.modeNormal = AppConfig.modeAuto;

        } else if (hammType.equals(TYPE_2)) {
            // 보조항
            AppConfig.modeNormal = AppConfig.modeOn;
        }

        System.out.println(">>>>>>> 뭐가 문제일까 ?? " + AppConfig.modeNormal + "    " + score + "    " + tiltValues.size());
        // The score computed at STOP is passed in with the mode; a full analysis yields segments,
        // output and per-segment statistics, and a Measurement flagged true.
        SignalAnalyzer analyzer = new SignalAnalyzer(AppConfig.modeNormal, score);
        try {
            analyzer.process(tiltValues);
            segments = analyzer.getSegments();
            resultValues = analyzer.getOutput();
            ArrayList<Object[]> segmentStats = analyzer.summarizeSegments(segments, resultValues);

            measurement = new Measurement(resultValues, tiltValues, segments, segmentStats, errorRate, score, latitude, longitude, true);

        } catch (Exception e) {
            resultValues = new ArrayList<Float>();
            segments = new ArrayList<ArrayList<Float>>();
            e.printStackTrace();

            // Fallback when the analysis throws: with fewer than 240 samples the values are
            // dropped, and an error state is raised if more than 240 frames were copied; the
            // Measurement is flagged false.
            if (tiltValues.size() < 240) {
                tiltValues.clear();
                if (copyCount > 240) {
                    uiListener.setPath(CommonUtils.getStringResource(context, R.string.alert_fail_graph));
                    uiListener.onStateChanged(CameraController.MeasureState.ERROR);
                }
                measurement = new Measurement(resultValues, tiltValues, errorRate, score, latitude, longitude, false);
            } else {
                // The window runs from size-240 to size-1, end exclusive; for example, 300 samples
                // gives indices 60..298, whose stable level becomes the single output value.
                List<Float> subList = tiltValues.subList(tiltValues.size() - 240, tiltValues.size() - 1);
                ArrayList<Float> resultList = new ArrayList<Float>(subList);

                try {
                    float stableLevel = analyzer.findStableLevel(resultList);
                    resultValues.add(stableLevel);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                measurement = new Measurement(resultValues, tiltValues, errorRate, score, latitude, longitude, false);
            }
        }

        // When recording, RESULT is posted 10 ms later through a Handler on the calling thread's
        // Looper and the progress dialog is left as it is; otherwise the dialog is dismissed and
        // RESULT is sent directly.
        if (AppConfig.isRecording) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    uiListener.onStateChanged(CameraController.MeasureState.RESULT);
                }
            }, 10);

        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            uiListener.onStateChanged(CameraController.MeasureState.RESULT);
        }
    }

    // 측정 상태 컨트롤
    public synchronized void handleState(CameraController.MeasureState state) {

        // The method is synchronized, so state changes from different threads run one at a time;
        // most cases only flip flags or start and stop work that tick(), the timers and the
        // callbacks carry on.
        switch (state) {
            case PREPARE:
                prepareBitmaps = new ArrayList<>();
                // Setting this to now makes capturePoint wait just over a second before collecting
                // its first batch.
                lastCaptureTime = System.currentTimeMillis();

                prepareCapturing = true;
                break;
            case PRECHECK_START:
                // Ends marker polling and starts the 30-frame corner batch on the next tick.
                prepareCapturing = false;
                precheckBitmaps = new ArrayList<>();
                guideLevelPending = true;
                break;
            case MEASURE:
                startMeasure();
                break;
            case STOP:
                // Copying stops before the score and the drain, so no new frames are queued while
                // waiting.
                guideCapturing = false;

                if (AppConfig.configValues.get(HAMM_TYPE_KEY).toString().equals(TYPE_3)) {
                    guideTimerTask.cancel();
                    if (guideTimer != null)
                        guideTimer.cancel();
                }

                if (deltaAnalyzer != null) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    // The score is 0 when nothing was copied or no time elapsed; otherwise
                    // DeltaAnalyzer derives it from the duration and the copy count.
                    if (copyCount == 0 || elapsed == 0) {
                        score = 0;
                    } else {
                        score = deltaAnalyzer.computeScore(elapsed, copyCount);
                    }
                }

                // stop() runs the drain inside this synchronized call, so it blocks for up to 60
                // s.
                stop();

                break;
            case CLOSING:
                // Nulling the task makes a repeated CLOSING skip it; worker and saver threads are
                // interrupted, not joined.
                if (sampleTimerTask != null) {

                    sampleTimerTask.cancel();
                    sampleTimerTask = null;
                }
                if (sampleTimer != null)
                    sampleTimer.cancel();

                if (backgroundThread != null) {
                    backgroundThread.quitSafely();
                }

                if (workerThreads != null) {
                    for (FrameProcessor worker : workerThreads) {
                        worker.interrupt();
                    }
                }

                if (errorSaver != null) {
                    errorSaver.interrupt();
                }

                break;
            case DEBUG:
                // Builds a result straight from the current values without stopping or draining.
                computeResult();
                break;
            default: break;
        }
    }

    public void setSurface(Surface surface) { this.surface = surface; }

    public void setWindow(Window window, int[] windowInfo) {
        this.window = window;
        // Used as the offset added to the detected corner coordinates when cropRect is built.
        this.windowOffset = windowInfo;
    }

    // 외부에서 호출
    public void start() {
        startBackgroundThread();
        // Enters PREPARE straight away; from then on tick() drives the marker stage.
        handleState(CameraController.MeasureState.PREPARE);
    }

    // 외부에서 호출
    public void stop() {
        if (finishing) {
            return;
        }
        finishing = true;

        stopBackgroundThread();
    }

    // 외부에서 호출
    public void tick() {
        // Steps run in this order; an exception in any step is printed and skips only the
        // remaining steps of this tick.
        try {
            if (guideCapturing) { requestPixelCopy(); }
            if (prepareCapturing) { capturePoint(); }
            if (guideLevelPending) {
                // GUIDE_LEVEL_IDLE is reported on every tick while the corner batch is pending,
                // not just once.
                uiListener.onStateChanged(CameraController.MeasureState.GUIDE_LEVEL_IDLE);
                captureGuideImage();
            }
            if (imageCapturePending) { captureImage(); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 에러화면 표시
    public void showError(String desc) {
        uiListener.setPath(desc);
        uiListener.onStateChanged(CameraController.MeasureState.ERROR);
    }

    // 틸트 상태에 따른 불켜기
    public void onTiltChanged(double tiltAngle) {
        // A tilt of at most 10.0 passes, so 10.0 passes and 10.5 fails; an unchanged result
        // returns early, so updateLevelState sees only changes.
        boolean newState = tiltAngle <= 10.0;

        // 이전에 확인된 수준과 동일하면 반환
        if (tiltOk == newState) {
            return;
        }
        tiltOk = newState;

        updateLevelState();
    }

    public Measurement getResult() {
        // Null until computeResult has run.
        return measurement;
    }

    void captureGuideImage() {
        // Collects one full-preview copy per tick until guideFrameCount bitmaps exist; the next
        // tick analyses them.
        if (precheckBitmaps.size() < guideFrameCount) {
            Bitmap target = Bitmap.createBitmap(
                    previewSize.getWidth(),
                    previewSize.getHeight(),
                    Bitmap.Config.ARGB_8888);
            PixelCopy.request(
                    surface,
                    new android.graphics.Rect(0, 0, previewSize.getWidth(), previewSize.getHeight()),
                    target,
                    pixelCopyListener,
                    backgroundHandler
            );

            precheckBitmaps.add(target);

        } else {
            featurePoints = null;
            try {
                // Cleared before the analysis, so a failure is not retried on later ticks.
                guideLevelPending = false;

                // Only a batch of exactly guideFrameCount frames is analysed.
                if (precheckBitmaps.size() > guideFrameCount) {

                    return;
                }

                featurePoints = guideAnalyzer.detectCorners(precheckBitmaps);

                // sessionValues is replaced, which drops any earlier crop and gmxDelta entries.
                AppConfig.sessionValues = new HashMap<>();

                // 크롭 사이즈 설정
                if (featurePoints != null && featurePoints[0] != null && featurePoints[1] != null) {
                    // Origin from point 0 plus the window offset, size from point 1: point0
                    // (100,200), point1 (300,150) and offset (0,80) give Rect(100,280,400,430).
                    cropRect = new Rect(
                            (int) featurePoints[0].x + windowOffset[0],
                            (int) featurePoints[0].y + windowOffset[1],
                            (int) featurePoints[0].x + (int) featurePoints[1].x + windowOffset[0],
                            (int) featurePoints[0].y + (int) featurePoints[1].y + windowOffset[1]);

                    AppConfig.sessionValues.put("cropRect", cropRect);
                    AppConfig.sessionValues.put("cropWidth", (int) featurePoints[1].x);
                    AppConfig.sessionValues.put("cropHeight", (int) featurePoints[1].y);
                }

                // Failure path: the precheck ends here because guideLevelPending is already false.
                if (featurePoints == null || featurePoints[0] == null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.sendImageCrop(false);
                        }
                    });

                    Toast.makeText(context, "특징점 추출에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Empties the same list so that captureImage can refill it.
                precheckBitmaps.removeAll(precheckBitmaps);

                uiListener.onStateChanged(CameraController.MeasureState.GUIDE_LEVEL_IMAGE);

                // imageCapturePending is set inside the main-thread post after gmxDelta is stored,
                // so captureImage starts only once that post has run.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.sendImageCrop(true);
                        AppConfig.sessionValues.put("gmxDelta", deltaAnalyzer);
                        imageCapturePending = true;
                    }
                });


            } catch (Exception e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.sendImageCrop(false);
                    }
                });

                e.printStackTrace();
            }
        }
    }

    void captureImage() {
        // Same batching as captureGuideImage, refilling the emptied precheckBitmaps with
        // imageFrameCount copies.
        if (precheckBitmaps.size() < imageFrameCount) {
            Bitmap target = Bitmap.createBitmap(
                    previewSize.getWidth(),
                    previewSize.getHeight(),
                    Bitmap.Config.ARGB_8888);
            PixelCopy.request(
                    surface,
                    new android.graphics.Rect(0, 0, previewSize.getWidth(), previewSize.getHeight()),
                    target,
                    pixelCopyListener,
                    backgroundHandler
            );

            precheckBitmaps.add(target);

        } else {
            if (precheckBitmaps.size() > imageFrameCount) {
                return;
            }

            try {
                imageCapturePending = false;

                // Matches the corner points from captureGuideImage against the new batch; a false
                // result ends in the ERROR state.
                boolean hasMarker = deltaAnalyzer.findCommonPoints(precheckBitmaps, featurePoints);

                precheckBitmaps.removeAll(precheckBitmaps);

                if (!hasMarker) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.sendPoint(false);
                        }
                    });

                    uiListener.setPath("공동점 추출 불가");
                    uiListener.onStateChanged(CameraController.MeasureState.ERROR);

                    return;
                }

                // Dropped on success; only a new PRECHECK_START creates it again.
                precheckBitmaps = null;

                uiListener.onStateChanged(CameraController.MeasureState.GUIDE_LEVEL_POINT);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.sendPoint(true);
                    }
                });

                // GUIDE_LEVEL_POINT is reported first, then PRECHECK_END.
                uiListener.onStateChanged(CameraController.MeasureState.PRECHECK_END);

            } catch (Exception e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.sendPoint(false);
                    }
                });

                e.printStackTrace();
            }
        }
    }

    /**
     * Arms a batch at most once per second, after more than 1000 ms since the last arming. While
     * armed, it takes one crop copy per tick into prepareBitmaps until there are pointFrameCount
     * of them, and the following tick runs marker detection.
     */
    void capturePoint() {
        long currentTimeMillis = System.currentTimeMillis();
        if ((currentTimeMillis - lastCaptureTime) > 1000) {
            lastCaptureTime = currentTimeMillis;

            pointCapturing = true;
        }

        if (pointCapturing) {
            if (prepareBitmaps.size() < pointFrameCount) {
                // The crop comes from AppConfig.cropRect on the surface, not from the window-based
                // cropRect field.
                Bitmap target = Bitmap.createBitmap(
                        AppConfig.cropRect.right - AppConfig.cropRect.left,
                        AppConfig.cropRect.bottom - AppConfig.cropRect.top,
                        Bitmap.Config.ARGB_8888);

                PixelCopy.request(
                        surface,
                        new android.graphics.Rect(AppConfig.cropRect.left, AppConfig.cropRect.top, AppConfig.cropRect.right, AppConfig.cropRect.bottom),
                        target,
                        pixelCopyListener,
                        backgroundHandler
                );

                prepareBitmaps.add(target);

            } else {
                try {

                    ArrayList<FeaturePoint> markers;

                    markers = guideAnalyzer.detectMarkers(prepareBitmaps);

                    // The detection result sets levelOk and refreshes the torch; on success the
                    // detector's sequence is stored as the last capture path.
                    if (markers == null) {
                        uiListener.onSamples(null);
                        levelOk = false;

                    } else {
                        AppConfig.lastCapturePath = String.valueOf(guideAnalyzer.getSequence());
                        uiListener.onSamples(markers);
                        levelOk = true;
                    }

                    updateLevelState();

                    pointCapturing = false;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Cleared even when detection threw, so the next batch starts empty; in that case
                // pointCapturing stays true and collection resumes on the next tick.
                prepareBitmaps.clear();
            }
        }
    }
}

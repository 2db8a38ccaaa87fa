/*
 * Runs the camera measuring screen: it shows the preview, the precheck, measuring and stop stages,
 * and reflects each CameraController state on screen. onCreate stores the command from the
 * launching intent in AppConfig.lastSavedName. Each onResume binds the views and then builds a new
 * controller, and bindViews uses lastSavedName to restore the matching stage; onPause stops the
 * controller and drops it. The controller calls back into handleControllerState, updateState,
 * updateGuideLevel and the send*Message methods, and messageHandler applies the queued changes on
 * the main thread. AppConfig.isDebugMode switches between the two control panels, which the code's
 * own comments call offline.
 */
package com.alritor.sppa.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alritor.sppa.camera.controller.CameraController;
import com.alritor.sppa.camera.util.AppConfig;
import com.alritor.sppa.camera.util.CommonUtils;

/**
 * Serves as the click listener for the stop button, the set button and, in debug mode, the whole
 * offline control layout.
 */
public class CameraActivity extends Activity implements View.OnClickListener {
    /**
     * Set to this instance in onCreate; onBackPressed and onKeyDown cast it back to
     * CameraActivity, and the dialog builder and string lookups use it as their Context.
     */
    public static Context appContext;
    public static Activity activity;

    private FrameLayout container; // 카메라 프리뷰 표시되는 곳

    private RelativeLayout controlLayout;

    private LinearLayout settingLayout;
    private LinearLayout readyLayout;
    private LinearLayout cropLineLayout;
    private LinearLayout pointLineLayout;
    private ImageView cropCheckImage;
    private ImageView pointCheckImage;
    private TextView titleText;
    private TextView stateText; // 레벨 측정 가이드 표시 텍스트
    private TextView cropCheckText;
    private TextView pointCheckText;
    private TextView cropLevelText;
    private TextView pointLevelText;
    private View stopButton;
    private ToggleButton setButton; // 셋팅버튼

    /**
     * Built anew by initController on every onResume and set to null in onPause; showMeasuring
     * compares against this field to see whether the controller it started with is still current.
     */
    private CameraController controller;
    /**
     * Non-null while a dialog from showErrorDialog exists, which keeps at most one error dialog
     * open; pressing OK dismisses it and resets this field to null.
     */
    private AlertDialog errorDialog;
    static {
        // Loads the native OpenCV library once, when the class is first initialised, before any
        // instance exists; if the library is missing, System.loadLibrary throws
        // UnsatisfiedLinkError.
        System.loadLibrary("opencv_java");
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * the main thread, so callers on other threads can queue UI changes here. Codes 4 (status
     * text), 5 (remove the first controller view) and 2 (enable or disable controls) are handled;
     * any other code is ignored.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4: // update status
                    String msg1 = (String) msg.obj;
                    stateText.setText(msg1);
                    break;
                case 5:
                    container.removeView(controller.getFirstView());
                    break;
                case 2: { // control ui state use
                    // obj is the boxed boolean set by sendEnableMessage, and it is unboxed here.
                    boolean enable = (Boolean) msg.obj;
                    if (enable) {
                        if (AppConfig.isDebugMode) {
                            stopButton.setEnabled(true);
                        }

                        setButtonState(setButton, true);
                    } else {
                        if (AppConfig.isDebugMode) {
                            stopButton.setEnabled(false);
                        }

                        // Disabling resets the status to the ready text and hides the set button;
                        // setButtonState has already unchecked it.
                        stateText.setText(CommonUtils.getStringResource(appContext, R.string.main_state_ready_for_measure));
                        setButtonState(setButton, false);
                        setButton.setVisibility(View.GONE);
                    }
                    break;
                }
                default:
                    break;
            }
        }

    };

    /**
     * When hiding a view, debug mode uses INVISIBLE, so the view keeps its space in the layout;
     * the other mode uses GONE, which collapses it.
     */
    private void applyVisibility(View view, boolean value) {
        if (AppConfig.isDebugMode) {
            if (value) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        } else {
            if (value) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starting at 0 puts the first press far outside the 2000 ms window. Example: a press at 50
     * 000 ms shows the toast, and a second one at 51 200 ms is 1200 ms later, so it takes the exit
     * or cancel branch.
     */
    private long lastBackPressTime = 0; // 뒤로가기버튼 처리위함

    /**
     * The builder is created on the calling thread, while the dialog is configured and shown on
     * the UI thread; setCancelable(false) means only the OK button closes it.
     */
    private void showErrorDialog(final String message, boolean finish) {
        System.out.println(">>>>>>> error message : " + message);
        final AlertDialog.Builder dialobuilder = new AlertDialog.Builder(appContext);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialobuilder.setMessage(message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.alert_title)
                        .setPositiveButton(R.string.dig_btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>> 닫기 버튼 클릭");
                                if (errorDialog.isShowing()) {
                                    errorDialog.dismiss();
                                }
                                errorDialog = null;
                            }
                        })
                .setCancelable(false);
                // If a dialog already exists, the new message is dropped rather than stacked on
                // top.
                if (errorDialog == null) {
                    errorDialog = dialobuilder.create();
                    System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>> 생성");
                    if (!errorDialog.isShowing()) {
                        errorDialog.show();
                    }
                }
            }
        });
    }

    private void showError(String message) {
        showErrorDialog(message, false);
    }

    private void setPanelColor(int color) {
        controlLayout.setBackgroundColor(color);
    }

    /**
     * Needs bindViews to have run first, because controller callbacks write to the bound views.
     * Recording mode calls setDebug instead of startPreview.
     */
    private void initController() {
        controller = new CameraController(activity, appContext, this);
        controller.init();
        if (AppConfig.isRecording) {
            controller.setDebug();
        } else {
            controller.startPreview();
        }

        // A resume while the saved stage is "start" goes straight back into measuring.
        if (AppConfig.lastSavedName.equals("start")) {
            showMeasuring();
        }

    }

    /**
     * Disabling also unchecks the toggle, so it never stays checked while disabled; enabling
     * leaves the checked state as it is.
     */
    private void setButtonState(ToggleButton toggle, boolean enable) {
        if (enable) {
            toggle.setEnabled(true);
        } else {
            toggle.setEnabled(false);
            toggle.setChecked(false);
        }
    }

    /**
     * Only "set", "ready" and "start" are recognised; a missing extra or any other value leaves
     * lastSavedName as it was. It runs in onCreate so that bindViews in onResume reads the updated
     * value.
     */
    private void readCommand() {
        String command = getIntent().getStringExtra("command");
        if (command == null) {
            return;
        }

        if (command.equals("set")) {
            AppConfig.lastSavedName = "set";
        } else if (command.equals("ready")) {
            AppConfig.lastSavedName = "ready";
        } else if (command.equals("start")) {
            AppConfig.lastSavedName = "start";
        }
    }

    /**
     * Status text goes through messageHandler with code 4, so controller threads can call this;
     * the TextView itself is only written on the main thread.
     */
    private void sendStateMessage(String msg) {
        Message message = messageHandler.obtainMessage();
        message.what = 4; // update status
        message.obj = msg;
        messageHandler.sendMessage(message);
    }

    /**
     * Synchronised on the activity, so two state reports do not interleave. Each state maps to one
     * UI reaction, and states not listed here are ignored.
     */
    public synchronized void handleControllerState(CameraController.MeasureState newState) {
        switch (newState) {
            case PREPARE:
                if (AppConfig.isRecording) {
                    System.out.println(">>>>>>> Const.isDebug");
                    // In recording mode the controller moves straight from PREPARE to STOP.
                    controller.setState(CameraController.MeasureState.STOP);
                }
                break;
            case PREVIEW:
                container.addView(controller.getTextureView());
                break;
            // Both branches post the same finished-precheck text, but only debug mode moves on to
            // measuring by itself; the other mode stays on this text.
            case PRECHECK_END:
                String msg;
                if (AppConfig.isDebugMode) {
                    msg = CommonUtils.getStringResource(appContext, R.string.main_state_finish_for_deflection_check);
                    sendStateMessage(msg);
                    showMeasuring();
                } else {
                    msg = CommonUtils.getStringResource(appContext, R.string.main_state_finish_for_deflection_check);
                    sendStateMessage(msg);
                }

                break;
            case MEASURE:
                setPanelColor(appContext.getColor(R.color.white));
                msg = CommonUtils.getStringResource(appContext, R.string.main_state_measuring);
                sendStateMessage((msg));
                break;
            case STOP:
                msg = CommonUtils.getStringResource(appContext, R.string.main_state_finished_measure);
                sendStateMessage((msg));
                // The stop button becomes INVISIBLE in debug mode and GONE otherwise, through
                // applyVisibility.
                applyVisibility(stopButton, false);
                break;
            case ERROR:
                if (AppConfig.isDebugMode) {
                    System.out.println(">>>>>>>>>>>>>>>>>>>>>>>> controller.getErrorMessage() " + controller.getPath());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The value from controller.getPath() is what gets reported to
                            // MainActivity as the error.
                            MainActivity.sendError(controller.getPath());

                            // "stop" is set when a back press cancels a measurement; in that case
                            // the activity stays open instead of finishing.
                            if (!AppConfig.lastSavedName.equals("stop")) {
                                activity.finish();
                            }
                        }
                    });
                } else {
                    // Outside debug mode the error is shown in a modal dialog with only an OK
                    // button.
                    showError(controller.getPath());
                }

                break;
            default:
                break;
        }

    }

    public void sendInfoMessage(String info) {
        Message message = messageHandler.obtainMessage();
        message.what = 0;
        message.obj = info;
        messageHandler.sendMessage(message);
    }

    /**
     * Writes to the view tree directly, so the caller must be on the main thread.
     */
    public void addView(View paramView) {
        container.addView(paramView);
    }

    /**
     * The UI switch is posted to the UI thread at once, and the controller enters MEASURE 1000 ms
     * later, unless the screen has paused and dropped that controller meanwhile.
     */
    public void showMeasuring() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleText.setText("측정중");
                readyLayout.setVisibility(View.INVISIBLE);

                if (AppConfig.isDebugMode) {
                    titleText.setVisibility(View.GONE);
                    controlLayout.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);
                } else {
                    settingLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The Handler constructor binds to the calling thread's Looper, so showMeasuring must run
        // on a thread that has one, such as the main thread; without one, the constructor throws.
        Handler handler = new Handler();
        final CameraController measuring = controller;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (controller == measuring)
                    controller.setState(CameraController.MeasureState.MEASURE);
            }
        }, 1000);
    }

    @Override
    public void onBackPressed() {
        System.out.println(">>>> CameraActivity onBackPressed");
        // 2초 이내 뒤로가기 버튼을 한번 더 클릭시 finish()
        if (System.currentTimeMillis() - lastBackPressTime >= 2000) {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(getApplicationContext(), "한번더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show();
        } else if (System.currentTimeMillis() - lastBackPressTime < 2000) {
            if (AppConfig.lastSavedName.equals("start")) {
                Toast.makeText(getApplicationContext(), "작업이 취소되었습니다.", Toast.LENGTH_LONG).show();
                AppConfig.lastSavedName = "stop";
                ((CameraActivity) appContext).stopController();

            } else {
                finish();
            }
        }
    }

    /**
     * The stop button's effect depends on the controller state. MEASURE disables the button and
     * stops the controller. PREVIEW starts the reference precheck. Any other state does nothing.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_view_main_stop:
            case R.id.btn_view_main_stop_offline:
                // performClick, used for the volume keys and for taps on the offline layout, calls
                // the listener even when the view is disabled, so this check keeps those routes
                // from stopping twice.
                if (!view.isEnabled()) {
                    return;
                }

                CameraController.MeasureState state = controller.getState();
                if (state == CameraController.MeasureState.MEASURE) {
                    view.setEnabled(false);
                    controller.setState(CameraController.MeasureState.STOP);
                } else if (state == CameraController.MeasureState.PREVIEW) {
                    if (AppConfig.isDebugMode) {
                        if (view.getId() == R.id.btn_view_main_stop_offline) {
                            stopButton.setVisibility(View.INVISIBLE);
                        }
                        settingLayout.setVisibility(View.GONE);
                        readyLayout.setVisibility(View.VISIBLE);
                        titleText.setText("기준 변위 검사");

                        // In debug mode, resetToPrecheck also removes both controller overlay
                        // views before entering PRECHECK_START.
                        resetToPrecheck();
                    } else {
                        controlLayout.setBackgroundColor(getColor(R.color.black));
                        stateText.setText(CommonUtils.getStringResource(appContext, R.string.main_state_standard_disp));
                        controller.setState(CameraController.MeasureState.PRECHECK_START);
                    }


                }
                break;
            case R.id.btn_view_main_set: // 오프라인일땐 안쓰는것
                if (AppConfig.isDebugMode) {
                    settingLayout.setVisibility(View.GONE);
                    readyLayout.setVisibility(View.VISIBLE);
                    titleText.setText("기준 변위 검사");

                    resetToPrecheck();
                } else {
                    // Passes the last capture name and path on to MainActivity, then closes this
                    // screen.
                    MainActivity.sendSetted(AppConfig.lastCaptureName, AppConfig.lastCapturePath);
                    finish();
                }

                break;

            // A tap anywhere on the offline control panel counts as pressing the stop button.
            case R.id.layout_view_main_ctrl_offline:
                stopButton.performClick();
                break;
            default:
                break;
        }
    }

    /**
     * The static references and AppConfig.activity are set before any other step, since later
     * calls rely on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this;
        activity = this;
        setContentView(R.layout.activity_main);
        AppConfig.activity = this;

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // A brightness of 1.0 forces this window to full brightness while the screen is open.
        params.screenBrightness = 1.0f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 0);
        getWindow().setAttributes(params);
        readCommand();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // A value of -1 hands brightness control for this window back to the system setting.
        params.screenBrightness = -1.0f;
        getWindow().setAttributes(params);
    }

    /**
     * Returns true for every key without calling super, so no key reaches the default handling;
     * the volume keys act as the stop button instead of changing the volume.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                System.out.println(">>>> CameraActivity KEY_BACK");
                Activity me = this;

                // In debug mode a single back press closes the screen at once.
                if (AppConfig.isDebugMode) { // 오프라인
                    activity.finish();
                } else {
                    if (System.currentTimeMillis() - lastBackPressTime >= 2000) {
                        lastBackPressTime = System.currentTimeMillis();
                        Toast.makeText(getApplicationContext(), "한번더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show();

                        return true;
                    } else if (System.currentTimeMillis() - lastBackPressTime >= 2000) {
                        return true;
                    }

                    // A second press within 2000 ms during measuring cancels the work: it marks
                    // the stage as "stop" and stops the controller, and the screen stays open.
                    if (AppConfig.lastSavedName.equals("start")) {
                        Toast.makeText(getApplicationContext(), "작업이 취소되었습니다.", Toast.LENGTH_LONG).show();
                        AppConfig.lastSavedName = "stop";
                        ((CameraActivity) appContext).stopController();
                        return true;
                    }

                    me.finish();
                }

                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                stopButton.performClick();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Stops the controller and drops it, so the next onResume builds a fresh one and any delayed
     * MEASURE step from showMeasuring is skipped.
     */
    @Override
    protected void onPause() {
        System.out.println("!!!!!!!!!!!! controller.stop()");
        controller.stop();
        controller = null;
        super.onPause();
    }

    /**
     * Views are bound before the controller is built, so the stage restored from lastSavedName is
     * on screen before the controller sends any callback.
     */
    @Override
    protected void onResume() {
        super.onResume();

        bindViews();
        initController();
    }

    /**
     * The null check covers calls between onPause and the next onResume, when no controller
     * exists.
     */
    public void stopController() {
        if (controller != null) {
            controller.setState(CameraController.MeasureState.STOP);
        }
    }

    /**
     * Looked up again on every resume. Debug mode uses the offline panel and its toggle-style stop
     * button, and the other mode uses a plain Button; stopButton is typed as View so that it can
     * hold either one.
     */
    void bindViews() {
        container = (FrameLayout) findViewById(R.id.layout_view_main_container);

        settingLayout = findViewById(R.id.layout_main_setting);
        readyLayout = findViewById(R.id.layout_main_ready);
        cropLineLayout = findViewById(R.id.layout_main_crop_line);
        pointLineLayout = findViewById(R.id.layout_main_point_line);
        cropCheckImage = findViewById(R.id.iv_view_main_crop_check);
        pointCheckImage = findViewById(R.id.iv_view_main_point_check);

        stateText = (TextView) findViewById(R.id.tv_view_main_state);
        titleText = (TextView) findViewById(R.id.tv_view_main_title);
        cropCheckText = (TextView) findViewById(R.id.tv_view_main_crop_check);
        pointCheckText = (TextView) findViewById(R.id.tv_view_main_point_check);
        cropLevelText = (TextView) findViewById(R.id.tv_view_main_crop_level);
        pointLevelText = (TextView) findViewById(R.id.tv_view_main_point_level);

        container = (FrameLayout) findViewById(R.id.layout);

        // 오프라인일때 변경됨
        if (AppConfig.isDebugMode) {
            controlLayout = findViewById(R.id.layout_view_main_ctrl_offline);
            stopButton = (ToggleButton) findViewById(R.id.btn_view_main_stop_offline);
            controlLayout.setOnClickListener(this);
        } else {
            controlLayout = findViewById(R.id.layout_view_main_ctrl);
            stopButton = (Button) findViewById(R.id.btn_view_main_stop);
        }

        setButton = (ToggleButton) findViewById(R.id.btn_view_main_set);
        stopButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        // The set button starts disabled and unchecked; only sendEnableMessage(true) enables it
        // again.
        setButtonState(setButton, false);

        stateText.setText(R.string.main_state_ready_for_measure);

        if (AppConfig.isDebugMode) { // 오프라인
            setButton.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.VISIBLE);

            setPanelColor(appContext.getColor(R.color.black));
            System.out.println(">>>>>>>>>!1111111111111111111");
        }

        // 지난번 기능 찾기
        if (AppConfig.lastSavedName.equals("set")) { // 셋팅중
            titleText.setText("카메라 세팅");
            readyLayout.setVisibility(View.INVISIBLE);
            stateText.setVisibility(View.VISIBLE);
            System.out.println(">>>>>>>>>!2222222222");
        } else if (AppConfig.lastSavedName.equals("ready")) {  // 준비중
            System.out.println(">>>>>>>>>!33333333333");
            settingLayout.setVisibility(View.GONE);
            titleText.setText("기준 변위 검사");
        } else if (AppConfig.lastSavedName.equals("start")) { // 측정중
            System.out.println(">>>>>>>>>!44444444444");
            titleText.setText("측정중");
            readyLayout.setVisibility(View.INVISIBLE);
            settingLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called by the controller with a status line. In the normal mode the flag shows or hides the
     * set button; in debug mode it enables or disables the stop button. The text is always
     * replaced, and since views are touched directly, the call must come on the main thread.
     */
    public void updateState(String message, boolean isActive) {

        if (isActive) {
            // 설정창에서 보여지는 셋팅버튼
            if (!AppConfig.isDebugMode) {
                setButton.setVisibility(View.VISIBLE);
            } else {
                System.out.println(">>>>>>>>> trueeeee");
                stopButton.setEnabled(true);
            }

        } else {
            // 설정창에서 보이지 않는 셋팅버튼
            if (!AppConfig.isDebugMode) {
                setButton.setVisibility(View.GONE);
            } else {
                System.out.println(">>>>>>>>> false");
                stopButton.setEnabled(false);
            }
        }

        stateText.setText(message);
    }

    public void sendProgressMessage(String info) {
        Message message = messageHandler.obtainMessage();
        message.what = 1;
        message.obj = info;
        messageHandler.sendMessage(message);
    }

    /**
     * Code 2 carries the flag as a boxed Boolean. The handler enables the set button (and, in
     * debug mode, the stop button), or disables them and resets the status.
     */
    public void sendEnableMessage(boolean enable) {
        Message message = messageHandler.obtainMessage();
        message.what = 2;
        message.obj = enable;
        messageHandler.sendMessage(message);
    }

    /**
     * Removes both controller overlay views, sets the panel to black and restarts the precheck; it
     * needs a live controller, so it is only valid between onResume and onPause.
     */
    public void resetToPrecheck() {
        container.removeView(controller.getFirstView());
        container.removeView(controller.getSecondView());
        controlLayout.setBackgroundColor(appContext.getColor(R.color.black));
        stateText.setText(CommonUtils.getStringResource(appContext, R.string.main_state_standard_disp));
        controller.setState(CameraController.MeasureState.PRECHECK_START);
    }

    /**
     * IMAGE lights the crop row and POINT lights the point row, each without dimming the other, so
     * both can stay blue until IDLE dims both rows to dark gray.
     */
    public void updateGuideLevel(CameraController.GuideLevel level) {
        if (level == CameraController.GuideLevel.GUIDE_LEVEL_IMAGE) {
            cropCheckImage.setImageResource(R.drawable.icn_check_on);
            cropLineLayout.setBackgroundColor(getColor(R.color.highlight_blue));
            cropCheckText.setTextColor(getColor(R.color.highlight_blue));
            cropLevelText.setTextColor(getColor(R.color.highlight_blue));
        } else if (level == CameraController.GuideLevel.GUIDE_LEVEL_POINT){
            pointCheckImage.setImageResource(R.drawable.icn_check_on);
            pointLineLayout.setBackgroundColor(getColor(R.color.highlight_blue));
            pointCheckText.setTextColor(getColor(R.color.highlight_blue));
            pointLevelText.setTextColor(getColor(R.color.highlight_blue));
        } else if (level == CameraController.GuideLevel.GUIDE_LEVEL_IDLE){
            cropCheckImage.setImageResource(R.drawable.icn_check_off);
            cropLineLayout.setBackgroundColor(getColor(R.color.dark_gray));
            cropCheckText.setTextColor(getColor(R.color.dark_gray));
            cropLevelText.setTextColor(getColor(R.color.dark_gray));

            pointCheckImage.setImageResource(R.drawable.icn_check_off);
            pointLineLayout.setBackgroundColor(getColor(R.color.dark_gray));
            pointCheckText.setTextColor(getColor(R.color.dark_gray));
            pointLevelText.setTextColor(getColor(R.color.dark_gray));
        }
    }

}

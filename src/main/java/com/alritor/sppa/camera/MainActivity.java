/*
 * Hosts the Flutter UI and bridges it to the native camera screen over one method channel.
 * Incoming Dart calls store their arguments in AppConfig's static fields, then either launch
 * CameraActivity with a command extra of ready, set or start, or stop or finish it. The static
 * send and notify methods go the other way: they push errors, frame data, settings and the final
 * measurement to Dart through the same channel. Because of that, they work only after onCreate has
 * assigned the channel.
 */
package com.alritor.sppa.camera;

import android.content.Intent;
import android.os.Bundle;
import android.util.Range;

import com.alritor.sppa.camera.model.Measurement;
import com.alritor.sppa.camera.util.AppConfig;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FlutterActivity {
    /**
     * Static so the camera side can report back without holding this activity. It is null until
     * onCreate runs, so any send method called earlier throws NullPointerException.
     */
    private static MethodChannel channel;

    public interface PluginCallback {
    }

    PluginCallback callback = new PluginCallback() {
    };

    /**
     * The three start methods differ only in the command extra: ready here, set in startSetCamera
     * and start in startMeasureCamera.
     */
    private void startReadyCamera() {
        getContext().startActivity(new Intent(getContext(), CameraActivity.class).putExtra("command", "ready"));
    }

    public static void sendImageCrop(boolean err) {
        channel.invokeMethod("imageCrop", err);
    }

    public static void sendPoint(boolean err) {
        channel.invokeMethod("point", err);
    }

    /**
     * Creates the qrErrorDirName folder under the app data directory if it is absent, then writes
     * a fixed short text into a file inside it. Both catch branches only print, so a failure never
     * reaches the Dart side.
     */
    private void saveTestFile() {
        try {
            System.out.println(">>>>>>>>>>>>> sdfsdfsd");
            String filesDir;
            filesDir = getContext().getDataDir() + "/" + AppConfig.qrErrorDirName;
            File dst = new File(filesDir);
            if (!dst.exists())
                dst.mkdirs();

            System.out.println(">>> getContext().getFilesDir() " + getContext().getFilesDir().toPath());
            System.out.println(">>> getContext().getApplicationContext() " + getContext().getApplicationContext().getDataDir().toPath());
            System.out.println(">>> getContext().getDataDir() " + getContext().getApplicationContext().getDataDir().toPath());

            filesDir = getContext().getDataDir() + "/" + AppConfig.qrErrorDirName + "/error_dfdf.txt";
            File outFile = new File(filesDir);
            FileOutputStream fileOutputStream = new FileOutputStream(outFile);
            fileOutputStream.write("dsfffff".getBytes());
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            System.out.println(">>>>>>>>>>>>> 111111111");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println(">>>>>>>>>>>>> 22222222222");
            e.printStackTrace();
        }
    }

    public static void sendError(String error) {
        channel.invokeMethod("error", error);
    }

    public static void sendErrorImages(String error) {
        channel.invokeMethod("errorImages", error);
    }

    public static void sendFrameData(List<Float> frameData) {
        channel.invokeMethod("frameData", frameData);
    }

    public static void setCallback(PluginCallback callback) {
    }

    private void startSetCamera() {
        getContext().startActivity(new Intent(getContext(), CameraActivity.class).putExtra("command", "set"));
    }

    /**
     * Both values are sent as strings, keyed driv_distance and qr_size, in a single setted call.
     */
    public static void sendSetted(String distance, String size) {
        Map map = new HashMap();
        map.put("driv_distance", distance);
        map.put("qr_size", size);
        channel.invokeMethod("setted", map);
    }

    private void startMeasureCamera() {
        getContext().startActivity(new Intent(getContext(), CameraActivity.class).putExtra("command", "start"));
    }

    public static void sendStartDriv() {
        channel.invokeMethod("startDriv", null);
    }


    /**
     * guid always carries AppConfig.lastSavedPath and main_rate always carries editedResult, so
     * editedResult must be non-null even for an invalid result. is_edit is true only when the
     * result is both valid and in edit mode, and only then is rawResult added as sub_Rate.
     * Example: a valid result with editMode false sends guid, is_edit false and main_rate.
     */
    public static void notifyFinishDriv(Measurement result) {

        Map map = new HashMap();
        if (!result.valid) {
            map.put("guid", AppConfig.lastSavedPath);
            map.put("is_edit", false);
        } else {
            map.put("guid", AppConfig.lastSavedPath);
            if (!result.editMode) {
                map.put("is_edit", false);
            } else {
                map.put("is_edit", true);
                map.put("sub_Rate", result.rawResult.toMap());
                System.out.println(">>>>> result.sub_Rate.toMap() : " + result.rawResult.toMap());
            }
            System.out.println(">>>>> result editable : " + result.editMode);
            System.out.println(">>>>> result.mainRate.toMap() : " + result.editedResult.toMap());
        }
        map.put("main_rate", result.editedResult.toMap());

        System.out.println(">>>>>>>>> finishDriv " + map.toString());
        channel.invokeMethod("finishDriv", map);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppConfig.currentDir = "프로젝트";
        AppConfig.baseDir = AppConfig.testerDir + "/" + AppConfig.currentDir;
        AppConfig.pendingPath = "작업영역";
        AppConfig.pendingName = AppConfig.baseDir + File.separator + AppConfig.pendingPath;
        super.onCreate(savedInstanceState);
        // Plugins register on the engine that super.onCreate has just created, so this must follow
        // it.
        GeneratedPluginRegistrant.registerWith(getFlutterEngine());
        MainActivity.setCallback(callback);
        AppConfig.pendingName = AppConfig.testerDir;
        // pref_default_fps must hold two comma-separated integers; for example, 15,30 gives the
        // range [15, 30]. Fewer parts throw ArrayIndexOutOfBoundsException, and spaces or text
        // throw NumberFormatException.
        String range[] = getResources().getString(R.string.pref_default_fps).split(",");
        AppConfig.fpsRange = Range.create(Integer.parseInt(range[0]), Integer.parseInt(range[1]));
        // 메시지 수신부
        channel = new MethodChannel(getFlutterEngine().getDartExecutor(),
                "com.alritor.sppa.camera/channels");
        // Only goToCameraActivity answers with success, and unknown names get notImplemented. The
        // other handled cases return without replying.
        channel.setMethodCallHandler(
                new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                        switch (call.method) {
                            case "goToCameraActivity":
                                startReadyCamera();
                                result.success("okdk");
                                break;
                            case "setCameraActivity":
                                // Expects a list: index 0 is the saved path, 1 the config map, 2
                                // the debug flag, and 3 a cache map read only when the flag is
                                // true. A wrong type or a null flag throws before the camera
                                // starts.
                                List<Object> info = (List) call.arguments;
                                AppConfig.lastSavedPath = (String) info.get(0);
                                AppConfig.configValues = (Map) info.get(1);
                                AppConfig.isDebugMode = (boolean) info.get(2);
                                if (AppConfig.isDebugMode) {
                                    AppConfig.cacheValues = (Map) info.get(3);
                                }

                                startSetCamera();
                                break;
                            case "startMeasure":
                                // The whole argument becomes the cache map, replacing any map set
                                // by setCameraActivity.
                                AppConfig.cacheValues = (Map) call.arguments;
                                startMeasureCamera();
                                break;
                            case "stopMeasure":
                                // lastSavedName is set before stopping. CameraActivity.appContext
                                // must be a CameraActivity, or the cast throws.
                                AppConfig.lastSavedName = "stop";
                                ((CameraActivity) CameraActivity.appContext).stopController();
                                break;
                            case "closeAndroid":
                                System.out.println(">>>>>>>>왜 종료 안돼?????");
                                // Finishes the camera screen only if one is recorded; this
                                // activity stays open.
                                if (CameraActivity.activity != null)
                                    CameraActivity.activity.finish();
                                break;
                            case "saveTest":
                                saveTestFile();
                                break;
                            default:
                                result.notImplemented();
                        }
                    }
                }
        );
    }
}

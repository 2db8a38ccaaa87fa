/*
 * Holds app-wide settings and shared state as public static fields: value maps, the current
 * Activity, storage paths, capture and preview sizes, a crop rectangle, mode numbers and a
 * language code. The class has no behaviour of its own, so every reader and writer of these fields
 * shares one copy for the whole process.
 */
package com.alritor.sppa.camera.util;

import android.app.Activity;
import android.graphics.Rect;
import android.location.Location;
import android.os.Environment;
import android.util.Range;

import java.io.File;
import java.util.Map;

public class AppConfig {
    public static boolean isDebugMode = false;

    /**
     * Declared without an initializer, so each of these maps reads as null until something assigns
     * it.
     */
    public static Map<String, Object> configValues;

    public static Map<String, Object> sessionValues;

    public static Map<String, Object> cacheValues;

    public static Activity activity;

    // path
    public static String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Evaluated once when the class loads, from the external storage root at that moment; later
     * changes to externalStorageDir do not update it.
     */
    public static String testerDir = externalStorageDir + File.separator + "gmx.pile.tester";
    public static String currentDir = null;
    public static String baseDir = "";
    public static String pendingPath = null;
    public static String pendingName = null;
    public static String logDirName = "log";
    public static String qrErrorDirName = "qr_error";
    /**
     * Relative paths, e.g. "qr_error/images" on Android where the separator is '/'.
     */
    public static String imagesDir = qrErrorDirName + File.separator + "images";
    public static String zipDir = qrErrorDirName + File.separator + "zip";

    static {
        // computed but never stored
        String textDir = baseDir + File.separator + "text";
    }

    // location
    public static Location lastLocation = null;

    public static String sizeLabel = "long_20";

    public static int modeNormal = 0;
    public static int modeOff = 0;
    public static int modeOn = 1;
    public static int modeAuto = 2;
    public static boolean isRecording = false;

    public static String lastCaptureName = "";
    public static String lastCapturePath = "";
    public static String lastSavedName = "";
    public static String lastSavedPath = "";

    public static int previewWidth = 1080;
    public static int previewHeight = 1920;

    public static int pictureHeight = 1920;
    public static int pictureWidth = 1080;

    public static Range fpsRange = null;

    /**
     * Left 215, top 460, right 865, bottom 1460 gives a 650 x 1000 region that lies inside the
     * 1080 x 1920 preview size above.
     */
    public static Rect cropRect = new Rect(215, 460, 865, 1460);

    public static String languageCode = "sv";

    public AppConfig() {
    }
}

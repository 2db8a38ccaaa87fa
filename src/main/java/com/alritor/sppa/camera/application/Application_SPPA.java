/*
 * Sets up ACRA crash reporting when the application process starts. The class annotation chooses a
 * toast notice and the device, version, custom-data and stack-trace fields to report, and onCreate
 * installs a CrashReportSender to deliver reports.
 */
package com.alritor.sppa.camera.application;

import android.app.Application;

import com.alritor.sppa.camera.R;

import crash.CrashReportSender;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(mode = ReportingInteractionMode.TOAST, resToastText = R.string.acra_toast_text, customReportContent =
        {
                ReportField.BRAND,
                ReportField.PHONE_MODEL,
                ReportField.ANDROID_VERSION,
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.CUSTOM_DATA,
                ReportField.STACK_TRACE
        })
public class Application_SPPA extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Init reads the annotation above, so it must run before the report sender is replaced.
        ACRA.init(this);

        ACRA.getErrorReporter().setReportSender(new CrashReportSender());
    }
}

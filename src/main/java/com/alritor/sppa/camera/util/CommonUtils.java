/*
 * Static helpers used across the camera code: a recursive file delete, a builder for a spinner
 * dialog, a string resource lookup and a formatter for the current time. The methods share no
 * state, so they can be called in any order.
 */
package com.alritor.sppa.camera.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alritor.sppa.camera.R;

import java.io.File;
import java.text.SimpleDateFormat;

// deleting the folders within recursively and showing progress bar
public class CommonUtils {
    /**
     * Deletes depth-first: every child goes before its parent, because File.delete only removes an
     * empty directory. It stops at the first child that cannot be deleted and returns false,
     * leaving that entry and any children not yet reached on disk.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null) {
            if (fileOrDirectory.isDirectory()) {
                String[] children = fileOrDirectory.list();
                for (int i = 0; i < children.length; i++) {
                    // list() returns bare names, so each one is joined back onto its parent
                    // directory before the recursive call.
                    boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        // Deletes the plain file, or the directory once its children have been removed.
        return fileOrDirectory.delete();
    }

    /**
     * Builds, but does not show, a dialog with an indeterminate spinner on the left and the
     * description on the right. The caller must show it and dismiss it, because the dialog is made
     * non-cancelable.
     */
    public static AlertDialog createProgressDialog(Context context, String description) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(50, 50, 50, 50);
        LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(linearParam);

        int color1 = context.getResources().getColor(R.color.highlight_blue);
        int color2 = context.getResources().getColor(R.color.info_label);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setPadding(0, 0, 50, 0);
        progressBar.setLayoutParams(linearParam);
        progressBar.setIndeterminate(true);
        // MULTIPLY tints the spinner's drawable with the highlight colour.
        progressBar.getIndeterminateDrawable().setColorFilter(color1, PorterDuff.Mode.MULTIPLY);

        // The label takes the space left beside the spinner and is centred vertically against it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        TextView textView = new TextView(context);
        textView.setText(description);
        textView.setTextColor(color2);
        textView.setTextSize(18f);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setLayoutParams(params);

        linearLayout.addView(progressBar);
        linearLayout.addView(textView);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setView(linearLayout);

        AlertDialog alertDialog = builder.create();
        // This overrides the builder's setCancelable(true), so the back button and outside touches
        // do not close the dialog.
        alertDialog.setCancelable(false);
        // The window's current attributes are copied and only the size is changed to WRAP_CONTENT,
        // so the dialog shrinks to fit its content instead of taking the default width.
        if (alertDialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            alertDialog.getWindow().setAttributes(layoutParams);
        }
        return alertDialog;
    }

    public static String getStringResource(Context context, int key) {
        return context.getResources().getString(key);
    }

    /**
     * Uses a SimpleDateFormat pattern such as "yyyyMMdd" with the default locale and time zone; an
     * invalid pattern throws IllegalArgumentException. A new formatter on each call avoids sharing
     * SimpleDateFormat, which is not thread-safe.
     */
    public static String formatCurrentDate(String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        long time = System.currentTimeMillis();
        // format(Object) accepts the Long as milliseconds since the epoch.
        return simpleDateFormat.format(time);
    }
}

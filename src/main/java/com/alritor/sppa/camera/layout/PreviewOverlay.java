/*
 * Builds a level view and a guide view, both set up with the screen centre taken from display
 * metrics, and hands them out through getViews. updateFocus passes tilt angles to the level view
 * and setFeaturePoints passes points to the guide view. The guide view reports distance status
 * through distanceListener, which turns it into a message for the listener's showMessage. clear
 * and clearFocus drop the view references, after which getViews returns null entries and
 * updateFocus does nothing.
 */
package com.alritor.sppa.camera.layout;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import com.alritor.sppa.camera.controller.ControllerListener;
import com.alritor.sppa.camera.guide.GuideStateListener;
import com.alritor.sppa.camera.guide.GuideView;
import com.alritor.sppa.camera.guide.LevelView;

import app.model.FeaturePoint;

import java.util.ArrayList;

public class PreviewOverlay {

    private Context context;
    private GuideView featureView;
    private LevelView levelView;

    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;

    private ControllerListener callback;

    public PreviewOverlay(Activity activity, Context context, ControllerListener callback) {
        this.context = context;
        this.callback = callback;
        setupViews();
    }

    private void setupViews() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Integer halves, so a 1080x2341 screen gives the centre (540, 1170).
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        levelView = new LevelView(context);
        // distanceListener is a field initializer, so it is already set when the constructor calls
        // setupViews.
        featureView = new GuideView(context, distanceListener);
        levelView.setup(centerX,centerY);
        featureView.setup(centerX, centerY);

    }
    public void updateFocus(double angleX, double angleY) {
        if (levelView == null) {
            return;
        }
        levelView.setAngles(angleX,angleY);
    }

    /**
     * Only drops the references, so any view already added to a layout stays there.
     */
    public void clear() {
        levelView = null;
        featureView = null;
    }

    public void clearFocus() {
        levelView = null;
    }

    public void setFeaturePoints(ArrayList<FeaturePoint> points) {
        featureView.setFeaturePoints(points);
    }

    /**
     * featureView comes first and levelView second; either entry is null after clear or
     * clearFocus.
     */
    public View[] getViews() {
        return new View[]{featureView, levelView};
    }

    public void reset() {
        clear();
    }

    /**
     * Statuses 0, 1 and 2 each map to a fixed message. Any other status sends an empty message
     * with isActive false.
     */
    private GuideStateListener distanceListener = new GuideStateListener() {
        @Override
        public void onGuideStatus(int status, int value) {
            // These defaults apply to any status other than 0, 1 or 2.
            String message = "";
            boolean isActive = false;
            switch (status) {
                case 1:
                    isActive = false;
                    message = "장비와의 거리가\n너무 가깝습니다.";
                    break;
                case 2:
                    isActive = true;
                    message = "장비와 적정거리입니다. ";
                    break;
                case 0:
                    isActive = false;
                    message = "장비와의 거리가 너무 멉니다. ";
                    break;
            }
            // Called for every status, including unmatched ones.
            callback.showMessage(message, isActive);
        }
    };
}

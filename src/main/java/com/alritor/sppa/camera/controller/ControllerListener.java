/*
 * CameraController hands one implementation to each sub-controller it creates; it forwards torch,
 * messages, states, paths and feature points onward.
 */
package com.alritor.sppa.camera.controller;

import java.util.ArrayList;

public interface ControllerListener {
    void setTorch(boolean on);
    void showMessage(String txt, boolean click);
    void onReset();
    void setPath(String path);
    void onStateChanged(CameraController.MeasureState state);
    void onSamples(ArrayList<app.model.FeaturePoint> points);
    void showTitle(String txt);
    void showStatus(String txt);
}

/*
 * Callback that reports the guide's distance band and the measured distance.
 */
package com.alritor.sppa.camera.guide;

public interface GuideStateListener {
    public void onGuideStatus(int status, int distance);
}

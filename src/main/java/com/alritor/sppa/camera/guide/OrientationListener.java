/*
 * Callback receiving an azimuth in degrees along with its wrapped form.
 */
package com.alritor.sppa.camera.guide;

public interface OrientationListener {
    public void onOrientation(double azimuth, double wrappedAzimuth);
}

/*
 * Receives forwarded locations and start or stop state codes from the location manager.
 */
package com.alritor.sppa.camera.location;

import android.location.Location;

public interface LocationCallback {
    public void onLocation(Location location);
    public void onGpsState(int state, double[] value);
}

/*
 * Wraps LocationManager to pass location fixes to a LocationCallback. startGps checks permission
 * and that both the GPS and network providers are enabled. It then requests updates from both,
 * every second with no minimum distance, and reports state 0; stopGps removes them and reports
 * state 1. Once a fix from the GPS provider arrives, network fixes are no longer passed on.
 */
package com.alritor.sppa.camera.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class GpsManager implements LocationListener {
    private Context context = null;
    private LocationCallback listener = null;
    private LocationManager locationManager;
    /**
     * Set by the first GPS-provider fix and not cleared anywhere in this class, including stopGps.
     */
    private boolean hasGpsFix  = false;

    public GpsManager(Context context, LocationCallback listener){
        this.context = context;
        this.listener = listener;

        initLocationManager();
    }

    private void initLocationManager() {
        Log.i("Gps_Manager", "INIT GPS");
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Both providers must be enabled. Otherwise, or without permission on Android M and later, it
     * logs the reason and returns false.
     */
    private boolean canStartGps() {
        // check permission

        String errorMsg;
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!hasLocationPermission())) {
            errorMsg = "Can not start gps. Cause permission denied.";
        } else {
            // check location provider. network, gps
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return true;
            } else{
                errorMsg = "Can not start gps. Cause provider is disabled.";
            }
        }

        Log.e("Gps_Manager", errorMsg);
        return false;
    }

    public boolean hasLocationPermission()
    {
        // Both fine and coarse location must be granted; below Android M permission is taken as
        // granted.
        boolean hasPermission =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION   ) == PackageManager.PERMISSION_GRANTED &&
                 context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED );

        return hasPermission;
    }

    // start gps
    @SuppressLint("MissingPermission")
    public void startGps() {
        Log.i("Gps_Manager", "START GPS");
        if(!canStartGps()) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)   != PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED    ) {

                   // permissions are not requested here; updates are requested anyway
            }
        }

        // Both providers share this listener, so onLocationChanged tells them apart by provider
        // name. Requesting updates without a Looper argument needs a calling thread that has a
        // Looper, such as the main thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
        // State 0 with null values signals that updates were requested.
        listener.onGpsState(0, null);    //gps start
    }

    public void stopGps() {
        Log.i("Gps_Manager", "STOP GPS");
        if (locationManager != null) {
            // A single removeUpdates call covers both providers, because both were registered with
            // this same listener.
            locationManager.removeUpdates(this);
            listener.onGpsState(1, null);   //gps stop
        } else{
            Log.e("Gps_Manager", "Can not stop gps. Cause location manager is null.");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i("Gps_Manager", "gps Provider : " + location.getProvider() );
        if(location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            hasGpsFix = true;
            Log.i("Gps_Manager", "send Loc : " + location.getProvider() );
            listener.onLocation(location);     // send location
        }
        else if (!hasGpsFix){
            listener.onLocation(location);
            Log.i("Gps_Manager", "send Loc : " + location.getProvider() );
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    @Override
    public void onProviderEnabled(String provider) {    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}

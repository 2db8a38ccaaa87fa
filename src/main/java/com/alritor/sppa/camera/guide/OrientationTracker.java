package com.alritor.sppa.camera.guide;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Derives pitch and an in-plane angle from the accelerometer's gravity direction alone.
 */
public class OrientationTracker implements SensorEventListener {

    OrientationListener listener = null;
    private Context context = null;

    // Our sensor manager
    private SensorManager sensorManager;

    // accelerometer sensor
    private Sensor orientationSensor = null;

    // low-pass filtered values from sensor
    private final float[] gravity = new float[3];

    //reading from orientation
    private double azimuth;                //azimuth angle
    private boolean hasValidReading;       //if valid
    private double pitch;                  // up /down angle
    private double lastAzimuth;
    private double wrappedAzimuth;

    public OrientationTracker(Context context, OrientationListener listener){
        this.context = context;
        this.listener = listener;

        initSensor();
    }

    public void initSensor(){
        Log.i("Sensor_Manager", "INIT SENSOR");

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }
    public void processSensorEvent(SensorEvent event) {
        // Low-pass filter in which each sample contributes 20%. Gravity starts at zero, so with a
        // steady 9.8 reading one event gives 1.96. Early readings are therefore damped.
        final float alpha = 0.8f;

        for(int i=0; i<3; i++){
            gravity[i] = alpha * gravity[i] + (1-alpha) * event.values[i];
        }

        double gravityX = gravity[0];
        double gravityY = gravity[1];
        // Lying flat face up (z≈9.8) gives pitch -90°; held upright (y≈9.8, z≈0) gives about 0°.
        final double gravityZ = gravity[2];
        // g = gamma : angle between vy and ground
        // B = beta : angle between v(x,y,z) and v(x,y)
        // g = 90 - B, sin(g) = cos(B)
        // g = asin(vz/|v(x,y,z)|), sin(g) = vz/|v(x,y,z)|
        final double norm_Of_g = Math.sqrt(gravityX * gravityX + gravityY * gravityY + gravityZ * gravityZ);

        // skip a zero-length vector
        if (norm_Of_g > 0.00000001) {
            // cal pitch.(up/down angle)
            // asin(-gravityZ/norm_Of_g) : angle between vx,vy and vx,vy,vz
            pitch = (Math.asin(-gravityZ/norm_Of_g) * 180.0 / Math.PI);

            // the device is too steep for the bearing to be reliable
            if ((Math.abs(pitch) > 70.0) ) {
                // Past 70° of pitch the x/y components are too small for a stable angle. The
                // listener is not notified and keeps the last value it received.
                hasValidReading = false;
                return;
            }

            // atan2(-gravityX, gravityY) : angle in the x/y plane, range -180~180
            // shifted below to 0~360
            azimuth = Math.atan2(-gravityX, gravityY) * 180.0 / Math.PI;

            // Maps atan2's -180..180 range to 0..360, so -90 becomes 270. -0.0 == 0.0, so -0.0
            // itself is not shifted.
            if (azimuth < -0.0) azimuth += 360.0;

            hasValidReading = true;

            // Only valid readings reach the listener.
            notifyOrientation();

        } else {
            hasValidReading = false;
        }
    }

    public void startTracking(){
        sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stopTracking(){
        sensorManager.unregisterListener(this);
    }

    /**
     * azimuth arrives here in 0..360, so only the >180 branch changes it; 270 is reported wrapped
     * as -90.
     */
    public void notifyOrientation() {
        if (hasValidReading) {
            lastAzimuth = azimuth;     // 0 ~ 360
            wrappedAzimuth = azimuth;  // -180 ~ 180

            if (azimuth < -180) wrappedAzimuth = azimuth + 360;
            else if (azimuth > 180) wrappedAzimuth = azimuth - 360;

            listener.onOrientation(lastAzimuth, wrappedAzimuth);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Let's process it!
        processSensorEvent(event);
    }

    @Override
    public void onAccuracyChanged(Sensor s, int v) {

    }
}

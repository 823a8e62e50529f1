/*
 * The motion sensors that the engine asks for: the gyroscope, at the rate that it asks, and the
 * accelerometer, listened to only while the engine wants them and the game is not paused. Readings
 * gather on the sensor thread and reach the engine once a frame, on the GL thread, in flush: the
 * mean of the gyroscope's readings and the newest acceleration, nothing when nothing new came.
 * While the engine calibrates, the gyroscope's resting offset is learnt and taken off the readings
 * handed on; resetCalibration forgets it.
 */
package com.solsatra.glf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/** Giroscopio e accelerometro per il motore. */
final class GyroInput {

    private static final String TAG = "GLF";

    private static SensorManager sManager;
    private static boolean sGyro, sAccelerometer, sPaused;
    /** Microseconds between gyroscope readings, from the engine's rate in Hz. */
    private static int sGyroPeriod = SensorManager.SENSOR_DELAY_GAME;

    /** Readings since the last frame, guarded by LOCK: gyroscope sums and count, acceleration. */
    private static final Object LOCK = new Object();
    private static final float[] sRate = new float[3];
    private static int sRates;
    private static final float[] sAcceleration = new float[3];
    private static boolean sAccelerated;

    /** Resting offset and the readings summed while calibrating, guarded by LOCK. */
    private static final float[] sOffset = new float[3];
    private static final float[] sRest = new float[3];
    private static int sRests;
    private static boolean sCalibrating;

    private static final SensorEventListener LISTENER = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            synchronized (LOCK) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    System.arraycopy(event.values, 0, sAcceleration, 0, 3);
                    sAccelerated = true;
                    return;
                }
                boolean calibrating = GL2JNILib.isCalibratingGyro();
                // A new calibration learns the offset afresh.
                if (calibrating && !sCalibrating) forget();
                sCalibrating = calibrating;
                if (calibrating) sRests++;
                for (int i = 0; i < 3; i++) {
                    sRate[i] += event.values[i];
                    if (calibrating) {
                        sRest[i] += event.values[i];
                        sOffset[i] = sRest[i] / sRests;
                    }
                }
                sRates++;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    private GyroInput() {}

    /** The engine wants the gyroscope, or no longer; rate in Hz. */
    static void setEnabled(Activity activity, boolean enable, float rate) {
        sManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        sGyro = enable;
        if (rate > 0) sGyroPeriod = Math.round(1_000_000 / rate);
        listen();
    }

    static void setAccelerometer(Activity activity, boolean enable) {
        sManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        sAccelerometer = enable;
        listen();
    }

    static void pause() {
        sPaused = true;
        listen();
    }

    static void resume() {
        sPaused = false;
        listen();
    }

    /** Forgets the resting offset. */
    static void resetCalibration() {
        synchronized (LOCK) {
            forget();
        }
    }

    private static void forget() {
        for (int i = 0; i < 3; i++) sOffset[i] = sRest[i] = 0;
        sRests = 0;
    }

    /** Once a frame, on the GL thread: what arrived since the last frame, to the engine. */
    static void flush() {
        float[] rate = null, acceleration = null;
        synchronized (LOCK) {
            if (sRates > 0) {
                rate = new float[3];
                for (int i = 0; i < 3; i++) {
                    rate[i] = sRate[i] / sRates - sOffset[i];
                    sRate[i] = 0;
                }
                sRates = 0;
            }
            if (sAccelerated) {
                acceleration = sAcceleration.clone();
                sAccelerated = false;
            }
        }
        if (rate != null) GL2JNILib.gyroscopeEvent(rate[0], rate[1], rate[2]);
        if (acceleration != null)
            GL2JNILib.accelerometerEvent(acceleration[0], acceleration[1], acceleration[2]);
    }

    /** Listens to the sensors that are wanted while not paused, and drops what came before. */
    private static synchronized void listen() {
        if (sManager == null) return;
        sManager.unregisterListener(LISTENER);
        synchronized (LOCK) {
            for (int i = 0; i < 3; i++) sRate[i] = 0;
            sRates = 0;
            sAccelerated = false;
        }
        if (sPaused) return;
        Sensor gyro = sManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (sGyro && gyro != null) sManager.registerListener(LISTENER, gyro, sGyroPeriod);
        Sensor accelerometer = sManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sAccelerometer && accelerometer != null)
            sManager.registerListener(LISTENER, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        Log.d(TAG, "sensori: giroscopio " + (sGyro && gyro != null) + ", accelerometro "
                + (sAccelerometer && accelerometer != null));
    }
}

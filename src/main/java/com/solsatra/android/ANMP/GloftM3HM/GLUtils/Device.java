/*
 * Answers the native engine's device queries through static methods. Model, manufacturer,
 * firmware, uptime and locale values are read from android.os.Build, SystemClock and the default
 * Locale on each call. Carrier, hardware and account identifiers are fixed empty strings.
 * getInstallId alone keeps state: it needs SUtils.setContext to have run first, and it stores a
 * generated ID in a private preference file so that later calls return the same value.
 */
package com.solsatra.android.ANMP.GloftM3HM.GLUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.util.Locale;
import java.util.UUID;

/**
 * Device information exported to the native engine.
 *
 * <p>Hardware and account identifiers are returned as empty strings. The only
 * identifier with a value is {@link #getInstallId()}, a random ID generated on
 * first run and kept in this app's private preferences.
 */
public final class Device {

    private Device() {
    }

    /** User-agent string built from the Android release and the device model. */
    public static String getUserAgent() {
        // For release 13 and model X1 this gives Mozilla/5.0 (Linux; Android 13; X1); both values
        // are inserted as they are, without escaping.
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static String getPhoneManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getDeviceFirmware() {
        return Build.VERSION.RELEASE;
    }

    public static long getSystemUpTimeMillis() {
        // Milliseconds since boot, counting time spent in deep sleep.
        return SystemClock.elapsedRealtime();
    }

    public static String retrieveDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String retrieveDeviceCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String retrieveDeviceRegion() {
        return Locale.getDefault().getCountry();
    }

    public static String retrieveDeviceCarrier() {
        return "";
    }

    /** Random per-install ID, created once and then read back from preferences. */
    public static synchronized String getInstallId() {
        // Synchronized so that two threads making the first call cannot each create and store a
        // different ID; a null context from SUtils throws here.
        SharedPreferences p = SUtils.getContext().getSharedPreferences("revived", Context.MODE_PRIVATE);
        String id = p.getString("install_id", null);
        if (id == null) {
            // A 36-character UUID minus its four hyphens leaves 32 hex digits.
            id = UUID.randomUUID().toString().replace("-", "");
            // apply writes to disk in the background, but the in-memory value is visible to the
            // next getString at once.
            p.edit().putString("install_id", id).apply();
        }
        return id;
    }

    public static String getDeviceId() {
        return "";
    }

    public static String getDeviceIMEI() {
        return "";
    }

    public static String getAndroidId() {
        return "";
    }

    public static String getSerial() {
        return "";
    }

    public static String getSerialNo() {
        return "";
    }

    public static String getMacAddress() {
        return "";
    }

    public static String retrieveCPUSerial() {
        return "";
    }

    public static String getGLDID() {
        return "";
    }

    public static String getHDIDFV() {
        return "";
    }

    public static String getHDIDFVVersion() {
        return "";
    }

    public static native void nativeInit();
}

/*
 * Bridges native game code and the Android side through static methods: the Java side forwards
 * view creation, sensor toggles and paths through GL2JNIActivity.activity, and the `native`
 * methods carry the frame loop, input and lifecycle events back into native code. setupPaths makes the game
 * data, files and cache directories before passing them to setPaths, so native code receives
 * folders that have already been asked for. Static fields keep the last view settings and the
 * gyro-calibration state between calls, and getResource loads a file as bytes from the classpath
 * or from the assets.
 */
package com.solsatra.glf;

import android.os.Build;
import android.util.Log;
import android.view.ViewParent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;

public final class GL2JNILib {
    private static final String TAG = "GLF";

    /**
     * Hold the values last passed to setViewSettings; until it is called they describe 16-bit
     * color and depth with no stencil, no samples and no extra value.
     */
    static int sColorBits = 16;
    static int sDepthBits = 16;
    static int sStencilBits = 0;
    static int sSamples = 0;
    static int sExtra = 0;

    /**
     * The start time is rewritten on every setCalibratingGyro call, even when the flag does not
     * change.
     */
    private static boolean sCalibratingGyro = false;
    private static long sGyroCalibrationStart;
    
    static String sResourcePath = null;

    private GL2JNILib() {
    }

    public static void createView() {
    	Log.d(TAG, "createView");
        GL2JNIActivity.activity.createView();
    }

    public static void setupPaths() {
        // Only the game data path gets a trailing slash; the files and cache paths are passed
        // without one.
        String gamePath = GL2JNIActivity.activity.gameDataDir() + "/";
        String filesPath = GL2JNIActivity.activity.getFilesDir().getAbsolutePath();
        String cachePath = GL2JNIActivity.activity.getCacheDir().getAbsolutePath();

        // mkdirs returns false for folders that already exist or cannot be made; that result is
        // ignored, so setPaths runs either way.
        for (String path: new String[] { gamePath, filesPath, cachePath })
            new File(path).mkdirs();
        
    	Log.d(TAG, "setupPaths " + gamePath + " " + filesPath + " " + cachePath);
        setPaths(gamePath, filesPath, cachePath);
    }
    
    public static void setViewSettings(int colorBits, int depthBits, int stencilBits, int samples, int extra) {
    	Log.d(TAG, "setViewSettings " + colorBits + " " + depthBits + " " + stencilBits + " " + samples + " " + extra);
    	sColorBits = colorBits;
    	sDepthBits = depthBits;
    	sStencilBits = stencilBits;
    	sSamples = samples;
    	sExtra = extra;    	
    }
    
    public static boolean setCurrentContext(int i) {
    	GL2JNIView v = GL2JNIActivity.glView;
		// Returns false instead of throwing when GL2JNIActivity.glView is null.
		return v != null && v.setCurrentContext(i);
    }
    
    public static void enableAccelerometer(boolean enabled, float freq) {
    	Log.d(TAG, "enableAccelerometer " + enabled + " " + freq + " Hz");
    	GL2JNIActivity.activity.enableAccelerometer(enabled, freq);
    }
    
    public static void enableGyroscope(boolean enabled, float freq) {
    	Log.d(TAG, "enableGyroscope " + enabled + " " + freq + " Hz");
    	GL2JNIActivity.activity.enableGyroscope(enabled, freq);
    }
    
    public static void setCalibratingGyro(boolean cal) {
    	// Logs only when the flag changes, so repeated calls with the same value stay quiet while
    	// still restarting the timer.
    	if (cal != sCalibratingGyro)
    		Log.d(TAG, "setCalibratingGyro " + cal);
    	
    	sCalibratingGyro = cal;
    	sGyroCalibrationStart = System.currentTimeMillis();
    }
    
    public static boolean isCalibratingGyro() {
    	return sCalibratingGyro;
    }
    
    public static long getGyroCalibrationStartTime() {
    	return sGyroCalibrationStart;
    }
    
    public static void resetGyroCalibration() {
    	GyroInput.resetCalibration();
    }
    
    public static void setResourcePath(String folder) {
    	sResourcePath = folder;
    }
    
    /**
     * A leading dot is dropped first, so "./data/a.bin" is looked up as "/data/a.bin" on the
     * classpath, then as "data/a.bin" in the assets; it returns null when the asset open or a read
     * throws IOException.
     */
    public static byte[] getResource(String path) {
        if (path.startsWith("."))
            path = path.substring(1);
        
        InputStream is = GL2JNILib.class.getResourceAsStream(path);
        try {
            if (is == null) {
                // asset paths are relative, so drop a leading slash
                is = GL2JNIActivity.activity.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            while (true) {
                int c = is.read(buf);
                // read returns -1 at end of stream; it cannot return 0 here because the buffer is
                // never empty.
                if (c <= 0)
                    break;
                os.write(buf, 0, c);
            }

            is.close();
            return os.toByteArray();
        }
        catch (IOException e) {
        	Log.w(TAG, "getResource " + path + ": non trovata");
            return null;
        }
    }

    /**
     * Brazilian Portuguese maps to "br", and Chinese outside the CHN country returns the country
     * code, so zh_TW gives "TW"; other locales return the bare language code.
     */
    public static String getDeviceLanguage() {
        Locale loc = Locale.getDefault();
        String lang = loc.getLanguage();
        try {
            if (lang.equalsIgnoreCase("pt") && loc.getISO3Country().equalsIgnoreCase("bra"))
                return "br";

            if (lang.equalsIgnoreCase("zh") && !loc.getISO3Country().equalsIgnoreCase("chn"))
                return loc.getCountry();

            return lang;
        } catch (MissingResourceException e) {
            return lang;
        }
    }

    public static String getSDFolder() {
        return GL2JNIActivity.activity.gameDataDir();
    }

    /**
     * Always reports closed; the open methods below only log and notifyTrophy does nothing.
     */
    public static boolean isGlLiveOpen() {
        return false;
    }

    public static void openBrowser(String url) {
        Log.d(TAG, "browser spento: " + url);
    }

    public static void openGLLive(int context) {
        Log.d(TAG, "GLLive spento");
    }

    public static void notifyTrophy(int id) {
    }

    public static void openIGP(int context) {
        Log.d(TAG, "IGP spento");
    }
    
    static String deviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }

    /**
     * Implemented in native code through JNI; calling any of these before the native library is
     * loaded throws UnsatisfiedLinkError.
     */
    public static native void init();
    public static native void destroy();
    public static native void initGL();

    public static native int getNumExtraContext();

    public static native void setPaths(String gameDataPath, String filesPath, String cachePath);
    public static native void getViewSettings();
    public static native void resize(int w, int h);
    public static native void step();

    public static native void touchEvent(int action, int pointer, int x, int y);

    public static native void keyboardEvent(int what, boolean down);

    public static native void accelerometerEvent(float x, float y, float z);
    public static native void orientationChanged(int orientation);
    public static native void stateChanged(boolean state);
    public static native void lowBattery();
    public static native void gyroscopeEvent(float x, float y, float z);
    
    public static native boolean processTouchpadAsPointer(int action, ViewParent parent, boolean inUse);
    public static native void nativeSetTouchPadDirections(boolean gU, boolean gD, boolean gL, boolean gR, boolean gUR, boolean gDL, boolean gUL, boolean gDR, boolean isGLive);
    public static native void nativeSetTouchPadDT(float x, float y, int pointerId);
    public static native void nativeSetTouchPadDTLeft(float x, float y, int pointerId);
    public static native void nativeKeyboardEnabled(boolean enabled, boolean reverseEnabled);
    public static native void nativeSetTouchPadSprint(float x, float y, int pointerId);
}

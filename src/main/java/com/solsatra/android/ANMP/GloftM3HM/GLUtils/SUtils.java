/*
 * Keeps one process-wide Context and builds small helpers on it: the save folder, typed reads and
 * writes on named private preference files, and whole-asset reads. The preference getters and
 * getSaveFolder check for a missing context and return the caller's default or an empty string.
 * setPreference and getAssetAsString use the context directly, so setContext must come first.
 * Package, game name and version are constants, and the folder queries defer to GloftM3HM.
 */
package com.solsatra.android.ANMP.GloftM3HM.GLUtils;

import android.content.Context;
import android.content.SharedPreferences;

import com.solsatra.android.ANMP.GloftM3HM.GloftM3HM;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility methods: application context, folders, version, named preference
 * files and asset reading.
 */
public final class SUtils {

    /**
     * Holds the last context passed to setContext; GL2JNIActivity passes itself in onCreate, so
     * after recreation this is the newest activity.
     */
    private static Context sContext;

    private SUtils() {
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getPackage() {
        return "com.solsatra.android.ANMP.GloftM3HM";
    }

    public static String getGameName() {
        return "M3HM";
    }

    public static String getSaveFolder() {
        return sContext == null ? "" : sContext.getFilesDir().toString();
    }

    public static String getSDFolder() {
        return GloftM3HM.getSDFolder();
    }

    public static String getOBBFolder() {
        return GloftM3HM.getSDFolder();
    }

    public static String getVersionInstalled() {
        return "1.1.7g";
    }

    public static void showCantGoBackPopup(int type) {
    }

    /**
     * No null check here; each getter guards sContext itself before calling this.
     */
    private static SharedPreferences prefs(String name) {
        return sContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getPreferenceString(String key, String file) {
        return sContext == null ? "" : prefs(file).getString(key, "");
    }

    public static String getPreferenceString(String key, String def, String file) {
        return sContext == null ? def : prefs(file).getString(key, def);
    }

    public static boolean getPreferenceBoolean(String key, boolean def, String file) {
        return sContext == null ? def : prefs(file).getBoolean(key, def);
    }

    public static int getPreferenceInt(String key, int def, String file) {
        return sContext == null ? def : prefs(file).getInt(key, def);
    }

    public static long getPreferenceLong(String key, long def, String file) {
        return sContext == null ? def : prefs(file).getLong(key, def);
    }

    /**
     * The stored type follows the runtime type of value: Integer 5 is stored as an int and must be
     * read back with getPreferenceInt, while a Float 1.5f or a null falls through to the string
     * branch and becomes "1.5" or "null".
     */
    public static void setPreference(String key, Object value, String file) {
        SharedPreferences.Editor e = prefs(file).edit();
        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            e.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            e.putLong(key, (Long) value);
        } else {
            e.putString(key, String.valueOf(value));
        }
        e.apply();
    }

    /** Reads a whole asset into a byte array; null if it cannot be read. */
    public static byte[] getAssetAsString(String name) {
        // try-with-resources closes both streams on every path; a missing asset throws an
        // IOException subclass and yields null.
        try (InputStream in = sContext.getAssets().open(name);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16384];
            int n;
            // Copies in 16 KB chunks until read returns -1 at end of stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}

/*
 * Static hooks for the engine's install step. Both status flags start true, so any reader sees an
 * installer already started and finished; startGame does nothing and getSDFolder forwards to
 * GloftM3HM.
 */
package com.solsatra.android.ANMP.GloftM3HM.installer;

import com.solsatra.android.ANMP.GloftM3HM.GloftM3HM;

/**
 * Installer entry points. No download takes place: the installer reports
 * itself as started and finished.
 */
public final class GameInstaller {

    public static String mPreferencesName = "ExpansionPrefs";
    public static boolean sbStarted = true;
    public static boolean sbFinished = true;

    private GameInstaller() {
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void startGame() {
    }

    @SuppressWarnings("UnusedDeclaration")
    public static String getSDFolder() {
        return GloftM3HM.getSDFolder();
    }

    public static native void nativeStart();

    public static native String nativeGetDevID();

    public static native void initNative();
}

/*
 * Stores the player's graphics and campaign choices in a private preferences file and turns them
 * into process environment variables. Each reader limits its stored value to the allowed set, and
 * save writes all six values at once. apply loads them into the static fields and then exports one
 * variable for each entry of PROPS, using value to compute it. prop reads a system property by
 * reflection and falls back to value, so it reflects whatever apply last loaded, or the field
 * defaults if apply has not run.
 */
package com.evvafen.mc3;

import android.content.Context;
import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.util.Locale;

/**
 * Impostazioni grafiche del giocatore.
 *
 * <p>Serve a due cose:
 *
 * <ol>
 *   <li><b>Salvarle</b> ({@link SharedPreferences}), così sopravvivono tra le
 *       sessioni.
 *   <li><b>Applicarle</b>: {@link #apply(Context)} trasforma ogni impostazione in
 *       una variabile d'ambiente del processo, impostandola o annullandola.
 * </ol>
 *
 * <p>{@link #prop(String)} legge una proprietà di sistema e, se è vuota, ricade sul
 * valore che deriva dalle impostazioni.
 */
public final class Settings {

    /** Livelli di qualità grafica. */
    public static final String HIGH = "high";
    public static final String BALANCED = "balanced";
    public static final String PERFORMANCE = "performance";

    /**
     * Name of the preferences file that holds the quality, msaa, fps, unlockall, motionblur and
     * bloom keys.
     */
    private static final String PREFS = "revived";
    private static final String TAG = "MC3";

    /** Le proprietà che dipendono da un'impostazione. */
    private static final String[] PROPS = {"debug.mc3.gpulevel", "debug.mc3.msaa", "debug.mc3.fps",
        "debug.mc3.unlockall", "debug.mc3.motionblur", "debug.mc3.bloom"};

    /** Le impostazioni correnti, mantenute qui per {@link #prop} dopo {@link #apply}. */
    private static String sQuality = HIGH;
    /**
     * These defaults match the readers' defaults below, so prop gives the same fallbacks before
     * apply has run as after applying untouched preferences.
     */
    private static boolean sMsaa = true;
    private static int sFps = 0;
    private static boolean sUnlockAll = false;
    private static boolean sMotionBlur = true;
    private static boolean sBloom = true;

    private Settings() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Qualità selezionata: {@link #HIGH}, {@link #BALANCED} o {@link #PERFORMANCE}. */
    public static String quality(Context context) {
        String quality = prefs(context).getString("quality", HIGH);
        // Any other stored string, including a missing or unknown one, reads as HIGH.
        return BALANCED.equals(quality) || PERFORMANCE.equals(quality) ? quality : HIGH;
    }

    /** Se è attivo l'anti-aliasing. */
    public static boolean msaa(Context context) {
        return prefs(context).getBoolean("msaa", true);
    }

    /** Frame rate massimo, in fotogrammi al secondo; 0 significa “il massimo del pannello”. */
    public static int fps(Context context) {
        int fps = prefs(context).getInt("fps", 0);
        // Only 60, 90 and 120 pass; any other stored number, for example 30, becomes 0, so no
        // limit is exported.
        return fps == 60 || fps == 90 || fps == 120 ? fps : 0;
    }

    /** Se tutte le missioni sono sbloccate. */
    public static boolean unlockAll(Context context) {
        return prefs(context).getBoolean("unlockall", false);
    }

    /** Se è attivo il motion blur della telecamera. */
    public static boolean motionBlur(Context context) {
        return prefs(context).getBoolean("motionblur", true);
    }

    /** Se è attivo il bagliore (bloom) delle luci. */
    public static boolean bloom(Context context) {
        return prefs(context).getBoolean("bloom", true);
    }

    /** Salva le impostazioni; usare {@code commit} perché subito dopo l'app riavvia il gioco. */
    static void save(Context context, String quality, boolean msaa, int fps, boolean unlockAll,
            boolean motionBlur, boolean bloom) {
        // All six keys go in one edit, so a later apply never sees a mix of old and new values,
        // and commit blocks until the file is written.
        prefs(context).edit()
            .putString("quality", quality)
            .putBoolean("msaa", msaa)
            .putInt("fps", fps)
            .putBoolean("unlockall", unlockAll)
            .putBoolean("motionblur", motionBlur)
            .putBoolean("bloom", bloom)
            .commit();
    }

    /** Il valore di una variabile per le impostazioni date; stringa vuota se è da “non impostare”. */
    static String value(String quality, boolean msaa, int fps, String name) {
        // Only name selects the branch, and each branch returns empty for the option's default
        // state, so only non-default choices reach the environment. Unlock-all, motion blur and
        // bloom read the static fields rather than the parameters.
        if ("debug.mc3.unlockall".equals(name)) {
            return sUnlockAll ? "1" : "";
        } else if ("debug.mc3.motionblur".equals(name)) {
            // Impostata solo quando va spenta.
            return sMotionBlur ? "" : "0";
        } else if ("debug.mc3.bloom".equals(name)) {
            return sBloom ? "" : "0";
        } else if ("debug.mc3.gpulevel".equals(name)) {
            // HIGH falls through to the final empty return, so only BALANCED and PERFORMANCE set a
            // GPU level.
            if (PERFORMANCE.equals(quality)) {
                return "1.0";
            } else if (BALANCED.equals(quality)) {
                return "2.5";
            }
        } else if ("debug.mc3.msaa".equals(name)) {
            // Impostato solo quando va spento.
            return msaa ? "" : "0";
        } else if ("debug.mc3.fps".equals(name)) {
            // 0, the panel maximum, yields empty; 90 yields "90".
            return fps > 0 ? Integer.toString(fps) : "";
        }
        // Names outside PROPS also end here, so prop falls back to empty for them.
        return "";
    }

    /**
     * Applica le impostazioni salvate: per ogni proprietà imposta la variabile
     * d'ambiente corrispondente del processo, o la annulla se non ha valore.
     */
    public static void apply(Context context) {
        // The fields must be filled before the loop, because value reads three of them directly
        // and prop reuses all of them later.
        sQuality = quality(context);
        sMsaa = msaa(context);
        sFps = fps(context);
        sUnlockAll = unlockAll(context);
        sMotionBlur = motionBlur(context);
        sBloom = bloom(context);

        for (String name : PROPS) {
            String val = value(sQuality, sMsaa, sFps, name);
            // Maps a property name to its variable name, for example debug.mc3.fps becomes
            // DEBUG_MC3_FPS; Locale.ROOT keeps the upper-casing independent of the device
            // language.
            String env = name.toUpperCase(Locale.ROOT).replace('.', '_');
            try {
                if (val.isEmpty()) {
                    // Unsetting, rather than skipping, removes a value left by an earlier apply in
                    // the same process after the option went back to its default.
                    Os.unsetenv(env);
                } else {
                    Os.setenv(env, val, true);
                }
            } catch (ErrnoException e) {
                // The failure is only logged, and the loop goes on with the remaining variables.
                Log.w(TAG, "impostazioni: " + env + ": " + e);
            }
        }

        // Le cartelle dell'app, impostate sempre.
        try {
            // Set whatever the settings are; both calls share one try, so a failure in the first
            // skips the second.
            Os.setenv("MC3_FILES_DIR", context.getFilesDir().getAbsolutePath(), true);
            Os.setenv("MC3_DATA_DIR", Storage.dataDir(context).getAbsolutePath(), true);
        } catch (ErrnoException e) {
            Log.w(TAG, "impostazioni: MC3_FILES_DIR: " + e);
        }

        Log.i(TAG, "impostazioni: qualità " + sQuality + ", antialiasing "
            + (sMsaa ? "sì" : "no") + ", fps "
            + (sFps > 0 ? sFps : "massimo del pannello") + ", tutte le missioni "
            + (sUnlockAll ? "sì" : "no"));
    }

    /** Legge una proprietà di sistema, con ripiego sull'impostazione. */
    public static String prop(String name) {
        String value = "";
        try {
            // Looked up by name at run time; any lookup or invoke failure leaves value empty.
            Class<?> props = Class.forName("android.os.SystemProperties");
            value = (String) props.getMethod("get", String.class).invoke(null, name);
        } catch (ReflectiveOperationException e) {
            // Proprietà non leggibile: si ricade sull'impostazione.
        }
        // A null or empty property falls back, for example with debug.mc3.gpulevel unset after
        // applying PERFORMANCE this returns "1.0".
        return value == null || value.isEmpty() ? value(sQuality, sMsaa, sFps, name) : value;
    }
}

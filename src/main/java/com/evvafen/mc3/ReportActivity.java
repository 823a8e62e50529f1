/*
 * Builds a full-screen black page in code, then starts a background thread that asks
 * CrashReport.saveNow to write a manual report. When that call returns, the status text is
 * replaced with the saved location or a failure message. The static publishShortcut registers the
 * launcher shortcuts that open SettingsActivity and this page, so it must have run before the
 * "Save report" entry appears. A tap anywhere on the page finishes it, whether or not the save has
 * completed.
 */
package com.evvafen.mc3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Pagina della scorciatoia "Save report": salva subito un rapporto tramite CrashReport e mostra
 * dove e' finito. Un tocco la chiude.
 */
public final class ReportActivity extends Activity {

    private static final String TAG = "MC3";

    /**
     * Created in onCreate before the worker thread starts, and rewritten later from the worker's
     * UI callback, so it is always set by the time that callback runs.
     */
    private TextView status;

    /**
     * Pubblica le due scorciatoie del gioco (pressione prolungata sull'icona): "Settings" e "Save
     * report" (questa pagina). I due id sono fissi, quindi le chiamate successive rinfrescano
     * invece di duplicare.
     */
    static void publishShortcut(Context context) {
        // ShortcutManager exists from API 25 on. Any runtime failure while building or publishing
        // only logs a warning, so callers never receive an exception from here.
        try {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            if (manager == null) return;
            Icon icon = Icon.createWithResource(context, context.getApplicationInfo().icon);

            ShortcutInfo settings = new ShortcutInfo.Builder(context, "settings")
                    .setShortLabel("Settings")
                    .setLongLabel("Graphics, frame rate and difficulty")
                    .setIcon(icon)
                    .setIntent(new Intent(Intent.ACTION_VIEW)
                            .setClassName(context.getPackageName(),
                                    SettingsActivity.class.getName()))
                    .setRank(0)
                    .build();

            ShortcutInfo report = new ShortcutInfo.Builder(context, "report")
                    .setShortLabel("Save report")
                    .setLongLabel("Save a problem report")
                    .setIcon(icon)
                    .setIntent(new Intent(Intent.ACTION_VIEW)
                            .setClassName(context.getPackageName(),
                                    ReportActivity.class.getName()))
                    .setRank(1)
                    .build();

            // setDynamicShortcuts replaces the app's whole dynamic set: the two fixed ids are
            // refreshed in place, and any other dynamic shortcut the app had is dropped.
            manager.setDynamicShortcuts(Arrays.asList(settings, report));
        } catch (RuntimeException ex) {
            Log.w(TAG, "scorciatoia del rapporto: " + ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sizes are written in dp and converted with the display density: at density 2.0, 48 dp
        // becomes 96 px and 24 dp becomes 48 px.
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);
        int pad = Math.round(48 * dp);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("MODERN COMBAT 3 REVIVED");
        title.setTextColor(0xFFE2E8EE);
        title.setTextSize(18);
        title.setLetterSpacing(0.3f);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, Math.round(24 * dp));
        root.addView(title);

        status = new TextView(this);
        status.setText("Saving report\u2026");
        status.setTextColor(0xDCFFFFFF);
        status.setTextSize(14);
        status.setGravity(Gravity.CENTER);
        root.addView(status);

        // The listener sits on the root, which fills the window, so a tap closes the page even
        // while the report is still being saved.
        root.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        setContentView(root);

        // The worker gets the application context rather than the activity, so the save does not
        // keep this page alive if it is closed before saveNow returns.
        final Context appContext = getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                final String path = CrashReport.saveNow(appContext, "manual",
                        "report saved by the player from the app shortcut");
                // Views may only be changed on the main thread, so the result is posted back
                // there; a null path means the save failed and shows the failure text.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        status.setText(path != null
                                ? "Report saved in\nDownload/ModernCombat3Revived/" + path
                                        + "\n\nPlease send it to Lantern Games.\nTap to close."
                                : "Could not save the report.\nTap to close.");
                    }
                });
            }
        }, "RevivedReport").start();
    }
}

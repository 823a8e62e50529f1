/*
 * Builds the settings screen in code as a scrolling black column of headed radio groups and check
 * boxes, each starting from its Settings reader. Save maps the checked widgets back to values,
 * stores them with Settings.save and restarts the game so it relaunches with them; Cancel just
 * closes the screen. Radio buttons carry fixed ids, 1 to 3 for quality and 10 to 12 for frame
 * rate. Both the initial check and the save handler translate these ids, so the two mappings must
 * stay in step.
 */
package com.evvafen.mc3;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/** Schermata delle impostazioni del gioco. */
public final class SettingsActivity extends Activity {

    private static final String TAG = "MC3";
    /**
     * Colour used for headings, options and check-box tints; DIM below is white at 170 of 255
     * alpha, for the secondary note.
     */
    private static final int TEXT = Color.rgb(226, 232, 238);
    private static final int DIM = Color.argb(170, 255, 255, 255);

    /**
     * Pixels per dp, set first in onCreate because every padding and option call multiplies by it.
     */
    private float dp;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        dp = getResources().getDisplayMetrics().density;

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // On a density 2.0 screen, for example, 32 dp becomes 64 px of side padding and 24 dp
        // becomes 48 px top and bottom.
        int pad = Math.round(dp * 32);
        column.setPadding(pad, Math.round(dp * 24), pad, Math.round(dp * 24));

        TextView title = text("MODERN COMBAT 3 REVIVED " + Version.NAME.toUpperCase(Locale.ROOT),
            18, TEXT, true);
        title.setLetterSpacing(0.3f);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, Math.round(dp * 16));
        column.addView(title);

        column.addView(text("Graphics quality", 16, TEXT, true));
        RadioGroup quality = new RadioGroup(this);
        // Ids 1, 2 and 3 stand for High, Balanced and Performance, and the save handler decodes
        // them with the same numbers.
        option(quality, 1, "High", "All the effects of the best 2011 phones");
        option(quality, 2, "Balanced", "Simpler lighting on weapons and characters");
        option(quality, 3, "Performance",
            "What the original game picked for today's phones: fewer effects. Less heat and battery");
        String selected = Settings.quality(this);
        // Settings.quality has already turned unknown values into HIGH, so id 1 is the catch-all.
        quality.check(Settings.PERFORMANCE.equals(selected) ? 3
            : Settings.BALANCED.equals(selected) ? 2 : 1);
        column.addView(quality);

        TextView fpsTitle = text("Frame rate limit", 16, TEXT, true);
        fpsTitle.setPadding(0, Math.round(dp * 16), 0, 0);
        column.addView(fpsTitle);
        RadioGroup fps = new RadioGroup(this);
        // Ids 10 to 12 don't overlap the quality ids, so every view id in the column is distinct.
        option(fps, 10, "Screen maximum (up to 120 fps)", "");
        option(fps, 11, "90 fps", "");
        option(fps, 12, "60 fps", "Steadier, less heat and battery");
        int limit = Settings.fps(this);
        // Any limit other than 60 or 90, including a stored 120, checks the screen-maximum option,
        // which then saves as 0.
        fps.check(limit == 60 ? 12 : limit == 90 ? 11 : 10);
        column.addView(fps);

        TextView msaaTitle = text("Anti-aliasing", 16, TEXT, true);
        msaaTitle.setPadding(0, Math.round(dp * 16), 0, 0);
        column.addView(msaaTitle);
        // Each check box starts from its saved value and copies the option styling, so the column
        // looks uniform.
        CheckBox msaa = new CheckBox(this);
        msaa.setText("Smooth edges (MSAA 4x)\nTurn it off if the game shows glitches or runs slowly on your phone");
        msaa.setTextColor(TEXT);
        msaa.setTextSize(14);
        msaa.setButtonTintList(ColorStateList.valueOf(TEXT));
        msaa.setPadding(Math.round(dp * 8), Math.round(dp * 6), 0, Math.round(dp * 6));
        msaa.setChecked(Settings.msaa(this));
        column.addView(msaa);

        CheckBox blur = new CheckBox(this);
        blur.setText("Motion blur\nThe picture blurs when you turn the camera quickly, like on iOS");
        blur.setTextColor(TEXT);
        blur.setTextSize(14);
        blur.setButtonTintList(ColorStateList.valueOf(TEXT));
        blur.setPadding(Math.round(dp * 8), Math.round(dp * 6), 0, Math.round(dp * 6));
        blur.setChecked(Settings.motionBlur(this));
        column.addView(blur);

        CheckBox bloom = new CheckBox(this);
        bloom.setText("Light glow (bloom)\nBright lights and surfaces glow, like on iOS");
        bloom.setTextColor(TEXT);
        bloom.setTextSize(14);
        bloom.setButtonTintList(ColorStateList.valueOf(TEXT));
        bloom.setPadding(Math.round(dp * 8), Math.round(dp * 6), 0, Math.round(dp * 6));
        bloom.setChecked(Settings.bloom(this));
        column.addView(bloom);

        TextView campaignTitle = text("Campaign", 16, TEXT, true);
        campaignTitle.setPadding(0, Math.round(dp * 16), 0, 0);
        column.addView(campaignTitle);
        CheckBox unlock = new CheckBox(this);
        unlock.setText("Unlock all missions and the Extreme difficulty\n"
            + "Your save is not changed: turn it off to go back to your own progress");
        unlock.setTextColor(TEXT);
        unlock.setTextSize(14);
        unlock.setButtonTintList(ColorStateList.valueOf(TEXT));
        unlock.setPadding(Math.round(dp * 8), Math.round(dp * 6), 0, Math.round(dp * 6));
        unlock.setChecked(Settings.unlockAll(this));
        column.addView(unlock);

        TextView note = text("Saving restarts the game.", 13, DIM, false);
        note.setPadding(0, Math.round(dp * 16), 0, Math.round(dp * 8));
        column.addView(note);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button save = new Button(this);
        save.setText("Save");
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        buttons.addView(save);
        // Only the second button gets a left margin, which leaves a 16 dp gap between the two.
        LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        second.leftMargin = Math.round(dp * 16);
        buttons.addView(cancel, second);
        column.addView(buttons);

        // The listener reads the radio groups and check boxes captured from onCreate at click
        // time, not their initial states.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing checked this returns -1, which, like any unknown id, falls through
                // to HIGH and to 0 fps.
                int selectedQuality = quality.getCheckedRadioButtonId();
                int selectedFps = fps.getCheckedRadioButtonId();
                String q = selectedQuality == 3 ? Settings.PERFORMANCE
                    : selectedQuality == 2 ? Settings.BALANCED : Settings.HIGH;
                // For example, id 11 saves 90, and id 10 saves 0, so no limit variable is
                // exported.
                int f = selectedFps == 12 ? 60 : selectedFps == 11 ? 90 : 0;
                Settings.save(SettingsActivity.this, q, msaa.isChecked(), f, unlock.isChecked(),
                    blur.isChecked(), bloom.isChecked());
                Log.i(TAG, "impostazioni salvate: qualità " + q + ", antialiasing "
                    + msaa.isChecked() + ", fps " + f + ", tutte le missioni " + unlock.isChecked());
                // Runs only after Settings.save has committed, so the relaunched game reads the
                // new values.
                restartGame();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without saving, so the stored settings stay as they were.
                finish();
            }
        });

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.BLACK);
        // Stretches the column to at least the screen height when its content is shorter.
        scroll.setFillViewport(true);
        scroll.addView(column);
        setContentView(scroll);
    }

    private TextView text(String value, float size, int colour, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(colour);
        if (bold) {
            view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        }
        return view;
    }

    /**
     * An empty subtitle gives a one-line label; otherwise the subtitle goes on a second line of
     * the same button.
     */
    private RadioButton option(RadioGroup group, int id, String title, String subtitle) {
        RadioButton button = new RadioButton(this);
        // The group checks and reports buttons by this id, so it is the only link between a button
        // and its setting.
        button.setId(id);
        button.setText(subtitle.isEmpty() ? title : title + "\n" + subtitle);
        button.setTextColor(TEXT);
        button.setTextSize(14);
        button.setButtonTintList(ColorStateList.valueOf(TEXT));
        button.setPadding(Math.round(dp * 8), Math.round(dp * 6), 0, Math.round(dp * 6));
        group.addView(button);
        return button;
    }

    /** Chiude il gioco e lo rilancia, così riparte con le nuove impostazioni. */
    private void restartGame() {
        // Kills every running process whose name equals the package name, the app's default
        // process name; a null manager or list skips the kill.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
            manager != null ? manager.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (getPackageName().equals(info.processName)) {
                    Log.i(TAG, "impostazioni: chiudo il gioco (pid " + info.pid + ")");
                    android.os.Process.killProcess(info.pid);
                }
            }
        }
        // CLEAR_TASK with NEW_TASK discards the existing task, so SetupActivity becomes the root
        // of a fresh one, started the way the launcher would start it.
        final Intent launch = new Intent(Intent.ACTION_MAIN)
            .setClassName(getPackageName(), SetupActivity.class.getName())
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The launch and the finish of this screen wait 600 ms on the main thread after the kill
        // calls.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(launch);
                finish();
            }
        }, 600);
    }
}

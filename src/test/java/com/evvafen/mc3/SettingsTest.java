/*
 * Robolectric tests of SettingsActivity and the Settings store behind it. Settings.save takes
 * quality, smooth edges, frame rate, unlock-all, motion blur and light glow, in that order. The
 * screen shows and edits these choices, and Save stores them, kills the process and relaunches
 * SetupActivity. Settings.apply turns the choices into DEBUG_MC3_ environment variables plus two
 * folder paths, and Settings.prop reads a debug.mc3 system property before the applied values.
 */
package com.evvafen.mc3;

import static com.evvafen.mc3.AppProcess.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.system.Os;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        AppProcess.fresh();
    }

    private Activity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void screenShowsTheStoredChoicesAndSaveRestartsTheGame() throws Exception {
        // After the quality, the arguments are: smooth edges off, 90 fps, unlock-all off, motion
        // blur on and light glow on.
        Settings.save(app, Settings.PERFORMANCE, false, 90, false, true, true);
        Activity screen = open();
        View root = screen.getWindow().getDecorView();
        // Views have fixed ids. The quality group contains button 1 and has 3 checked for
        // PERFORMANCE; the frame-rate group contains button 10 and has 11 checked for the stored
        // 90 fps.
        assertEquals(3, ((RadioGroup) screen.findViewById(1).getParent()).getCheckedRadioButtonId());
        assertEquals(11, ((RadioGroup) screen.findViewById(10).getParent()).getCheckedRadioButtonId());
        assertFalse(((CheckBox) text(root, "Smooth edges")).isChecked());
        assertTrue(((CheckBox) text(root, "Motion blur")).isChecked());

        ((RadioGroup) screen.findViewById(1).getParent()).check(2);
        ((RadioGroup) screen.findViewById(10).getParent()).check(12);
        // Each click toggles its box: unlock-all goes from off to on, and light glow from on to
        // off.
        text(root, "Unlock all missions").performClick();
        text(root, "Light glow").performClick();
        text(root, "Save").performClick();

        // Button 2 is stored as BALANCED and button 12 as 60 fps.
        assertEquals(Settings.BALANCED, Settings.quality(app));
        assertEquals(60, Settings.fps(app));
        assertTrue(Settings.unlockAll(app));
        assertFalse(Settings.bloom(app));
        // Save kills this very process, the one the game runs in.
        assertTrue("the game's process", ShadowProcess.wasKilled(android.os.Process.myPid()));
        // The relaunch appears only after 600 ms of looper time have passed.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelKeepsTheStoredChoices() throws Exception {
        Activity screen = open();
        View root = screen.getWindow().getDecorView();
        text(root, "Smooth edges").performClick();
        text(root, "Cancel").performClick();
        // Smooth edges was unticked, yet Cancel leaves the stored default of on.
        assertTrue(Settings.msaa(app));
        assertTrue(screen.isFinishing());
        // Cancel starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void applySetsVariablesForChoicesOffTheirDefaultsOnly() throws Exception {
        // All six choices differ from the defaults saved further down, so each one gets a
        // variable.
        Settings.save(app, Settings.PERFORMANCE, false, 90, true, false, false);
        Settings.apply(app);
        // PERFORMANCE becomes GPU level 1.0, and BALANCED, in the next test, becomes 2.5.
        assertEquals("1.0", Os.getenv("DEBUG_MC3_GPULEVEL"));
        assertEquals("0", Os.getenv("DEBUG_MC3_MSAA"));
        assertEquals("90", Os.getenv("DEBUG_MC3_FPS"));
        assertEquals("1", Os.getenv("DEBUG_MC3_UNLOCKALL"));
        assertEquals("0", Os.getenv("DEBUG_MC3_MOTIONBLUR"));
        assertEquals("0", Os.getenv("DEBUG_MC3_BLOOM"));
        // The two folder variables are set alongside the choices.
        assertEquals(app.getFilesDir().getAbsolutePath(), Os.getenv("MC3_FILES_DIR"));
        assertEquals(Storage.dataDir(app).getAbsolutePath(), Os.getenv("MC3_DATA_DIR"));

        // HIGH, smooth edges on, 0 fps, unlock-all off, and motion blur and glow on are the
        // defaults, so applying them unsets every variable set above.
        Settings.save(app, Settings.HIGH, true, 0, false, true, true);
        Settings.apply(app);
        for (String name : new String[] {"GPULEVEL", "MSAA", "FPS", "UNLOCKALL", "MOTIONBLUR", "BLOOM"})
            assertNull(name, Os.getenv("DEBUG_MC3_" + name));
    }

    @Test
    public void propPrefersTheSystemPropertyThenTheSettings() throws Exception {
        assertEquals("before apply: the defaults", "", Settings.prop("debug.mc3.msaa"));
        // BALANCED, 120 fps and motion blur off are non-defaults, while smooth edges on,
        // unlock-all off and glow on are defaults.
        Settings.save(app, Settings.BALANCED, true, 120, false, false, true);
        Settings.apply(app);
        assertEquals("2.5", Settings.prop("debug.mc3.gpulevel"));
        assertEquals("120", Settings.prop("debug.mc3.fps"));
        assertEquals("0", Settings.prop("debug.mc3.motionblur"));
        // A choice left at its default, and a name no choice sets such as color16, both read as
        // empty.
        assertEquals("", Settings.prop("debug.mc3.bloom"));
        assertEquals("", Settings.prop("debug.mc3.color16"));
        // A system property takes precedence over the applied 120.
        ShadowSystemProperties.override("debug.mc3.fps", "30");
        assertEquals("30", Settings.prop("debug.mc3.fps"));
    }
}

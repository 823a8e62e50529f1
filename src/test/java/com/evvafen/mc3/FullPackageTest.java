/*
 * Tests the package that bundles assets/gamedata.zip. A launcher start of SetupActivity shows a
 * preparing screen with a progress bar, unpacks the zip into the external files folder and then
 * starts the game activity. launch() returns the intent of that started activity. The tests check
 * the unpacked files and marker, that a second launch skips setup, and where GL2JNILib.getResource
 * finds its files.
 */
package com.evvafen.mc3;

import static com.evvafen.mc3.AppProcess.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ProgressBar;

import com.solsatra.android.ANMP.GloftM3HM.GloftM3HM;
import com.solsatra.glf.GL2JNILib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/** The full package: assets/gamedata.zip bundled (the tests' own small one). */
@RunWith(RobolectricTestRunner.class)
public class FullPackageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        AppProcess.fresh();
    }

    /** Launches the app and waits for the activity that it starts after setup. */
    private Intent launch() throws Exception {
        android.view.View screen = Robolectric.buildActivity(SetupActivity.class, AppProcess.launcher())
                .setup().get().getWindow().getDecorView();
        assertTrue(texts(screen).contains("Preparing game files"));
        assertNotNull(AppProcess.find(screen, ProgressBar.class));
        // A wall-clock loop: each pass takes any started activity, else advances the main looper
        // by 250 ms and sleeps 20 ms of real time, so work off the main thread can go on; after
        // about 10 s without a start the test fails.
        for (long until = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < until; ) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        throw new AssertionError("nothing started");
    }

    @Test
    public void firstLaunchUnpacksTheGameDataThenTheGameOpensAtOnce() throws Exception {
        assertEquals(GloftM3HM.class.getName(), launch().getComponent().getClassName());
        File data = app.getExternalFilesDir(null);
        assertEquals("map one\n", new String(java.nio.file.Files.readAllBytes(
                new File(data, "data/maps/m1.txt").toPath()), "UTF-8"));
        // Besides the unpacked map, the main OBB and the .revived_data_v4 marker file must exist.
        assertTrue(new File(data, GloftM3HM.MAIN_OBB).isFile());
        assertTrue(new File(data, ".revived_data_v4").isFile());

        // The next launch finds the marker.
        AppProcess.fresh();
        // setup() alone is enough here, with no waiting loop: SetupActivity is already finishing
        // and has started the game.
        assertTrue(Robolectric.buildActivity(SetupActivity.class, AppProcess.launcher()).setup().get().isFinishing());
        assertEquals(GloftM3HM.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void engineResourcesComeFromTheClassPathThenTheAssets() throws Exception {
        // The game activity is built from the intent that setup started, before any resource is
        // looked up.
        Robolectric.buildActivity(GloftM3HM.class, launch()).setup();
        byte[] zip;
        try (InputStream in = app.getAssets().open("gamedata.zip")) {
            zip = in.readAllBytes();
        }
        // "./gamedata.zip" must give the same bytes as the bundled asset,
        // "/robolectric.properties" is found on the test class path, and an unknown name gives
        // null.
        assertArrayEquals(zip, GL2JNILib.getResource("./gamedata.zip"));
        assertNotNull(GL2JNILib.getResource("/robolectric.properties"));
        assertNull(GL2JNILib.getResource("missing.bin"));
    }
}

/*
 * Robolectric tests for the two ways a report reaches Download/ModernCombat3Revived: opening
 * ReportActivity, which saves a player report and shows where it went, and starting the game after
 * the previous process died in a native crash. Each test begins with AppProcess.fresh(). reports()
 * reads the folder as a name-to-bytes map, and waitForReport polls that map while driving the main
 * looper until a file appears. The crash test then starts a second game session to check that the
 * same exit is reported once.
 */
package com.evvafen.mc3;

import static com.evvafen.mc3.AppProcess.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        AppProcess.fresh();
    }

    /**
     * Keys are file names inside the folder and values are their bytes; both waitForReport and the
     * once-only count in the crash test read this map.
     */
    private Map<String, byte[]> reports() throws Exception {
        return AppProcess.downloads("Download/ModernCombat3Revived");
    }

    /** The first report, once the app has saved it: its name and text. */
    private String[] waitForReport() throws Exception {
        // Polls every 20 ms for up to five seconds of wall time, idling the main looper each round
        // so that posted work can run; after a timeout the loop simply ends.
        for (long until = System.currentTimeMillis() + 5000; System.currentTimeMillis() < until; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (!reports().isEmpty()) break;
        }
        // With no report saved, next() throws NoSuchElementException and the test fails here; with
        // several, the map's iteration order decides which one is returned.
        Map.Entry<String, byte[]> report = reports().entrySet().iterator().next();
        return new String[] {report.getKey(), new String(report.getValue(), StandardCharsets.UTF_8)};
    }

    @Test
    public void reportPageSavesAReportAndShowsItsName() throws Exception {
        Activity page = Robolectric.buildActivity(ReportActivity.class).setup().get();
        String[] report = waitForReport();
        assertTrue(report[1], report[1].contains("report saved by the player from the app shortcut"));
        assertTrue(report[1], report[1].contains("App: " + Version.NAME));
        // One more idle lets the page update its text before the view tree is read.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        String shown = texts(page.getWindow().getDecorView());
        // The shown path joins the folder with the name of the file found on disk, so the page
        // must name that exact file.
        assertTrue(shown, shown.contains("Report saved in\nDownload/ModernCombat3Revived/" + report[0]));
        ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Clicking the first child of the content view closes the page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void aCrashOfThePreviousSessionIsReportedOnceAtGameStart() throws Exception {
        // Two exits are recorded for this package: a self exit (pid 41, time 1000) and a later
        // native crash (pid 42, time 2000); only the crash becomes a report, as the checks below
        // show.
        ShadowActivityManager system = shadowOf(app.getSystemService(ActivityManager.class));
        system.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName()).setPid(41).setTimestamp(1000)
                .setReason(ApplicationExitInfo.REASON_EXIT_SELF).build());
        system.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName()).setPid(42).setTimestamp(2000)
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setDescription("signal 11").build());
        AppProcess.startGame();
        String[] report = waitForReport();
        // The kind of exit appears in the file name's suffix.
        assertTrue(report[0], report[0].endsWith("-native-crash.txt"));
        assertTrue(report[1], report[1].contains("native crash of " + app.getPackageName() + " (pid 42)"));
        assertTrue(report[1], report[1].contains("description: signal 11"));

        // The next game session: the same exit is not reported again, the last log is kept.
        AppProcess.fresh();
        AppProcess.startGame();
        // Waits 300 ms of wall time so that a second report would have had time to be written
        // before the count.
        Thread.sleep(300);
        // Still one file, because the pid 42 exit was already reported in the first session.
        assertEquals(1, reports().size());
        assertTrue(new java.io.File(app.getFilesDir(), "session-previous.log").isFile());
    }
}

/*
 * Checks what SetupActivity does on a launcher start of the update-only package. With the game's
 * files already in place it starts the game and finishes. Without them it shows a notice naming
 * the external files folder and a button that sends an ACTION_VIEW intent for the releases page to
 * another app. On launch it publishes two dynamic shortcuts, and the last test opens each
 * shortcut's intent and checks that its page shows the title.
 */
package com.evvafen.mc3;

import static com.evvafen.mc3.AppProcess.text;
import static com.evvafen.mc3.AppProcess.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.TextView;

import com.solsatra.android.ANMP.GloftM3HM.GloftM3HM;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        AppProcess.fresh();
    }

    @Test
    public void gameFilesInPlaceOpenTheGameAtOnce() throws Exception {
        AppProcess.copyGameFiles();
        // After copyGameFiles, setup() alone must start the game and leave SetupActivity
        // finishing, with no screen in between.
        Activity setup = Robolectric.buildActivity(SetupActivity.class, AppProcess.launcher()).setup().get();
        assertEquals(GloftM3HM.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void updateOnlyPackageShowsTheNoticeAndOpensTheReleasesPage() throws Exception {
        Activity setup = Robolectric.buildActivity(SetupActivity.class, AppProcess.launcher()).setup().get();
        String shown = texts(setup.getWindow().getDecorView());
        assertTrue(shown, shown.contains("This is the update-only package."));
        // The notice must show the absolute path of the external files folder.
        assertTrue(shown, shown.contains(app.getExternalFilesDir(null).getAbsolutePath()));

        // Clicking the button must hand an ACTION_VIEW intent for the releases page to another
        // app.
        text(setup.getWindow().getDecorView(), "Open releases page").performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://downloads.example/releases/latest", browser.getDataString());
    }

    @Test
    public void launchPublishesTheSettingsAndReportShortcuts() throws Exception {
        Robolectric.buildActivity(SetupActivity.class, AppProcess.launcher()).setup();
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        // Exactly two shortcuts; any id other than "settings" is taken to be the report page.
        assertEquals(2, shortcuts.size());
        for (ShortcutInfo shortcut : shortcuts) {
            Intent intent = shortcut.getIntent();
            Class<? extends Activity> page = shortcut.getId().equals("settings")
                    ? SettingsActivity.class : ReportActivity.class;
            assertEquals(page.getName(), intent.getComponent().getClassName());
            // text() finds the view showing the app's title, and that view must be visible, not
            // merely present in the tree.
            TextView title = text(Robolectric.buildActivity(page, intent).setup().get()
                    .getWindow().getDecorView(), "MODERN COMBAT 3 REVIVED");
            assertTrue(title.isShown());
        }
    }
}

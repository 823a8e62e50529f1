/*
 * The start (not a test: the default test run leaves it out). It launches the app under
 * Robolectric as Android's launcher would and does the system's part and no more: it sends
 * SetupActivity the launcher intent, or opens one of the app's launcher shortcuts, follows each
 * activity that the app starts, gives each SurfaceView its surface, lets the app run, and prints
 * the app's log and the texts of each screen, with a PNG of each screen in target/screens.
 *   -Dstart.open=settings|report  open that launcher shortcut instead
 *   -Dstart.data=in-place         the game's files (the main OBB) already in the data folder
 *   -Dstart.package=full          the full package, with the tests' small gamedata.zip bundled
 *   -Dstart.seconds=N             how long the app runs (default 8)
 */
package com.evvafen.mc3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Activity> screens = new ArrayList<>();
    private final Set<SurfaceView> surfaces = new HashSet<>();
    private int shots;

    @Test
    public void start() throws Exception {
        // Both packages' test runs see this class; only the one asked for starts the app.
        Assume.assumeTrue(System.getProperty("start.package", "update")
                .equals(System.getProperty("app.package")));
        ShadowLog.stream = System.out;
        long seconds = Long.getLong("start.seconds", 8);

        if ("in-place".equals(System.getProperty("start.data"))) {
            // The player copied the game's files where the update-only notice says.
            File obb = new File(app.getExternalFilesDir(null),
                    "main.1120.com.solsatra.android.ANMP.GloftM3HM.obb");
            new FileOutputStream(obb).close();
            System.out.println("== start: game files copied to " + obb.getParent());
        }

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SetupActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String shortcut = System.getProperty("start.open", "");
        if (!shortcut.isEmpty()) {
            ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
            if (shortcuts.getDynamicShortcuts().isEmpty()) {
                System.out.println("== start: no shortcut yet, the app is launched once first");
                open(launcher);
                run(seconds * 1000 / 2);
            }
            for (ShortcutInfo info : shortcuts.getDynamicShortcuts())
                if (info.getId().equals(shortcut)) launcher = info.getIntent();
            System.out.println("== start: launcher shortcut \"" + shortcut + "\"");
        }
        open(launcher);
        run(seconds * 1000);
        for (Activity activity : screens)
            if (!activity.isFinishing()) screen(activity);
    }

    /** Starts an activity of the app as the system would; other intents go to other apps. */
    private void open(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            System.out.println("== start: the system opens " + intent.getAction() + " "
                    + intent.getData() + " in another app");
            return;
        }
        System.out.println("== start: " + intent.getComponent().getClassName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        screens.add(activity);
        screen(activity);
    }

    /** Lets the app run: its main thread, its own threads, and the activities it starts. */
    private void run(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            for (Activity activity : screens) giveSurfaces(activity.getWindow().getDecorView());
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) open(next);
        }
    }

    /** Each SurfaceView that is laid out gets its surface, once. */
    private void giveSurfaces(View view) {
        if (view instanceof SurfaceView && view.getWidth() > 0 && surfaces.add((SurfaceView) view))
            AppProcess.giveSurface((SurfaceView) view, view.getWidth(), view.getHeight());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                giveSurfaces(((ViewGroup) view).getChildAt(i));
    }

    /** Prints what the screen shows and saves its picture. */
    private void screen(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== screen: " + activity.getClass().getSimpleName());
        texts(decor);
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, ++shots + "-" + activity.getClass().getSimpleName() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getPath());
    }

    private static void texts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   | " + ((TextView) view).getText().toString().replace("\n", "\n   | "));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i));
        else if (!(view instanceof TextView))
            System.out.println("   [" + view.getClass().getSimpleName() + "]");
    }
}

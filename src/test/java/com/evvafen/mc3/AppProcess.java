/*
 * The system's part around the app's process, for the tests. Robolectric runs every test in one
 * JVM with one copy of the app's classes, so fresh() ends the last test's process (its GL threads, ended as a kill would)
 * and puts the app's static state back as it was before any of its code ran: each test starts a
 * new process. startGame launches the app with the game's files in place and follows it into the
 * game activity, giving the GL view its surface as the system does.
 */
package com.evvafen.mc3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsatra.android.ANMP.GloftM3HM.GloftM3HM;
import com.solsatra.glf.GL2JNIActivity;
import com.solsatra.glf.GL2JNIView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AppProcess {

    /** Every static field of the app's classes, with its value before any app code ran. */
    private static Map<Field, Object> pristine;

    private AppProcess() {}

    /** A new process: the last one's game threads end, the app's statics are as at its start. */
    public static void fresh() throws Exception {
        GL2JNIView view = GL2JNIActivity.glView;
        if (view != null) {
            Field quit = GL2JNIView.class.getDeclaredField("mQuit");
            quit.setAccessible(true);
            quit.set(view, true);
        }
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("GLThread")) {
                thread.interrupt();
                thread.join(5000);
            }
        ShadowLog.clear();
        if (pristine == null) {
            pristine = new HashMap<>();
            Path classes = Paths.get("target/classes");
            List<Path> files;
            try (Stream<Path> walk = Files.walk(classes)) {
                files = walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
            }
            for (Path file : files) {
                String name = classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                for (Field field : Class.forName(name, true, AppProcess.class.getClassLoader()).getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (!Modifier.isFinal(field.getModifiers())) pristine.put(field, value);
                    else if (value != null && value.getClass().isArray()) pristine.put(field, copy(value));
                    else if (value instanceof Collection) pristine.put(field, null);
                }
            }
        }
        for (Map.Entry<Field, Object> entry : pristine.entrySet()) {
            Field field = entry.getKey();
            if (!Modifier.isFinal(field.getModifiers())) field.set(null, entry.getValue());
            else if (entry.getValue() == null) ((Collection<?>) field.get(null)).clear();
            else System.arraycopy(entry.getValue(), 0, field.get(null), 0, java.lang.reflect.Array.getLength(entry.getValue()));
        }
    }

    private static Object copy(Object array) {
        Object copy = java.lang.reflect.Array.newInstance(array.getClass().getComponentType(),
                java.lang.reflect.Array.getLength(array));
        System.arraycopy(array, 0, copy, 0, java.lang.reflect.Array.getLength(array));
        return copy;
    }

    /** The patch OBB in the data folder, its entries stored (not compressed): name, text, ... */
    public static File writePatchObb(String... entries) throws Exception {
        File obb = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), GloftM3HM.PATCH_OBB);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = entries[i + 1].getBytes(StandardCharsets.UTF_8);
                ZipEntry entry = new ZipEntry(entries[i]);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
            }
        }
        return obb;
    }

    /** The launcher's intent for the app. */
    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SetupActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The player's copy of the game's main OBB, in the data folder that the app names. */
    public static File copyGameFiles() throws Exception {
        File obb = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), GloftM3HM.MAIN_OBB);
        new FileOutputStream(obb).close();
        return obb;
    }

    /** openGame, then the engine's first frames: its menu is up. */
    public static ActivityController<GloftM3HM> startGame() throws Exception {
        ActivityController<GloftM3HM> game = openGame();
        waitFor("Engine", "GL2JNILib.step() frame 2");
        return game;
    }

    /**
     * Launches the app with the game's files in place, opens the game activity that it starts and
     * gives the GL view its surface.
     */
    public static ActivityController<GloftM3HM> openGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        copyGameFiles();
        Robolectric.buildActivity(SetupActivity.class, launcher()).setup();
        Intent game = shadowOf(app).getNextStartedActivity();
        ActivityController<GloftM3HM> activity = Robolectric.buildActivity(GloftM3HM.class, game).setup();
        giveSurface(GL2JNIActivity.glView, 800, 480);
        return activity;
    }

    /** The system's part of a SurfaceView, which Robolectric never does: its surface is created and sized. */
    public static void giveSurface(SurfaceView view, int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
    }

    /** Runs the main thread and waits until the tag has logged a line holding the text. */
    public static String waitFor(String tag, String text) throws Exception {
        for (long until = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < until; ) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
                if (item.msg.contains(text)) return item.msg;
            Thread.sleep(5);
        }
        throw new AssertionError(tag + " never logged \"" + text + "\"");
    }

    /** Lets the game run two more frames: what was queued before has reached the engine. */
    public static void frames() throws Exception {
        int last = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
            if (item.msg.startsWith("GL2JNILib.step() frame "))
                last = Integer.parseInt(item.msg.substring("GL2JNILib.step() frame ".length()));
        waitFor("Engine", "GL2JNILib.step() frame " + (last + 2));
    }

    /** The first view of the type in the tree. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The text view (a button, a check box...) with that text, or else the first whose text starts with it. */
    public static TextView text(View view, String text) {
        TextView exact = text(view, text, true);
        return exact != null ? exact : text(view, text, false);
    }

    private static TextView text(View view, String text, boolean exact) {
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (exact ? shown.equals(text) : shown.startsWith(text)) return (TextView) view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        return null;
    }

    /** Every text that the screen shows. */
    public static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** The files in a folder of Download (MediaStore), by name: their bytes. */
    public static Map<String, byte[]> downloads(String folder) throws Exception {
        Map<String, byte[]> files = new TreeMap<>();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = resolver.query(downloads, new String[] {MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            while (cursor.moveToNext()) {
                if (!cursor.getString(2).replaceAll("/$", "").equals(folder)) continue;
                try (InputStream in = resolver.openInputStream(Uri.withAppendedPath(downloads, cursor.getString(0)))) {
                    files.put(cursor.getString(1), in.readAllBytes());
                }
            }
        }
        return files;
    }

    /** Whether the tag has logged a line holding the text. */
    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(text)) return true;
        return false;
    }
}

/*
 * Problem reports: text files written into Download/ModernCombat3Revived by SaveActivity's
 * toDownloads, which writes the saves too, each with the reason and text given, the time, the app's version,
 * the device, the GPU last seen, the current settings and a session log. startSessionLog keeps the
 * game session's log (logcat of the app's own process) in the app's files, once per process, with
 * the previous session's beside it; check saves one report for each abnormal end of an earlier
 * process that Android remembers.
 */
package com.evvafen.mc3;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Rapporti dei problemi, salvati in Download/ModernCombat3Revived. */
public final class CrashReport {

    private static final String TAG = "MC3";

    /** The folder that the callers' messages name. */
    private static final String FOLDER = "Download/ModernCombat3Revived";

    /** This game session's log and the previous one's, in the app's files. */
    private static final String LOG = "session.log";
    private static final String PREVIOUS_LOG = "session-previous.log";

    /** A report keeps the last part of a log; the log itself stops growing past the first. */
    private static final int LOG_TAIL = 256 * 1024;
    private static final long LOG_MAX = 8L << 20;

    /** Shared with Settings and Device: the GPU and the newest exit already looked at. */
    private static final String PREFS = "revived";

    private static boolean sLogStarted;

    private CrashReport() {}

    /** Saves a report now, with this game session's log; the file's name, or null. */
    public static String saveNow(Context context, String reason, String text) {
        return save(context, reason, text, new File(context.getFilesDir(), LOG));
    }

    /** A report from the launch screen, where no game session ran. */
    public static String saveSetup(Context context, String reason, String text) {
        return save(context, reason, text, null);
    }

    /** The GPU, kept for the reports of this and later processes; either string may be null. */
    public static void setGpu(Context context, String renderer, String version) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("gpu", renderer + " / " + version).apply();
    }

    /**
     * Starts this game session's log once per process: the previous session's log moves aside and
     * the app's own log lines are copied into a new one.
     */
    public static synchronized void startSessionLog(Context context) {
        if (sLogStarted) return;
        sLogStarted = true;
        File dir = context.getFilesDir();
        final File log = new File(dir, LOG);
        if (log.isFile()) log.renameTo(new File(dir, PREVIOUS_LOG));

        new Thread(new Runnable() {
            @Override public void run() {
                try (OutputStream out = new FileOutputStream(log, true)) {
                    out.write(("sessione " + stamp("yyyy-MM-dd HH:mm:ss") + ", " + Version.NAME + "\n")
                            .getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    try {
                        Process logcat = new ProcessBuilder("logcat", "-v", "threadtime",
                                "--pid=" + android.os.Process.myPid()).redirectErrorStream(true).start();
                        InputStream in = logcat.getInputStream();
                        byte[] buf = new byte[8192];
                        long written = 0;
                        for (int n; (n = in.read(buf)) > 0 && written < LOG_MAX; written += n) {
                            out.write(buf, 0, n);
                            out.flush();
                        }
                        logcat.destroy();
                    } catch (IOException e) {
                        // Without logcat the log says so, and reports go on without its lines.
                        out.write(("logcat non disponibile: " + e + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    Log.w(TAG, "registro della sessione: " + e);
                }
            }
        }, "RevivedLog").start();
    }

    /**
     * Saves, once for each, a report for every crash, native crash or freeze (ANR) of an earlier
     * process that Android remembers, with its trace and the previous session's log.
     */
    public static void check(Context context) {
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                ActivityManager am = app.getSystemService(ActivityManager.class);
                if (am == null) return;
                List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(null, 0, 0);
                SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                long seen = prefs.getLong("exit_seen", 0), newest = seen;
                for (ApplicationExitInfo exit : exits) {
                    // Only exits newer than those of the last check: each is reported once.
                    if (exit.getTimestamp() <= seen) continue;
                    newest = Math.max(newest, exit.getTimestamp());
                    String kind = exit.getReason() == ApplicationExitInfo.REASON_CRASH ? "crash"
                            : exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE ? "native crash"
                            : exit.getReason() == ApplicationExitInfo.REASON_ANR ? "ANR" : null;
                    if (kind == null) continue;
                    StringBuilder text = new StringBuilder();
                    text.append("previous session ended: ").append(kind).append(" of ")
                            .append(exit.getProcessName()).append(" (pid ").append(exit.getPid())
                            .append(") at ").append(new Date(exit.getTimestamp())).append('\n')
                            .append("description: ").append(exit.getDescription()).append('\n');
                    try (InputStream trace = exit.getTraceInputStream()) {
                        if (trace != null)
                            text.append("\n----- trace -----\n").append(read(trace, LOG_TAIL));
                    } catch (IOException e) {
                        text.append("trace: ").append(e).append('\n');
                    }
                    String name = save(app, kind, text.toString(), new File(app.getFilesDir(), PREVIOUS_LOG));
                    Log.w(TAG, "sessione precedente finita male (" + kind + "), rapporto " + name);
                }
                if (newest != seen) prefs.edit().putLong("exit_seen", newest).apply();
            }
        }, "RevivedCrashCheck").start();
    }

    private static String save(Context context, String reason, String text, File log) {
        StringBuilder report = new StringBuilder();
        report.append("Report: ").append(reason).append('\n')
                .append("Time: ").append(stamp("yyyy-MM-dd HH:mm:ss")).append('\n')
                .append("App: ").append(Version.NAME).append('\n')
                .append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
                .append("GPU: ").append(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .getString("gpu", "unknown")).append('\n')
                .append("Settings: quality ").append(Settings.quality(context))
                .append(", msaa ").append(Settings.msaa(context))
                .append(", fps ").append(Settings.fps(context))
                .append(", unlock all ").append(Settings.unlockAll(context))
                .append(", motion blur ").append(Settings.motionBlur(context))
                .append(", bloom ").append(Settings.bloom(context)).append("\n\n")
                .append(text).append("\n\n");
        if (log == null) {
            report.append("----- no game session log -----\n");
        } else {
            report.append("----- session log (").append(log.getName()).append(") -----\n");
            try (RandomAccessFile in = new RandomAccessFile(log, "r")) {
                byte[] tail = new byte[(int) Math.min(in.length(), LOG_TAIL)];
                in.seek(in.length() - tail.length);
                in.readFully(tail);
                report.append(new String(tail, StandardCharsets.UTF_8));
            } catch (IOException e) {
                report.append("not readable: ").append(e).append('\n');
            }
        }

        String name = "report-" + stamp("yyyyMMdd-HHmmss") + "-"
                + reason.replaceAll("[^A-Za-z0-9]+", "-") + ".txt";
        if (!SaveActivity.toDownloads(context, FOLDER, "text/plain", name,
                report.toString().getBytes(StandardCharsets.UTF_8), "rapporto")) return null;
        Log.i(TAG, "rapporto salvato: " + FOLDER + "/" + name);
        return name;
    }

    /** At most max bytes of a stream, as text. */
    private static String read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; out.size() < max && (n = in.read(buf, 0, Math.min(buf.length, max - out.size()))) > 0; )
            out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static String stamp(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date());
    }
}

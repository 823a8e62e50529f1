/*
 * Lets the player import or export the campaign's SaveGame.bin and CheckPoint.bin, which sit
 * directly in the app's data directory. Export reads both files and writes timestamped copies to a
 * Downloads subfolder through MediaStore. Import starts from the document picker result:
 * onActivityResult classifies the picked files, and importSave stops the game's processes and
 * polls until they are gone. finishImport then backs up the current files, writes the new ones
 * through a temp file and restarts the app from SetupActivity. refresh keeps the summary line and
 * the export button in step with what is on disk.
 */
package com.evvafen.mc3;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Importa ed esporta i salvataggi della campagna: SaveGame.bin (il progresso) e CheckPoint.bin
 * (il checkpoint a meta' missione), nella cartella dati dell'app.
 *
 * Prima di ogni importazione si tiene una copia di quello che c'era, in files/saves e in
 * Download/ModernCombat3Revived/Saves; poi il gioco viene chiuso, i file sostituiti e il gioco
 * riaperto.
 */
public final class SaveActivity extends Activity {

    private static final String TAG = "MC3";

    /** 256 KiB: un file piu' grande non viene letto. */
    private static final int MAX_SIZE = 256 * 1024;

    /**
     * Request code passed to the picker; onActivityResult ignores any result that carries another
     * code.
     */
    private static final int PICK = 1;

    /**
     * Sotto questa dimensione un salvataggio senza l'identificativo in coda viene respinto.
     */
    static final int MIN_PROFILE = 1024;

    private static final String SAVE = "SaveGame.bin";
    private static final String CHECKPOINT = "CheckPoint.bin";

    /**
     * Prefix of every log line written here, so these messages can be told apart from the other
     * lines logged under the shared tag.
     */
    private static final String LOG_PREFIX = "salvataggi";

    /** La cartella in Download dove i nostri salvataggi vanno a stare. */
    private static final String FOLDER = "Download/ModernCombat3Revived/Saves";

    private static final int TEXT = 0xFFE2E8EE;
    private static final int DIM = 0xAAFFFFFF;
    private static final int RED = 0xFFE64646;

    /**
     * Identificativo atteso in coda a SaveGame.bin, preceduto dalla sua lunghezza e da uno zero.
     */
    private static final byte[] SAVE_ID = "00:47:19:17:05:22".getBytes(StandardCharsets.US_ASCII);

    /**
     * Set at the very start of onCreate; wrap and every padding below depend on it, so it must be
     * assigned before any layout is built.
     */
    private float dp;
    private TextView status;
    /**
     * current holds the on-disk summary written by refresh, while status holds the outcome of the
     * last action, set through show.
     */
    private TextView current;
    /**
     * Both buttons are disabled while an import runs. refresh re-enables export only when
     * SaveGame.bin exists, and import is re-enabled only on the failure paths of finishImport.
     */
    private Button importButton;
    private Button exportButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dp = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(32 * dp);
        root.setPadding(pad, Math.round(24 * dp), pad, Math.round(24 * dp));

        TextView title = text("MODERN COMBAT 3 REVIVED " + Version.NAME.toUpperCase(Locale.ROOT),
                18, TEXT, true);
        title.setLetterSpacing(0.3f);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, Math.round(16 * dp));
        root.addView(title);

        root.addView(text("Campaign save", 16, TEXT, true));
        current = text("", 14, DIM, false);
        current.setPadding(0, Math.round(4 * dp), 0, 0);
        root.addView(current);

        status = text("", 14, TEXT, true);
        status.setPadding(0, Math.round(4 * dp), 0, Math.round(12 * dp));
        root.addView(status);

        root.addView(text("Import a save", 16, TEXT, true));
        TextView about = text("Choose a SaveGame.bin from another install of Modern Combat 3 (you can "
                + "also select its CheckPoint.bin together with it, or a CheckPoint.bin alone to "
                + "replace only the mid-mission checkpoint). It replaces your current progress: "
                + "a copy of the current save is kept in " + FOLDER + ". The game restarts.", 14, DIM, false);
        about.setPadding(0, Math.round(4 * dp), 0, Math.round(4 * dp));
        root.addView(about);
        importButton = new Button(this);
        importButton.setText("Import SaveGame.bin\u2026");
        root.addView(importButton, wrap(0));

        TextView exportTitle = text("Export the save", 16, TEXT, true);
        exportTitle.setPadding(0, Math.round(16 * dp), 0, 0);
        root.addView(exportTitle);
        TextView exportAbout = text("Copies SaveGame.bin and CheckPoint.bin to " + FOLDER + ".",
                14, DIM, false);
        exportAbout.setPadding(0, Math.round(4 * dp), 0, Math.round(4 * dp));
        root.addView(exportAbout);
        exportButton = new Button(this);
        exportButton.setText("Export");
        root.addView(exportButton, wrap(0));

        Button back = new Button(this);
        back.setText("Back");
        root.addView(back, wrap(16));

        importButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Any MIME type is allowed and several files may be picked at once, so a save and
                // its checkpoint can come together; files are judged by their content in
                // onActivityResult, not by type.
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*")
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                // Starting the picker throws when the phone has no app that handles it; the
                // failure is shown in the status line instead of crashing the page.
                try {
                    startActivityForResult(pick, PICK);
                } catch (Exception e) {
                    Log.w(TAG, LOG_PREFIX + ": selettore file non disponibile: " + e);
                    show("No file picker available on this phone.", true);
                }
            }
        });
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Export mode writes only to Downloads and makes no internal backup; refresh
                // afterwards updates the summary and the button state.
                String folder = export(stamp(), "export");
                if (folder != null) show("Save exported to " + folder, false);
                else show("Nothing exported: there is no save yet, or Download "
                        + "is not writable.", true);
                refresh();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.BLACK);
        scroll.setFillViewport(true);
        scroll.addView(root);
        setContentView(scroll);
        refresh();
    }

    private TextView text(String s, float sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(s);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        return view;
    }

    /**
     * The top margin is given in dp; for example wrap(16) at density 3.0 yields a 48 px margin.
     */
    private LinearLayout.LayoutParams wrap(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = Math.round(topDp * dp);
        return params;
    }

    private void show(String s, boolean bad) {
        status.setText(s);
        status.setTextColor(bad ? RED : TEXT);
    }

    /**
     * Names resolve against getDataDir(), the root of the app's private data, not against its
     * files directory.
     */
    private File file(String name) {
        return new File(getDataDir(), name);
    }

    /**
     * With no SaveGame.bin, export is disabled even if a CheckPoint.bin exists; the summary never
     * mentions a checkpoint without a save.
     */
    private void refresh() {
        File save = file(SAVE);
        if (!save.isFile()) {
            current.setText("No save yet on this phone.");
            exportButton.setEnabled(false);
            return;
        }
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        StringBuilder line = new StringBuilder();
        line.append("Last saved ").append(fmt.format(new Date(save.lastModified())))
                .append(" (").append(save.length()).append(" bytes)");
        if (file(CHECKPOINT).isFile()) line.append(", with a mid-mission checkpoint");
        current.setText(line.toString());
        exportButton.setEnabled(true);
    }

    /** Data e ora attuali, per i nomi delle copie. */
    private static String stamp() {
        // The ROOT locale keeps the digits ASCII, so stamps sort by time as plain text and are
        // valid in file names.
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
    }

    /** Controlla un salvataggio prima di scriverlo: {@code null} se va bene, altrimenti il motivo. */
    static String checkSave(byte[] buf) {
        // Header check: the file needs at least 64 bytes, and its first four bytes, read as a
        // little-endian int, must equal 64 or 68. For example, bytes 44 00 00 00 give 68 and pass,
        // while 00 00 00 44 give 0x44000000 and fail.
        if (buf.length < 0x40) return "troppo corto (" + buf.length + " byte)";
        int version = (buf[0] & 0xFF) | ((buf[1] & 0xFF) << 8)
                | ((buf[2] & 0xFF) << 16) | ((buf[3] & 0xFF) << 24);
        if (version != 64 && version != 68)
            return String.format(Locale.ROOT, "versione 0x%x", version);
        // Senza identificativo in coda si accetta solo un salvataggio abbastanza grande.
        if (tailNote(buf) != null && buf.length < MIN_PROFILE)
            return tailNote(buf) + ", " + buf.length + " byte";
        // Reached only when the header passes and either the tail identifier matches or the file
        // has at least MIN_PROFILE bytes. A 2000-byte file without the identifier passes; a
        // 500-byte one fails.
        return null;
    }

    /**
     * {@code null} se il salvataggio finisce con {@link #SAVE_ID}, preceduto dalla sua lunghezza
     * e da uno zero; altrimenti il motivo.
     */
    static String tailNote(byte[] buf) {
        // at is where the identifier must start. The byte two before it must hold the identifier
        // length, read unsigned, and the byte just before it must be zero. For a 100-byte buffer
        // and an L-byte identifier, bytes 98-L and 99-L are checked, then bytes 100-L through 99
        // are compared one by one. at < 2 keeps at - 2 in range and rejects buffers shorter than L
        // + 2.
        int at = buf.length - SAVE_ID.length;
        if (at < 2 || (buf[at - 2] & 0xFF) != SAVE_ID.length || buf[at - 1] != 0)
            return "manca l'identificativo in coda";
        for (int i = 0; i < SAVE_ID.length; i++)
            if (buf[at + i] != SAVE_ID[i]) return "identificativo in coda diverso";
        return null;
    }

    /**
     * The provider's display name is preferred because onActivityResult spots checkpoint files by
     * name. If the query fails or finds nothing, the last path segment is used, or the whole URI
     * when even that is missing.
     */
    private String displayName(Uri uri) {
        try {
            Cursor cursor = getContentResolver().query(uri,
                    new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            try { if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0); }
            finally { if (cursor != null) cursor.close(); }
        } catch (Exception ignored) {}
        String segment = uri.getLastPathSegment();
        return segment == null ? uri.toString() : segment;
    }

    /** {@code null} se non lo si riesce a leggere, o se pesa piu' di {@link #MAX_SIZE}. */
    private byte[] read(Uri uri) {
        try {
            InputStream stream = getContentResolver().openInputStream(uri);
            if (stream == null) return null;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                // Reading stops as soon as more than MAX_SIZE bytes are buffered, so an oversized
                // file is never read to its end; a file of exactly MAX_SIZE bytes is still
                // accepted.
                while ((n = stream.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    if (out.size() > MAX_SIZE) return null;
                }
                return out.toByteArray();
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            Log.w(TAG, LOG_PREFIX + ": lettura di " + uri + ": " + e);
            return null;
        }
    }

    /** I byte di un file, o {@code null} se non si legge. */
    private static byte[] readFile(File file) {
        // Any failure, including a missing file, yields null; export treats that as an absent file
        // and skips it without counting a failure.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scrive {@code bytes} in un file .tmp accanto a {@code dest} e poi lo rinomina: se la
     * scrittura o la rinomina falliscono, il .tmp si cancella e si restituisce {@code false}.
     */
    private static boolean writeFile(File dest, byte[] bytes) {
        File tmp = new File(dest.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(bytes);
            // sync forces the bytes to storage before the rename, so dest is only ever replaced by
            // a fully written file; an interrupted write leaves the old dest in place.
            out.getFD().sync();
        } catch (Exception e) {
            Log.w(TAG, LOG_PREFIX + ": scrittura di " + tmp + ": " + e);
            tmp.delete();
            return false;
        }
        if (!tmp.renameTo(dest)) {
            Log.w(TAG, LOG_PREFIX + ": rinomina di " + tmp + " fallita");
            tmp.delete();
            return false;
        }
        return true;
    }

    /**
     * Mette una copia in {@code folder}, sotto Download, tramite MediaStore: i salvataggi qui e i
     * rapporti di CrashReport. I messaggi di errore cominciano con {@code logPrefix}.
     */
    static boolean toDownloads(Context context, String folder, String mime, String name, byte[] bytes,
            String logPrefix) {
        // The MediaStore row is created first and filled afterwards; RELATIVE_PATH places it in
        // folder under shared storage and needs API 29 or later.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        ContentResolver resolver = context.getContentResolver();
        Uri where = null;
        try { where = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values); }
        catch (Exception ignored) {}
        if (where == null) {
            Log.w(TAG, logPrefix + ": impossibile creare " + folder + "/" + name);
            return false;
        }
        try (OutputStream out = resolver.openOutputStream(where)) {
            out.write(bytes);
        } catch (Exception e) {
            Log.w(TAG, logPrefix + ": scrittura di " + folder + "/" + name + ": " + e);
            // When writing fails, the entry just inserted is deleted, so no empty or partial copy
            // is left behind in Downloads.
            resolver.delete(where, null, null);
            return false;
        }
        return true;
    }

    /**
     * Copia i due file in Download/ModernCombat3Revived/Saves e, se non e' un semplice export,
     * anche in files/saves/{@code stamp}. {@code null} se non c'era niente da copiare o se una
     * copia non e' riuscita.
     */
    private String export(String stamp, String what) {
        // One backup directory per call, named by the stamp; it is created only when a non-export
        // call actually finds a file to copy.
        File backupDir = new File(getFilesDir(), "saves/" + stamp);
        boolean backed = false;
        // backed records that at least one file was found, and all turns false on any failed copy.
        // The result is FOLDER only when both hold: no save and no checkpoint gives null, and so
        // does a run where the checkpoint copied but the save did not.
        boolean all = true;
        for (String name : new String[] { SAVE, CHECKPOINT }) {
            File game = file(name);
            if (!game.isFile()) continue;
            byte[] bytes = readFile(game);
            // An unreadable game file is skipped quietly and does not make the result null by
            // itself.
            if (bytes == null) continue;
            // Drops the four characters of ".bin", so the Downloads copy is named SaveGame- or
            // CheckPoint- followed by the stamp and .bin.
            String stem = name.substring(0, name.length() - 4);
            if (!"export".equals(what)) {
                // Copia di sicurezza interna, solo prima di un'importazione.
                backupDir.mkdirs();
                if (!writeFile(new File(backupDir, name), bytes)) all = false;
            }
            backed = true;
            if (toDownloads(this, FOLDER, "application/octet-stream", stem + "-" + stamp + ".bin", bytes,
                    LOG_PREFIX)) {
                Log.i(TAG, LOG_PREFIX + ": " + what + " " + name + " -> " + FOLDER + "/" + stem + "-" + stamp + ".bin"
                        + " (" + bytes.length + " byte)");
            } else all = false;
        }
        if (!"export".equals(what) && backed) Log.i(TAG, LOG_PREFIX + ": copia di sicurezza in " + backupDir);
        return backed && all ? FOLDER : null;
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancelled pick, another request code or an empty result leaves everything unchanged.
        if (code != PICK || result != RESULT_OK || data == null) return;

        List<Uri> picked = new ArrayList<>();
        ClipData clip = data.getClipData();
        // With several files chosen, the picker returns a ClipData; with one, it may set only the
        // data URI, so both places are read.
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++)
                picked.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            picked.add(data.getData());
        }
        byte[] checkpoint = null;
        String saveName = null, rejected = null, checkpointName = null;
        int saveCount = 0;
        byte[] savePick = null;
        // Each file is classified by content first: one that passes checkSave counts as a save
        // even if named like a checkpoint. Otherwise a name starting with "checkpoint", in any
        // case, and at least 16 bytes make it the checkpoint, and anything else is rejected. For
        // checkpoints and rejected files, the last one wins.
        for (Uri pick : picked) {
            String name = displayName(pick);
            byte[] bytes = read(pick);
            if (bytes == null) {
                Log.w(TAG, LOG_PREFIX + ": rifiutato " + name + " (non leggibile o pi\u00f9 di " + MAX_SIZE + " byte)");
                rejected = name;
                continue;
            }
            String problem = checkSave(bytes);
            if (problem == null) {
                if (tailNote(bytes) != null)
                    Log.w(TAG, LOG_PREFIX + ": " + name + " (" + bytes.length + " byte): " + tailNote(bytes)
                            + ", accettato lo stesso");
                saveCount++;
                savePick = bytes;
                saveName = name;
            } else if (name.toLowerCase(Locale.ROOT).startsWith("checkpoint") && bytes.length >= 16) {
                checkpoint = bytes;
                checkpointName = name;
            } else {
                Log.w(TAG, LOG_PREFIX + ": rifiutato " + name + " (" + bytes.length + " byte): " + problem);
                rejected = name;
            }
        }
        // A checkpoint alone is imported only when nothing was rejected and a SaveGame.bin already
        // exists, since it is written beside the current save and save stays null.
        if (saveCount == 0 && checkpoint != null && rejected == null) {
            if (!file(SAVE).isFile()) {
                show("Import your SaveGame.bin first (you can also select it together with "
                        + "CheckPoint.bin). Nothing was changed.", true);
                return;
            }
            importSave(checkpointName, null, checkpoint);
            return;
        }
        // The message quotes the last rejected file when there is one, otherwise it speaks of the
        // selection as a whole.
        if (saveCount == 0) {
            show((rejected != null ? "\"" + rejected + "\" is not" : "That is not")
                    + " a Modern Combat 3 save (SaveGame.bin). Nothing was changed.", true);
            return;
        }
        // Two or more saves are refused rather than choosing one. Only the save count is checked
        // here, so one save still imports even when another picked file was rejected.
        if (saveCount > 1) {
            Log.w(TAG, LOG_PREFIX + ": scelti " + saveCount + " salvataggi, nessuno importato");
            show("Choose only one SaveGame.bin. Nothing was changed.", true);
            return;
        }
        // saveName and savePick come from the single accepted save. checkpoint may be null, in
        // which case finishImport deletes the existing CheckPoint.bin.
        importSave(saveName, savePick, checkpoint);
    }

    /**
     * Chiude il gioco, aspetta fino a 5 secondi che il suo processo sparisca, poi completa
     * l'importazione.
     */
    private void importSave(String name, byte[] save, byte[] checkpoint) {
        // The buttons stay disabled until finishImport fails or closes the page, so a second
        // import cannot start while the wait is running.
        importButton.setEnabled(false);
        exportButton.setEnabled(false);
        show("Importing\u2026", false);
        if (save != null)
            Log.i(TAG, LOG_PREFIX + ": import di " + name + " (" + save.length + " byte"
                    + (checkpoint != null ? ", con checkpoint di " + checkpoint.length + " byte" : "") + ")");
        else
            Log.i(TAG, LOG_PREFIX + ": import del solo checkpoint " + name + " (" + checkpoint.length + " byte)");

        stopGame();

        // Polling runs on the main looper every 100 ms and stops once no matching process is
        // listed or 5 seconds have passed. For example, a process gone after 300 ms leads to
        // finishImport on the fourth run.
        final Handler handler = new Handler(Looper.getMainLooper());
        final long until = System.currentTimeMillis() + 5000;
        handler.post(new Runnable() {
            @Override public void run() {
                if (gameRunning() && System.currentTimeMillis() < until) {
                    handler.postDelayed(this, 100);
                    return;
                }
                finishImport(save, checkpoint);
            }
        });
    }

    private void finishImport(byte[] save, byte[] checkpoint) {
        // Checked again because the poll also ends on timeout; in that case nothing on disk is
        // touched, and refresh restores the export button if a save exists.
        if (gameRunning()) {
            Log.w(TAG, LOG_PREFIX + ": il gioco non si chiude, import annullato");
            show("The game did not close. Nothing was changed.", true);
            refresh();
            importButton.setEnabled(true);
            return;
        }

        // Prima una copia di quello che c'era, in Download e in files/saves.
        if (export(stamp(), "copia") == null && file(SAVE).isFile())
            Log.w(TAG, LOG_PREFIX + ": copia in Download non riuscita (resta quella in files/saves)");

        // The backup above runs before any write, so the old files are already copied even if this
        // write fails. A failed save write returns before the checkpoint is touched; with a
        // checkpoint-only import, save is null and SaveGame.bin is left as it was.
        if (save != null && !writeFile(file(SAVE), save)) {
            show("Could not write the save. Nothing was changed.", true);
            refresh();
            importButton.setEnabled(true);
            return;
        }

        // Se non e' stato scelto un checkpoint, si toglie quello del salvataggio vecchio.
        File ckpt = file(CHECKPOINT);
        // A chosen checkpoint replaces the current one. With none chosen, or when writing it
        // fails after a new save, the old checkpoint is deleted, so it is never paired with the
        // newly imported save.
        if (checkpoint != null) {
            if (!writeFile(ckpt, checkpoint)) {
                if (save != null) ckpt.delete();
                show("Could not write the checkpoint." + (save != null
                        ? " The save was imported without it." : " Nothing was changed."), true);
                refresh();
                importButton.setEnabled(true);
                return;
            }
        } else if (ckpt.isFile() && ckpt.delete())
            Log.i(TAG, LOG_PREFIX + ": tolto il CheckPoint.bin del salvataggio vecchio");

        Log.i(TAG, LOG_PREFIX + ": importato, riapro il gioco");
        Toast.makeText(this, "Save imported, restarting the game", Toast.LENGTH_LONG).show();
        // NEW_TASK together with CLEAR_TASK discards the current task, this page included, and
        // starts SetupActivity as a fresh launch.
        startActivity(new Intent(Intent.ACTION_MAIN)
                .setClassName(getPackageName(), SetupActivity.class.getName())
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /** Il gioco ha ancora un suo processo aperto? */
    private boolean gameRunning() {
        // A process counts only when its name equals the package name exactly. A null list is read
        // as not running, which ends the wait in importSave on its first run.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs =
                am != null ? am.getRunningAppProcesses() : null;
        if (procs == null) return false;
        for (ActivityManager.RunningAppProcessInfo proc : procs)
            if (getPackageName().equals(proc.processName)) return true;
        return false;
    }

    /** Uccide i processi del gioco ancora aperti. */
    private void stopGame() {
        // Kills every listed process whose name equals the package name. With no list, nothing is
        // killed, and importSave then depends on gameRunning to notice a game that is still open.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs =
                am != null ? am.getRunningAppProcesses() : null;
        if (procs == null) return;
        for (ActivityManager.RunningAppProcessInfo proc : procs)
            if (getPackageName().equals(proc.processName)) {
                Log.i(TAG, LOG_PREFIX + ": chiudo il gioco (pid " + proc.pid + ")");
                android.os.Process.killProcess(proc.pid);
            }
    }
}

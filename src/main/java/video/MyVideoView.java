/*
 * Plays one video stored uncompressed inside a zip archive by giving MediaPlayer the archive's
 * file descriptor plus the entry's data offset and length, and overlays SRT subtitles read from
 * the same archive. onCreate builds the full-screen surface and subtitle view, open() locates the
 * entry and configures the player, and surfaceCreated starts asynchronous preparation. Playback
 * begins in onPrepared, which also starts a 100 ms subtitle poll. Every exit (completion, error,
 * tap, start timeout, missing file) goes through done(), which releases everything once, sets the
 * static completion flag, notifies native code and finishes. open() reads sZip, so setZipLocation
 * has to be called before the activity starts.
 */
package video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.solsatra.glf.GL2JNIActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// Activity a schermo intero che riproduce un video salvato senza compressione
// nello zip (setDataSource su FileDescriptor + offset/lunghezza, niente
// estrazione su disco), con i sottotitoli .srt letti dallo stesso zip.
public final class MyVideoView extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "MC3";

    /**
     * Extra key that done() puts, set to true, in the result intent.
     */
    public static final String DONE = "VideoDone";

    // Timeout se il video non parte
    private static final long START_TIMEOUT_MS = 10_000;

    private SurfaceView mView;
    private android.widget.TextView mSubtitle;

    // Sottotitoli .srt letti dallo zip, se ci sono
    private final java.util.ArrayList<int[]> mSrtTimes = new java.util.ArrayList<>();   // {start_ms, end_ms}
    /**
     * Parallel to mSrtTimes: index i of both lists describes one cue, and parseSrt always adds to
     * both together.
     */
    private final java.util.ArrayList<String> mSrtText = new java.util.ArrayList<>();
    /**
     * Bound to the main looper so the subtitle tick and the start watchdog run on the UI thread,
     * where mSubtitle may be touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Scans the cues linearly for the first one containing the current position, start inclusive
     * and end exclusive; a cue 1000–3500 shows at 1000 ms and clears at 3500 ms. Between cues the
     * empty string clears the view.
     */
    private final Runnable mSubtitleTick = new Runnable() {
        @Override
        public void run() {
            // After done() nulls mPlayer or sets mDone, the loop stops because nothing reposts it.
            if (mPlayer == null || mDone) return;
            int ms = mPlayer.getCurrentPosition();
            String text = "";
            for (int i = 0; i < mSrtTimes.size(); i++) {
                if (ms >= mSrtTimes.get(i)[0] && ms < mSrtTimes.get(i)[1]) { text = mSrtText.get(i); break; }
            }
            // Skips setText when the text is unchanged, avoiding a relayout every 100 ms.
            if (!text.contentEquals(mSubtitle.getText())) mSubtitle.setText(text);
            mHandler.postDelayed(this, 100);
        }
    };

    // Il logo non si salta col tap e non ha sottotitoli
    private boolean mLogo = true;

    /**
     * Stays open for the whole playback because the player reads through its descriptor;
     * loadSubtitles reads through it too, and done() closes it.
     */
    private RandomAccessFile mObb;
    private MediaPlayer mPlayer;
    /**
     * Set in onPrepared; it gates pause/start in the lifecycle callbacks and prevents a second
     * prepareAsync when the surface is recreated.
     */
    private boolean mPrepared;
    /**
     * Makes done() run only once and turns later surface, timer and resume callbacks into no-ops.
     */
    private boolean mDone;

    // Percorso dello zip da cui si leggono i video
    private static String sZip = "";

    public static void setZipLocation(String location) { sZip = location; }

    // Apre uno stored come {RandomAccessFile, offset, size}
    public static Object[] openStored(String name) {
        // The caller owns the returned RandomAccessFile and must close it; the array holds the
        // file, then the offset and size as boxed Longs. When the entry is absent the file is
        // closed here and null is returned, as it is when reading the archive fails.
        RandomAccessFile obb = null;
        try {
            obb = new RandomAccessFile(new File(sZip), "r");
            long[] entry = findStored(obb, name);
            if (entry == null) { obb.close(); return null; }
            return new Object[]{obb, entry[0], entry[1]};
        } catch (IOException e) {
            Log.w(TAG, "video " + name + ": " + e);
            try { if (obb != null) obb.close(); } catch (IOException ignored) { }
            return null;
        }
    }

    /**
     * Static so isVideoCompleted can report 1 or 0 without an activity instance; onCreate resets
     * it and done() sets it.
     */
    private static boolean sCompleted;
    public static int isVideoCompleted() { return sCompleted ? 1 : 0; }

    public static native void playMovie();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity ricreata dal sistema senza il motore: si chiude e basta.
        if (GL2JNIActivity.activity == null) {
            Log.w(TAG, "video: ripristinato senza motore, chiuso");
            mDone = true;
            finish();
            return;
        }
        // Cleared before playback so a completion from an earlier video is not reported for this
        // one.
        sCompleted = false;

        // Schermo intero e sempre acceso, anche nell'area del notch.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Short-edges cutout mode lets the surface extend into the notch area.
        lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams
                .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mView = new SurfaceView(this);
        root.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // Sottotitoli in basso
        mSubtitle = new android.widget.TextView(this);
        mSubtitle.setTypeface(android.graphics.Typeface.SERIF, android.graphics.Typeface.BOLD);
        mSubtitle.setTextColor(0xFFDDDDDD);
        mSubtitle.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
        mSubtitle.setShadowLayer(4, 1.5f, 1.5f, Color.BLACK);
        mSubtitle.setGravity(Gravity.CENTER_HORIZONTAL);
        // 24 dp converted to pixels; at density 2.0 this gives 48 px side padding and 24 px bottom
        // padding.
        int px = (int)(24 * getResources().getDisplayMetrics().density);
        mSubtitle.setPadding(px, 0, px, px / 2);
        root.addView(mSubtitle, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(root);

        String name = getIntent().getStringExtra("video_name");
        if (name != null) name = name.substring(name.lastIndexOf('/') + 1);   // "obb/foo.mp4" -> "foo.mp4"
        // The "LOGO" prefix on the bare file name disables both tap-to-skip and subtitle loading.
        mLogo = name != null && name.startsWith("LOGO");
        // Video di prova dalla system property debug.mc3.video: prende il posto del logo.
        String test = testVideo();
        // The debug video only ever replaces a logo, and it gets tap-to-skip and subtitles like
        // any other video.
        if (mLogo && !test.isEmpty()) { mLogo = false; name = test; }
        Log.i(TAG, "video: " + name + " (logo " + mLogo + ")");

        // A missing name or failed open still goes through done(), so the result and completion
        // flag are reported and the caller can continue.
        if (name == null || !open(name)) { done(); return; }
        // Must come after open(), because loadSubtitles reads through the mObb that open() set.
        if (!mLogo) loadSubtitles(name, null);

        // Il player si prepara quando la superficie è pronta (surfaceCreated).
        mView.getHolder().addCallback(this);
    }

    /**
     * Opens the archive, finds the entry and creates the player with its listeners, but does not
     * prepare it; preparation waits for the surface. It returns false when the entry is missing or
     * I/O fails, leaving mObb for done() to close.
     */
    private boolean open(String name) {
        try {
            mObb = new RandomAccessFile(new File(sZip), "r");
            long[] entry = findStored(mObb, name);
            if (entry == null) { Log.w(TAG, "video " + name + " non trovato in " + sZip); return false; }
            mPlayer = new MediaPlayer();
            // Offset and length confine the player to the entry's bytes inside the whole archive,
            // which works only because findStored accepts stored entries alone.
            mPlayer.setDataSource(mObb.getFD(), entry[0], entry[1]);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mPrepared = true;
                    mp.start();
                    // The subtitle loop is started only when cues were loaded.
                    if (!mSrtTimes.isEmpty()) mHandler.post(mSubtitleTick);
                }
            });
            mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int w, int h) { fitVideo(w, h); }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) { done(); }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.w(TAG, "video: errore " + what + "/" + extra);
                    done();
                    // Returning true marks the error as handled, so MediaPlayer does not also
                    // invoke the completion listener.
                    return true;
                }
            });
            return true;
        } catch (IOException e) {
            Log.w(TAG, "video: " + e);
            return false;
        }
    }

    // Riempie il contenitore mantenendo le proporzioni del video (il resto viene tagliato).
    private void fitVideo(int w, int h) {
        // Compares aspect ratios by cross-multiplying in long. If the parent is relatively wider,
        // the width is matched and the height overflows; otherwise the height is matched. For a
        // 1920x1080 parent and a 1440x1080 video, 1920*1080 > 1080*1440, so the size becomes
        // 1920x1440 and centre gravity crops the top and bottom.
        View parent = (View) mView.getParent();
        int vw = parent.getWidth(), vh = parent.getHeight();
        // Does nothing while either size is unknown or zero, e.g. before the first layout pass.
        if (w <= 0 || h <= 0 || vw <= 0 || vh <= 0) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mView.getLayoutParams();
        if ((long)vw * h > (long)vh * w) { lp.width = vw; lp.height = (int)((long)vw * h / w); }
        else { lp.width = (int)((long)vh * w / h); lp.height = vh; }
        mView.setLayoutParams(lp);
    }

    // Cerca <nome><suffisso>.srt nello zip: prima il suffisso dato, poi la lingua
    // del dispositivo, infine l'inglese.
    private void loadSubtitles(String name, String test) {
        // For "intro.mp4" on an Italian device this tries "intro_italian.srt" and then
        // "intro_English.srt", stopping at the first entry that loads.
        String base = name.endsWith(".mp4") ? name.substring(0, name.length() - 4) : name;
        java.util.ArrayList<String> langs = new java.util.ArrayList<>();
        if (test != null && !test.isEmpty()) langs.add(test);
        String device = java.util.Locale.getDefault().getLanguage();
        for (String[] l : SRT_LANG) if (l[0].equals(device)) langs.add(l[1]);
        langs.add("_English");
        for (String lang : langs) {
            String srt = base + lang + ".srt";
            try {
                long[] entry = findStored(mObb, srt);
                // Missing or compressed entries (findStored returns null) and entries over 1 MiB
                // are skipped in favour of the next suffix.
                if (entry == null || entry[1] > (1 << 20)) continue;
                byte[] data = new byte[(int)entry[1]];
                mObb.seek(entry[0]);
                mObb.readFully(data);
                parseSrt(new String(data, java.nio.charset.StandardCharsets.UTF_8));
                Log.i(TAG, "video: sottotitoli " + srt + ", " + mSrtText.size() + " battute");
                return;
            } catch (IOException e) {
                Log.w(TAG, "video: sottotitoli " + srt + ": " + e);
            }
        }
        Log.i(TAG, "video: nessun sottotitolo per " + name);
    }

    /**
     * Accepts a comma or a dot before the milliseconds and any spacing around the arrow.
     */
    private static final java.util.regex.Pattern SRT_TIME = java.util.regex.Pattern.compile(
            "(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");

    /**
     * Replaces all cues. Removing the BOM and CR characters lets CRLF files split on "\n". Cue
     * index lines are skipped because they don't match the pattern, and each timing line takes the
     * trimmed text lines up to the next blank line, joined with newlines; a cue with no text
     * yields "".
     */
    private void parseSrt(String text) {
        mSrtTimes.clear();
        mSrtText.clear();
        text = text.replace("\uFEFF", "").replace("\r", "");
        String[] lines = text.split("\n");
        int i = 0;
        while (i < lines.length) {
            java.util.regex.Matcher m = SRT_TIME.matcher(lines[i]);
            if (m.find()) {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < lines.length && !lines[i].trim().isEmpty()) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(lines[i].trim());
                    i++;
                }
                mSrtTimes.add(new int[]{ srtMs(m, 1), srtMs(m, 5) });
                mSrtText.add(sb.toString());
            } else i++;
        }
    }

    // Ore, minuti, secondi e millisecondi dai gruppi g..g+3, in millisecondi.
    private static int srtMs(java.util.regex.Matcher m, int g) {
        // "01:02:03,450" gives ((1*60+2)*60+3)*1000+450 = 3723450 ms.
        return ((Integer.parseInt(m.group(g)) * 60 + Integer.parseInt(m.group(g + 1))) * 60
                + Integer.parseInt(m.group(g + 2))) * 1000
                + Integer.parseInt(m.group(g + 3));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface can appear after done() or after a failed open, when there is no player to
        // bind.
        if (mPlayer == null || mDone) return;
        mPlayer.setDisplay(holder);
        // Only the first surface triggers preparation; a surface recreated after returning from
        // the background only rebinds the display.
        if (!mPrepared) mPlayer.prepareAsync();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaches the dying surface but keeps the player, so surfaceCreated can reattach it
        // later.
        if (mPlayer != null) mPlayer.setDisplay(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing before preparation would be an illegal MediaPlayer state, so mPrepared is
        // checked first.
        if (mPlayer != null && mPrepared && mPlayer.isPlaying()) mPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first onResume mPrepared is still false; onPrepared starts playback then.
        if (mPlayer != null && mPrepared && !mDone) mPlayer.start();
    }

    // Il watchdog di partenza conta solo mentre la finestra ha il focus.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Removing the callback first keeps focus changes from stacking watchdogs; each regain of
        // focus restarts the full ten seconds.
        mHandler.removeCallbacks(mStartWatchdog);
        if (hasFocus && !mPrepared && !mDone) mHandler.postDelayed(mStartWatchdog, START_TIMEOUT_MS);
    }

    private final Runnable mStartWatchdog = new Runnable() {
        @Override
        public void run() {
            // State is re-checked when the timer fires, since preparation or a focus loss may have
            // happened meanwhile.
            if (mDone || mPrepared || !hasWindowFocus()) return;
            Log.w(TAG, "video: non partito in " + (START_TIMEOUT_MS / 1000) + " s, saltato");
            done();
        }
    };

    // Il tap salta il video, ma non il logo.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reacting only to ACTION_UP ends the video once per gesture; returning true consumes
        // every touch.
        if (!mLogo && event.getActionMasked() == MotionEvent.ACTION_UP) done();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Il tasto indietro viene ignorato.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Marks the activity done first so re-entrant calls from listeners return early. It then
     * cancels pending runnables and releases the player before closing the file whose descriptor
     * it reads, then notifies native code and finishes with the result.
     */
    private void done() {
        if (mDone) return;
        mDone = true;
        sCompleted = true;
        mHandler.removeCallbacks(mSubtitleTick);
        mHandler.removeCallbacks(mStartWatchdog);
        if (mPlayer != null) { mPlayer.release(); mPlayer = null; }
        try { if (mObb != null) mObb.close(); } catch (IOException ignored) { }
        SetFinished();
        setResult(RESULT_OK, new Intent().putExtra(DONE, true));
        finish();
    }

    /** Cerca nello zip una voce non compressa: restituisce {offset dei dati, dimensione}, oppure null. */
    static long[] findStored(RandomAccessFile obb, String name) throws IOException {
        long obbLen = obb.length();
        // L'EOCD sta negli ultimi 22 byte più al massimo 65535 di commento.
        int tail = (int)Math.min(obbLen, 65557);
        byte[] buf = new byte[tail];
        obb.seek(obbLen - tail);
        obb.readFully(buf);
        ByteBuffer eb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
        int eocd = -1;
        // Searches backwards from the last offset where a 22-byte record fits, for the ZIP
        // end-of-central-directory signature.
        for (int i = tail - 22; i >= 0; i--) {
            if (eb.getInt(i) == 0x06054b50) { eocd = i; break; }
        }
        if (eocd < 0) return null;
        // Per the ZIP format, offsets 12 and 16 hold the central directory's size and start;
        // masking reads them as unsigned.
        long cdSize = eb.getInt(eocd + 12) & 0xFFFFFFFFL;
        long cdOffset = eb.getInt(eocd + 16) & 0xFFFFFFFFL;

        byte[] cd = new byte[(int)cdSize];
        obb.seek(cdOffset);
        obb.readFully(cd);
        ByteBuffer cb = ByteBuffer.wrap(cd).order(ByteOrder.LITTLE_ENDIAN);
        byte[] target = name.getBytes("UTF-8");

        int p = 0;
        // Walks central directory headers, each 46 fixed bytes followed by name, extra and comment
        // fields, and stops at the end of the buffer or at any other signature.
        while (p + 46 <= cd.length && cb.getInt(p) == 0x02014b50) {
            int method = cb.getShort(p + 10) & 0xFFFF;
            long compSize = cb.getInt(p + 20) & 0xFFFFFFFFL;
            int nameLen = cb.getShort(p + 28) & 0xFFFF;
            int extraLen = cb.getShort(p + 30) & 0xFFFF;
            int commentLen = cb.getShort(p + 32) & 0xFFFF;
            long localOffset = cb.getInt(p + 42) & 0xFFFFFFFFL;
            // Exact, case-sensitive byte comparison of the UTF-8 name, so the full path inside the
            // archive must match.
            if (nameLen == target.length && regionEquals(cd, p + 46, target)) {
                // The first matching name decides: a compressed entry returns null even if a
                // stored duplicate follows.
                if (method != 0) return null;   // Compressa: non leggibile direttamente dal file
                byte[] lh = new byte[30];
                obb.seek(localOffset);
                obb.readFully(lh);
                ByteBuffer lb = ByteBuffer.wrap(lh).order(ByteOrder.LITTLE_ENDIAN);
                // The local header's own name and extra lengths, at 26 and 28, can differ from the
                // central directory's, so they are read here. Local offset 1000 with name 8 and
                // extra 28 puts the data at 1066.
                long dataOffset = localOffset + 30 + (lb.getShort(26) & 0xFFFF) + (lb.getShort(28) & 0xFFFF);
                return new long[]{dataOffset, compSize};
            }
            p += 46 + nameLen + extraLen + commentLen;
        }
        return null;
    }

    private static boolean regionEquals(byte[] cd, int p, byte[] target) {
        for (int i = 0; i < target.length; ++i) {
            if (cd[p + i] != target[i]) return false;
        }
        return true;
    }

    // Lingua del dispositivo -> suffisso del file .srt
    private static final String[][] SRT_LANG = {
        {"it", "_italian"}, {"en", "_English"}, {"fr", "_french"},
        {"de", "_german"},  {"es", "_spanish"}, {"pt", "_brazilian"},
        {"ru", "_russian"}, {"tr", "_turkish"}, {"ja", "_japanese"},
        {"ko", "_korean"},  {"zh", "_chinese"},
    };

    /**
     * Reads the debug.mc3.video system property through reflection and returns "" if the
     * reflective lookup fails.
     */
    private static String testVideo() {
        try {
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class)
                    .invoke(null, "debug.mc3.video");
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    public static native void Init();

    /**
     * Called once from done() before the activity finishes.
     */
    public static native void SetFinished();
}

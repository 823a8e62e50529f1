/*
 * Runs a game engine on a dedicated render thread that owns every EGL object: on its first frame
 * with a surface it creates a main GLES 2 context, the extra shared contexts the engine asks for,
 * and then the window surface. The UI thread only publishes state under mLock (surface holder,
 * size, pause), and surfaceDestroyed blocks until the render thread has released the window
 * surface. Each frame, the render thread delivers queued touches and tasks, paces to the target
 * rate, calls GL2JNILib.step and swaps, recreating the window surface after a failed swap. A
 * second thread watches mWorkStart and saves one freeze report per process if a frame stays open
 * for 20 s.
 */
package com.solsatra.glf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.solsatra.android.ANMP.GloftM3HM.GloftM3HM;
import com.evvafen.mc3.CrashReport;
import com.evvafen.mc3.Gamepad;
import com.evvafen.mc3.Settings;

import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

/**
 * Superficie OpenGL gestita a mano: un thread di rendering dedicato crea il
 * contesto EGL principale, gli eventuali contesti extra condivisi e la
 * superficie della finestra, e fa girare il motore un frame alla volta.
 * L'UI thread attende il rilascio della superficie prima di uscire da
 * surfaceDestroyed.
 */
public final class GL2JNIView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "GLF";

    // EGL_NV_coverage_sample
    private static final int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
    private static final int EGL_COVERAGE_SAMPLES_NV = 0x30E1;

    // Tempo oltre il quale un frame non finito viene segnalato come blocco
    private static final long STUCK_MS = 20_000L;

    // Eventi di tocco trasferiti in forma di int[]{azione, x, y, id} per attraversare la coda
    private static final int TOUCH_UP = 0, TOUCH_DOWN = 1, TOUCH_MOVE = 2;

    // Un solo rapporto di blocco per processo
    private static boolean sStuckReported;

    /**
     * Guards mHolder, the size fields, mSizeChanged, mPaused and mQuit, and carries the
     * wait/notify handshake between the UI callbacks and renderLoop; releaseWindow also notifies
     * on it so surfaceDestroyed can recheck mWindow.
     */
    private final Object mLock = new Object();
    private SurfaceHolder mHolder;
    private int mWidth, mHeight;
    /**
     * Set by every surfaceChanged and cleared by renderLoop when it takes its snapshot, so each
     * change reaches the engine's resize at most once.
     */
    private boolean mSizeChanged;
    private boolean mPaused, mQuit;

    /**
     * Volatile because setCurrentContext reads the display and arrays into locals and may run
     * outside the render loop; mSurfaces is published before mContexts, so a non-null contexts
     * array always comes with its surfaces.
     */
    private volatile EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLConfig mConfig;
    private volatile EGLContext[] mContexts;       // [0] principale, [1..] extra
    private volatile EGLSurface[] mSurfaces;       // paralleli a mContexts
    /**
     * EGL_NO_SURFACE means there is no window surface; renderLoop then tries to create one before
     * running a frame.
     */
    private EGLSurface mWindow = EGL14.EGL_NO_SURFACE;

    // Tocchi raccolti dall'UI thread e consegnati dal thread di rendering
    private final ConcurrentLinkedQueue<int[]> mTouches = new ConcurrentLinkedQueue<>();
    // Rilascio trattenuto per il frame successivo
    private int[] mHeldTouch;

    // Task eseguiti dal thread di rendering all'inizio di ogni frame
    private final ConcurrentLinkedQueue<Runnable> mEvents = new ConcurrentLinkedQueue<>();

    // Intervallo fra frame in ns (0 = nessun cap)
    private final long mFramePeriod;
    private final int mFps;
    /**
     * A System.nanoTime deadline; it starts at 0, so the first pace call is far more than a period
     * late and restarts from the current time.
     */
    private long mNextFrame;

    // Inizio del frame in corso (0 = nessun frame in corso)
    private volatile long mWorkStart;

    // debug.mc3.freeze_test: contatore del ciclo a vuoto
    private volatile long mFreezeSpin;

    /**
     * 0 disables the test; otherwise an uptime deadline, in ms, 15 s after construction.
     */
    private final long mFreezeTest;

    // debug.mc3.swapfail_test: istante dopo il quale uno swap viene considerato fallito
    private long mSwapFailTest;

    /**
     * Set by swapBuffers and consumed by renderLoop after the frame; mSwapErrors counts
     * consecutive failed swaps, is reset by a good swap, and limits logging to the first 20
     * failures in a row.
     */
    private boolean mSwapFailed;
    private int mSwapErrors;

    @SuppressWarnings("ConstantConditions")
    public GL2JNIView(Context context) {
        super(context);

        setFocusable(true);
        setFocusableInTouchMode(true);
        setDefaultFocusHighlightEnabled(false);

        // Armed only when the property is exactly "1"; swapBuffers clears the deadline after
        // firing, so the simulated failure happens once.
        mSwapFailTest = "1".equals(prop("debug.mc3.swapfail_test"))
                ? SystemClock.uptimeMillis() + 15_000L : 0L;

        mFreezeTest = "1".equals(prop("debug.mc3.freeze_test"))
                ? SystemClock.uptimeMillis() + 15_000L : 0L;

        getHolder().addCallback(this);

        // Ritmo del pannello, sostituibile con debug.mc3.fps (0 = nessun cap)
        int found = panelFps(context);
        // A value that does not parse keeps the panel rate, and a negative one is clamped to 0,
        // which means no cap; for example "30" gives mFps 30 and a period of 33_333_333 ns.
        try {
            String valueFps = prop("debug.mc3.fps");
            if (!valueFps.isEmpty()) found = Math.max(0, Integer.parseInt(valueFps.trim()));
        } catch (NumberFormatException ignored) {}
        mFps = found;
        // Integer division: 120 fps gives 8_333_333 ns, and 0 fps leaves the period at 0, which
        // makes pace return at once.
        mFramePeriod = mFps > 0 ? 1_000_000_000L / mFps : 0L;

        Log.i(TAG, mFps > 0 ? "limite fps: " + mFps : "limite fps: nessuno (debug.mc3.fps 0)");

        // Both threads start before any surface exists; renderLoop sleeps through the intro and
        // then waits on mLock until surfaceChanged supplies a holder.
        new Thread(new Runnable() { public void run() { renderLoop(); } }, "GLThread").start();
        new Thread(new Runnable() { public void run() { watchFrames(); } }, "RevivedWatch").start();
    }

    // Frequenza massima dichiarata dal pannello, limitata a 120; se non supera 61 Hz si chiede comunque 120
    private static int panelFps(Context context) {
        // Takes the current refresh rate and raises it to the highest supported mode; for example,
        // modes of 60 and 90 Hz return 90, 144 Hz returns 120, and a 60 Hz panel still returns
        // 120.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        float panel = 0f;
        if (wm != null) {
            @SuppressWarnings("deprecation") Display display = wm.getDefaultDisplay();
            panel = display.getRefreshRate();
            for (Display.Mode m : display.getSupportedModes()) panel = Math.max(panel, m.getRefreshRate());
        }
        int p = Math.round(panel);

        if (p <= 61) {
            Log.i(TAG, "il pannello dichiara al massimo " + p + " Hz: chiedo 120, decide il pannello");
            return 120;
        }
        return Math.min(120, p);
    }

    // Sorveglia il thread di rendering e salva un rapporto se un frame resta aperto troppo a lungo
    private void watchFrames() {
        // Un salto lungo fra due controlli (dispositivo sospeso) fa ripartire il conteggio
        long prev = SystemClock.uptimeMillis(), frameSlow = 0;
        while (!mQuit && !sStuckReported) {
            SystemClock.sleep(2_000);
            long now = SystemClock.uptimeMillis();
            if (now - prev > 6_000) frameSlow = now;
            prev = now;

            // A zero mWorkStart means the render thread is between frames, waiting for a surface
            // or sleeping through the intro; paused time is never counted.
            long t = mWorkStart;
            if (t == 0 || mPaused) continue;
            // Stuck when now - max(t, frameSlow) >= 20_000 ms; for example, a frame started at
            // 10_000 and still open at 30_000 with no suspension is reported.
            if (now - Math.max(t, frameSlow) < STUCK_MS) continue;

            // Set before saving, so even a failed save ends this loop and blocks any further
            // report in the process; a null result from saveNow ends the watchdog without the
            // toast.
            sStuckReported = true;
            long secs = (now - t) / 1000;
            Log.w(TAG, "frame del motore bloccato da " + secs + " s: rapporto");
            final Context app = getContext().getApplicationContext();
            if (CrashReport.saveNow(app, "freeze",
                    "game frame not finished for " + secs + " s (black screen or frozen picture)") == null) return;
            new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
                Toast.makeText(app,
                        "Game stuck, report saved in\nDownload/ModernCombat3Revived",
                        Toast.LENGTH_LONG).show();
            }});
        }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        // Niente: il thread di rendering parte da surfaceChanged.
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The holder and size are only stored here; the render thread picks them up on its next
        // pass, and the notify wakes it if it is waiting for a surface.
        synchronized (mLock) {
            mHolder = holder;
            mWidth = width;
            mHeight = height;
            mSizeChanged = true;
            mLock.notifyAll();
        }
    }

    // Attende che il thread di rendering abbia rilasciato la superficie della finestra
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing mHolder makes the render thread release the window inside its wait loop; this
        // method then blocks until mWindow is gone, the render loop has quit, or the wait is
        // interrupted.
        synchronized (mLock) {
            mHolder = null;
            mLock.notifyAll();
            while (mWindow != EGL14.EGL_NO_SURFACE && !mQuit) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * No notify is needed: the render thread sees mPaused at the start of its next frame and waits
     * there, keeping the window surface unless the holder also goes away.
     */
    void onPause() { synchronized (mLock) { mPaused = true; } }

    void onResume() {
        synchronized (mLock) {
            mPaused = false;
            mLock.notifyAll();
        }
    }

    // Esclude tutta la vista dai gesti di sistema
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!changed) return;
        // The exclusion rect uses the view's own coordinates, so it spans width r - l and height b
        // - t from the origin, and it is only recomputed when the layout changed.
        setSystemGestureExclusionRects(Collections.singletonList(
                new Rect(0, 0, r - l, b - t)));
    }

    // Task da eseguire sul thread di rendering
    void queue(Runnable r) { mEvents.add(r); }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // The gamepad sees every event first, and the view always consumes the event.
        Gamepad.onTouch(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                // Down and up events queue only the pointer at the action index, while a move
                // queues every pointer; a cancel becomes an up for every pointer, so the engine
                // never keeps a finger pressed.
                int idx = event.getActionIndex();
                boolean down = event.getActionMasked() == MotionEvent.ACTION_DOWN
                        || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN;
                mTouches.add(new int[] { down ? TOUCH_DOWN : TOUCH_UP,
                        (int) event.getX(idx), (int) event.getY(idx), event.getPointerId(idx) });
                break;
            }
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++)
                    mTouches.add(new int[] { TOUCH_MOVE, (int) event.getX(i), (int) event.getY(i),
                            event.getPointerId(i) });
                break;
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < event.getPointerCount(); i++)
                    mTouches.add(new int[] { TOUCH_UP, (int) event.getX(i), (int) event.getY(i),
                            event.getPointerId(i) });
                break;
        }
        return true;
    }

    // Consegna i tocchi in coda; il rilascio di un dito premuto nello stesso
    // frame viene trattenuto e consegnato al frame successivo
    private void deliverTouches() {
        // Bitmask of pointer ids, taken modulo 64, that went down in this frame; for example, down
        // and then up of id 2 in one call deliver the down and set bit 4, then the up finds that
        // bit set, so it is kept in mHeldTouch and the loop stops.
        long heldDown = 0;            // dita premute in questo frame
        while (true) {
            // A held event is taken before polling the queue, so at the next frame it goes out
            // first and event order is preserved; anything queued behind it also waits for that
            // frame.
            int[] e = mHeldTouch != null ? mHeldTouch : mTouches.poll();
            if (e == null) { mHeldTouch = null; break; }
            long bit = 1L << (e[3] & 63);
            if (e[0] == TOUCH_UP && (heldDown & bit) != 0) { mHeldTouch = e; break; }
            if (e[0] == TOUCH_DOWN) heldDown |= bit;
            mHeldTouch = null;
            GL2JNILib.touchEvent(e[0], e[1], e[2], e[3]);
        }
    }

    // Presenta il frame; un errore diverso da EGL_CONTEXT_LOST fa ricreare la superficie
    void swapBuffers() {
        // No window means nothing to present; renderLoop calls this right after GL2JNILib.step.
        if (mWindow == EGL14.EGL_NO_SURFACE) return;
        // Debug path: the swap still happens, but it is reported as failed so the window surface
        // gets recreated.
        if (mSwapFailTest > 0 && SystemClock.uptimeMillis() > mSwapFailTest) {
            mSwapFailTest = 0;
            EGL14.eglSwapBuffers(mDisplay, mWindow);
            Log.w(TAG, "debug.mc3.swapfail_test: eglSwapBuffers considerato fallito, la superficie si ricrea");
            mSwapFailed = true;
            return;
        }
        if (EGL14.eglSwapBuffers(mDisplay, mWindow)) { mSwapErrors = 0; return; }
        int err = EGL14.eglGetError();
        if (++mSwapErrors <= 20)
            Log.w(TAG, "eglSwapBuffers: 0x" + Integer.toHexString(err) + " (" + mSwapErrors + " di fila)");
        // A lost context does not mark the swap as failed, so the window surface is kept; any
        // other error has it released and recreated on the next frame.
        if (err != EGL14.EGL_CONTEXT_LOST) mSwapFailed = true;
    }

    // Rende corrente il contesto index; un indice negativo stacca ogni contesto
    boolean setCurrentContext(int index) {
        EGLDisplay display = mDisplay;
        EGLContext[] contexts = mContexts;
        EGLSurface[] surfaces = mSurfaces;
        if (display == EGL14.EGL_NO_DISPLAY || contexts == null) return false;
        // A negative index detaches whatever context is current on the calling thread, as long as
        // the display and contexts exist.
        if (index < 0) {
            return EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        }
        if (index >= contexts.length) return false;
        // Index 0 binds the main context to surfaces[0], which is the window surface or
        // EGL_NO_SURFACE when there is none; higher indexes bind an extra context to its 1x1
        // pbuffer.
        boolean ok = EGL14.eglMakeCurrent(display,
                surfaces[index], surfaces[index], contexts[index]);
        if (!ok)
            Log.e(TAG, "setCurrentContext(" + index + ") fallita: 0x"
                    + Integer.toHexString(EGL14.eglGetError()));
        return ok;
    }

    private void renderLoop() {
        // Becomes true once the first window surface has been made current, after which the GPU
        // info and state change below are never repeated.
        boolean loaded = false;

        while (true) {
            // Cleared at the top of each pass so waiting time is never seen by the watchdog as an
            // open frame.
            mWorkStart = 0;

            // Durante l'intro nessun rendering
            if (GL2JNIActivity.sIntroPlaying && !mQuit) { SystemClock.sleep(16); continue; }
            SurfaceHolder holder;
            boolean sizeChanged;
            int w, h;
            synchronized (mLock) {
                // While paused or without a holder, the thread releases the window if the holder
                // is gone and notifies before waiting, which lets surfaceDestroyed return; an
                // interrupt turns into a quit.
                while (!mQuit && (mPaused || mHolder == null)) {
                    if (mHolder == null && mWindow != EGL14.EGL_NO_SURFACE) {
                        releaseWindow();
                    }
                    mLock.notifyAll();
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        mQuit = true;
                    }
                }
                if (mQuit) break;
                // The shared state is copied under the lock, and the frame then runs without
                // holding it.
                holder = mHolder;
                sizeChanged = mSizeChanged;
                mSizeChanged = false;
                w = mWidth;
                h = mHeight;
            }
            mWorkStart = SystemClock.uptimeMillis();

            // Contexts are created once, on the first pass with a usable holder; a failure leaves
            // the loop, which sets mQuit.
            if (mContexts == null && !createContexts()) {
                Log.e(TAG, "impossibile creare il contesto GL");
                break;
            }

            // True only when a window existed before and has since been released, so only
            // recreations are logged.
            boolean windowRecreated = loaded && mWindow == EGL14.EGL_NO_SURFACE;

            // A failed creation retries after up to 100 ms, with mWorkStart cleared so the retries
            // are not counted as a frame.
            if (mWindow == EGL14.EGL_NO_SURFACE && !createWindow(holder)) {
                mWorkStart = 0;
                synchronized (mLock) {
                    try {
                        mLock.wait(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                continue;
            }
            if (windowRecreated) Log.i(TAG, "superficie della finestra ricreata (" + w + "x" + h + ")");

            if (!loaded) {
                loaded = true;
                Log.d(TAG, "onSurfaceCreated");
                // The GPU strings are read while the main context is current on the new window
                // surface.
                CrashReport.setGpu(getContext(), GLES20.glGetString(GLES20.GL_RENDERER), GLES20.glGetString(GLES20.GL_VERSION));
                if (GloftM3HM.isGamePlayNow()) GL2JNILib.stateChanged(true);
            }

            // Il motore riceve solo dimensioni orizzontali
            if (sizeChanged) {
                Point real = new Point();
                if (getDisplay() != null) getDisplay().getRealSize(real);
                Log.d(TAG, "onSurfaceChanged " + w + "x" + h
                        + " (display " + real.x + "x" + real.y + ")");
                if (w > h) GL2JNILib.resize(w, h);
            }

            // Frame order: touches, queued tasks, gamepad, gyro, pacing wait, engine step, then
            // swap, so the wait comes before drawing and all input is in place for the step.
            deliverTouches();
            Runnable r;
            while ((r = mEvents.poll()) != null) r.run();
            Gamepad.onFrame();
            GyroInput.flush();
            pace();
            // debug.mc3.freeze_test: blocca il thread GL in un ciclo a vuoto
            if (mFreezeTest > 0 && SystemClock.uptimeMillis() > mFreezeTest) {
                Log.w(TAG, "debug.mc3.freeze_test: thread GL fermo in un ciclo a vuoto");
                while (!mQuit) mFreezeSpin++;
            }
            GL2JNILib.step();
            swapBuffers();
            // The window surface is released here and, because mWindow is then EGL_NO_SURFACE,
            // recreated at the start of the next pass.
            if (mSwapFailed) {
                mSwapFailed = false;
                releaseWindow();    // verrà ricreata al frame successivo
            }
        }

        // Reached on a context failure, an interrupt or a quit; setting mQuit and notifying lets a
        // blocked surfaceDestroyed return and stops the watchdog.
        synchronized (mLock) {
            mQuit = true;
            mLock.notifyAll();
        }
    }

    // Limitatore di frame: attende la scadenza del frame successivo
    private void pace() {
        if (mFramePeriod == 0) return;
        long now = System.nanoTime();
        // Being late by more than one period restarts the schedule; a smaller delay does not wait,
        // and the deadline still advances from its old value so the lost time is made up.
        if (now - mNextFrame > mFramePeriod) {
            // In ritardo di più di un periodo: si riparte da adesso
            mNextFrame = now;
        } else while ((now = mNextFrame - System.nanoTime()) > 0) {
            LockSupport.parkNanos(now);
        }
        mNextFrame += mFramePeriod;
    }

    // Crea il contesto GLES 2 principale e i contesti extra richiesti dal motore, ciascuno con un pbuffer 1x1
    private boolean createContexts() {
        // Both engine calls come before chooseConfig, which reads the GL2JNILib color, depth,
        // stencil and sample fields.
        GL2JNILib.initGL();
        GL2JNILib.getViewSettings();

        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor versions land in version[0] and version[1]; a false return makes
        // renderLoop stop.
        if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1)) return false;

        mConfig = chooseConfig();
        if (mConfig == null) return false;

        int[] ctxAttrs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        EGLContext main = EGL14.eglCreateContext(mDisplay, mConfig, EGL14.EGL_NO_CONTEXT, ctxAttrs, 0);
        if (main == null || main == EGL14.EGL_NO_CONTEXT) return false;

        // Each extra context shares objects with main and gets its own 1x1 pbuffer; a failed pair
        // is skipped and any pbuffer already made is destroyed, so successful pairs stay packed at
        // the low indexes.
        int n = GL2JNILib.getNumExtraContext();
        EGLContext[] contexts = new EGLContext[n + 1];
        EGLSurface[] surfaces = new EGLSurface[n + 1];
        contexts[0] = main;
        surfaces[0] = EGL14.EGL_NO_SURFACE; // sostituita dalla superficie della finestra

        int[] pbAttrs = { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE };
        int created = 0;
        for (int i = 0; i < n; i++) {
            EGLSurface pb = EGL14.eglCreatePbufferSurface(mDisplay, mConfig, pbAttrs, 0);
            EGLContext ctx = pb == null || pb == EGL14.EGL_NO_SURFACE ? null
                    : EGL14.eglCreateContext(mDisplay, mConfig, main, ctxAttrs, 0);
            if (ctx == null || ctx == EGL14.EGL_NO_CONTEXT) {
                if (pb != null && pb != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(mDisplay, pb);
                continue;
            }
            created++;
            contexts[created] = ctx;
            surfaces[created] = pb;
        }
        // For example, if 3 are asked for and the second fails, created is 2 and the arrays are
        // cut to length 3 with the two good pairs at indexes 1 and 2.
        if (created != n) {
            contexts = java.util.Arrays.copyOf(contexts, created + 1);
            surfaces = java.util.Arrays.copyOf(surfaces, created + 1);
            Log.w(TAG, "contesti extra: il motore ne chiedeva " + n + ", creati " + created);
        }

        // Surfaces are published before contexts, matching the order setCurrentContext relies on.
        mSurfaces = surfaces;
        mContexts = contexts;
        Log.i(TAG, "contesto GLES 2 principale + " + created + " extra ("
                + EGL14.eglQueryString(mDisplay, EGL14.EGL_VENDOR) + " "
                + EGL14.eglQueryString(mDisplay, EGL14.EGL_VERSION) + ")");
        return true;
    }

    private static final int MSAA_SAMPLES = 4;

    // Salvo debug.mc3.color16=1 si prova prima RGB888 con depth 24, stencil 8 e MSAA
    // (debug.mc3.msaa=0 lo toglie), poi il formato chiesto dal motore
    private EGLConfig chooseConfig() {
        // 24 bits maps to RGB888 without alpha, 32 bits to RGBA8888, and any other value to
        // RGB565.
        int r, g, b, a;
        if (GL2JNILib.sColorBits == 24) {
            r = 8; g = 8; b = 8; a = 0;
        } else if (GL2JNILib.sColorBits == 32) {
            r = 8; g = 8; b = 8; a = 8;
        } else {
            r = 5; g = 6; b = 5; a = 0;
        }
        int depth = GL2JNILib.sDepthBits;
        int stencil = GL2JNILib.sStencilBits;
        // Values of 0 or 1 both mean no multisampling.
        int samples = GL2JNILib.sSamples > 1 ? GL2JNILib.sSamples : 0;

        EGLConfig cfg = null;
        // Attempts, in order: RGB888 with depth at least 24, stencil at least 8 and 4x MSAA; the
        // same without MSAA; the engine's format; the engine's format without samples. If all
        // fail, null makes createContexts return false.
        if (!"1".equals(prop("debug.mc3.color16"))) {
            int msaa = "0".equals(prop("debug.mc3.msaa")) ? 0 : MSAA_SAMPLES;
            cfg = findConfig(8, 8, 8, 0, Math.max(depth, 24), Math.max(stencil, 8), msaa);
            if (cfg == null && msaa > 0)
                cfg = findConfig(8, 8, 8, 0, Math.max(depth, 24), Math.max(stencil, 8), 0);
        }
        if (cfg == null) cfg = findConfig(r, g, b, a, depth, stencil, samples);
        if (cfg == null && samples > 1) cfg = findConfig(r, g, b, a, depth, stencil, 0);
        if (cfg != null)
            Log.i(TAG, "config EGL della finestra: R" + attr(cfg, EGL14.EGL_RED_SIZE)
                    + "G" + attr(cfg, EGL14.EGL_GREEN_SIZE) + "B" + attr(cfg, EGL14.EGL_BLUE_SIZE)
                    + "A" + attr(cfg, EGL14.EGL_ALPHA_SIZE)
                    + " depth " + attr(cfg, EGL14.EGL_DEPTH_SIZE)
                    + " stencil " + attr(cfg, EGL14.EGL_STENCIL_SIZE)
                    + " samples " + attr(cfg, EGL14.EGL_SAMPLES)
                    + " (il motore chiedeva " + GL2JNILib.sColorBits + " bit, depth " + depth
                    + ", stencil " + stencil + ", samples " + GL2JNILib.sSamples + ")");
        return cfg;
    }

    // Prima config con colore e campioni esattamente uguali a quelli chiesti
    private EGLConfig findConfig(int r, int g, int b, int a, int depth, int stencil, int samples) {
        // eglChooseConfig treats sizes as minimums, so color and samples are checked exactly
        // below, while depth and stencil stay minimums; each config must support both window and
        // pbuffer surfaces, since the extra contexts use pbuffers.
        int[] attrs = {
                EGL14.EGL_RED_SIZE, r,
                EGL14.EGL_GREEN_SIZE, g,
                EGL14.EGL_BLUE_SIZE, b,
                EGL14.EGL_ALPHA_SIZE, a,
                EGL14.EGL_DEPTH_SIZE, depth,
                EGL14.EGL_STENCIL_SIZE, stencil,
                EGL14.EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0,
                EGL14.EGL_SAMPLES, samples,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        // Only the first 64 matches from EGL are examined, in the order EGL returns them.
        EGLConfig[] configs = new EGLConfig[64];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(mDisplay, attrs, 0, configs, 0, configs.length, count, 0))
            return null;
        for (int i = 0; i < count[0]; i++) {
            EGLConfig cfg = configs[i];
            if (attr(cfg, EGL14.EGL_RED_SIZE) == r
                    && attr(cfg, EGL14.EGL_GREEN_SIZE) == g
                    && attr(cfg, EGL14.EGL_BLUE_SIZE) == b
                    && attr(cfg, EGL14.EGL_ALPHA_SIZE) == a
                    && attr(cfg, EGL14.EGL_SAMPLES) == samples) return cfg;
        }
        return null;
    }

    private int attr(EGLConfig cfg, int what) {
        int[] val = new int[1];
        // A failed query gives -1, which never equals a requested size, so that config is skipped.
        return EGL14.eglGetConfigAttrib(mDisplay, cfg, what, val, 0) ? val[0] : -1;
    }

    static String prop(String name) {
        return Settings.prop(name);
    }

    // Crea la superficie della finestra e la rende corrente col contesto principale
    private boolean createWindow(SurfaceHolder holder) {
        int[] winAttrs = { EGL14.EGL_NONE };
        // The window surface uses the config chosen for the contexts, so the main context can be
        // made current on it.
        mWindow = EGL14.eglCreateWindowSurface(mDisplay, mConfig, holder.getSurface(), winAttrs, 0);
        if (mWindow == null || mWindow == EGL14.EGL_NO_SURFACE) {
            mWindow = EGL14.EGL_NO_SURFACE;
            return false;
        }
        // Slot 0 now points at the window, so setCurrentContext(0) binds the main context to it.
        mSurfaces[0] = mWindow;
        // The frame-rate hint needs API level 30 and is only given when there is a cap; a runtime
        // exception from it is logged and ignored.
        if (mFps > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                holder.getSurface().setFrameRate(mFps,
                        android.view.Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
            } catch (RuntimeException e) {
                Log.w(TAG, "setFrameRate(" + mFps + "): " + e);
            }
        }
        return EGL14.eglMakeCurrent(mDisplay, mWindow, mWindow, mContexts[0]);
    }

    // Stacca il contesto, distrugge la superficie della finestra e sveglia chi attende
    private void releaseWindow() {
        // The context is detached before the surface is destroyed, and slot 0 is reset so
        // setCurrentContext(0) no longer uses the destroyed surface.
        EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mDisplay, mWindow);
        mWindow = EGL14.EGL_NO_SURFACE;
        mSurfaces[0] = EGL14.EGL_NO_SURFACE;
        synchronized (mLock) { mLock.notifyAll(); } // surfaceDestroyed attende questo rilascio
    }

}

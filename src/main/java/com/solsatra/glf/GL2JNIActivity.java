/*
 * Loads the native library once per process, hosts the engine's GL view in a root FrameLayout, and
 * covers it with a logo screen and intro video until the engine is ready. Most state is static, so
 * the library, engine, GL view and logo outlive a destroyed activity: onCreate re-attaches the
 * existing view, and startEngine separates a per-instance flag from a per-process flag. Keys,
 * gamepad input and sensors reach the engine only after it has started. The logo leaves only once
 * sIntroDone and sEngineReady are both set, via endIntro and hideLogoScreen, which each call
 * removeLogoIfDone.
 */
package com.solsatra.glf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solsatra.android.ANMP.GloftM3HM.GLUtils.SUtils;
import com.evvafen.mc3.CrashReport;
import com.evvafen.mc3.Gamepad;
import com.evvafen.mc3.Settings;

import java.io.IOException;
import java.io.RandomAccessFile;

import video.MyVideoView;

/**
 * Base activity for the native engine: loads the library, hosts the GL view
 * and shows the Solsatra logo screen with its intro video.
 */
public abstract class GL2JNIActivity extends Activity {

	private static final String TAG = "GLF";

	/** Timings and asset of the Solsatra splash played before the first menu. */
	private static final long LOGO_MIN_MS = 2500;
	/**
	 * Upper bound: at this age the logo goes even if the engine never calls hideLogoScreen.
	 */
	private static final long LOGO_MAX_MS = 30000;
	/**
	 * If the player has not begun playback by then, the screen falls back to the still logo.
	 */
	private static final long INTRO_START_MS = 5000;
	private static final String INTRO = "LOGO_Solsatra_320x480.mp4";

	/**
	 * Static so the view survives a recreated activity; onCreate moves it into the new root.
	 */
	public static GL2JNIView glView;
	/**
	 * Newest created instance, used by the static exitGame and getSDFolder; null before the first
	 * onCreate.
	 */
	public static GL2JNIActivity activity;

	/** Root layout holding the GL view and the logo screen. */
	static FrameLayout sRoot;

	/**
	 * Per instance: each new activity runs startEngine once, while sEngineStarted is per process
	 * and limits GL2JNILib.init to a single call.
	 */
	private boolean mEngineStarted;
	private static boolean sLibraryLoaded;
	private static boolean sEngineStarted;
	/**
	 * Static so onGamePause and onGameResume alternate strictly, even across activity instances.
	 */
	private static boolean sPaused;

	/** When the logo screen was shown. */
	private static long sLogoShown;
	/** The engine called hidelogoscreen, or the logo timed out. */
	private static boolean sEngineReady;
	/** True while the video may still be on screen. */
	public static volatile boolean sIntroPlaying;
	/** The video ended, was skipped or never started. */
	private static boolean sIntroDone;
	/**
	 * Set in onPrepared; the start timeout reads it to learn whether playback began.
	 */
	private static boolean sIntroStarted;
	/**
	 * Listeners compare their player with this field and ignore callbacks from one already
	 * released.
	 */
	private static MediaPlayer sIntro;
	private static RandomAccessFile sIntroFile;
	/** The surface the player draws the intro on, released with the player. */
	private static Surface sIntroSurface;
	/**
	 * Non-null while a logo is attached; delayed runnables compare it with the view they captured
	 * to detect a removal that already happened.
	 */
	private static View sLogo;

	/** Called once after the native library has been loaded. */
	protected void onLibraryLoaded() {
	}

	/** Called once after the engine has been started. */
	protected void onEngineStarted() {
	}

	protected void onGamePause() {
	}

	protected void onGameResume() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;

		SUtils.setContext(this);
		CrashReport.startSessionLog(this);
		CrashReport.check(this);
		// A recreated activity skips settings, library loading and onLibraryLoaded, which must
		// happen once per process.
		if (!sLibraryLoaded) {
			Settings.apply(this);
			System.loadLibrary("ModernCombat3");
			onLibraryLoaded();
			sLibraryLoaded = true;
		} else {
			Log.w(TAG, "activity ricreata con il motore già avviato");
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
					 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Game content extends into the cutout area of the camera notch.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		getWindow().setAttributes(lp);

		hideSystemBars();

		// A fresh root on every onCreate, so views kept in static fields must be detached from the
		// old one.
		sRoot = new FrameLayout(this);
		// No focus highlight is drawn over the game.
		sRoot.setDefaultFocusHighlightEnabled(false);
		setContentView(sRoot);
		Gamepad.attach(this);

		// The activity was destroyed and created again over the view the engine draws
		// on: re-attach it to the new window.
		if (glView != null) {
			moveToRoot(glView);
			glView.requestFocus();
			Log.w(TAG, "vista GL ricollegata alla nuova activity");
		}
		// The logo screen too, above the game view, so it stays on screen and its removal,
		// posted to it, still runs.
		if (sLogo != null) {
			moveToRoot(sLogo);
		}

	}

	/** Moves a view kept in a static field from the old root into the new one, filling it. */
	private static void moveToRoot(View view) {
		// A view can have only one parent; adding it while it is still in the old root would
		// throw IllegalStateException.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		sRoot.addView(view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Called on every start; the flags inside make repeat calls return at once.
		startEngine();
	}

	private void startEngine() {
		if (mEngineStarted) {
			return; // already started by this activity
		}
		mEngineStarted = true;

		if (sEngineStarted) {
			return; // the engine runs already: a new activity
		}
		sEngineStarted = true;

		GL2JNILib.init();
		onEngineStarted();
	}

	@Override
	protected void onResume() {
		super.onResume();
		hideSystemBars();
		GyroInput.resume();
		if (glView != null) {
			glView.onResume();
		}
		// The first resume after creation finds sPaused false and skips onGameResume; it fires
		// only after a matching onGamePause.
		if (mEngineStarted && sPaused) {
			onGameResume();
			sPaused = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The intro is ended, not resumed, when the app is paused.
		pauseIntro();
		GyroInput.pause();
		if (glView != null) {
			glView.onPause();
		}
		if (mEngineStarted && !sPaused) {
			onGamePause();
			sPaused = true;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			hideSystemBars();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The gamepad handler sees keys first, and only once the engine has started.
		if (mEngineStarted && Gamepad.onKey(keyCode, event, true)) {
			return true;
		}
		return sendKey(keyCode, true);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mEngineStarted && Gamepad.onKey(keyCode, event, false)) {
			return true;
		}
		return sendKey(keyCode, false);
	}

	/**
	 * Joysticks and other motion devices. If the gamepad did not take the event,
	 * the default handling applies.
	 */
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		if (mEngineStarted && Gamepad.onMotion(event)) {
			return true;
		}
		return super.dispatchGenericMotionEvent(event);
	}

	/** Forwards a key to the engine; the volume keys are left to the system. */
	private boolean sendKey(final int keyCode, final boolean down) {
		// Returning false leaves volume keys to the system so the volume still changes.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return false;
		}
		if (mEngineStarted && glView != null) {
			// Handed to the view's queue rather than calling the engine on the UI thread that
			// delivered the key.
			glView.queue(new Runnable() {
				@Override
				public void run() {
					GL2JNILib.keyboardEvent(keyCode, down);
				}
			});
		}
		// Consumed even when nothing was queued, so the default handling, such as Back finishing
		// the activity, never runs.
		return true;
	}

	void createView() {
		Runnable create = new Runnable() {
			@Override
			public void run() {
				// Checked inside the runnable so two posted calls still add only one view.
				if (glView != null) {
					return;
				}
				glView = new GL2JNIView(GL2JNIActivity.this);
				sRoot.addView(glView, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
				glView.requestFocus();
			}
		};
		// Views must be created on the main thread: run at once there, otherwise post to it.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			create.run();
		} else {
			runOnUiThread(create);
		}
	}

	/**
	 * Shows the Solsatra logo over black and plays the {@link #INTRO} video on it.
	 * The logo stays until the intro is over and the engine has called
	 * {@link #hideLogoScreen()}, or at most {@link #LOGO_MAX_MS}.
	 */
	protected void showLogoScreen() {
		if (sLogo != null) {
			return; // already shown
		}

		// Logo image centered over black.
		int logoId = getResources().getIdentifier(
				"data_downloader_spash_logo_big", "drawable", getPackageName());

		// Fully opaque — the game view below must never show through.
		final FrameLayout logo = new FrameLayout(this);
		logo.setBackgroundColor(Color.BLACK);
		// Clickable, so taps do not reach the game below.
		logo.setClickable(true);

		final ImageView image = new ImageView(this);
		// getIdentifier returns 0 when no such drawable exists; the image then stays empty over
		// black.
		if (logoId != 0) {
			image.setImageResource(logoId);
		}
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Padding is 6% of the screen height on each side; a 1080 px tall screen gives 64.8,
		// rounded to 65 px.
		int pad = Math.round(getResources().getDisplayMetrics().heightPixels * 0.06f);
		image.setPadding(pad, pad, pad, pad);
		logo.addView(image, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		sRoot.addView(logo, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		sLogo = logo;
		sLogoShown = SystemClock.uptimeMillis();
		sEngineReady = false;
		sIntroStarted = false;

		// When setup fails, the intro counts as done at once, so only engine readiness and the
		// minimum time hold the logo.
		sIntroDone = !startIntro(logo, image);
		sIntroPlaying = !sIntroDone;

		// Falls back to the logo alone if the video has not started in time.
		if (!sIntroDone) {
			logo.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (sIntroStarted || sIntroDone) {
						return;
					}
					Log.w(TAG, "intro Solsatra: non partita in " + (INTRO_START_MS / 1000) + " s, solo il logo");
					image.setVisibility(View.VISIBLE);
					endIntro();
				}
			}, INTRO_START_MS);
		}

		// Tapping skips the intro.
		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sIntroDone) {
					return; // intro already over
				}
				Log.i(TAG, "intro Solsatra saltata");
				endIntro();
			}
		});

		// If the engine never calls hideLogoScreen, this sets sEngineReady at 30000 ms and ends
		// the intro, so removeLogoIfDone finds both flags set.
		logo.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (sLogo != logo) {
					return; // logo already removed
				}
				Log.w(TAG, "logo Solsatra: tolto dopo " + (LOGO_MAX_MS / 1000) + " s"
						+ (sEngineReady ? "" : " (il motore non ha chiamato hidelogoscreen)"));
				sEngineReady = true;
				endIntro();
			}
		}, LOGO_MAX_MS);
	}

	/**
	 * Starts the intro video centered on the logo's black backdrop, keeping its
	 * aspect ratio. Returns whether playback could be set up.
	 */
	private boolean startIntro(final FrameLayout logo, final ImageView image) {
		// Holds the open file, the start offset and the length of the stored video, as passed to
		// setDataSource; null when the video is not stored.
		Object[] asset = MyVideoView.openStored(INTRO);
		if (asset == null) {
			Log.w(TAG, "intro Solsatra: " + INTRO + " non trovato, solo il logo");
			return false;
		}
		sIntroFile = (RandomAccessFile) asset[0];
		final TextureView view = new TextureView(this);
		// Fills the backdrop until the video size is known, then is resized in the size listener.
		logo.addView(view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.CENTER));
		try {
			final MediaPlayer mp = new MediaPlayer();
			sIntro = mp;
			mp.setDataSource(sIntroFile.getFD(), (Long) asset[1], (Long) asset[2]);
			mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
					int availW = logo.getWidth();
					int availH = logo.getHeight();
					if (width <= 0 || height <= 0 || availW <= 0 || availH <= 0) {
						return;
					}
					// Fits inside the backdrop: for a 320x480 video on a 2340x1080 logo, scale is
					// min(7.3125, 2.25) = 2.25, giving a centered 720x1080 view.
					float scale = Math.min((float) availW / width, (float) availH / height);
					view.setLayoutParams(new FrameLayout.LayoutParams(
							Math.round(width * scale), Math.round(height * scale), Gravity.CENTER));
				}
			});
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					// A player that was replaced or released before preparing is ignored.
					if (sIntro != player) {
						return;
					}
					sIntroStarted = true;
					image.setVisibility(View.INVISIBLE);
					player.start();
					Log.i(TAG, "intro Solsatra: " + INTRO);
				}
			});
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					endIntro();
				}
			});
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer player, int what, int extra) {
					Log.w(TAG, "intro Solsatra: errore del lettore " + what + "/" + extra + ", solo il logo");
					image.setVisibility(View.VISIBLE);
					endIntro();
					// Returning true marks the error as handled, so the completion listener is not
					// called as well.
					return true;
				}
			});
			view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
					if (sIntro != mp) {
						return;
					}
					// Preparation waits until the texture exists because the player needs a
					// surface; onPrepared then starts playback.
					sIntroSurface = new Surface(texture);
					mp.setSurface(sIntroSurface);
					mp.prepareAsync();
				}

				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
				}

				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
					if (sIntro == mp) {
						endIntro();
					}
					return true;
				}

				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture texture) {
				}
			});
			return true;
		} catch (Exception e) {
			Log.w(TAG, "intro Solsatra: " + e + ", solo il logo");
			// Any setup failure ends here: player and file are released, and false makes the
			// caller treat the intro as done.
			releaseIntro();
			return false;
		}
	}

	/** Releases the media player, its surface and the video file. */
	private static void releaseIntro() {
		if (sIntro != null) {
			sIntro.release();
			// Cleared so later listener callbacks fail their identity checks and repeat calls do
			// nothing.
			sIntro = null;
		}
		if (sIntroSurface != null) {
			sIntroSurface.release();
			sIntroSurface = null;
		}
		if (sIntroFile != null) {
			try {
				sIntroFile.close();
			} catch (IOException e) {
				// nothing
			}
			sIntroFile = null;
		}
	}

	/** Removes the video and unlocks the removal of the logo. Idempotent. */
	private static void endIntro() {
		// Repeat calls change nothing further: the flags are only ever set, releaseIntro skips
		// null fields and removeLogoIfDone checks sLogo.
		sIntroDone = true;
		sIntroPlaying = false;
		releaseIntro();
		removeLogoIfDone();
	}

	/**
	 * Schedules the removal of the logo once both {@link #sEngineReady} and
	 * {@link #sIntroDone} are set, keeping it on screen for at least
	 * {@link #LOGO_MIN_MS}.
	 */
	private static void removeLogoIfDone() {
		final View logo = sLogo;
		if (logo == null || !sEngineReady || !sIntroDone) {
			return;
		}
		long elapsed = SystemClock.uptimeMillis() - sLogoShown;
		// If the logo was shown at 1000 ms and both flags are set at 2200 ms, elapsed is 1200 and
		// removal waits 1300 ms; past 2500 ms it waits 0.
		long remaining = Math.max(0, LOGO_MIN_MS - elapsed);
		logo.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Several removals may be scheduled; the first clears sLogo so the rest return
				// here.
				if (sLogo != logo) {
					return;
				}
				sLogo = null;
				releaseIntro();
				if (logo.getParent() instanceof ViewGroup) {
					((ViewGroup) logo.getParent()).removeView(logo);
				}
				Log.i(TAG, "logo Solsatra tolto");
			}
		}, remaining);
	}

	/** Called by the engine when its first menu is ready; handled on the UI thread. */
	public static void hideLogoScreen() {
		// The engine may call this from another thread; the flag is set in a runnable posted to
		// the logo view, which runs on the UI thread.
		final View logo = sLogo;
		if (logo == null) {
			return;
		}
		logo.post(new Runnable() {
			@Override
			public void run() {
				sEngineReady = true;
				removeLogoIfDone();
			}
		});
	}

	/** Ends a running intro when the app is paused. */
	private static void pauseIntro() {
		// Ending rather than pausing means the video never continues after the app returns.
		if (sIntro != null && !sIntroDone) {
			Log.i(TAG, "intro Solsatra interrotta (app in pausa)");
			endIntro();
		}
	}

	void enableAccelerometer(boolean enable, float amplitude) {
		GyroInput.setAccelerometer(this, enable);
	}

	void enableGyroscope(boolean enable, float rate) {
		GyroInput.setEnabled(this, enable, rate);
	}

	/**
	 * Size of the rendering surface: the GL view, else the decor view, else the
	 * display metrics.
	 */
	int getWindowWidth() {
		View decor = getWindow().getDecorView();
		// Views report width 0 before their first layout, so each source is tried in turn.
		if (glView != null && glView.getWidth() > 0) {
			return glView.getWidth();
		}
		if (decor.getWidth() > 0) {
			return decor.getWidth();
		}
		return getResources().getDisplayMetrics().widthPixels;
	}

	int getWindowHeight() {
		View decor = getWindow().getDecorView();
		if (glView != null && glView.getHeight() > 0) {
			return glView.getHeight();
		}
		if (decor.getHeight() > 0) {
			return decor.getHeight();
		}
		return getResources().getDisplayMetrics().heightPixels;
	}

	protected void queueOnGLThread(Runnable r) {
		if (glView != null) {
			glView.queue(r);
		}
	}

	/** Hides the status and navigation bars in sticky immersive mode. */
	protected void hideSystemBars() {
		// The system can clear these flags, which is why onResume and regained focus apply them
		// again.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public static void SetOrientation(int l_orientation) {
		Log.d(TAG, "SetOrientation " + l_orientation);
	}

	public static void exitGame() {
		// Finishing and then killing the process clears all static state, so the next launch loads
		// the library and starts the engine afresh.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	public static String getSDFolder() {
		return activity.gameDataDir();
	}

	/** Directory holding the game data. */
	public abstract String gameDataDir();
}

/*
 * Decides at launch whether to unpack the bundled archive, start the game at once, or show an
 * update-only notice. On the unpack path, onCreate starts one static worker thread. It streams the
 * archive into the data directory through a counting stream and publishes bytes read, total,
 * completion and error in volatile static fields. The activity never waits on it: a main-thread
 * poll reads those fields every 250 ms while resumed, redraws progress, watches for stalls and
 * starts the game once the worker finishes. Because the worker state is static, a recreated
 * activity reattaches to a running extraction instead of starting another.
 */
package com.evvafen.mc3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Launch screen. On first launch it extracts the game data bundled in the assets, then starts the
 * game. The update-only package has no bundled data and points the user at the releases page
 * instead, unless the game files are already in place.
 */
public final class SetupActivity extends Activity
{
	private static final String TAG = "MC3";

	private static final String ASSET = "gamedata.zip";
	/**
	 * Its presence means a previous extraction finished, because extract writes it only after
	 * every entry was written; an interrupted run leaves no marker and is redone on the next
	 * launch.
	 */
	private static final String MARKER = ".revived_data_v4";
	/**
	 * Checked only when the marker is absent and no archive is bundled; if this file is already in
	 * the data directory, the game starts without extraction.
	 */
	private static final String PROBE = "main.1120.com.solsatra.android.ANMP.GloftM3HM.obb";

	private static final String GAME_ACTIVITY = "com.solsatra.android.ANMP.GloftM3HM.GloftM3HM";

	private static final String RELEASES_URL = "https://downloads.example/releases/latest";

	// Extra free space demanded on top of each entry's uncompressed size, for filesystem overhead.
	private static final long SPACE_MARGIN = 64 << 20;

	// Extraction runs in a worker; the activity only polls it.
	private static final long POLL_MS = 250;

	/**
	 * How long sRead may stay unchanged during polling before update() saves a stall report; time
	 * spent paused is excluded because onPause resets lastRead.
	 */
	private static final long STALL_MS = 60_000;

	/**
	 * Set by the worker only after extract returned normally, which is after the marker was
	 * written.
	 */
	private static volatile boolean sDone;
	private static volatile String sError; // UI-safe failure message, set by the worker
	private static volatile long sRead, sTotal; // bytes consumed from the asset and its total length
	private static volatile boolean sStallReported; // one stall report per extraction
	/**
	 * Assigned under the class lock in startExtraction; update() reads it without the lock, only
	 * to test whether the worker is still alive.
	 */
	private static Thread sWorker;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Reschedules itself through update() every POLL_MS; onPause removes it and onResume posts it
	 * again, so it runs only while the screen is in front.
	 */
	private final Runnable poll = new Runnable() {
		@Override
		public void run()
		{
			update();
		}
	};

	private File dataDir;
	private ProgressBar progress;
	private TextView status, hint;
	/**
	 * True only on the extraction path, so onResume never starts polling on the other two paths.
	 */
	private boolean extracting;

	// Time of the last progress change, in uptimeMillis, and the reading seen then; touched by
	// update() only.
	private long lastChange;
	/**
	 * -1 never equals a real byte count, so the first poll after a start or resume records a fresh
	 * baseline instead of measuring a stall.
	 */
	private long lastRead = -1;

	@Override
	protected void onCreate(Bundle state)
	{
		super.onCreate(state);

		ReportActivity.publishShortcut(this);

		dataDir = Storage.dataDir(this);
		boolean ready = new File(dataDir, MARKER).exists();

		// Without the marker, bundled data triggers a full extraction even if a partial copy
		// exists; existing files are overwritten entry by entry.
		if (!ready && hasBundledData()) {
			showUi();

			// Extraction can take minutes: keep the screen on meanwhile.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			extracting = true;

			// The worker gets the application context, so it never holds this activity.
			startExtraction(getApplicationContext(), dataDir);
		} else if (ready || new File(dataDir, PROBE).exists()) {
			startGame();
		} else {
			// Update-only package: the files must come from the full package.
			showUi();
			progress.setVisibility(View.GONE);

			status.setText("This is the update-only package.\nInstall the full game first:\n"
				+ "ModernCombat3Revived.apk from the releases page.");
			hint.setText("Or copy the game files (OBB) to\n" + dataDir.getAbsolutePath());

			Button button = new Button(this);
			button.setText("Open releases page");
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(RELEASES_URL)));
					} catch (Exception e) {
						Log.e(TAG, "pagina delle release non aperta", e);
					}
				}
			});

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// 24 dp converted to pixels; at density 2.0 the margin is 48 px.
			params.topMargin = Math.round(24 * getResources().getDisplayMetrics().density);
			((LinearLayout) status.getParent()).addView(button, params);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (extracting) handler.post(poll);
	}

	@Override
	protected void onPause()
	{
		handler.removeCallbacks(poll);
		lastRead = -1; // time spent paused does not count towards a stall
		super.onPause();
	}

	private void update()
	{
		// Success is checked before any error; startGame finishes this activity and no further
		// poll is posted.
		if (sDone) {
			startGame();
			return;
		}

		// A worker that ended without setting either flag also counts as a failure; one that set
		// sDone after the check above is started by the next poll.
		String error = sError;
		if (error == null && (sWorker == null || !sWorker.isAlive()) && !sDone)
			error = "Could not prepare the game files.";

		if (error != null) {
			status.setText(error);
			hint.setVisibility(View.GONE);
			// Returning without reposting the poll leaves the message on screen until the app is
			// reopened.
			return;
		}

		long read = sRead, total = sTotal;
		// Percentage of compressed bytes consumed, e.g. 314,572,800 read of 1,258,291,200 gives
		// 25; a total of 0 shows 0 instead of dividing by zero.
		int pct = total > 0 ? (int) (100 * read / total) : 0;

		progress.setProgress(pct);
		status.setText(String.format(Locale.ROOT, "Preparing game files… %d%%  (%d / %d MB)",
			pct, read >> 20, total >> 20));

		long now = SystemClock.uptimeMillis();
		// Any change in the counter restarts the stall clock.
		if (read != lastRead) {
			lastRead = read;
			lastChange = now;
		} else if (now - lastChange >= STALL_MS) {
			hint.setText("No progress for over a minute. A report is being saved in"
				+ " Download/ModernCombat3Revived: please send it to SilverFox.");
			reportStall(getApplicationContext(), dataDir, now - lastChange);
		}

		handler.postDelayed(poll, POLL_MS);
	}

	/** Does not touch the UI: the worker may outlive the activity. */
	private static synchronized void startExtraction(Context app, File dataDir)
	{
		if (sWorker != null && sWorker.isAlive()) return; // already running, e.g. after a recreate
		// The shared flags are reset before the new thread exists, so a poll never mistakes an
		// earlier run's result for this one.
		sDone = false;
		sError = null;
		sRead = 0;
		sStallReported = false;

		sWorker = new Thread(new Runnable() {
			@Override
			public void run()
			{
				try {
					extract(app, dataDir);
					sDone = true;
				} catch (NoSpaceException e) {
					Log.e(TAG, "estrazione dati: " + e.getMessage());
					sError = "Not enough free storage: about " + (e.missing >> 20) + " MB more are"
						+ " needed.\nFree up some space, then reopen the app.";
				} catch (Exception e) {
					Log.e(TAG, "estrazione dati fallita", e);

					// Save a report with the stack trace and the progress so far.
					StringWriter trace = new StringWriter();
					e.printStackTrace(new PrintWriter(trace));
					String path = CrashReport.saveSetup(app, "extraction failed",
						progressLine(dataDir) + "\n\n" + trace);

					sError = "Could not prepare the game files.\n"
						+ "Make sure about 2.5 GB of storage are free, then reopen the app."
						+ (path != null ? "\n\nA report was saved in Download/ModernCombat3Revived/" + path
							+ "\nPlease send it to SilverFox." : "");
				}
			}
		}, "RevivedSetup");
		sWorker.start();
	}

	/**
	 * Saves a report with the progress so far and the worker's current stack, from a separate
	 * thread. Writes at most one report per extraction.
	 */
	private static synchronized void reportStall(Context app, File dataDir, long stalledMs)
	{
		// Checked and set under the class lock, so concurrent calls still yield one report;
		// startExtraction clears it for the next run.
		if (sStallReported) return;
		sStallReported = true;

		// The worker is captured now, so the report describes the thread that stalled even if
		// sWorker is later replaced.
		final Thread worker = sWorker;
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				StringBuilder report = new StringBuilder();
				report.append("no progress for ").append(stalledMs / 1000).append(" s\n");
				report.append(progressLine(dataDir));

				// The worker's state and a snapshot of its stack show where it is blocked, such as
				// inside a read or a write.
				report.append("\n\n----- setup thread (").append(worker.getState()).append(") -----\n");
				for (StackTraceElement frame : worker.getStackTrace())
					report.append("  at ").append(frame).append('\n');

				String path = CrashReport.saveSetup(app, "extraction not progressing", report.toString());
				Log.w(TAG, "estrazione dati ferma da " + stalledMs / 1000 + " s, rapporto " + path);
			}
		}, "RevivedSetupReport").start();
	}

	private static String progressLine(File dataDir)
	{
		// Counter values together with current free space let a reader tell a full volume from a
		// slow read.
		return "read " + sRead + " of " + sTotal + " bytes, free storage "
			+ (dataDir.getUsableSpace() >> 20) + " MB in " + dataDir;
	}

	private boolean hasBundledData()
	{
		try {
			// Opening and closing the asset is enough to learn that it exists; an IOException
			// means the package carries no archive.
			getAssets().open(ASSET).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Runs in the worker: unpacks the bundled archive into dataDir, then writes the marker file.
	 */
	private static void extract(Context app, File dataDir) throws IOException
	{
		// Asset length up front, so update() can show a percentage of the bytes read. Free space
		// is checked per entry, against that entry's own size.
		try (AssetFileDescriptor fd = app.getAssets().openFd(ASSET)) {
			// Length of the asset as a whole, the same stream CountingInputStream counts, so read
			// reaches total when the archive has been consumed to its end.
			sTotal = fd.getLength();
		}

		// The counter sits below the 64 KiB buffer, so sRead advances each time the buffer
		// refills, slightly ahead of what the zip reader has decoded.
		try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(
				new CountingInputStream(app.getAssets().open(ASSET)), 64 * 1024))) {
			byte[] buffer = new byte[64 * 1024];
			// The trailing separator matters: without it a sibling such as /x/gamedata2 would pass
			// a prefix test against /x/gamedata.
			String root = dataDir.getCanonicalPath() + File.separator;

			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File out = new File(dataDir, entry.getName());
				// Entries whose resolved path leaves the data directory abort the whole extraction
				// through the generic failure path.
				if (!out.getCanonicalPath().startsWith(root))
					throw new IOException("percorso non valido nello zip: " + entry.getName());

				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}

				File parent = out.getParentFile();
				// Parent directories are created even when the archive has no directory entries
				// for them.
				parent.mkdirs();

				// Refuse before filling the volume rather than failing mid-write. An existing file
				// that gets overwritten counts as free space.
				long need = entry.getSize();
				// Unknown, empty and all-ones 32-bit sizes are written without a space check.
				if (need > 0 && need != 0xFFFFFFFFL) {
					long free = dataDir.getUsableSpace() + (out.isFile() ? out.length() : 0);
					// Example: a 1,000 MB entry plus the 64 MB margin against 900 MB free throws
					// with missing = 164 MB.
					if (need + SPACE_MARGIN > free)
						throw new NoSpaceException(entry.getName(), need + SPACE_MARGIN - free);
				}

				// An existing file at this path is truncated and rewritten.
				OutputStream os = new FileOutputStream(out);
				try {
					int n;
					while ((n = zip.read(buffer)) > 0) os.write(buffer, 0, n);
				} finally {
					os.close();
				}
			}
		}

		// Written last, only after every entry succeeded; onCreate and Storage both look for it,
		// so a failed or killed run never counts as complete.
		new FileOutputStream(new File(dataDir, MARKER)).close();
		Log.i(TAG, "dati del gioco pronti in " + dataDir);
	}

	/** Thrown when an entry would not fit; missing is the shortfall in bytes. */
	private static final class NoSpaceException extends IOException
	{
		/**
		 * Shortfall in bytes including the margin; the user message shows it in MB.
		 */
		final long missing;

		NoSpaceException(String entry, long missing)
		{
			super("spazio insufficiente per " + entry + ": mancano " + (missing >> 20) + " MB");
			this.missing = missing;
		}
	}

	/** Counts the bytes read from the asset into sRead. */
	private static final class CountingInputStream extends InputStream
	{
		private final InputStream in;
		/**
		 * Private running total; every change is copied to sRead, the only value update() reads.
		 */
		private long count;

		CountingInputStream(InputStream in)
		{
			this.in = in;
		}

		@Override
		public int read() throws IOException
		{
			int b = in.read();
			// End of stream (-1) is not counted.
			if (b >= 0) sRead = ++count;
			return b;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException
		{
			int n = in.read(buffer, offset, length);
			// Reads of 0 or -1 leave the count unchanged.
			if (n > 0) sRead = count += n;
			return n;
		}

		@Override
		public void close() throws IOException
		{
			in.close();
		}
	}

	private void startGame()
	{
		Intent intent = new Intent();
		// The game activity is addressed by class name within this app's own package.
		intent.setClassName(this, GAME_ACTIVITY);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);

		// finish() keeps Back from returning here; overridePendingTransition(0, 0) right after it
		// suppresses the closing animation, as the flag above does for the opening one.
		finish();
		overridePendingTransition(0, 0);
	}

	private void showUi()
	{
		// Layout sizes below are dp values scaled by density; setTextSize(float) takes sp, so text
		// sizes are passed unscaled.
		float dp = getResources().getDisplayMetrics().density;

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		root.setBackgroundColor(Color.BLACK);
		int pad = Math.round(48 * dp);
		root.setPadding(pad, pad, pad, pad);

		TextView title = new TextView(this);
		title.setText("MODERN COMBAT 3 REVIVED");
		title.setTextColor(Color.rgb(226, 232, 238));
		title.setTextSize(18);
		title.setLetterSpacing(0.3f);
		title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
		title.setShadowLayer(8 * dp, 0, 2 * dp, Color.argb(200, 90, 120, 150));
		title.setGravity(Gravity.CENTER);
		root.addView(title);

		TextView by = new TextView(this);
		by.setText("BY SILVERFOX");
		by.setTextColor(Color.rgb(160, 182, 204));
		by.setTextSize(12);
		by.setLetterSpacing(0.3f);
		by.setGravity(Gravity.CENTER);
		by.setPadding(0, Math.round(4 * dp), 0, Math.round(32 * dp));
		root.addView(by);

		// A maximum of 100 matches the percentage computed in update().
		progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progress.setMax(100);
		progress.setProgressTintList(ColorStateList.valueOf(Color.rgb(160, 182, 204)));
		progress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(40, 48, 58)));
		root.addView(progress, new LinearLayout.LayoutParams(Math.round(360 * dp),
			LinearLayout.LayoutParams.WRAP_CONTENT));

		status = new TextView(this);
		status.setText("Preparing game files…");
		status.setTextColor(Color.argb(220, 255, 255, 255));
		status.setTextSize(13);
		status.setGravity(Gravity.CENTER);
		status.setPadding(0, Math.round(12 * dp), 0, 0);
		root.addView(status);

		hint = new TextView(this);
		hint.setText("First launch only: this can take a few minutes.\nPlease keep the app open.");
		hint.setTextColor(Color.rgb(160, 182, 204));
		hint.setTextSize(12);
		hint.setGravity(Gravity.CENTER);
		hint.setPadding(0, Math.round(8 * dp), 0, 0);
		root.addView(hint);

		setContentView(root);
	}
}

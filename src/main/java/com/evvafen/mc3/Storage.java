/*
 * Picks the game data directory once per process and caches it. Internal storage is used when it
 * already holds data; otherwise a writable external files directory, tried a few times; otherwise
 * internal storage again.
 */
package com.evvafen.mc3;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

/**
 * Where the game data lives: internal storage if data was already put there, otherwise the app's
 * external files directory, and internal storage again if that is not available.
 */
public final class Storage
{
	private static final String TAG = "MC3";

	/**
	 * Cached result; the synchronized accessor fills it at most once.
	 */
	private static File sDir;

	private Storage() {}

	/** Resolved once and cached for the life of the process. */
	public static synchronized File dataDir(Context context)
	{
		if (sDir != null) return sDir;

		Context app = context.getApplicationContext();
		// Falls back to the given context when no application context is returned.
		if (app == null) app = context;

		// Data already present in internal storage stays there.
		File internal = new File(app.getFilesDir(), "gamedata");
		if (internal.isDirectory() && hasData(internal)) {
			Log.i(TAG, "dati del gioco nella memoria interna: " + internal);
			return sDir = internal;
		}

		File external = external(app);
		if (external != null) return sDir = external;

		// No usable external directory: fall back to internal storage.
		internal.mkdirs();
		Log.w(TAG, "Android/data non disponibile: dati del gioco nella memoria interna " + internal);
		return sDir = internal;
	}

	/**
	 * getExternalFilesDir, falling back to getExternalFilesDirs; tried up to five times, 200 ms
	 * apart, since external storage may not be ready yet.
	 */
	private static File external(Context app)
	{
		// In the worst case this blocks the caller for about one second: five tries, each failure
		// followed by a 200 ms sleep, the last one included.
		for (int i = 0; i < 5; ) {
			File dir = app.getExternalFilesDir(null);

			if (dir == null) {
				File[] dirs = app.getExternalFilesDirs(null);
				if (dirs != null && dirs.length > 0) dir = dirs[0];
			}

			// The directory must exist (or be created) and be writable.
			if (dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) return dir;

			i++;
			Log.w(TAG, "Android/data/" + app.getPackageName() + " non disponibile (tentativo " + i + ")");
			SystemClock.sleep(200);
		}
		return null;
	}

	/** True if the directory holds a data marker or an OBB file. */
	private static boolean hasData(File dir)
	{
		String[] children = dir.list();
		if (children == null) return false;
		for (String s : children)
			if (s.startsWith(".revived_data_") || s.endsWith(".obb")) return true;
		return false;
	}
}

package app.core.data;

import android.os.SystemClock;

import app.core.AppGlobals;

/** A clock of the app's running time in ms, kept across sessions. */
public class AppClock {
	private static AppClock instance;
	private final int base;
	private final long start = SystemClock.elapsedRealtime();

	private AppClock() {
		base = AppGlobals.prefs.getInt("clockMs", 0);
	}

	public static synchronized AppClock getInstance() {
		if (instance == null)
			instance = new AppClock();
		return instance;
	}

	/** The app's running time so far, stored so the next session goes on from it. */
	public int nowMs() {
		// Time counts from this instance's creation on top of the stored base; an int holds about
		// 24.8 days of ms before wrapping negative.
		final int now = base + (int) (SystemClock.elapsedRealtime() - start);
		// Every call stores the total, so the next session's base is the last value read.
		AppGlobals.prefs.edit().putInt("clockMs", now).apply();
		return now;
	}
}

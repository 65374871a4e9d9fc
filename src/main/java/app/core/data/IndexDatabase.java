package app.core.data;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.AppGlobals;

/** The stored time stamps of the index files (and the auxiliary index ids), by file name. */
public class IndexDatabase {
	/**
	 * One instance for the process; the lock keeps two first callers from each building one.
	 */
	private static IndexDatabase instance;
	private final SharedPreferences store;

	private IndexDatabase() {
		store = AppGlobals.appContext.getSharedPreferences("indexTimes", Context.MODE_PRIVATE);
	}

	public static synchronized IndexDatabase instance() {
		if (instance == null)
			instance = new IndexDatabase();
		return instance;
	}

	public void setTime(String file, long ms) {
		// apply() writes to disk in the background, but getTime sees the new value at once.
		store.edit().putLong(file, ms).apply();
	}

	/** The stored time stamp, 0 when none. */
	public long getTime(String file) {
		// A missing key reads as 0, the same as a stamp stored as 0.
		return store.getLong(file, 0);
	}

	public void clear(String file) {
		store.edit().remove(file).apply();
	}
}

package app.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.VerseRef;

/** The listening progress of each reference (position and duration), kept in the playlist store. */
public class ProgressStore {
	private static ProgressStore instance;

	public static synchronized ProgressStore getInstance() {
		if (instance == null) instance = new ProgressStore();
		return instance;
	}

	/** Records how far the reference was listened to. */
	public void setProgress(VerseRef ref, int positionMs, int durationMs) {
		ContentValues values = new ContentValues();
		values.put("ref", ref.toString());
		values.put("position", positionMs);
		values.put("duration", durationMs);
		// With CONFLICT_REPLACE, a row that clashes on a unique column is replaced instead of the
		// insert failing. The key is ref.toString(), the same text that query() looks up.
		Database.getInstance().db().insertWithOnConflict("progress", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The saved progress as a fraction 0..1 (0 when none). */
	public float getProgress(VerseRef ref) {
		try (Cursor c = query(ref)) {
			// A duration of 0 or less gives 0 rather than a division by zero. A position past the
			// duration is capped at 1, e.g. 130000 of 120000 reads as 1.
			return c.moveToFirst() && c.getInt(1) > 0 ? Math.min(1f, c.getInt(0) / (float) c.getInt(1)) : 0f;
		}
	}

	/** The saved position in ms, where playback resumes (0 when none). */
	public int getPosition(VerseRef ref) {
		try (Cursor c = query(ref)) {
			return c.moveToFirst() ? c.getInt(0) : 0;
		}
	}

	private Cursor query(VerseRef ref) {
		// Column 0 is the position and column 1 the duration, the indexes both getters read.
		return Database.getInstance().db().rawQuery(
				"SELECT position, duration FROM progress WHERE ref = ?", new String[]{ref.toString()});
	}
}

package app.core.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.AppGlobals;
import app.core.LibraryManager;
import app.core.books.BookRepository;
import app.util.VerseRef;

/**
 * The playlist store: the library (id 0), the favourites (id 1), the history (id 2) and the
 * user's playlists (ids from 3), with their rows, flags and markers, in an SQLite database.
 * Loaded playlists are cached, so each name gives one {@link LibraryManager} instance.
 */
public class Database {
	/**
	 * Ids up to HISTORY_ID are the fixed lists: create never replaces them and delete only empties
	 * them.
	 */
	public static final int LIBRARY_ID = 0;
	public static final int FAVORITES_ID = 1;
	public static final int HISTORY_ID = 2;
	static final String FILE_NAME = "playlists.db";

	/** Watches the list of playlist names; may be called off the UI thread. */
	public interface PlaylistChangeListener {
		void onPlaylistsChanged(List<String> names);

		void onReset();

		/** A list became playable (it has rows) or not (it is empty). */
		default void onPlayableChanged(int id, boolean playable) {
		}
	}

	private static Database instance;

	private final Context context;
	private final List<PlaylistChangeListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<Integer, LibraryManager> cache = new HashMap<>();
	private Helper helper;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, FILE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE lists (id INTEGER PRIMARY KEY, name TEXT NOT NULL UNIQUE,"
					+ " flags INTEGER NOT NULL DEFAULT 0, marker INTEGER NOT NULL DEFAULT -1,"
					+ " newCount INTEGER NOT NULL DEFAULT 0, shuffle TEXT)");
			// child 0 is a top-level row; child c > 0 is the c-th child of the top-level row at
			// the same pos.
			db.execSQL("CREATE TABLE rows (list INTEGER NOT NULL, pos INTEGER NOT NULL,"
					+ " child INTEGER NOT NULL, ref TEXT NOT NULL, tag INTEGER NOT NULL, flags INTEGER NOT NULL)");
			db.execSQL("CREATE TABLE progress (ref TEXT PRIMARY KEY, position INTEGER NOT NULL,"
					+ " duration INTEGER NOT NULL)");
			// The fixed lists get explicit ids 0 to 2, so SQLite gives user lists ids from 3.
			String[][] fixed = {{"0", "Library", "24"}, {"1", AppGlobals.favoritesName, "24"},
					{"2", "History", "26"}};
			for (String[] list : fixed) {
				db.execSQL("INSERT INTO lists (id, name, flags) VALUES (?, ?, ?)", list);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// one version so far
		}
	}

	private Database(Context context) {
		this.context = context;
		helper = new Helper(context);
	}

	/** The store of the running application (a new one when the application changed). */
	public static synchronized Database getInstance() {
		// A different application context gets a new store with an empty cache.
		if (instance == null || instance.context != AppGlobals.appContext) instance = new Database(AppGlobals.appContext);
		return instance;
	}

	synchronized SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	// ---- names and ids

	/** Playlist names in id order: library, favourites, history, then the user's lists. */
	public synchronized List<String> getNames() {
		List<String> names = new ArrayList<>();
		try (Cursor c = db().rawQuery("SELECT name FROM lists ORDER BY id", null)) {
			while (c.moveToNext()) names.add(c.getString(0));
		}
		return names;
	}

	@Nullable
	public synchronized String getName(int id) {
		try (Cursor c = db().rawQuery("SELECT name FROM lists WHERE id = ?", new String[]{String.valueOf(id)})) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Nullable
	public synchronized Integer getId(String name) {
		try (Cursor c = db().rawQuery("SELECT id FROM lists WHERE name = ?", new String[]{name})) {
			return c.moveToFirst() ? c.getInt(0) : null;
		}
	}

	// ---- loading

	public LibraryManager getLibrary() {
		return load(LIBRARY_ID);
	}

	public LibraryManager getFavorites() {
		return load(FAVORITES_ID);
	}

	/** The listening history. */
	public LibraryManager history() {
		return load(HISTORY_ID);
	}

	/** The playlist of that name; a new, unsaved one when there is none. */
	public synchronized LibraryManager load(String name) {
		Integer id = getId(name);
		return id != null ? load(id) : new LibraryManager(name);
	}

	/** The playlist with that id, or null when there is none. */
	@Nullable
	public synchronized LibraryManager load(int id) {
		// The cache keeps one instance per id; every caller shares it and sees the others' edits.
		LibraryManager list = cache.get(id);
		if (list != null) return list;
		SQLiteDatabase db = db();
		String[] args = {String.valueOf(id)};
		try (Cursor c = db.rawQuery("SELECT name, flags, marker, newCount, shuffle FROM lists WHERE id = ?", args)) {
			if (!c.moveToFirst()) return null;
			list = new LibraryManager(c.getString(0));
			list.setNewCount(c.getInt(3));
			list.setStored(id, c.getString(0));
			// The bit runs through all 32 positions: after 1 << 31 the shift gives 0 and the loop
			// ends.
			for (int bit = 1; bit != 0; bit <<= 1) list.setFlag(bit, (c.getInt(1) & bit) != 0);
			List<LibraryManager.Row> rows = new ArrayList<>();
			// Ordering by pos, then child, puts each top-level row before its children, which the
			// else branch relies on.
			try (Cursor r = db.rawQuery("SELECT child, ref, tag, flags FROM rows WHERE list = ? ORDER BY pos, child", args)) {
				while (r.moveToNext()) {
					VerseRef ref = new VerseRef(r.getString(1));
					ref.setPlaylistId(r.getInt(2));
					LibraryManager.Row row = new LibraryManager.Row(ref, r.getInt(3));
					if (r.getInt(0) == 0) rows.add(row);
					else rows.get(rows.size() - 1).addChild(row);
				}
			}
			list.setEntries(rows);
			list.setMarker(c.getInt(2));
			if (!c.isNull(4)) list.resetOrder(parseOrder(c.getString(4)));
		}
		// Rows are marked against the active translation's books before the list is cached.
		validate(list);
		cache.put(id, list);
		return list;
	}

	// ---- creating, copying, renaming, deleting

	private boolean isFree(@Nullable String name) {
		// The name is trimmed before the lookup; null or blank is never free.
		return name != null && !name.trim().isEmpty() && getId(name.trim()) == null;
	}

	/**
	 * A new empty playlist, stored. A taken name is refused (null) unless {@code replace}, which
	 * deletes the old list first; an empty name is always refused.
	 */
	@Nullable
	public synchronized LibraryManager create(String name, boolean replace) {
		if (name == null || name.trim().isEmpty()) return null;
		name = name.trim();
		Integer old = getId(name);
		if (old != null) {
			if (!replace || old <= HISTORY_ID) return null;
			// The old list is deleted first so the UNIQUE name is free for the insert.
			delete(load(old));
		}
		LibraryManager list = new LibraryManager(name);
		save(list, true);
		return list;
	}

	/** A stored copy of the playlist under a new name, or null when the name is taken or empty. */
	@Nullable
	public synchronized LibraryManager copy(LibraryManager source, String newName) {
		if (!isFree(newName)) return null;
		LibraryManager list = source.copy();
		// Id -1 makes save insert a new row.
		list.setStored(-1, newName.trim());
		save(list, true);
		return list;
	}

	/** Renames the playlist, or returns null when the name is taken or empty. */
	@Nullable
	public synchronized LibraryManager rename(LibraryManager list, String newName) {
		if (!isFree(newName)) return null;
		list.setStored(list.getId(), newName.trim());
		save(list, true);
		if (LibraryManager.getActive() == list) LibraryManager.setActive(list);
		return list;
	}

	/** Deletes a playlist; the library, favourites and history are emptied instead. */
	public synchronized void delete(LibraryManager list) {
		// An unsaved list (id < 0) has nothing to delete.
		if (list.getId() < 0) return;
		String[] args = {String.valueOf(list.getId())};
		SQLiteDatabase db = db();
		db.delete("rows", "list = ?", args);
		if (list.getId() <= HISTORY_ID) {
			while (!list.isEmpty()) list.removeRow(0);
		} else {
			db.delete("lists", "id = ?", args);
			cache.remove(list.getId());
			// Detached with id -1, so saving it again stores it as a new list.
			list.setStored(-1, list.getName());
			if (LibraryManager.getActive() == list) LibraryManager.setActive(getFavorites());
		}
		notifyNames();
	}

	// ---- saving

	/**
	 * Stores the playlist (a new one gets an id, an unsaved one under a stored name replaces it);
	 * {@code notify} tells the name listeners.
	 */
	public synchronized void save(LibraryManager list, boolean notify) {
		SQLiteDatabase db = db();
		boolean wasPlayable;
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("name", list.getName());
			values.put("flags", list.getFlags());
			values.put("marker", list.getMarker());
			values.put("newCount", list.getNewCount());
			int[] order = list.getOrder();
			values.put("shuffle", order == null ? null : Arrays.toString(order));
			boolean added = list.getId() < 0;
			// An unsaved list whose name is stored takes that id, and the cache now maps the id to
			// this instance.
			Integer taken = added ? getId(list.getName()) : null;
			if (taken != null) {
				// an unsaved list under a stored name replaces that list
				list.setStored(taken, list.getName());
				cache.put(taken, list);
				added = false;
			}
			if (added) {
				// insertOrThrow fails the transaction instead of giving id -1.
				list.setStored((int) db.insertOrThrow("lists", null, values), list.getName());
				cache.put(list.getId(), list);
			} else {
				db.update("lists", values, "id = ?", new String[]{String.valueOf(list.getId())});
			}
			// All rows are rewritten; the delete count tells whether the list had rows before.
			wasPlayable = db.delete("rows", "list = ?", new String[]{String.valueOf(list.getId())}) > 0;
			for (int i = 0; i < list.size(); i++) {
				insertRow(db, list.getId(), i, 0, list.rowAt(i));
				int[] keys = list.childKeys(i);
				for (int c = 0; c < keys.length; c++) insertRow(db, list.getId(), i, c + 1, list.getRow(keys[c]));
			}
			db.setTransactionSuccessful();
			// Adding a list always tells the name listeners.
			notify |= added;
		} finally {
			db.endTransaction();
		}
		if (notify) notifyNames();
		else if (wasPlayable == list.isEmpty()) {
			for (PlaylistChangeListener listener : listeners) listener.onPlayableChanged(list.getId(), !wasPlayable);
		}
	}

	/** The shuffle order as {@link #save} stores it ("[2, 0, 1]"). */
	private static int[] parseOrder(String stored) {
		// Reads the form Arrays.toString writes: "[2, 0, 1]" gives {2, 0, 1}, "[]" an empty array;
		// the ", " separator must match it.
		String inner = stored.substring(1, stored.length() - 1).trim();
		if (inner.isEmpty()) return new int[0];
		String[] parts = inner.split(", ");
		int[] order = new int[parts.length];
		for (int i = 0; i < parts.length; i++) order[i] = Integer.parseInt(parts[i]);
		return order;
	}

	private static void insertRow(SQLiteDatabase db, int list, int pos, int child, LibraryManager.Row row) {
		ContentValues values = new ContentValues();
		values.put("list", list);
		values.put("pos", pos);
		values.put("child", child);
		values.put("ref", row.getTrack().toString());
		values.put("tag", row.getTrack().getPlaylistId());
		values.put("flags", row.getFlags());
		db.insert("rows", null, values);
	}

	// ---- tracks

	/** Appends the track and saves. */
	public synchronized void addTrack(LibraryManager list, VerseRef ref) {
		list.add(ref);
		save(list, false);
	}

	/** Moves a top-level row and saves. */
	public synchronized void moveTrack(LibraryManager list, int from, int to) {
		list.moveRow(from, to);
		save(list, false);
	}

	/** Removes a top-level row and saves. */
	public synchronized void removeTrackAt(LibraryManager list, int index) {
		list.removeRow(index);
		save(list, false);
	}

	/** Sorts the rows in Bible order and saves. */
	public synchronized void reorder(LibraryManager list) {
		list.sortRows();
		save(list, false);
	}

	/** Adds a track by name (a favourite) unless it is there. */
	public synchronized void addName(LibraryManager list, String trackName) {
		if (!list.contains(trackName)) addTrack(list, new VerseRef(trackName));
	}

	/** Removes each row of that track name. */
	public synchronized void removeName(LibraryManager list, String trackName) {
		// Walks backwards so a removal does not shift rows not yet checked.
		for (int i = list.size() - 1; i >= 0; i--) {
			if (trackName.equals(list.getTrackName(i))) list.removeRow(i);
		}
		save(list, false);
	}

	// ---- listeners, cache, reopening

	public void addListener(PlaylistChangeListener listener) {
		// Duplicate registrations are ignored; the copy-on-write list lets listeners be added or
		// removed during notification.
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(PlaylistChangeListener listener) {
		listeners.remove(listener);
	}

	private void notifyNames() {
		List<String> names = getNames();
		for (PlaylistChangeListener listener : listeners) listener.onPlaylistsChanged(names);
	}

	/** A translation changed: the loaded playlists' rows are checked again against its books. */
	public synchronized void invalidate(int trsIndex) {
		for (LibraryManager list : cache.values()) validate(list);
	}

	/** Marks the rows whose book the active translation lacks as invalid (flag 1). */
	private static void validate(LibraryManager list) {
		boolean books = BookRepository.getInstance().isAvailable();
		for (int i = 0; i < list.size(); i++) {
			LibraryManager.Row row = list.rowAt(i);
			// Without loaded books no row is marked; children copy their parent's flag.
			row.setFlag(1, books && BookRepository.findBook(row.getTrack().getBookId()) == null);
			for (int key : list.childKeys(i)) list.getRow(key).setFlag(1, row.hasFlag(1));
		}
	}

	/** Closes the store and opens it again, then tells the listeners. */
	public synchronized void reopen(int reason) {
		// close clears the cache, so loads after reopening build new instances from the file.
		close();
		helper = new Helper(context);
		for (PlaylistChangeListener listener : listeners) listener.onReset();
	}

	public synchronized void close() {
		cache.clear();
		helper.close();
	}
}

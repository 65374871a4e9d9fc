package app.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import app.core.books.BookDetail;
import app.core.books.BookRepository;
import app.core.data.Database;
import app.core.registry.Registry;
import app.util.Logger;
import app.util.VerseRef;

/**
 * One playlist of references: its rows (groups hold child rows), flags, the marker (current
 * row) and shuffle order. The static side holds the active playlist, the play modes and the
 * listeners of active-playlist changes; {@link #getHistory()} is the listening history.
 * <p>
 * Row keys: a top-level row's key is its index (at most 0xffff); a group row's key is
 * {@code (index + 1) << 16}; a child row's key is the group key plus the child's position + 1.
 * A negative key means "none".
 * <p>
 * Row flags: 1 invalid, 2 deselected, 4 expanded, 8 name row, 16 group, 32 text.
 * Playlist flags: 2 read-only, 4 generated, 8 no delete, 16 no rename, 32 show text,
 * 64 trainer, 128 book list or queue.
 */
public class LibraryManager implements Iterable<LibraryManager.Row> {
	/** Book numbers run from 1; slot 0 of {@link #getBooks()} is no book. */
	public static final int NO_BOOK = 0;
	/**
	 * getBooks therefore returns 67 slots, 0 to 66.
	 */
	private static final int BOOK_COUNT = 66;
	public static final int FLAG_TRAINER = 64;

	/** Listens to marker moves; may be called off the UI thread. */
	public interface PlaylistListener {
		/**
		 * Keys as in the class comment; -1 means none.
		 */
		void markerChanged(LibraryManager playlist, int oldKey, int newKey);
	}

	/** Listens to changes of the active playlist; may be called off the UI thread. */
	public interface LibraryListener {
		void activePlaylistChanged(@Nullable LibraryManager oldPlaylist, @NonNull LibraryManager newPlaylist);
	}

	/** A row: a reference, its flags and, for a group, its child rows. */
	public static class Row {
		private final VerseRef track;
		private int flags;
		private List<Row> children;
		private LibraryManager owner;

		public Row(VerseRef track, int flags) {
			this.track = track;
			this.flags = flags;
		}

		/**
		 * Children are copied deeply. The owner is not copied; setEntries sets it on the top-level
		 * copies.
		 */
		Row copy() {
			Row row = new Row(track, flags);
			if (children != null) {
				row.children = new ArrayList<>();
				for (Row child : children) row.children.add(child.copy());
			}
			return row;
		}

		public VerseRef getTrack() {
			return track;
		}

		public int getFlags() {
			return flags;
		}

		/** True when any bit of the mask is set. */
		public boolean hasFlag(int mask) {
			return (flags & mask) != 0;
		}

		public void setFlag(int bit, boolean on) {
			flags = on ? flags | bit : flags & ~bit;
		}

		/** Toggles the bit; refuses (returns false) to deselect the last selected row. */
		public boolean toggleFlag(int bit) {
			// Counts the owner's top-level rows. Example: with two rows and one already
			// deselected, deselecting the other is refused. A row without an owner can always be
			// deselected.
			if (bit == 2 && !hasFlag(2) && owner != null && owner.selectedCount() <= 1) return false;
			setFlag(bit, !hasFlag(bit));
			return true;
		}

		public int getChildCount() {
			return children == null ? 0 : children.size();
		}

		/** The row holds text (a verse range). */
		public boolean isText() {
			// A reference with verse 0 is not text.
			return track != null && track.getVerse() > 0;
		}

		/** Adds a child row; the row becomes a group. */
		public void addChild(Row child) {
			if (children == null) children = new ArrayList<>();
			children.add(child);
			// Flag 16 makes keyAt return a group key for this row from now on.
			flags |= 16;
		}
	}

	/**
	 * Copy-on-write, so listeners may register or unregister during a notification or from another
	 * thread; each notification walks a snapshot.
	 */
	private static final List<LibraryListener> libraryListeners = new CopyOnWriteArrayList<>();
	/**
	 * Volatile, because getActive reads it without the lock.
	 */
	private static volatile LibraryManager active;
	private static boolean followPlayback = true;

	private final List<PlaylistListener> listeners = new CopyOnWriteArrayList<>();
	private final List<Row> rows = new ArrayList<>();
	private int id = -1;
	private String name;
	private int flags;
	private int marker = -1;
	private int newCount;
	private int[] order;

	public LibraryManager(String name) {
		this.name = name;
	}

	// ---- static side

	/** The listening history. */
	public static LibraryManager getHistory() {
		return Database.getInstance().history();
	}

	/** The active playlist: the one playback and the other screens use. Never null. */
	public static LibraryManager getActive() {
		// Reads the volatile field once, so the null check and the return see the same value.
		LibraryManager list = active;
		if (list == null) {
			Database db = Database.getInstance();
			String name = AppGlobals.prefs == null ? null : AppGlobals.prefs.getString("activePlaylist", null);
			// The stored name is used only when the database knows it; otherwise the favourites
			// list is used.
			list = name != null && db.getId(name) != null ? db.load(name) : db.getFavorites();
			// Two threads may both load a list. The first to assign wins, and every caller returns
			// that same instance.
			synchronized (LibraryManager.class) {
				if (active == null) active = list;
				list = active;
			}
		}
		return list;
	}

	/** Makes the playlist active and tells the library listeners when it changed. */
	public static void setActive(@NonNull LibraryManager playlist) {
		LibraryManager old;
		// Swapped under the lock; listeners are called outside it.
		synchronized (LibraryManager.class) {
			old = active;
			active = playlist;
		}
		if (AppGlobals.prefs != null) AppGlobals.prefs.edit().putString("activePlaylist", playlist.getName()).apply();
		// Compared by identity: an equal but different instance still notifies.
		if (old != playlist) {
			for (LibraryListener listener : libraryListeners) listener.activePlaylistChanged(old, playlist);
		}
	}

	/** Saves the playlist, with its marker and flags, and makes it the active one. */
	public static void persist(LibraryManager playlist) {
		Database.getInstance().save(playlist, false);
		setActive(playlist);
	}

	/** Reads a bundled list (an asset, one reference per line); a trainer list for "trainer.txt". */
	public static LibraryManager loadFile(String fileName) {
		List<String> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				AppGlobals.appContext.getAssets().open(fileName), StandardCharsets.UTF_8))) {
			// On a read failure the list keeps whatever lines were read, possibly none.
			for (String line; (line = reader.readLine()) != null; ) lines.add(line);
		} catch (IOException e) {
			Logger.debug("loadFile %s: %s", fileName, e);
		}
		// "trainer.txt" gives the name "trainer".
		LibraryManager list = new LibraryManager(fileName.replaceFirst("\\.txt$", ""));
		list.addLines(lines.toArray(new String[0]));
		// Any name starting with "trainer" gets the flag, not only "trainer.txt".
		if (fileName.startsWith("trainer")) list.flags |= FLAG_TRAINER;
		return list;
	}

	/** Shuffle mode, kept in the "shuffleChaps" setting. */
	public static void setShuffle(boolean on) {
		AppGlobals.prefs.edit().putBoolean("shuffleChaps", on).apply();
	}

	public static boolean isShuffle() {
		// Shuffle defaults to on when unset; repeat defaults to off.
		return AppGlobals.prefs.getBoolean("shuffleChaps", true);
	}

	/** Repeat mode, kept in the "repeat" setting. */
	public static void setRepeat(boolean on) {
		AppGlobals.prefs.edit().putBoolean("repeat", on).apply();
	}

	public static boolean isRepeat() {
		return AppGlobals.prefs.getBoolean("repeat", false);
	}

	public static void setFollowPlayback(boolean on) {
		followPlayback = on;
	}

	public static boolean isFollowPlayback() {
		return followPlayback;
	}

	public static void registerListener(LibraryListener listener) {
		if (!libraryListeners.contains(listener)) libraryListeners.add(listener);
	}

	public static void unregisterListener(LibraryListener listener) {
		libraryListeners.remove(listener);
	}

	/**
	 * Playback reached a reference: it goes into the history (a new chapter counts as a new item)
	 * and, with follow-playback on, the markers of the history and of the active playlist move to
	 * the rows that hold it.
	 */
	public static void onTrackPlayed(VerseRef ref) {
		LibraryManager history = getHistory();
		// Recorded first, so the key below is a valid history key.
		int key = history.record(ref);
		if (followPlayback) {
			history.setMarker(key);
			LibraryManager list = getActive();
			key = list.findKey(ref);
			// The active list's marker moves only when the reference is in it.
			if (key >= 0) list.setMarker(key);
		}
		// The history is saved after every played reference, whether follow-playback is on or not.
		Database.getInstance().save(history, false);
	}

	/** The Bible's book ids by book number ("B1" to "B66"); slot 0 is empty. */
	public static String[] getBooks() {
		String[] ids = new String[BOOK_COUNT + 1];
		ids[0] = "";
		for (int i = 1; i <= BOOK_COUNT; i++) ids[i] = new VerseRef(i, 0, 0).getBookId();
		return ids;
	}

	/** The book is in the active translation. */
	public static boolean isAvailable(int book) {
		return BookRepository.findBook(new VerseRef(book, 0, 0).getBookId()) != null;
	}

	/** The book's short title in the active translation, else its id. */
	public String getBookName(int book) {
		String id = new VerseRef(book, 0, 0).getBookId();
		BookDetail detail = BookRepository.findBook(id);
		return detail != null ? detail.getTitle(false) : id;
	}

	/** The top-level index of a key. */
	public static int keyIndex(int key) {
		// Example: index 2 as a group is (2 + 1) << 16 = 0x30000, and 0x30000 >>> 16 = 3, less 1
		// gives 2. Child key 0x30002 also gives 2. A negative key is returned unchanged.
		return key <= 0xffff ? key : (key >>> 16) - 1;
	}

	public static boolean isChildKey(int key) {
		// A group key has its low 16 bits zero; a child key does not.
		return key > 0xffff && (key & 0xffff) != 0;
	}

	public static String describeKey(int key) {
		if (key < 0) return "none";
		if (key <= 0xffff) return String.valueOf(key);
		int child = key & 0xffff;
		// 0x30002 gives "group 2 child 1", since child positions are stored plus 1.
		return "group " + keyIndex(key) + (child == 0 ? "" : " child " + (child - 1));
	}

	// ---- the playlist

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	/** Set by {@link Database} when the list is stored or renamed. */
	public void setStored(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getFlags() {
		return flags;
	}

	/** True when any bit of the mask is set. */
	public boolean hasFlag(int mask) {
		return (flags & mask) != 0;
	}

	/** Sets or clears the bit and returns its new state. */
	public boolean setFlag(int bit, boolean on) {
		flags = on ? flags | bit : flags & ~bit;
		return on;
	}

	public boolean isTrainer() {
		return hasFlag(FLAG_TRAINER);
	}

	public int size() {
		return rows.size();
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	@NonNull
	@Override
	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	/** An independent copy, not stored. */
	public LibraryManager copy() {
		LibraryManager copy = new LibraryManager(name);
		copy.flags = flags;
		// Copied before setEntries, so setEntries clears it when it points at no row. The id stays
		// -1, so the copy is not stored.
		copy.marker = marker;
		copy.setEntries(rows);
		return copy;
	}

	/** Replaces the rows with copies of the given ones. */
	public void setEntries(List<Row> entries) {
		rows.clear();
		for (Row row : entries) {
			Row copy = row.copy();
			copy.owner = this;
			rows.add(copy);
		}
		if (marker >= 0 && getRowOrNull(marker) == null) marker = -1;
	}

	/** Appends a reference. */
	public void add(VerseRef ref) {
		Row row = new Row(ref, 0);
		// Sets the owner so toggleFlag can count the selected rows.
		row.owner = this;
		rows.add(row);
	}

	/** Appends each line that is a reference; other lines (a list name) are skipped. */
	public void addLines(String[] lines) {
		Registry registry = Registry.getInstance();
		for (String line : lines) {
			// Lines that are not references give null and are skipped.
			VerseRef ref = registry.find(line);
			if (ref != null) add(ref);
		}
	}

	/** Moves a top-level row; the marker stays on its row. */
	public void moveRow(int from, int to) {
		Row marked = markedRow();
		// to is an index in the list after the removal. Example: A B C with moveRow(0, 2) gives B
		// C A.
		rows.add(to, rows.remove(from));
		// Finds the same Row object again and moves the marker to its new key; listeners hear only
		// when the key changed.
		relocateMarker(marked);
	}

	/** Removes a top-level row; a marker on it is cleared. */
	public void removeRow(int index) {
		Row marked = markedRow();
		rows.remove(index);
		// A removed marked row is not found, so the marker becomes -1. A marked row after the
		// removed one gets its shifted key.
		relocateMarker(marked);
	}

	/** Sorts the top-level rows in Bible order; the marker stays on its row. */
	public void sortRows() {
		Row marked = markedRow();
		// The order comes from VerseRef.hashCode. List.sort is stable, so rows that compare equal
		// keep their order.
		rows.sort((a, b) -> Integer.compare(a.track.hashCode(), b.track.hashCode()));
		relocateMarker(marked);
	}

	public boolean contains(VerseRef ref) {
		return findKey(ref) >= 0;
	}

	/** Membership by track name ({@code VerseRef.toString()}). */
	public boolean contains(String trackName) {
		// Top-level rows only; unlike contains(VerseRef), children are not searched.
		for (Row row : rows) if (trackName.equals(String.valueOf(row.track))) return true;
		return false;
	}

	/** Something in the list can be played in the active translation: its book is there. */
	public boolean isPlayable() {
		for (Row row : rows) if (app.core.books.BookRepository.findBook(row.track.getBookId()) != null) return true;
		return false;
	}

	public boolean hasNoText() {
		for (Row row : rows) if (row.isText()) return false;
		return true;
	}

	/** Selects every row (clears flag 2). */
	public void resetSelection() {
		// Top-level rows only; children keep their flag 2.
		for (Row row : rows) row.setFlag(2, false);
	}

	int selectedCount() {
		int count = 0;
		for (Row row : rows) if (!row.hasFlag(2)) count++;
		return count;
	}

	/** The key of the row at a top-level index; with {@code current}, a group gives the marked child. */
	public int keyAt(int index, boolean current) {
		// A row that is not a group has its index as its key.
		if (!rows.get(index).hasFlag(16)) return index;
		int key = (index + 1) << 16;
		// Gives the marker only when the marker lies inside this group. Example: for index 2,
		// marker 0x30002 gives 0x30002, while marker 5 gives 0x30000.
		return current && (marker & ~0xffff) == key ? marker : key;
	}

	public int[] childKeys(int index) {
		int[] keys = new int[rows.get(index).getChildCount()];
		// Child 0 of index 2 gets 0x30001.
		for (int i = 0; i < keys.length; i++) keys[i] = ((index + 1) << 16) | (i + 1);
		return keys;
	}

	/** The row at a top-level index or for any key. */
	public Row getRow(int indexOrKey) {
		Row row = getRowOrNull(indexOrKey);
		if (row == null) throw new IndexOutOfBoundsException(describeKey(indexOrKey));
		return row;
	}

	public Row rowAt(int index) {
		return rows.get(index);
	}

	@Nullable
	private Row getRowOrNull(int key) {
		int index = keyIndex(key);
		// Rejects negative keys and indexes past the end.
		if (key < 0 || index >= rows.size()) return null;
		Row row = rows.get(index);
		// A key of 0xffff or less has no child part. A key whose low 16 bits are zero is the group
		// row itself.
		int child = key > 0xffff ? key & 0xffff : 0;
		if (child == 0) return row;
		// Child positions run 1 to the child count.
		return child <= row.getChildCount() ? row.children.get(child - 1) : null;
	}

	@Nullable
	public VerseRef getTrack(int key) {
		Row row = getRowOrNull(key);
		return row == null ? null : row.track;
	}

	public String getTrackName(int key) {
		// Gives "null" when no row has the key.
		return String.valueOf(getTrack(key));
	}

	/** The key of the first row (or child) holding the reference, or -1. */
	public int findKey(VerseRef ref) {
		return keyOf(row -> ref.equals(row.track));
	}

	/** The key of the first row (or child) that passes the test, or -1. */
	private int keyOf(Predicate<Row> test) {
		for (int i = 0; i < rows.size(); i++) {
			Row row = rows.get(i);
			// A matching group row returns its group key before its children are tested.
			if (test.test(row)) return keyAt(i, false);
			int[] keys = childKeys(i);
			for (int c = 0; c < keys.length; c++) if (test.test(row.children.get(c))) return keys[c];
		}
		return -1;
	}

	/** The key of the row at {@code index} that holds the just-added track; marks it if asked. */
	public int insertKey(VerseRef ref, int index, boolean mark) {
		// Tries the given index first, so an earlier duplicate of the reference is not picked;
		// otherwise the first match anywhere is used.
		int key = index < rows.size() && ref.equals(rows.get(index).track) ? keyAt(index, false) : findKey(ref);
		if (mark && key >= 0) setMarker(key);
		return key;
	}

	/** The key of the just-appended track. */
	public int appendKey(VerseRef ref, boolean mark) {
		// Expects the reference to be the last row already.
		return insertKey(ref, rows.size() - 1, mark);
	}

	// ---- the marker

	public int getMarker() {
		return marker;
	}

	/** The top-level key holding the marker (the group key when it is on a child). */
	public int getParentMarker() {
		// Clears the child part: 0x30002 gives 0x30000.
		return isChildKey(marker) ? marker & ~0xffff : marker;
	}

	@Nullable
	public VerseRef getCurrentTrack() {
		return getTrack(marker);
	}

	/** Moves the marker and tells the listeners. */
	public void setMarker(int key) {
		int old = marker;
		marker = key;
		// Listeners run on the calling thread, and only when the key changed.
		if (old != key) {
			for (PlaylistListener listener : listeners) listener.markerChanged(this, old, key);
		}
	}

	public void addListener(PlaylistListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(PlaylistListener listener) {
		listeners.remove(listener);
	}

	public boolean hasPrevious() {
		// Repeat makes this true for any non-empty list. With no marker, keyIndex(-1) is -1, so it
		// is false.
		return !rows.isEmpty() && (isRepeat() || keyIndex(getParentMarker()) > 0);
	}

	public boolean hasNext() {
		// With no marker there is a next row: the first one.
		return !rows.isEmpty() && (isRepeat() || marker < 0 || keyIndex(getParentMarker()) < rows.size() - 1);
	}

	@Nullable
	private Row markedRow() {
		return marker < 0 ? null : getRowOrNull(marker);
	}

	private void relocateMarker(@Nullable Row marked) {
		// Matches by identity. When the row is gone, keyOf gives -1 and the marker is cleared.
		if (marked != null) setMarker(keyOf(row -> row == marked));
	}

	// ---- shuffle order

	/** Sets the play order; null makes a new random order, whether shuffle is on or not. */
	public void resetOrder(@Nullable int[] newOrder) {
		if (newOrder == null) {
			// Inside-out shuffle: every order of 0 to n-1 is equally likely. When j equals i, slot
			// i simply receives i.
			newOrder = new int[rows.size()];
			Random random = new Random();
			for (int i = 0; i < newOrder.length; i++) {
				int j = random.nextInt(i + 1);
				newOrder[i] = newOrder[j];
				newOrder[j] = i;
			}
		}
		// Taken as given, with no copy and no check against the row count.
		order = newOrder;
	}

	@Nullable
	public int[] getOrder() {
		return order;
	}

	// ---- the history

	public int getNewCount() {
		return newCount;
	}

	/** Sets the count of new items; a stored list is saved with it. */
	public void setNewCount(int count) {
		if (count == newCount) return;
		newCount = count;
		// A list with id -1 is not stored, so it is not saved.
		if (id >= 0) Database.getInstance().save(this, false);
	}

	/**
	 * Adds a played reference: a new chapter is a new item, another part of one is its child.
	 * Returns the key of its row.
	 */
	int record(VerseRef ref) {
		// Searches from the newest item, so a later reading of a chapter gets the children rather
		// than an older one.
		for (int i = rows.size() - 1; i >= 0; i--) {
			Row row = rows.get(i);
			if (row.track.chapterKey() != ref.chapterKey()) continue;
			// Already recorded: its key is returned and newCount does not change.
			if (ref.equals(row.track)) return keyAt(i, false);
			int[] keys = childKeys(i);
			for (int c = 0; c < keys.length; c++) {
				if (ref.equals(row.children.get(c).track)) return keys[c];
			}
			row.addChild(new Row(ref.clone(), 0));
			// The key of the child just added, the last one.
			return childKeys(i)[row.getChildCount() - 1];
		}
		add(ref.clone());
		// Only new top-level items count as new; children do not.
		newCount++;
		return rows.size() - 1;
	}

	/** Book ids of the history's items, oldest first, each once. */
	public List<Integer> getRecentBooks() {
		List<Integer> books = new ArrayList<>();
		for (Row row : rows) {
			Integer book = row.track.getBook();
			// book is an Integer, so this is remove(Object) and drops the earlier entry. With an
			// int it would remove by index instead.
			books.remove(book);
			books.add(book);
		}
		return books;
	}

	@NonNull
	@Override
	public String toString() {
		return name + " (" + rows.size() + " rows, marker " + describeKey(marker) + ")";
	}
}

/*
 * Exercises LibraryManager under Robolectric: the play history and how it groups plays of one
 * chapter into child rows, marker moves reported to a PlaylistListener, row flags and selection,
 * shuffle and repeat, reading lists from text, and changing the active list through persist. Each
 * test calls AppGlobals.init first so preferences and data exist. The history, follow-playback,
 * shuffle and repeat settings are static, so each test sets the ones it relies on.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.data.Database;
import app.util.VerseRef;

@RunWith(RobolectricTestRunner.class)
public class LibraryManagerTest {
	private final List<String> calls = new ArrayList<>();
	/**
	 * Records each marker move as "old>new" with keys in decimal, so key 0x10001 appears as 65537.
	 */
	private final LibraryManager.PlaylistListener recorder = (list, oldKey, newKey) -> calls.add(oldKey + ">" + newKey);

	@Before
	public void setUp() {
		AppGlobals.init(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds an unsaved list of the given references in order; its rows start selected (flag 2),
	 * which flagsAndSelection relies on.
	 */
	private static LibraryManager listOf(String... refs) {
		LibraryManager list = new LibraryManager("test");
		for (String ref : refs) list.add(new VerseRef(ref));
		return list;
	}

	@Test
	public void historyGroupsKeysAndExpand() {
		LibraryManager history = LibraryManager.getHistory();
		history.addListener(recorder);
		LibraryManager.setFollowPlayback(true);
		LibraryManager.onTrackPlayed(new VerseRef("B43.3"));
		LibraryManager.onTrackPlayed(new VerseRef("B40.5"));
		LibraryManager.onTrackPlayed(new VerseRef("B43.3.16"));   // same chapter: a child of row 0
		LibraryManager.onTrackPlayed(new VerseRef("B43.3"));      // back to the group header

		// Only two rows, because the later play inside chapter B43.3 became a child of row 0 and
		// not a new row; that header row takes key 0x10000, while the plain row at index 1 keeps
		// key 1.
		assertEquals(2, history.size());
		assertEquals(2, history.getNewCount());
		assertEquals(0x10000, history.keyAt(0, false));
		assertEquals(1, history.keyAt(1, false));
		assertArrayEquals(new int[]{0x10001}, history.childKeys(0));
		assertEquals("B43.3.16", history.getTrackName(0x10001));
		assertSame(history.getRow(0), history.getRow(0x10000));
		assertTrue(history.getRow(0).hasFlag(16));
		// Trace: the first play moves the marker from -1 (none) to 0, B40.5 moves it to row 1, the
		// verse moves it to child key 65537, and replaying the chapter moves it to header 65536.
		assertEquals(Arrays.asList("-1>0", "0>1", "1>65537", "65537>65536"), calls);
		assertEquals(0, LibraryManager.keyIndex(0x10001));
		assertTrue(LibraryManager.isChildKey(0x10001));
		assertFalse(LibraryManager.isChildKey(0x10000));
		// Book numbers are expected in this order, 43 before 40.
		assertEquals(Arrays.asList(43, 40), history.getRecentBooks());

		// Marking a child makes its header the parent marker, and keyAt with true then reports the
		// child key for row 0.
		history.setMarker(0x10001);
		assertEquals(0x10000, history.getParentMarker());
		assertEquals(0x10001, history.keyAt(0, true));
		assertEquals(new VerseRef("B43.3.16"), history.getCurrentTrack());
		history.getRow(0).setFlag(4, true);                       // expand
		assertTrue(history.getRow(0x10000).hasFlag(4 | 64));
		history.getRow(0).setFlag(4, false);                      // collapse
		assertFalse(history.getRow(0).hasFlag(4));
		// Row 0 has a single child, so the next child key finds no track.
		assertNull(history.getTrack(0x10002));

		LibraryManager.setFollowPlayback(false);                  // recorded, the marker stays
		LibraryManager.onTrackPlayed(new VerseRef("B1.1"));
		LibraryManager.setFollowPlayback(true);
		// With following off the third play still adds a row.
		assertEquals(3, history.size());
		assertEquals(0x10001, history.getMarker());
	}

	@Test
	public void markerFollowsMovedAndRemovedRows() {
		LibraryManager list = listOf("B1.1", "B1.2", "B1.3");
		// Set before the listener is added, so this marker is not recorded.
		list.setMarker(2);
		list.addListener(recorder);
		list.setMarker(2);                                        // no move, no call
		// Moving the marked row carries the marker to its new index 0, reported as "2>0".
		list.moveRow(2, 0);
		assertEquals(0, list.getMarker());
		assertEquals("B1.3", list.getTrackName(0));
		// Removing another row leaves the marker at 0 and sends no call.
		list.removeRow(1);
		assertEquals(0, list.getMarker());
		// Removing the marked row clears the marker to -1.
		list.removeRow(0);
		assertEquals(-1, list.getMarker());
		assertNull(list.getCurrentTrack());
		assertEquals(Arrays.asList("2>0", "0>-1"), calls);
	}

	@Test
	public void flagsAndSelection() {
		LibraryManager list = listOf("B1.1", "B1.2.3");
		// setFlag on the list is expected to report true when it sets 32 and false when it clears
		// it.
		assertTrue(list.setFlag(32, true));
		assertFalse(list.setFlag(32, false));
		list.setFlag(4, true);
		// hasFlag needs every bit of the mask: 6 is 4|2 and both are set, but 2|32 fails because
		// 32 was cleared.
		assertTrue(list.hasFlag(6));
		assertFalse(list.hasFlag(2 | 32));
		assertFalse(list.hasNoText());
		assertTrue(list.rowAt(1).isText());

		assertTrue(list.rowAt(0).toggleFlag(2));                  // deselect one
		assertFalse(list.rowAt(1).toggleFlag(2));                 // the last selected one stays
		assertFalse(list.rowAt(1).hasFlag(2));
		list.resetSelection();
		assertFalse(list.rowAt(0).hasFlag(2));
	}

	@Test
	public void playModesAndOrder() {
		LibraryManager list = listOf("B1.1", "B1.2", "B1.3");
		LibraryManager.setShuffle(true);
		// With shuffle on, resetOrder(null) must give a permutation of the row indexes; sorting a
		// copy checks that whatever the random order.
		list.resetOrder(null);
		int[] order = list.getOrder().clone();
		Arrays.sort(order);
		assertArrayEquals(new int[]{0, 1, 2}, order);
		LibraryManager.setShuffle(false);
		// setShuffle stores the setting under the "shuffleChaps" preference.
		assertFalse(AppGlobals.prefs.getBoolean("shuffleChaps", true));

		// With the marker on the last row there is no next row unless repeat is on.
		list.setMarker(2);
		LibraryManager.setRepeat(false);
		assertFalse(list.hasNext());
		assertTrue(list.hasPrevious());
		LibraryManager.setRepeat(true);
		assertTrue(LibraryManager.isRepeat());
		assertTrue(list.hasNext());
	}

	@Test
	public void addLinesReadsASharedList() {
		LibraryManager list = new LibraryManager("shared");
		// The regex splits at any run of line breaks, so the blank line gives no entry; the
		// heading and "not a ref" are not references and are skipped.
		list.addLines("My list:\nB43.3.16\n\nnot a ref\nB40.5@1".split("[\\r\\n]+"));
		assertEquals(2, list.size());
		assertTrue(list.contains(new VerseRef("B43.3.16")));
		assertTrue(list.contains("B40.5@1"));
		// Appending a reference already in the list is expected to return its existing index 1,
		// and true moves the marker there.
		assertEquals(1, list.appendKey(new VerseRef("B40.5@1"), true));
		assertEquals(1, list.getMarker());

		LibraryManager trainer = LibraryManager.loadFile("trainer.txt");
		assertTrue(trainer.isTrainer());
		assertTrue(trainer.size() > 1);
	}

	@Test
	public void persistMakesActiveAndTellsListeners() {
		Database db = Database.getInstance();
		// With false, create gives a new list named Mine in the database.
		LibraryManager list = db.create("Mine", false);
		List<String> changes = new ArrayList<>();
		LibraryManager.LibraryListener listener = (oldList, newList) -> changes.add(newList.getName());
		LibraryManager.registerListener(listener);
		LibraryManager.persist(db.getFavorites());
		// Persisting the list that is already active sends no event, so the last two names are the
		// favourites and then Mine.
		LibraryManager.persist(list);
		LibraryManager.persist(list);
		LibraryManager.unregisterListener(listener);
		assertSame(list, LibraryManager.getActive());
		assertEquals(Arrays.asList(AppGlobals.favoritesName, "Mine"), changes.subList(changes.size() - 2, changes.size()));

		list.add(new VerseRef("B19.23"));
		LibraryManager.setFollowPlayback(true);
		// With following on, playing a track the active list holds moves that list's marker to its
		// row 0.
		LibraryManager.onTrackPlayed(new VerseRef("B19.23"));
		assertEquals(0, list.getMarker());
		// Deleting the active list makes the favourites active.
		db.delete(list);
		assertSame(db.getFavorites(), LibraryManager.getActive());
	}
}

/*
 * Checks that Database keeps playlists, favourites, history and playback progress in storage that
 * outlives reopen(-1), after which load returns new objects. Also checks that taken or blank names
 * are refused and that listeners hear only of real changes.
 */
package app.core.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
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

import app.core.AppGlobals;
import app.core.LibraryManager;
import app.util.VerseRef;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private Database db;

	@Before
	public void setUp() {
		AppGlobals.init(RuntimeEnvironment.getApplication());
		db = Database.getInstance();
	}

	/**
	 * Collects each row's track string through the list's iterator.
	 */
	private static List<String> names(LibraryManager list) {
		List<String> names = new ArrayList<>();
		for (LibraryManager.Row row : list) names.add(row.getTrack().toString());
		return names;
	}

	@Test
	public void tracksAddMoveRemoveAndSurviveReopen() {
		LibraryManager list = db.create("Week", false);
		for (String ref : new String[]{"B40.5", "B43.3.16-18", "B1.1"}) db.addTrack(list, new VerseRef(ref));
		// Moving row 2 to 0 and then removing row 1 turns B40.5, B43.3.16-18, B1.1 into B1.1,
		// B43.3.16-18.
		db.moveTrack(list, 2, 0);
		db.removeTrackAt(list, 1);
		list.setMarker(1);
		list.rowAt(1).setFlag(2, true);
		db.save(list, false);
		db.reorder(list);
		// After reorder the rows keep the saved order and the marker stays on row 1.
		assertEquals(Arrays.asList("B1.1", "B43.3.16-18"), names(list));
		assertEquals(1, list.getMarker());
		// The play order as row indexes, saved so it can be read back after reopen.
		list.resetOrder(new int[]{1, 0});
		db.save(list, false);

		db.reopen(-1);
		LibraryManager again = db.load("Week");
		assertArrayEquals(new int[]{1, 0}, again.getOrder());
		assertNotSame(list, again);
		// A second load returns the same cached instance.
		assertSame(again, db.load("Week"));
		assertEquals(Arrays.asList("B1.1", "B43.3.16-18"), names(again));
		assertEquals(1, again.getMarker());
		assertTrue(again.rowAt(1).hasFlag(2));
		// The three built-in lists come before user lists.
		assertEquals(Arrays.asList("Library", AppGlobals.favoritesName, "History", "Week"), db.getNames());
		assertEquals("Week", db.getName(db.getId("Week")));
		assertNull(db.getId("Nothing"));
	}

	@Test
	public void favouritesHistoryAndProgressSurviveReopen() {
		LibraryManager favorites = db.getFavorites();
		db.addName(favorites, "B43.3.16");
		// Added twice but removed once, B43.3.16 is gone entirely, so only B19.23 remains.
		db.addName(favorites, "B43.3.16");
		db.addName(favorites, "B19.23");
		db.removeName(favorites, "B43.3.16");
		LibraryManager.onTrackPlayed(new VerseRef("B40.5"));
		// Same chapter as B40.5, so it becomes child 0x10001 of the one row, which gives a new
		// count of 1.
		LibraryManager.onTrackPlayed(new VerseRef("B40.5.3"));
		db.history().getRow(0).setFlag(4, true);
		db.save(db.history(), false);
		// 30000 of 120000 reads back as 0.25 after reopen; a reference with no stored progress
		// reads 0.
		ProgressStore.getInstance().setProgress(new VerseRef("B40.5"), 30000, 120000);

		db.reopen(-1);
		assertEquals(Arrays.asList("B19.23"), names(db.getFavorites()));
		assertTrue(db.getFavorites().contains("B19.23"));
		LibraryManager history = db.history();
		assertSame(history, LibraryManager.getHistory());
		assertEquals(1, history.getNewCount());
		assertEquals(0x10001, history.getMarker());
		assertTrue(history.getRow(0).hasFlag(4 | 16));
		assertEquals("B40.5.3", history.getTrackName(0x10001));
		// The new count persists without a save call.
		history.setNewCount(0);
		db.reopen(-1);
		assertEquals(0, db.history().getNewCount());
		assertEquals(0.25f, ProgressStore.getInstance().getProgress(new VerseRef("B40.5")), 0.001f);
		assertEquals(0f, ProgressStore.getInstance().getProgress(new VerseRef("B1.1")), 0f);
	}

	@Test
	public void namesAreRefusedWhenTakenOrEmpty() {
		List<List<String>> changes = new ArrayList<>();
		Database.PlaylistChangeListener listener = new Database.PlaylistChangeListener() {
			@Override
			public void onPlaylistsChanged(List<String> names) {
				// Keeps each names list a change reports.
				changes.add(names);
			}

			@Override
			public void onReset() {
			}
		};
		db.addListener(listener);
		LibraryManager a = db.create("A", false);
		LibraryManager b = db.create("B", false);
		db.addTrack(a, new VerseRef("B1.1"));
		// Each refusal returns null and sends no notice: the taken name A, a blank name, renaming
		// to a taken name or to the favourites name, and copying onto B.
		assertNull(db.create("A", false));
		assertNull(db.create(" ", false));
		assertNull(db.rename(b, "A"));
		assertNull(db.copy(a, "B"));
		assertNull(db.rename(b, AppGlobals.favoritesName));

		LibraryManager c = db.copy(a, "C");
		// A copy owns its rows: adding to C leaves A with one row.
		assertEquals(Arrays.asList("B1.1"), names(c));
		c.add(new VerseRef("B2.2"));
		assertEquals(1, a.size());
		assertSame(b, db.rename(b, "D"));
		db.delete(a);
		db.removeListener(listener);
		assertEquals(Arrays.asList("Library", AppGlobals.favoritesName, "History", "D", "C"),
				changes.get(changes.size() - 1));
		// Five notices: creating A and B, copying C, renaming B to D and deleting A; adding a
		// track sends none, and D keeps B's place in the names.
		assertEquals(5, changes.size());
		assertEquals("D", db.load("D").getName());
		// Loading a deleted name gives an empty list, not null.
		assertFalse(db.load("A").size() > 0);
	}
}

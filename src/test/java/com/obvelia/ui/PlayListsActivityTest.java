/*
 * Drives the playlists screen under Robolectric over the sample translation and a server started
 * by StreamServiceTest.installSample. setUp stores two playlists: an empty one named Other, and
 * Sample with three tracks and its marker on row index 1. Each test opens the screen through open,
 * which passes the active playlist's id. Helpers lay out the RecyclerView at a fixed size so rows
 * get bound, reach a row's child views, click menu items, pull the private ItemTouchHelper
 * callback out by reflection, and render a playlist's tracks as text. reopen closes the database
 * and loads a playlist back, so that a test can check what was stored rather than what is held in
 * memory.
 */
package com.obvelia.ui;

import static com.obvelia.ui.DialogHelperTest.messageOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obvelia.streamer.StreamService;
import com.obvelia.streamer.StreamServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import app.core.AppGlobals;
import app.core.Ids;
import app.core.LibraryManager;
import app.core.data.Database;
import app.util.VerseRef;

/** The playlists screen over a sample playlist (Genesis 1, Genesis 2:3-5, John 1) of the sample translation. */
@RunWith(RobolectricTestRunner.class)
public class PlayListsActivityTest {
	/**
	 * Started by installSample and closed in tearDown.
	 */
	app.core.StandInServer server;
	Database db;
	/**
	 * Sample in memory. Tests read it after UI actions to see the changes the screen made, and use
	 * reopen to see the stored ones.
	 */
	LibraryManager sample;
	ActivityController<PlayListsActivity> controller;
	PlayListsActivity screen;

	@Before
	public void setUp() throws Exception {
		server = StreamServiceTest.installSample();
		db = Database.getInstance();
		db.create("Other", false);
		// Other is created before Sample, which gives the spinner the order Favorites, Other,
		// Sample.
		sample = db.create("Sample", false);
		for (String ref : new String[]{"B1.1", "B1.2.3-5", "B43.1"}) db.addTrack(sample, new VerseRef(ref));
		sample.setMarker(1);
		LibraryManager.persist(sample);
	}

	@After
	public void tearDown() {
		// controller stays null in tests that never call open, and isDestroyed skips a screen that
		// was already torn down.
		if (controller != null && !screen.isDestroyed()) controller.pause().stop().destroy();
		server.close();
	}

	/** Opens the screen as the main screen does: for a result, with the current playlist's id. */
	PlayListsActivity open() {
		// Only the playlist id extra is set. The screen is built directly from this intent.
		Intent intent = new Intent().putExtra("playListId", LibraryManager.getActive().getId());
		controller = Robolectric.buildActivity(PlayListsActivity.class, intent).setup();
		idle();
		return screen = controller.get();
	}

	/** Leaves the screen and opens it again over the stored playlists, read afresh. */
	LibraryManager reopen(String name) {
		controller.pause().stop().destroy();
		db.close();
		// Making the reloaded playlist active makes open pass its id, so the new screen shows it.
		LibraryManager.setActive(db.load(name));
		open();
		return LibraryManager.getActive();
	}

	static void idle() {
		// Runs every main-looper task that is due now, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Past the dialogs' 333 ms button delay. */
	static void later() {
		// 400 ms leaves a 67 ms margin over the 333 ms delay.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
	}

	RecyclerView list() {
		return list(screen);
	}

	/** The playlist of the screen, laid out at 1000 x 3000 px so that its rows are bound. */
	static RecyclerView list(Activity screen) {
		RecyclerView view = screen.findViewById(Ids.playlistView);
		view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1000, 3000);
		return view;
	}

	RecyclerView.ViewHolder holder(int position) {
		// Positions are adapter positions. They count the open children of an expanded group and
		// the padding row at the end.
		return list().findViewHolderForAdapterPosition(position);
	}

	android.widget.TextView title(int position) {
		return holder(position).itemView.findViewById(Ids.rowTitle);
	}

	boolean marked(int position) {
		// A row counts as marked when its title uses the playing colour.
		return title(position).getCurrentTextColor() == AppGlobals.getColor(app.core.Colors.playing);
	}

	void click(int position, int id) {
		// After the click, due tasks run so the screen's posted updates land before the test reads
		// them.
		holder(position).itemView.findViewById(id).performClick();
		idle();
	}

	void menu(int id) {
		// The shadow hands the id straight to the activity's menu handling, so no toolbar menu has
		// to be found.
		shadowOf(screen).clickMenuItem(id);
		idle();
	}

	ItemTouchHelper.Callback touchCallback() throws Exception {
		// The screen keeps its ItemTouchHelper in the private touchHelper field, and the helper
		// keeps its callback in mCallback. Reading both lets tests call the drag and swipe hooks
		// without touch events.
		Field helper = PlayListsActivity.class.getDeclaredField("touchHelper");
		helper.setAccessible(true);
		Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
		callback.setAccessible(true);
		return (ItemTouchHelper.Callback) callback.get(helper.get(screen));
	}

	String names(LibraryManager list) {
		// For the sample this gives "B1.1 B1.2.3-5 B43.1".
		StringBuilder sb = new StringBuilder();
		for (LibraryManager.Row row : list) sb.append(row.getTrack()).append(' ');
		return sb.toString().trim();
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // real text widths
	public void opensOnTheCurrentPlaylistWithFavouritesFirstInTheSpinner() {
		open();
		Spinner spinner = screen.findViewById(Ids.playlistSpinner);
		assertEquals(3, spinner.getCount()); // Favorites, Other, Sample: the library and history left out
		assertEquals("Favorites", spinner.getItemAtPosition(0).toString().trim());
		assertEquals(2, spinner.getSelectedItemPosition());
		// The spinner lists three playlists, and position 2 (Sample, the active one) is selected.
		assertEquals(4, list().getAdapter().getItemCount()); // three rows and the padding row

		// Calling the listener directly switches the list to position 1 (Other) at once.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner, 1, 1);
		assertEquals(1, list().getAdapter().getItemCount()); // Other: the padding row only
		spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner, 0, 0);
		// Favourites is empty here, so only the padding row remains.
		assertEquals(0, list().getAdapter().getItemCount() - 1);
		assertEquals(0, spinner.getSelectedItemPosition());
		idle();
		assertEquals(0, ((android.widget.TextView) spinner.getSelectedView()).getLayout().getEllipsisCount(0)); // not cut at 320 dp
	}

	@Test
	public void opensFromTheMainScreenMenuAndReturnsItsPick() throws Exception {
		MainActivityTest.installSample();
		db.addTrack(db.getFavorites(), new VerseRef("B1.2"));
		// The main screen is built after one favourite is added. Its playlists item starts this
		// screen for a result, and that started intent is replayed here.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StreamServiceTest.idle(500);
		shadowOf(main).clickMenuItem(com.obvelia.bible.R.id.menu_playlists);
		StreamServiceTest.idle(500);
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		controller = Robolectric.buildActivity(PlayListsActivity.class, started.intent).setup();
		idle();
		screen = controller.get();
		Spinner spinner = screen.findViewById(Ids.playlistSpinner);
		assertEquals(0, spinner.getSelectedItemPosition()); // no id passed: the favourites
		// Row 0 of the favourites is B1.2. Its more button returns it as the VRL result.
		click(0, Ids.rowMore);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(new VerseRef("B1.2"), shadowOf(screen).getResultIntent().getParcelableExtra("VRL"));
	}

	@Test
	public void mainScreenOffersListsThatGainRowsAndKeepsTheListChosenHere() throws Exception {
		MainActivityTest.installSample();
		LibraryManager.setActive(db.getFavorites());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		StreamServiceTest.idle(500);
		// Item 1 of the main screen's playlist items stays disabled while the active favourites
		// are empty. It turns enabled on addTrack alone, with no rebuild of the screen.
		assertFalse(MainActivity.playlistItemsOf(main.get()).get(1).isEnabled());
		db.addTrack(db.getFavorites(), new VerseRef("B1.1"));
		assertTrue(MainActivity.playlistItemsOf(main.get()).get(1).isEnabled());
		// A long press on the floating button's second button opens a list of five choices.
		MainActivity.fabControllerOf(main.get()).getButton(1).performLongClick();
		assertEquals(5, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());

		main.pause().stop();
		open(); // Sample chosen and played here, then back: the main screen keeps it
		Spinner spinner = screen.findViewById(Ids.playlistSpinner);
		// Position 2 is Sample. Playing its row 2 and going back leaves Sample active, and after
		// restart and resume the main screen's spinner shows it.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner, 2, 2);
		click(2, Ids.rowPlay);
		screen.onBackPressed();
		main.restart().resume();
		StreamServiceTest.idle(500);
		assertEquals("Sample", LibraryManager.getActive().getName());
		assertEquals("Sample", MainActivity.playlistSpinnerOf(main.get()).getSelectedItem().toString());
	}

	@Test
	public void rowsSelectMarkFavouriteAndPlayAndKeepThatOnReturn() {
		open();
		// rowSelect sets flag 2 on the row, rowTitle moves the marker to the row's index, and
		// rowFavorite adds the track to the favourites. After rowPlay, the 200 ms idle lets the
		// stream service start with ACTION_PLAY.
		click(0, Ids.rowSelect);
		assertTrue(sample.getRow(0).hasFlag(2));
		click(2, Ids.rowTitle);
		assertEquals(2, sample.getMarker());
		click(2, Ids.rowFavorite);
		assertTrue(db.getFavorites().contains("B43.1"));
		click(2, Ids.rowPlay);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertEquals(StreamService.ACTION_PLAY,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

		screen.onBackPressed();
		// Reopening from storage shows that the selection flag, the marker and the favourite were
		// all saved.
		LibraryManager again = reopen("Sample");
		assertTrue(again.getRow(0).hasFlag(2));
		assertEquals(2, again.getMarker());
		assertTrue(db.getFavorites().contains("B43.1"));
	}

	@Test
	public void groupsExpandAndCollapseWithTheirChildKeys() {
		// Two children make row 0 a group.
		sample.rowAt(0).addChild(new LibraryManager.Row(new VerseRef("B1.1.1"), 0));
		sample.rowAt(0).addChild(new LibraryManager.Row(new VerseRef("B1.1.2-3"), 0));
		sample.setMarker(0x10002); // on the group's second child: the group row stands out
		db.save(sample, false);
		open();
		// While the group is collapsed the list shows three rows and the padding row.
		assertEquals(4, list().getAdapter().getItemCount());
		assertTrue(marked(0));
		click(0, Ids.rowExpand);
		// Expanding adds one position per child, so the count goes from 4 to 6.
		assertEquals(6, list().getAdapter().getItemCount());
		assertEquals(4, holder(2).getItemViewType()); // a child row of an editable list
		click(1, Ids.rowTitle);
		assertEquals(0x10001, sample.getMarker()); // group of index 0, first child
		// With the group's two children at positions 1 and 2, position 3 is top-level row 1
		// (B1.2.3-5).
		click(3, Ids.rowTitle);
		assertEquals(1, sample.getMarker()); // the row after the open group keeps its index as key
		assertFalse(marked(0)); // the group row no longer stands out
		click(0, Ids.rowExpand);
		assertEquals(4, list().getAdapter().getItemCount());
		// Once the group is collapsed, position 1 is row 1 itself, so the marker is 1 again.
		click(1, Ids.rowTitle);
		assertEquals(1, sample.getMarker());
	}

	@Test
	public void moreButtonReturnsTheTrackToTheMainScreen() {
		open();
		click(2, Ids.rowMore);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(new VerseRef("B43.1"), result.getParcelableExtra("VRL"));
		assertFalse(result.getBooleanExtra("continuous", true));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void dragMovesAndSwipeDeletesWhileThePaddingRowStays() throws Exception {
		open();
		ItemTouchHelper.Callback callback = touchCallback();
		RecyclerView view = list();
		// Position 3 is the padding row. It has no movement flags, and no row may be dropped over
		// it.
		assertEquals(0, callback.getMovementFlags(view, holder(3)));
		assertFalse(callback.canDropOver(view, holder(0), holder(3)));
		assertTrue(callback.getMovementFlags(view, holder(0)) != 0);

		// Moving position 0 to 2 shifts the other two rows up, so B1.1 ends last.
		callback.onMove(view, holder(0), holder(2));
		assertEquals("B1.2.3-5 B43.1 B1.1", names(sample));
		// The swipe deletes position 0, which is now B1.2.3-5. reopen then shows that the deletion
		// was stored.
		callback.onSwiped(holder(0), ItemTouchHelper.LEFT);
		assertEquals("B43.1 B1.1", names(sample));
		assertEquals("B43.1 B1.1", names(reopen("Sample")));
	}

	@Test
	public void textCheckboxShowsTheVersesOfTextRows() throws Exception {
		// Unzips the stub html archive into the selected translation's folder, so text rows have
		// verses to show.
		app.util.FileUtils.unzip(new java.io.File("stubs/content/KJV/html.zip").getAbsolutePath(),
				app.core.LibraryUtils.dirFor(AppGlobals.selectedTrs), false, true, null);
		open();
		// The checkbox sets flag 32 on the playlist. Row 1, a verse range (Genesis 2:3-5), then
		// binds as view type 5 with its verses as the subtitle.
		screen.findViewById(Ids.flagCheck).performClick();
		idle();
		assertTrue(sample.hasFlag(32));
		assertEquals(5, holder(1).getItemViewType());
		String text = ((android.widget.TextView) holder(1).itemView.findViewById(Ids.rowSubtitle)).getText().toString();
		assertTrue(text, text.startsWith("3 And God blessed the seventh day"));
		assertEquals(3, holder(0).getItemViewType()); // a whole chapter is no text row
		assertTrue(reopen("Sample").hasFlag(32));
	}

	@Test
	public void addButtonPicksAPassageInTheIndexForTheShownPlaylist() {
		open();
		// The add button starts IndexActivity for a result. The picked range is delivered through
		// receiveResult between restart and resume, as on a real return.
		screen.findViewById(Ids.fab).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(IndexActivity.class.getName(), pick.getComponent().getClassName());
		controller.pause().stop();
		controller.restart();
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("VRL", new VerseRef("B43.1.1-3")));
		controller.resume();
		idle();
		// The pick is appended to the shown playlist and not to the favourites, and the list grows
		// to four rows plus the padding row.
		assertEquals("B1.1 B1.2.3-5 B43.1 B43.1.1-3", names(sample));
		assertEquals(0, db.getFavorites().size());
		assertEquals(5, list().getAdapter().getItemCount());
	}

	/**
	 * The wide landscape qualifiers give the screen its side pane, which holds the fragment tagged
	 * "text" and the book spinner.
	 */
	@Test
	@Config(qualifiers = "w800dp-h480dp-land")
	public void sidePaneShowsTheMarkedPassageAndItsBookAddsIt() {
		open();
		// Marking row 2 (John 1) makes the pane show it and makes the book spinner select John.
		click(2, Ids.rowTitle);
		PlaylistTextFragment text = (PlaylistTextFragment) screen.getSupportFragmentManager().findFragmentByTag("text");
		assertEquals(new VerseRef("B43.1"), text.getReference());
		Spinner books = screen.findViewById(Ids.sideSpinner);
		assertEquals("John", books.getSelectedItem().toString().trim());

		books.getOnItemSelectedListener().onItemSelected(books, books, 0, 0); // Genesis
		idle();
		assertEquals(new VerseRef("B1"), text.getReference());
		// With a book chosen in the pane, the add button appends the whole book, B1.
		screen.findViewById(Ids.fab).performClick();
		idle();
		assertEquals("B1.1 B1.2.3-5 B43.1 B1", names(sample));

		controller.pause().stop(); // to another screen and back: the book spinner still leads the pane
		controller.restart().resume();
		idle();
		assertEquals(new VerseRef("B43.1"), text.getReference()); // the marked row again
		books.getOnItemSelectedListener().onItemSelected(books, books, 0, 0);
		idle();
		assertEquals(new VerseRef("B1"), text.getReference());
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land")
	public void aBookAddedBelowAnOpenGroupTakesANewRow() {
		sample.rowAt(0).addChild(new LibraryManager.Row(new VerseRef("B1.1.1"), 0));
		sample.rowAt(0).addChild(new LibraryManager.Row(new VerseRef("B1.1.2-3"), 0));
		db.save(sample, false);
		open();
		// The group is expanded before the book is added, so the new row goes in below open
		// children.
		click(0, Ids.rowExpand);
		Spinner books = screen.findViewById(Ids.sideSpinner);
		books.getOnItemSelectedListener().onItemSelected(books, books, 0, 0); // Genesis
		idle();
		screen.findViewById(Ids.fab).performClick();
		idle();
		assertEquals(7, list().getAdapter().getItemCount()); // the group, its two children, three rows, the padding row
	}

	@Test
	public void aListLeftThroughTheSpinnerNoLongerRedrawsTheShownOne() {
		LibraryManager other = db.load("Other");
		// Other gets three tracks, so it has bound rows while it is shown.
		for (String ref : new String[]{"B43.1", "B1.1", "B1.2"}) db.addTrack(other, new VerseRef(ref));
		open();
		Spinner spinner = screen.findViewById(Ids.playlistSpinner);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner, 1, 1); // Other
		java.util.concurrent.atomic.AtomicInteger redrawn = new java.util.concurrent.atomic.AtomicInteger();
		// The observer is registered after the switch, so it counts only change notifications sent
		// while Other is shown.
		list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeChanged(int start, int count) {
				redrawn.incrementAndGet();
			}
		});
		sample.setMarker(2); // Sample's marker moves: Other's rows stay as they are
		idle();
		assertEquals(0, redrawn.get());
	}

	@Test
	public void menuShuffleRepeatResetShuffleAndBibleOrder() {
		// Moving a track takes Sample out of Bible order, so reorder has something to restore.
		db.moveTrack(sample, 0, 2);
		LibraryManager.setShuffle(false);
		open();
		menu(Ids.resetShuffle); // with shuffle off too: shuffle on, a new order
		assertTrue(LibraryManager.isShuffle());
		// The new order has one entry for each of the three tracks.
		assertEquals(3, sample.getOrder().length);
		// "on" stands apart from the toolbar and from "off"
		int on = AppGlobals.getColor(app.core.Colors.active);
		assertTrue(on != ((android.graphics.drawable.ColorDrawable) screen.findViewById(Ids.toolbar).getBackground()).getColor()
				&& on != AppGlobals.getColor(app.core.Colors.inactive));
		menu(Ids.shuffle);
		assertFalse(LibraryManager.isShuffle());
		// Repeat's starting state is read first, so the test asserts only that the item flips it.
		boolean repeat = LibraryManager.isRepeat();
		menu(Ids.repeat);
		assertEquals(!repeat, LibraryManager.isRepeat());
		// reorder puts the stored list back in Bible order.
		menu(Ids.reorder);
		assertEquals("B1.1 B1.2.3-5 B43.1", names(reopen("Sample")));
	}

	@Test
	public void downloadsItemStaysClosedInATrialBuild() {
		open();
		// In the default trial state the downloads item starts nothing. isTrial is static, so the
		// finally block restores it for later tests.
		menu(Ids.downloads);
		assertNull(shadowOf(screen).getNextStartedActivity());
		AppGlobals.isTrial = false;
		try {
			menu(Ids.downloads);
			assertEquals(DownloadsActivity.class.getName(),
					shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		} finally {
			AppGlobals.isTrial = true;
		}
	}

	@Test
	public void deleteAsksFirstThenShowsTheFavourites() {
		open();
		menu(Ids.delete);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Once the dialog's button delay has passed, Sample is deleted and the spinner falls back
		// to position 0, the favourites.
		later();
		assertNull(db.getId("Sample"));
		assertEquals(0, ((Spinner) screen.findViewById(Ids.playlistSpinner)).getSelectedItemPosition());
	}

	@Test
	public void broadcastQueuesThePlaylistsChapters() {
		com.obvelia.streamer.StreamRegistry.setStreaming(false); // StreamerReset cancels the queue before the next test
		open();
		menu(Ids.broadcast);
		// The queue covers three chapters: Genesis 1 and 2, from B1.1 and B1.2.3-5, and John 1. A
		// new PlaybackProgress reports that total.
		assertEquals(3, new com.obvelia.streamer.StreamRegistry.PlaybackProgress().total);
	}

	@Test
	public void trainerBuildsTheChaptersOfAPickedBook() throws Exception {
		// For both keys, the translation folder gets a menu.xml copied from the selected
		// translation (unless one exists) and an empty menuVrs file before the trainer runs.
		for (String key : new String[]{"KJV", "WEB"}) {
			String dir = app.core.LibraryUtils.dirFor(app.core.LibraryUtils.findIndex(key));
			java.io.File menu = app.util.FileUtils.fileOf(dir + "menu.xml");
			menu.getParentFile().mkdirs();
			if (!menu.exists()) java.nio.file.Files.copy(app.util.FileUtils.fileOf(
					app.core.LibraryUtils.dirFor(AppGlobals.selectedTrs) + "menu.xml").toPath(), menu.toPath());
			app.util.FileUtils.fileOf(dir + "menuVrs").createNewFile();
		}
		open();
		menu(Ids.trainer);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button of the first question leads on to the book picker.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		later();
		TrackPickerDialog picker = (TrackPickerDialog) ShadowDialog.getLatestDialog();
		RecyclerView.Adapter books = ((RecyclerView) picker.findViewById(app.core.DrawableIds.grid)).getAdapter();
		// A single view holder is bound to each position in turn to read which book buttons are
		// enabled, and their texts are joined.
		RecyclerView.ViewHolder cell = books.createViewHolder(list(), 0);
		android.widget.Button button = cell.itemView.findViewById(app.core.DrawableIds.gridButton);
		String offered = "";
		int offeredAt = -1;
		for (int i = 0; i < books.getItemCount(); i++) {
			books.bindViewHolder(cell, i);
			if (button.isEnabled()) {
				offered += button.getText();
				offeredAt = i;
			}
		}
		assertEquals("Gen", offered); // John is in the translation, but in no trainer row
		books.bindViewHolder(cell, offeredAt); // bold and larger
		float size = button.getTextSize();
		// Binding a missing book and then Genesis again checks that the reused holder gets back
		// its enabled state and its text size.
		books.bindViewHolder(cell, books.getItemCount() - 1); // the same button for a missing book
		assertFalse(button.isEnabled());
		books.bindViewHolder(cell, offeredAt);
		assertTrue(button.isEnabled());
		assertEquals(size, button.getTextSize(), 0.01f);
		// A bare button tagged 1 stands in for the Genesis cell when onButtonClicked is called.
		android.widget.Button genesis = new android.widget.Button(screen);
		genesis.setTag(1);
		picker.onButtonClicked(genesis, null);
		idle();
		// The pick creates and activates a playlist named Book chapters with flag 128, stores it
		// with two rows, and selects it in the spinner.
		LibraryManager chapters = LibraryManager.getActive();
		assertEquals("Book chapters", chapters.getName());
		assertTrue(chapters.hasFlag(128));
		assertEquals("B1.1 B1.1", names(chapters)); // the one Genesis row, then its chapter
		assertEquals(2, db.load("Book chapters").size());
		Spinner spinner = screen.findViewById(Ids.playlistSpinner);
		assertEquals("Book chapters", spinner.getSelectedItem().toString().trim());
	}

	void edit(String name) {
		// Types the name into the editor through IndexActivityTest.type, then runs due tasks.
		IndexActivityTest.type(screen, Ids.nameEdit, name);
		idle();
	}

	@Test
	public void renameCopyAndNewThroughTheNameEditorWhichRefusesTakenAndEmptyNames() {
		open();
		EditText box = screen.findViewById(Ids.nameEdit);
		// Rename opens the editor filled with the current name. Entering Psalms keeps the
		// playlist's id.
		menu(Ids.rename);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals("Sample", box.getText().toString());
		edit("Psalms");
		assertEquals(sample.getId(), (int) db.getId("Psalms"));
		// Copy proposes the name followed by " copy", and accepting it stores a three-track copy.
		menu(Ids.copy);
		assertEquals("Psalms copy", box.getText().toString());
		edit("Psalms copy");
		assertEquals(3, db.load("Psalms copy").size());
		// New stores an empty playlist and shows it, so only the padding row is left.
		menu(Ids.add);
		edit("Fresh");
		assertTrue(db.load("Fresh").isEmpty());
		assertEquals(1, list().getAdapter().getItemCount());

		// Other is already taken and a lone space counts as empty. Each name is refused: the
		// playlist count stays the same, and one second later the editor is hidden.
		for (String refused : new String[]{"Other", " "}) {
			int lists = db.getNames().size();
			menu(Ids.add);
			IndexActivityTest.type(screen, Ids.nameEdit, refused);
			assertNotNull(box.getAnimation()); // the box shakes
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			assertEquals(lists, db.getNames().size());
			assertEquals(View.INVISIBLE, box.getVisibility()); // and the editor closes
		}
	}

	@Test
	public void exportSendsTheTextTheShareImportReads() {
		open();
		menu(Ids.export);
		Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The export is the name followed by one reference per line. Splitting that text at any
		// run of CR or LF and passing it to addLines rebuilds the same tracks.
		assertEquals("Sample\nB1.1\nB1.2.3-5\nB43.1", text);
		LibraryManager imported = new LibraryManager("Sample");
		imported.addLines(text.split("[\\r\\n]+"));
		assertEquals(names(sample), names(imported));
	}

	@Test
	public void helpShowsItsText() {
		open();
		menu(Ids.help);
		AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		// The help dialog's message explains dragging rows.
		assertTrue(messageOf(help).contains("drag a row"));
	}
}

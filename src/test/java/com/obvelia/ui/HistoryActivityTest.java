/*
 * Robolectric tests of HistoryActivity over the sample translation: the grouped history rows with
 * progress, expanding and selecting rows, resetting the new-entry count, turning follow-playback
 * off while the screen is shown, the up arrow, and the side pane that shows text on a wide
 * landscape screen. open builds the screen through setup and then idles. row forces a fixed
 * measure and layout before each lookup, so the RecyclerView has bound view holders to return.
 */
package com.obvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvelia.streamer.StreamService;
import com.obvelia.streamer.StreamServiceTest;
import com.obvelia.bible.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import app.core.DrawableIds;
import app.core.LibraryManager;
import app.core.data.ProgressStore;
import app.util.VerseRef;

/** The history screen, started as the main screen's history menu item starts it. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

	/**
	 * setup takes the activity through create, start and resume. The idle afterwards lets the
	 * list's loading finish before the test looks at it.
	 */
	private static ActivityController<HistoryActivity> open(Intent intent) {
		ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class, intent).setup();
		StreamServiceTest.idle(100);
		return controller;
	}

	/**
	 * findViewHolderForAdapterPosition only finds rows that have been laid out. A forced 400 by
	 * 1000 pixel layout gives the few rows in these tests room, and callers fetch a row again
	 * after each click instead of keeping an old holder.
	 */
	private static RecyclerView.ViewHolder row(HistoryActivity screen, int position) {
		RecyclerView list = screen.findViewById(DrawableIds.historyList);
		StreamServiceTest.idle(10);
		int exactly = View.MeasureSpec.EXACTLY;
		list.measure(View.MeasureSpec.makeMeasureSpec(400, exactly), View.MeasureSpec.makeMeasureSpec(1000, exactly));
		list.layout(0, 0, 400, 1000);
		return list.findViewHolderForAdapterPosition(position);
	}

	@Test
	public void listsGroupsWithProgressExpandsSelectsAndResetsTheNewCount() throws Exception {
		MainActivityTest.installSample();   // a translation is selected, as after the app's start
		LibraryManager.setFollowPlayback(true);
		// Four plays are recorded while playback is followed, and two of them count as new.
		for (String ref : new String[]{"B43.3", "B40.5", "B43.3.16", "B43.3"}) LibraryManager.onTrackPlayed(new VerseRef(ref));
		ProgressStore.getInstance().setProgress(new VerseRef("B40.5"), 960, 1000);
		LibraryManager history = LibraryManager.getHistory();
		assertEquals(2, history.getNewCount());

		ActivityController<HistoryActivity> controller = open(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class));
		HistoryActivity screen = controller.get();
		RecyclerView list = screen.findViewById(DrawableIds.historyList);
		// Opening the screen resets the new-entry count to zero and stops following playback.
		assertEquals(0, history.getNewCount());
		assertFalse(LibraryManager.isFollowPlayback());
		// the marked group is opened: header, its child, the other chapter
		assertEquals(3, list.getAdapter().getItemCount());
		RecyclerView.ViewHolder header = row(screen, 0);
		// The marked group's header has a bold-italic title and a checked expand box.
		assertEquals(Typeface.BOLD_ITALIC, ((TextView) header.itemView.findViewById(DrawableIds.historyTitle)).getTypeface().getStyle());
		assertTrue(((CheckBox) header.itemView.findViewById(DrawableIds.historyExpand)).isChecked());
		RecyclerView.ViewHolder done = row(screen, 2);
		// This row is the one with stored progress: its bar reads 95 and its icon shows, while the
		// header's icon is hidden.
		assertEquals(95, ((ProgressBar) done.itemView.findViewById(DrawableIds.historyProgress)).getProgress());
		assertTrue(done.itemView.findViewById(DrawableIds.historyIcon).isShown());
		assertFalse(header.itemView.findViewById(DrawableIds.historyIcon).isShown());

		// Collapsing the group removes its child row, leaving two rows.
		header.itemView.findViewById(DrawableIds.historyExpand).performClick();
		assertEquals(2, list.getAdapter().getItemCount());
		row(screen, 1).itemView.findViewById(DrawableIds.historyTitle).performClick();
		// Clicking a row's title moves the history marker to that row.
		assertEquals(1, history.getMarker());

		controller.pause();
		// Pausing the screen turns following playback back on.
		assertTrue(LibraryManager.isFollowPlayback());
		controller.stop().destroy();
	}

	@Test
	public void upArrowReturnsToTheMainScreen() throws Exception {
		MainActivityTest.installSample();
		HistoryActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)).get();
		// Handling the home item returns true, and the parent intent names MainActivity.
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home)); // handled: up to the parent (no task here)
		assertEquals(MainActivity.class.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "w820dp-land")
	public void fromTheMainMenuTheSidePaneShowsTheSelectedTextAndTheMarkedRowPlaysAndPauses() throws Exception {
		MainActivityTest.installSample();
		StreamService service = Robolectric.buildService(StreamService.class).create().get();
		try {
			LibraryManager.setFollowPlayback(true);
			LibraryManager.onTrackPlayed(new VerseRef("B1.2"));
			LibraryManager.onTrackPlayed(new VerseRef("B1.1"));
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// History is opened from the main menu, as it is in the app. The started intent is
			// taken from the main screen and used to build the history screen.
			main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_history));
			StreamServiceTest.idle(500);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
			ActivityController<HistoryActivity> controller = open(intent);
			HistoryActivity screen = controller.get();
			PlaylistTextFragment text = (PlaylistTextFragment) screen.getSupportFragmentManager().findFragmentByTag("text");
			assertNotNull(text);
			// The side pane opens on B1.1, the most recently played entry.
			assertEquals(new VerseRef("B1.1"), text.getReference());

			// Clicking the first row's title changes the pane's text to B1.2.
			row(screen, 0).itemView.findViewById(DrawableIds.historyTitle).performClick();
			StreamServiceTest.idle(100);
			assertEquals(new VerseRef("B1.2"), text.getReference());

			row(screen, 1).itemView.findViewById(DrawableIds.historyTitle).performClick();
			CheckBox play = row(screen, 1).itemView.findViewById(DrawableIds.historyPlay);
			// The play box on the selected row starts B1.1. A second click pauses it.
			play.performClick();
			StreamServiceTest.idle(300);
			assertEquals(StreamService.PLAYING, StreamService.getState());
			assertEquals(new VerseRef("B1.1"), StreamService.getPlaying());
			assertTrue(((CheckBox) row(screen, 1).itemView.findViewById(DrawableIds.historyPlay)).isChecked());
			row(screen, 1).itemView.findViewById(DrawableIds.historyPlay).performClick();
			assertEquals(StreamService.PAUSED, StreamService.getState());
			controller.pause().stop().destroy();
		} finally {
			// Playback is stopped and the service destroyed even when an assertion fails.
			StreamService.stopAll();
			service.onDestroy();
		}
	}
}

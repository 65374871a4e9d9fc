package com.obvelia.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.obvelia.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.core.AppGlobals;
import app.core.LibraryManager;
import app.core.StandInServer;
import app.core.data.Database;
import app.util.VerseRef;

/** The launch through the title screen, and the share import, with the stand-in content host. */
@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer(new File("stubs/content"));
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** A translation chosen in an earlier session. */
	private static void selectTranslation() {
		// Writes the current catalogue version next to the translation code, as a session that
		// chose KJV would have left them.
		AppGlobals.prefs.edit().putString("curTRS", "KJV").putString("trsVersion", AppGlobals.trsVersion).apply();
	}

	private static Intent next() throws InterruptedException {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call sees a
		// start only once; it returns null when nothing was started.
		StartApp.settle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static Intent launch(Intent intent) throws InterruptedException {
		Robolectric.buildActivity(TitleActivity.class, intent).setup();
		return next();
	}

	@Test
	public void firstLaunchReachesTheTranslationsScreenAndComingBackRestarts() throws Exception {
		final ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
		assertEquals(TrsActivity.class.getName(), next().getComponent().getClassName());
		assertEquals("WEB", app.core.LibraryUtils.nameOf(1)); // the stand-in's index
		selectTranslation(); // chosen on the translations screen, which then finishes
		// The cycle of returning from the translations screen, with a translation now chosen.
		title.pause().stop().restart().start().resume();
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void launchWithTranslationSelectedReachesTheMainScreen() throws Exception {
		selectTranslation();
		final Uri link = Uri.parse("https://example.org/search/John_3_16");
		final Intent next = launch(new Intent(Intent.ACTION_VIEW, link));
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(link, next.getData());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}

	@Test
	public void unreadableIndexReportsTheErrorAndTheTitleScreenStaysUnderIt() throws Exception {
		selectTranslation();
		// A directory at the file's path, so reading index.json as a file fails.
		new File(AppGlobals.dataDir + "index.json").mkdirs(); // a storage fault: the index can't be read
		final ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
		final Intent next = next();
		final Dialog alert = ShadowDialog.getLatestDialog();
		alert.setOnDismissListener(null); // its dismissal ends the process
		assertTrue(alert.isShowing());
		assertNull(next);
		assertFalse(title.get().isFinishing()); // stays under the alert
	}

	private static void share(String text) throws InterruptedException {
		// Only create() is run: the share is handled there and the activity is already finishing.
		final TitleActivity activity = Robolectric.buildActivity(TitleActivity.class,
				new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).create().get();
		assertTrue(activity.isFinishing());
		StartApp.settle();
	}

	@Test
	public void sharedListBecomesPlaylistTextWithoutReferenceDoesNot() throws Exception {
		selectTranslation();
		// The first line has no reference and names the list without its colon; the mixed line
		// ends and the blank line still give two references.
		share("Evening reading:\r\nB43.3.16-18\n\nB19.23");
		final LibraryManager list = Database.getInstance().load("Evening reading");
		assertEquals(2, list.size());
		assertEquals(new VerseRef("B43.3.16-18").toString(), list.iterator().next().getTrack().toString());
		// With no name line the list is saved under the sharedList string.
		share("B43.1\nB43.2");
		assertEquals(2, Database.getInstance().load(RuntimeEnvironment.getApplication().getString(R.string.sharedList)).size());
		// Counted first, so the last share is shown to add no list at all.
		final int lists = Database.getInstance().getNames().size();
		share("Just some words\nand no reference");
		assertNull(Database.getInstance().getId("Just some words"));
		assertEquals(lists, Database.getInstance().getNames().size());
	}
}

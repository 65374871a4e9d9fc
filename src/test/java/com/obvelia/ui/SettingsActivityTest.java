package com.obvelia.ui;

import static com.obvelia.streamer.StreamServiceTest.idle;
import static com.obvelia.ui.DialogHelperTest.messageOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.obvelia.bible.R;
import com.obvelia.streamer.StreamService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.core.AppGlobals;
import app.core.DrawableIds;
import app.core.LibraryManager;
import app.core.data.IndexDatabase;
import app.core.data.ProgressStore;
import app.util.VerseRef;

/** The settings screen, started for a result as the main screen's settings item starts it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private ActivityController<SettingsActivity> controller;
	private SettingsActivity screen;

	@Before
	public void setUp() throws Exception {
		MainActivityTest.installSample();   // a translation is selected, as after the app's start
	}

	private void open() {
		open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
	}

	private void open(Intent intent) {
		controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		screen = controller.get();
		// Runs the work the screen posted during setup before a test reads its views.
		idle(10);
	}

	/** Idles the main looper until the worker thread's result shows, at most 10 s. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// The worker runs on real threads, so the sleep gives it time, and the idle then delivers
		// its posted results. 200 rounds of 50 ms make the 10 s.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle(100);
		}
		// Checks once more after the loop, so a timeout fails with the final state.
		assertTrue(done.getAsBoolean());
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	private int leave() {
		screen.onBackPressed();
		controller.pause().stop();
		Intent data = shadowOf(screen).getResultIntent();
		// A missing result intent counts as 0, the same as asking for no restart.
		return data == null ? 0 : data.getIntExtra("restartApp", 0);
	}

	@Test
	public void fromTheMainMenuBoxesSizesAndFontAreStoredAndPushedAndAThemeChangeRestartsTheApp() throws Exception {
		AppGlobals.prefs.edit().putBoolean("shuffleChaps", false).apply();
		AppGlobals.networkChecked = true;
		StreamService service = Robolectric.buildService(StreamService.class).create().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		idle(500);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		// The main screen starts Settings with request code 1.
		assertEquals(1, request.requestCode);
		open(request.intent);
		assertTrue(((CheckBox) screen.findViewById(DrawableIds.scrollTextBox)).isChecked());
		click(DrawableIds.scrollTextBox);
		assertFalse(AppGlobals.prefs.getBoolean("scrollText", true));
		assertTrue(AppGlobals.needsRefresh);
		click(DrawableIds.nightModeBox);
		click(DrawableIds.shuffleChapsBox);
		click(DrawableIds.onlyWiFiBox);
		click(DrawableIds.skipIntroBox);
		assertTrue(screen.findViewById(DrawableIds.exceptFirstBox).isEnabled());
		assertEquals("250", IndexActivityTest.type(screen, DrawableIds.fileCapEdit, "250"));
		assertEquals(250, AppGlobals.prefs.getInt("fileCap", 0));

		((Spinner) screen.findViewById(DrawableIds.fontSizeSpinner)).setSelection(0);
		idle(10);
		assertEquals(0, AppGlobals.prefs.getInt("fontSize", 2));
		// Picking a font size also ticks the box that applies it, and stores that choice.
		assertTrue(((CheckBox) screen.findViewById(DrawableIds.useFontSizeBox)).isChecked());
		assertTrue(AppGlobals.prefs.getBoolean("useFontSize", false));

		// 1 is the soft restart that follows the night mode change. The hard restart at the end of
		// this class returns 2.
		assertEquals(1, leave());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(AppGlobals.darkTheme);
		assertTrue(LibraryManager.isShuffle());
		assertNotNull(LibraryManager.getHistory().getOrder());
		// The network flag set true above is cleared once these boxes have changed.
		assertFalse(AppGlobals.networkChecked);

		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		idle(4100);   // a soft restart: the screens close, the start screen opens
		assertTrue(main.isFinishing());
		StreamService.stopAll();
		service.onDestroy();
	}

	@Test
	public void storedSkipIntroReachesThePlayerOnTheNextStart() {
		AppGlobals.prefs.edit().putBoolean("skipIntro", true).putBoolean("exceptFirst", false).apply();
		AppGlobals.init(RuntimeEnvironment.getApplication());   // the next start, Settings not opened
		StreamService service = Robolectric.buildService(StreamService.class).create().get();
		VerseRef first = new VerseRef("B1.1");
		StreamService.play(service, first);
		idle(100);
		StreamService.pause();
		// With skipIntro on and exceptFirst off, even the first chapter starts 3000 ms in. The
		// check allows 200 ms either way.
		assertEquals(3000, ProgressStore.getInstance().getPosition(first), 200);
		StreamService.stopAll();
		service.onDestroy();
	}

	@Test
	public void leavingWithoutAThemeOrRedLetterChangeAsksForNoRestart() {
		open();
		click(DrawableIds.sortBooksBox);
		assertEquals(0, leave());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void fileCapAndSleepTimeAreClamped() {
		open();
		// fileCap is kept within 25..9999, and text that is not a number becomes 100. The clamped
		// value is what is stored.
		assertEquals("25", IndexActivityTest.type(screen, DrawableIds.fileCapEdit, "10"));
		assertEquals("9999", IndexActivityTest.type(screen, DrawableIds.fileCapEdit, "12345"));
		assertEquals("100", IndexActivityTest.type(screen, DrawableIds.fileCapEdit, "abc"));
		assertEquals(100, AppGlobals.prefs.getInt("fileCap", 0));
		// sleepTime is kept within 5..99, and an empty field becomes 30.
		assertEquals("5", IndexActivityTest.type(screen, DrawableIds.sleepTimeEdit, "2"));
		assertEquals("99", IndexActivityTest.type(screen, DrawableIds.sleepTimeEdit, "120"));
		assertEquals("30", IndexActivityTest.type(screen, DrawableIds.sleepTimeEdit, ""));
		assertEquals(30, AppGlobals.prefs.getInt("sleepTime", 0));
	}

	@Test
	public void musicFolderMovesTheRecordingsAfterConfirming() throws Exception {
		File recording = new File(AppGlobals.baseDir + "Recordings/x_B40C005.mp3");
		recording.getParentFile().mkdirs();
		Files.write(recording.toPath(), new byte[]{1, 2, 3});
		open();
		click(DrawableIds.useMusicBox);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(400);

		File moved = new File(AppGlobals.musicDir + "x_B40C005.mp3");
		// The move runs off the main thread, and its progress dialog closes only after the file
		// has arrived.
		await(() -> moved.exists() && !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(recording.exists());
		CheckBox box = screen.findViewById(DrawableIds.useMusicBox);
		assertTrue(box.isChecked());
		// Once the recordings have moved, the box can no longer be unticked.
		assertFalse(box.isEnabled());
		assertTrue(AppGlobals.prefs.getBoolean("useMusic", false));
		assertEquals(AppGlobals.musicDir, AppGlobals.recordingsDir);
	}

	@Test
	public void auxiliaryIndexIsTestedConfirmedAndRebuiltForAHardRestart() throws Exception {
		Files.write(new File(AppGlobals.dataDir + "aux.json").toPath(), "{\"version\": 7}".getBytes());
		open();
		((EditText) screen.findViewById(DrawableIds.auxIndexEdit)).setText("aux.json");
		click(DrawableIds.useAuxIndexBox);
		// The box stays disabled while the worker checks the file, and the dialog appears only
		// after that check.
		assertFalse(screen.findViewById(DrawableIds.useAuxIndexBox).isEnabled());
		await(() -> ShadowDialog.getLatestDialog() != null);

		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(app.core.StringRes2.auxIndexMessage), messageOf(confirm));
		assertEquals(screen.getString(app.core.StringRes2.auxIndexConfirm),
				confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(400);
		assertEquals("aux.json", AppGlobals.prefs.getString("auxIndex", null));
		assertTrue(AppGlobals.prefs.getBoolean("useAuxIndex", false));

		AlertDialog indexing = (AlertDialog) ShadowDialog.getLatestDialog();
		// The indexing dialog cannot be cancelled, and Back does not close the screen while the
		// index is rebuilt.
		assertFalse(shadowOf(indexing).isCancelable());
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
		await(() -> !indexing.isShowing());
		// The version 7 read from aux.json becomes the stored time of the auxiliary index.
		assertEquals(7, IndexDatabase.instance().getTime(AppGlobals.auxIndexBase));
		assertEquals(2, leave());
	}
}

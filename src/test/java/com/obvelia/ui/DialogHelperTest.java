/*
 * Robolectric tests of DialogHelper's prompts over a freshly built BaseActivity: the rate prompt,
 * the daily tips, moving recordings to the music folder and rolling back a failed move, the
 * offline notice, and the critical-failure report. Each test drives a DialogHelper call and reads
 * the outcome from ShadowDialog's latest or shown dialogs and from AppGlobals.prefs. Some state
 * outlives a single test, so tests that depend on it reset it first: DialogHelper's and AppClock's
 * static fields through reflection, and AppGlobals.notifiedOffline directly. messageOf is public
 * and static so that other test classes can read a dialog's text.
 */
package com.obvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.obvelia.streamer.StreamServiceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.AppGlobals;
import app.core.BaseActivity;
import app.core.StringRes2;
import app.core.data.AppClock;
import app.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {
	/**
	 * The activity that every dialog in these tests is shown over. It is rebuilt before each test.
	 */
	private BaseActivity activity;
	/**
	 * Counts runs of the callbacks handed to DialogHelper. JUnit makes a new instance for each
	 * test, so the count starts at zero every time.
	 */
	private final AtomicInteger afterRuns = new AtomicInteger();

	@Before
	public void setUp() {
		// The app-wide globals are initialised against Robolectric's application before the
		// activity is built.
		AppGlobals.init(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
	}

	@Test
	public void rateDialogComesAfterAMinuteOfUseAndLaterPutsItOff() throws Exception {
		// a new session: earlier tests leave the prompt's and the clock's state behind
		for (String f : new String[]{"rateDisabled", "rateShowing"}) {
			// Both fields are static, because they are set with a null target, and each is cleared
			// to false.
			java.lang.reflect.Field field = DialogHelper.class.getDeclaredField(f);
			field.setAccessible(true);
			field.set(null, false);
		}
		// Clearing AppClock's singleton makes the next getInstance call build a new clock.
		java.lang.reflect.Field clock = AppClock.class.getDeclaredField("instance");
		clock.setAccessible(true);
		clock.set(null, null);
		// With rateMS set to the clock's current time, the first call below shows nothing. A call
		// 61 looper-seconds later shows the prompt.
		AppGlobals.prefs.edit().putInt("rateMS", AppClock.getInstance().nowMs()).apply();
		DialogHelper.showRateDialog(activity);
		assertEquals(null, ShadowDialog.getLatestDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the app clock runs on
		DialogHelper.showRateDialog(activity);
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The neutral button puts the prompt off instead of answering it.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// This is the time still left before the prompt is due again. The assertion expects it in
		// (2,640,000, 2,700,000] ms, that is, up to 45 minutes but more than 44, which leaves room
		// for the 400 ms idled after the click.
		final int later = AppGlobals.prefs.getInt("rateMS", 0) - AppClock.getInstance().nowMs();
		assertTrue(later > 44 * 60000 && later <= 45 * 60000);
		DialogHelper.showRateDialog(activity);
		// The prompt is not yet due, so the latest dialog is still the one that was put off.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void tipShowsOncePerDayAndNotOnceDismissed() {
		DialogHelper.showNetworkTip(activity);
		final Dialog tip = ShadowDialog.getLatestDialog();
		// A second call on the same day shows no new dialog.
		DialogHelper.showNetworkTip(activity);
		assertSame(tip, ShadowDialog.getLatestDialog());
		// Zeroing the stored show time lets the tip show again right away.
		AppGlobals.prefs.edit().putLong("ntTipMs", 0).apply();
		DialogHelper.showNetworkTip(activity);
		final Dialog second = ShadowDialog.getLatestDialog();
		assertNotSame(tip, second);
		// After the tip under key "lpTip" is dismissed, showJumpTip adds no dialog.
		DialogHelper.dismissTip("lpTip");
		DialogHelper.showJumpTip(activity);
		assertSame(second, ShadowDialog.getLatestDialog());
	}

	@Test
	public void recordingsMoveToTheMusicFolder() throws Exception {
		// The music folder is a new temporary directory. The trailing slash is needed because file
		// paths are built by string concatenation.
		AppGlobals.musicDir = Files.createTempDirectory("music").toFile() + "/";
		FileUtils.writeText(AppGlobals.recordingsDir + "KJV_B40C005.wav", "audio", 1);
		final AppCompatCheckBox box = new AppCompatCheckBox(activity);
		box.setChecked(true);
		// A checked box with a null callback asks for confirmation first, and the positive button
		// starts the move.
		DialogHelper.toggleRecordings(box, null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The loop runs up to 300 rounds while the box stays enabled. Each round advances the main
		// looper by 10 ms and sleeps 10 ms of real time.
		for (int n = 0; n < 300 && box.isEnabled(); n++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		// After the move, the content is in the music folder, the old Recordings copy is gone,
		// recordingsDir points at the music folder, and "useMusic" is stored as true.
		assertEquals("audio", FileUtils.readText(AppGlobals.musicDir + "KJV_B40C005.wav"));
		assertFalse(new File(AppGlobals.baseDir + "Recordings/KJV_B40C005.wav").exists());
		assertEquals(AppGlobals.musicDir, AppGlobals.recordingsDir);
		assertTrue(AppGlobals.prefs.getBoolean("useMusic", false));
	}

	/** The message text of a shown dialog. */
	public static String messageOf(Dialog dialog) {
		// The text is read from the view with android.R.id.message. A dialog without that view
		// makes the getText call throw.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Clicks a button of the most recent dialog, then calls StreamServiceTest.idle(400) before
	 * returning.
	 */
	private static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		StreamServiceTest.idle(400);
	}

	@Test
	public void failedMoveOfRecordingsIsRolledBack() throws Exception {
		// Two recordings sit in the Recordings folder under baseDir, and each one is moved
		// separately.
		File first = new File(AppGlobals.baseDir + "Recordings/a_B40C005.mp3");
		File second = new File(AppGlobals.baseDir + "Recordings/b_B40C006.mp3");
		first.getParentFile().mkdirs();
		Files.write(first.toPath(), new byte[]{1});
		Files.write(second.toPath(), new byte[]{2});
		// A directory holding a file now occupies the path where the second recording would land,
		// so moving that recording fails after the first has moved.
		File blocker = new File(AppGlobals.musicDir + "b_B40C006.mp3/kept");   // a folder where the second file would go
		blocker.getParentFile().mkdirs();
		Files.write(blocker.toPath(), new byte[]{3});
		// The current recordings folder is kept, so the test can check that it is unchanged after
		// the rollback.
		String recordingsDir = AppGlobals.recordingsDir;
		AppCompatCheckBox box = new AppCompatCheckBox(activity);
		box.setChecked(true);

		DialogHelper.toggleRecordings(box, afterRuns::incrementAndGet);
		press(DialogInterface.BUTTON_POSITIVE);
		// After the confirmation, the latest dialog is the progress dialog. Its message turns into
		// move_failed.
		AlertDialog wait = (AlertDialog) ShadowDialog.getLatestDialog();
		SettingsActivityTest.await(() -> messageOf(wait).equals(activity.getString(StringRes2.move_failed)));
		SettingsActivityTest.await(() -> afterRuns.get() == 1);
		// After the rollback, both originals are back, nothing is left in the music folder, the
		// box is unchecked and enabled again, and neither the folder nor "useMusic" has changed.
		assertTrue(first.exists());
		assertTrue(second.exists());
		assertFalse(new File(AppGlobals.musicDir + "a_B40C005.mp3").exists());
		assertFalse(box.isChecked());
		assertTrue(box.isEnabled());
		assertEquals(recordingsDir, AppGlobals.recordingsDir);
		assertFalse(AppGlobals.prefs.getBoolean("useMusic", false));
	}

	@Test
	public void offlineNoticeShowsOnceAndOffersMobileDataWhenOnlyWiFiIsAllowed() {
		// The static flag records that the notice was shown, so it must be cleared for this test.
		AppGlobals.notifiedOffline = false;
		DialogHelper.notifyOffline(false, afterRuns::incrementAndGet);
		assertEquals(activity.getString(StringRes2.offline), messageOf((AlertDialog) ShadowDialog.getLatestDialog()));
		DialogHelper.notifyOffline(false, afterRuns::incrementAndGet);
		// The repeated call with false shows no second notice.
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		AppGlobals.prefs.edit().putBoolean("onlyWiFi", true).apply();
		// With "onlyWiFi" stored as true, a call with true shows a second notice even though one
		// has already been shown.
		DialogHelper.notifyOffline(true, afterRuns::incrementAndGet);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(AppGlobals.prefs.getBoolean("onlyWiFi", true));
		// The first notice was never answered, so this count of 1 comes from the positive press
		// alone. That press also cleared "onlyWiFi".
		assertEquals(1, afterRuns.get());
	}

	@Test
	public void tipShowsAtMostThreeTimesADayApart() {
		// There are five attempts, and after each one the stored show time is moved back by
		// 86,400,000 ms (one day). Only three tips are shown, and the "ntTip" counter stops at 3.
		for (int day = 0; day < 5; day++) {
			DialogHelper.showNetworkTip(activity);
			long shown = AppGlobals.prefs.getLong("ntTipMs", 0);
			AppGlobals.prefs.edit().putLong("ntTipMs", shown - 86400000L).apply();
		}
		assertEquals(3, ShadowDialog.getShownDialogs().size());
		assertEquals(3, AppGlobals.prefs.getInt("ntTip", 0));
	}

	@Test
	public void criticalFailureShowsADialogOrItsOwnScreen() {
		// While an activity is current, the failure appears as a dialog over it.
		DialogHelper.reportFailure(33, StringRes2.itemNotFound);
		StreamServiceTest.idle(10);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.setOnDismissListener(null);   // its dismissal ends the process
		// The global flag is set as soon as a failure is reported.
		assertTrue(AppGlobals.criticalFailure);
		assertEquals(activity.getString(StringRes2.itemNotFound), messageOf(dialog));

		AppGlobals.shutdown();   // no screen is current
		// With no current screen, the same kind of report starts CriticalFailActivity. Its errSrc
		// extra is the formatted source with the code, 34, then ": " and the error title, and its
		// errMsg extra is the message text.
		DialogHelper.reportFailure(34, StringRes2.bookNotAvailable);
		StreamServiceTest.idle(10);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CriticalFailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(activity.getString(StringRes2.error_source, 34) + ": " + activity.getString(StringRes2.error_title),
				started.getStringExtra("errSrc"));
		assertEquals(activity.getString(StringRes2.bookNotAvailable), started.getStringExtra("errMsg"));
	}
}

package com.obvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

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

import app.core.AppGlobals;
import app.core.BaseActivity;
import app.core.data.AppClock;
import app.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {
	private BaseActivity activity;

	@Before
	public void setUp() {
		AppGlobals.init(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
	}

	@Test
	public void rateDialogComesAfterAMinuteOfUseAndLaterPutsItOff() throws Exception {
		// a new session: earlier tests leave the prompt's and the clock's state behind
		for (String f : new String[]{"rateDisabled", "rateShowing"}) {
			java.lang.reflect.Field field = DialogHelper.class.getDeclaredField(f);
			field.setAccessible(true);
			field.set(null, false);
		}
		java.lang.reflect.Field clock = AppClock.class.getDeclaredField("instance");
		clock.setAccessible(true);
		clock.set(null, null);
		AppGlobals.prefs.edit().putInt("rateMS", AppClock.getInstance().nowMs()).apply();
		DialogHelper.showRateDialog(activity);
		assertEquals(null, ShadowDialog.getLatestDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the app clock runs on
		DialogHelper.showRateDialog(activity);
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		final int later = AppGlobals.prefs.getInt("rateMS", 0) - AppClock.getInstance().nowMs();
		assertTrue(later > 44 * 60000 && later <= 45 * 60000);
		DialogHelper.showRateDialog(activity);
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void tipShowsOncePerDayAndNotOnceDismissed() {
		DialogHelper.showNetworkTip(activity);
		final Dialog tip = ShadowDialog.getLatestDialog();
		DialogHelper.showNetworkTip(activity);
		assertSame(tip, ShadowDialog.getLatestDialog());
		AppGlobals.prefs.edit().putLong("ntTipMs", 0).apply();
		DialogHelper.showNetworkTip(activity);
		final Dialog second = ShadowDialog.getLatestDialog();
		assertNotSame(tip, second);
		DialogHelper.dismissTip("lpTip");
		DialogHelper.showJumpTip(activity);
		assertSame(second, ShadowDialog.getLatestDialog());
	}

	@Test
	public void recordingsMoveToTheMusicFolder() throws Exception {
		AppGlobals.musicDir = Files.createTempDirectory("music").toFile() + "/";
		FileUtils.writeText(AppGlobals.recordingsDir + "KJV_B40C005.wav", "audio", 1);
		final AppCompatCheckBox box = new AppCompatCheckBox(activity);
		box.setChecked(true);
		DialogHelper.toggleRecordings(box, null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int n = 0; n < 300 && box.isEnabled(); n++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertEquals("audio", FileUtils.readText(AppGlobals.musicDir + "KJV_B40C005.wav"));
		assertFalse(new File(AppGlobals.baseDir + "Recordings/KJV_B40C005.wav").exists());
		assertEquals(AppGlobals.musicDir, AppGlobals.recordingsDir);
		assertTrue(AppGlobals.prefs.getBoolean("useMusic", false));
	}
}

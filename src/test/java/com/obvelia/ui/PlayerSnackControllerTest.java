/*
 * Robolectric tests of the snack-bar controller that reports playback state. The first test drives
 * a PlaybackController, wired to a PlayerSnackController, through three steps in order: the rate
 * prompt, a download message, then a failure message. The second test calls the controller's
 * callbacks directly and checks which stop it still claims. Both tests start a sample server with
 * StreamServiceTest.installSample and close it in a finally block.
 */
package com.obvelia.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvelia.streamer.PlaybackController;
import com.obvelia.streamer.StreamRegistry;
import com.obvelia.streamer.StreamService;
import com.obvelia.streamer.StreamServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import app.core.AppGlobals;
import app.core.StandInServer;
import app.core.BaseActivity;
import app.core.data.AppClock;
import app.util.VerseRef;

@RunWith(RobolectricTestRunner.class)
public class PlayerSnackControllerTest {

	/**
	 * Walks the view tree depth first and joins the text of each shown TextView with a '|' after
	 * it. Assertions can then look for labels that sit side by side, such as "Playback
	 * failed|Help|". A TextView inside a hidden group reports isShown false, so it is left out.
	 */
	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	@Test
	public void showsTheRatePromptTheDownloadAndTheFailureWithItsManualPlayAction() throws Exception {
		StandInServer server = StreamServiceTest.installSample();
		try {
			// The URL of the B43.1 track under KJV on the content host; the provider below
			// compares each source with it to pick the failing one.
			DataSource failing = DataSource.toDataSource(
					System.getProperty("content.host") + "KJV/" + StreamRegistry.audioOf(new VerseRef("B43.1")));
			// Every track gets a 1000 ms duration and a preparation delay of 10. Only the failing
			// source also schedules an error 500 ms into playback.
			ShadowMediaPlayer.setMediaInfoProvider(source -> {
				ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 10);
				if (source.equals(failing)) info.scheduleErrorAtOffset(500, 1, 0);
				return info;
			});
			AppGlobals.reportFailures = true;
			AppGlobals.prefs.edit().putBoolean("manPlay", false).apply();
			BaseActivity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
			AppGlobals.mainActivityClass = BaseActivity.class;
			// AppClock is obtained before the system clock moves, so the 61-second advance falls
			// after its creation.
			AppClock.getInstance();
			ShadowSystemClock.advanceBy(Duration.ofSeconds(61)); // the rate prompt waits for a minute of the app's time
			Robolectric.buildService(StreamService.class).create();
			// The snack controller is handed to the player, so playback callbacks reach the bar
			// inside this activity's window.
			PlaybackController player = new PlaybackController(screen, new PlayerSnackController(screen, true));
			View root = screen.getWindow().getDecorView();

			player.play(new VerseRef("B1.2").setContinuous(true), false, 0); // not in the active playlist
			// Idling 1100 ms runs past the 1000 ms track, so playback ends and the rate dialog
			// appears. It is dismissed so it does not cover the bar checked next.
			StreamServiceTest.idle(1100);
			Dialog rate = ShadowDialog.getLatestDialog();
			assertTrue(rate != null && rate.isShowing());
			rate.dismiss();

			player.play(new VerseRef("B43.1").setContinuous(true), false, 0);
			// At 100 ms the failing track has not reached its 500 ms error, so the bar still shows
			// the download. After another 500 ms (600 in all) the error has fired, and the failure
			// text shows with its Help action after it.
			StreamServiceTest.idle(100);
			assertTrue(texts(root), texts(root).contains("Downloading John 1"));
			StreamServiceTest.idle(500);
			assertTrue(texts(root), texts(root).contains("Playback failed|Help|"));
		} finally {
			// Stops the service, cancels registry work and closes the server even when an
			// assertion fails, so later tests do not inherit playback or downloads.
			StreamService.stopAll();
			StreamRegistry.cancelAll();
			server.close();
		}
	}

	@Test
	public void anotherTrackFinishingLeavesTheDownloadItsOwnStop() throws Exception {
		StandInServer server = StreamServiceTest.installSample();
		try {
			BaseActivity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
			PlayerSnackController snack = new PlayerSnackController(screen, true);
			VerseRef downloading = new VerseRef("B43.1");
			snack.onDownloadStarted(StreamRegistry.audioOf(downloading), downloading);
			// A different verse finishing must not clear the download. The first stop of that
			// download returns true; the second returns false because the bar no longer shows it.
			snack.onFinished(new VerseRef("B1.1"));
			assertTrue(snack.onStopped(downloading, false)); // still the download the bar shows
			assertFalse(snack.onStopped(downloading, false));
		} finally {
			server.close();
		}
	}
}

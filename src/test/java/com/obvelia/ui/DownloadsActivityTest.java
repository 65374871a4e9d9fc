/*
 * Robolectric tests of book downloads through StreamRegistry against the StandInServer returned by
 * StreamServiceTest.installSample, and of how DownloadsActivity shows them. Each test closes the
 * server in a finally block. Tests that need to see the queue before any file arrives first hold
 * the worker with setStreaming(false), then resume it or cancel everything. Waits poll isBusy up
 * to 500 times at 10 ms, which is about five seconds of real time.
 */
package com.obvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvelia.streamer.StreamRegistry;
import com.obvelia.streamer.StreamServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppGlobals;
import app.core.DrawableIds;
import app.core.StandInServer;
import app.core.StringRes2;
import app.util.VerseRef;

@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {

	@Test
	public void bookDownloadShowsProgressThenLandsInTheDataDirectory() throws Exception {
		StandInServer server = StreamServiceTest.installSample();
		try {
			StreamRegistry.setStreaming(false); // the worker waits before its first file
			StreamRegistry.downloadBook("B1", null);
			DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
			ProgressBar bar = screen.findViewById(DrawableIds.downloadProgress);
			// Book "B1" queues two files, so the bar's maximum is 2. Nothing has arrived while the
			// worker is held.
			assertEquals(2, bar.getMax());
			assertEquals(0, bar.getProgress());

			StreamRegistry.resume();
			// Real time is given to the worker until it is idle. The main looper is then run so
			// that the screen picks up the final progress.
			for (int i = 0; i < 500 && StreamRegistry.isBusy(); i++) Thread.sleep(10);
			StreamServiceTest.idle(10);
			assertEquals(2, bar.getProgress());
			// Once the queue is done, the cancel row is hidden and the screen finishes on its own.
			assertEquals(View.GONE, screen.findViewById(DrawableIds.downloadsCancelRow).getVisibility());
			assertTrue(screen.isFinishing());
			assertTrue(StreamRegistry.isDownloaded(new VerseRef("B1.1")));
			assertTrue(StreamRegistry.isDownloaded(new VerseRef("B1.2")));
		} finally {
			server.close();
		}
	}

	@Test
	public void cancelAllDropsTheQueueAndStopsTheWorker() throws Exception {
		StandInServer server = StreamServiceTest.installSample();
		try {
			StreamRegistry.setStreaming(false);
			StreamRegistry.downloadBook("B1", null);
			// PlaybackProgress.total counts the queued files: 2 for the book, then 0 after
			// cancelAll.
			assertEquals(2, new StreamRegistry.PlaybackProgress().total);
			StreamRegistry.cancelAll();
			assertFalse(StreamRegistry.isBusy());
			assertEquals(0, new StreamRegistry.PlaybackProgress().total);
			assertFalse(StreamRegistry.isDownloaded(new VerseRef("B1.1")));
		} finally {
			server.close();
		}
	}

	@Test
	public void downloadsQueuedOfflineStartWhenTheConnectionReturns() throws Exception {
		StandInServer server = StreamServiceTest.installSample();
		ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// The active network is kept so the finally block can restore it. Setting it to null makes
		// the device look offline.
		NetworkInfo wifi = manager.getActiveNetworkInfo();
		ShadowConnectivityManager network = shadowOf(manager);
		try {
			network.setActiveNetworkInfo(null);
			StreamRegistry.downloadBook("B1", null);
			// The download is queued while offline, and the worker is expected to stop being busy
			// without fetching anything.
			for (int i = 0; i < 500 && StreamRegistry.isBusy(); i++) Thread.sleep(10);
			DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
			TextView status = screen.findViewById(DrawableIds.downloadStatus);
			String offline = screen.getString(StringRes2.noConnection);
			assertEquals(offline, status.getText().toString());

			network.setActiveNetworkInfo(wifi);
			// The connectivity broadcast is what lets the queued download start once WiFi is back.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			StreamServiceTest.idle(10);
			for (int i = 0; i < 500 && StreamRegistry.isBusy(); i++) Thread.sleep(10);
			StreamServiceTest.idle(10);
			assertTrue(StreamRegistry.isDownloaded(new VerseRef("B1.2")));
			// Once the file has arrived, the status line no longer shows the offline text.
			assertNotEquals(offline, status.getText().toString());
		} finally {
			// The network is restored even when an assertion fails.
			network.setActiveNetworkInfo(wifi);
			server.close();
		}
	}

	@Test
	public void storageToggleResumedAfterThePermissionKeepsTheScreenUntilAnswered() throws Exception {
		StandInServer server = StreamServiceTest.installSample();
		try {
			java.io.File recording = new java.io.File(AppGlobals.recordingsDir, "Gen_B01C001.mp3");
			recording.getParentFile().mkdirs();
			// An existing recording makes the storage toggle ask before moving files.
			recording.createNewFile(); // a recording to move: the toggle asks first
			StreamRegistry.setStreaming(false);
			StreamRegistry.downloadBook("B1", null);
			org.robolectric.android.controller.ActivityController<DownloadsActivity> controller =
					Robolectric.buildActivity(DownloadsActivity.class).setup();
			DownloadsActivity screen = controller.get();
			// Pausing and resuming the screen around an empty permission result reproduces the
			// system's permission request.
			controller.pause(); // under the system's permission request
			screen.onRequestPermissionsResult(0, new String[0], new int[0]);
			controller.resume();
			StreamRegistry.cancelAll(); // the downloads end while the question is open
			StreamServiceTest.idle(10);
			// The downloads ended while the question was still open, so the screen stays until the
			// question is answered.
			assertFalse(screen.isFinishing());
			ShadowDialog.getLatestDialog().cancel();
			StreamServiceTest.idle(10);
			// Cancelling the question lets the screen finish.
			assertTrue(screen.isFinishing());
		} finally {
			server.close();
		}
	}
}

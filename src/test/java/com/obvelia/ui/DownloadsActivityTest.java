package com.obvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import com.obvelia.streamer.StreamRegistry;
import com.obvelia.streamer.StreamServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.DrawableIds;
import app.core.StandInServer;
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
			assertEquals(2, bar.getMax());
			assertEquals(0, bar.getProgress());

			StreamRegistry.resume();
			for (int i = 0; i < 500 && StreamRegistry.isBusy(); i++) Thread.sleep(10);
			StreamServiceTest.idle(10);
			assertEquals(2, bar.getProgress());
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
			assertEquals(2, new StreamRegistry.PlaybackProgress().total);
			StreamRegistry.cancelAll();
			assertFalse(StreamRegistry.isBusy());
			assertEquals(0, new StreamRegistry.PlaybackProgress().total);
			assertFalse(StreamRegistry.isDownloaded(new VerseRef("B1.1")));
		} finally {
			StreamRegistry.resume();
			server.close();
		}
	}
}

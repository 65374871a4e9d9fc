/*
 * Robolectric tests of the audio player over the KJV sample. installSample serves stubs/content
 * through a StandInServer, installs KJV's menu and makes every media source report 1000 ms of
 * audio. setUp downloads Genesis 1 and 2 to local files, leaving John 1 to stream, builds a
 * three-chapter playlist, and creates the StreamService and a PlaybackController tied to a screen.
 * Tests play through the controller, advance the main looper's clock to pass track ends and ticks,
 * and check the service's static state, the notification, recorded progress and the listener calls
 * collected in events. tearDown releases the controller before stopping the service and downloads,
 * then closes the server.
 */
package com.obvelia.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.AppGlobals;
import app.core.BaseActivity;
import app.core.IndexManager;
import app.core.LibraryManager;
import app.core.LibraryUtils;
import app.core.StandInServer;
import app.core.books.BookRepository;
import app.core.data.ProgressStore;
import app.util.DataStore;
import app.util.FileUtils;
import app.util.VerseRef;
import com.obvelia.ui.HistoryActivity;
import com.obvelia.ui.MainActivity;
import com.obvelia.ui.PlayListsActivity;

/** The player over the sample translation KJV (Genesis 1-2, John 1), served by a stand-in host. */
@RunWith(RobolectricTestRunner.class)
public class StreamServiceTest {
	static final File CONTENT = new File("stubs/content");
	StandInServer server;
	StreamService service;
	PlaybackController controller;
	/**
	 * Each listener callback appends one line here; tests compare its toString with the expected
	 * calls in order.
	 */
	final List<String> events = new ArrayList<>();

	final StreamService.Listener handler = new StreamService.Listener() {
		@Override public void onFailed(VerseRef vrl, StreamEvent event) { events.add("failed " + vrl); }
		@Override public void onNothingToPlay(VerseRef vrl) { events.add("nothing after " + vrl); }
		// Returns true to accept the offer; the test only records which chapter was offered.
		@Override public boolean startPlayback(VerseRef vrl, boolean clicked) { events.add("offered " + vrl); return true; }
	};

	/** Serves stubs/content on a loopback port and installs KJV (its menu), the content host set to it. */
	public static StandInServer installSample() throws Exception {
		StandInServer server = new StandInServer(CONTENT);
		AppGlobals.init(RuntimeEnvironment.getApplication());
		DataStore.getInstance().setHosts(new JSONArray());
		// The index is read through the host just set, so the server must already be running.
		IndexManager.refreshIndex(true, null);
		AppGlobals.selectedTrs = LibraryUtils.findIndex("KJV");
		AppGlobals.curTrs = "KJV";
		// Unzips KJV's menu into the selected translation's folder, which BookRepository reloads
		// from next.
		FileUtils.unzip(new File(CONTENT, "KJV/menu.zip").getAbsolutePath(), LibraryUtils.dirFor(AppGlobals.selectedTrs),
				false, true, null); // its one entry: menu.xml
		BookRepository.reload();
		// Robolectric's MediaInfo(duration, preparationDelay): each source lasts 1000 ms and
		// prepares after 10 ms of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
		return server;
	}

	public static void download(String ref) throws IOException {
		VerseRef chapter = new VerseRef(ref);
		// The local path the player checks first; copying the audio there makes the chapter count
		// as downloaded.
		File f = StreamRegistry.localFile(chapter);
		f.getParentFile().mkdirs();
		Files.copy(new File(CONTENT, "KJV/" + StreamRegistry.audioOf(chapter)).toPath(), f.toPath());
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	@Before
	public void setUp() throws Exception {
		server = installSample();
		// Only Genesis 1 and 2 are saved locally; John 1 (B43.1) must stream.
		download("B1.1");
		download("B1.2");
		AppGlobals.mainActivityClass = BaseActivity.class;
		LibraryManager list = new LibraryManager("test");
		// Playlist order B1.1, B1.2, B43.1, the order next, previous and track ends follow.
		for (String ref : new String[]{"B1.1", "B1.2", "B43.1"}) list.add(new VerseRef(ref));
		LibraryManager.setActive(list);
		// Repeat off, so the last track ends playback; one test turns it on.
		LibraryManager.setRepeat(false);
		service = Robolectric.buildService(StreamService.class).create().get();
		controller = new PlaybackController(Robolectric.buildActivity(BaseActivity.class).setup().get(), handler);
	}

	@After
	public void tearDown() {
		// The controller is released first, then playback, downloads, the service and finally the
		// server they may still use.
		controller.release();
		StreamService.stopAll();
		StreamRegistry.cancelAll();
		service.onDestroy();
		server.close();
	}

	@Test
	public void playsDownloadedChapterWithNotificationPausesAndMovesAlongThePlaylist() {
		controller.play(new VerseRef("B1.1"), false, 100);
		// 200 ms runs past the 10 ms preparation, so playback has started.
		idle(200);
		assertEquals(StreamService.PLAYING, controller.getState());
		assertEquals(new VerseRef("B1.1"), StreamService.getPlaying());
		// The service was started in the foreground with this notification.
		Notification shown = shadowOf(service).getLastForegroundNotification();
		assertNotNull(shown.extras.get(Notification.EXTRA_MEDIA_SESSION)); // tied to the media session
		assertTrue(AudioNotifier.isShowing);

		controller.pause();
		assertEquals(StreamService.PAUSED, StreamService.getState());
		controller.resume();
		assertEquals(StreamService.PLAYING, StreamService.getState());

		assertTrue(controller.next());
		idle(50);
		assertEquals(new VerseRef("B1.2"), StreamService.getPlaying());
		assertEquals(StreamService.PLAYING, StreamService.getState());
		// Back from B1.2 to B1.1.
		assertTrue(controller.previous());
		idle(50);
		assertEquals(new VerseRef("B1.1"), StreamService.getPlaying());
		// B1.1 is the first item, so there is nothing before it.
		assertFalse(controller.previous());
	}

	@Test
	public void chapterNotDownloadedStreamsFromTheContentHost() throws InterruptedException {
		controller.play(new VerseRef("B43.1"), false, 0);
		idle(50);
		assertEquals(StreamService.PLAYING, StreamService.getState());
		// Expected stream address: the content host property, the translation folder and the
		// chapter's audio file name.
		String url = System.getProperty("content.host") + "KJV/" + StreamRegistry.audioOf(new VerseRef("B43.1"));
		assertEquals(DataSource.toDataSource(url), shadowOf(service.player).getDataSource());
		// Up to 500 rounds of 10 ms looper time and 10 ms real sleep while the save runs.
		for (int i = 0; i < 500 && StreamRegistry.isBusy(); i++) { // the download runs on its own thread
			idle(10);
			Thread.sleep(10);
		}
		assertTrue(StreamRegistry.isDownloaded(new VerseRef("B43.1"))); // saved for the next time
	}

	@Test
	public void trackEndsMoveAlongThePlaylistUntilItsEndUnlessRepeatIsOn() {
		// 1100 ms passes B1.1's 1000 ms end; since it is not continuous, the handler is only
		// offered B1.2.
		controller.play(new VerseRef("B1.1"), false, 0); // not continuous: the next is offered, not played
		idle(1100);
		assertEquals(StreamService.STOPPED, StreamService.getState());
		assertEquals("[offered B1.2]", events.toString());
		events.clear();

		controller.play(new VerseRef("B1.2").setContinuous(true), false, 0);
		// B1.2 ends after 1000 ms and B43.1 starts, within the 1200 ms.
		idle(1200); // B1.2 ends, B43.1 follows
		assertEquals(new VerseRef("B43.1"), StreamService.getPlaying());
		idle(1100); // the last track ends
		assertEquals(StreamService.STOPPED, StreamService.getState());
		assertNull(StreamService.getPlaying());
		// B43.1 is last in the playlist, so playback stops and nothing follows.
		assertEquals("[nothing after B43.1]", events.toString());

		LibraryManager.setRepeat(true);
		controller.play(new VerseRef("B43.1").setContinuous(true), false, 0);
		idle(1200);
		// With repeat on, the end of B43.1 wraps to B1.1.
		assertEquals(new VerseRef("B1.1"), StreamService.getPlaying());
		assertEquals(StreamService.PLAYING, StreamService.getState());
	}

	@Test
	public void progressIsRecordedAsItPlaysOnPauseAndAtTheEndAndPlaybackResumesThere() {
		// 5000 ms of audio here, so progress fractions can be read mid-track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
		ProgressStore progress = ProgressStore.getInstance();
		VerseRef ref = new VerseRef("B1.2");
		controller.play(ref, false, 0);
		idle(2100); // the ticker recorded about 2 s of 5
		// About 2000 ms of 5000 gives 0.4, allowing 0.05 for tick timing.
		assertEquals(0.4f, progress.getProgress(ref), 0.05f);
		idle(400);
		controller.pause();
		// 2100 + 400 ms of looper time puts the saved position near 2500 ms.
		assertEquals(2500, progress.getPosition(ref), 50);

		StreamService.setSkipIntro(true); // the position left wins over skipping the intro
		VerseRef resumed = ref.clone();
		resumed.setStartPosition(progress.getPosition(ref));
		controller.play(resumed, false, 0);
		idle(20);
		// Playback resumes near 2500 ms despite skipIntro being set.
		assertEquals(2500, service.player.getCurrentPosition(), 50);
		idle(3000);
		// The remaining 2500 ms end within 3000, so progress becomes exactly 1.
		assertEquals(1f, progress.getProgress(ref), 0f); // done
	}

	@Test
	public void withShuffleOnNextPreviousAndTrackEndFollowThePlaylistsOrder() {
		LibraryManager.setShuffle(true);
		// Shuffled order: B1.2 first, then B1.1, then B43.1.
		LibraryManager.getActive().resetOrder(new int[]{1, 0, 2}); // B1.2, B1.1, B43.1
		controller.play(new VerseRef("B1.2"), false, 0);
		idle(50);
		// B1.2 is first in the shuffled order, so there is no previous track.
		assertFalse(controller.previous());
		assertTrue(controller.next());
		// next played B1.1; its end offers the following item in the shuffled order.
		idle(1100); // B1.1 ends: B43.1 is offered
		assertEquals(new VerseRef("B1.1"), StreamService.getLastPlayed());
		assertEquals("[offered B43.1]", events.toString());
	}

	@Test
	public void failedSourceIsReportedAsFailure() throws Exception {
		File f = StreamRegistry.localFile(new VerseRef("B1.1"));
		// Opening B1.1's local file now throws, so play reports onFailed and does not start
		// playback.
		ShadowMediaPlayer.addException(DataSource.toDataSource(f.getPath()), new IOException("unreadable"));
		controller.play(new VerseRef("B1.1"), false, 0);
		idle(50);
		assertEquals("[failed B1.1]", events.toString());
		assertEquals(StreamService.STOPPED, StreamService.getState());
	}

	@Test
	public void destroyedScreensLeaveTheServiceAsTheyFoundIt() {
		// A copy of the listeners, compared after each screen has run through its full lifecycle.
		List<StreamService.Listener> before = new ArrayList<>(StreamService.listeners());
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		Robolectric.buildActivity(HistoryActivity.class, new Intent()).setup().pause().stop().destroy();
		Robolectric.buildActivity(PlayListsActivity.class, new Intent()).setup().pause().stop().destroy();
		assertEquals(before, StreamService.listeners());
	}
}

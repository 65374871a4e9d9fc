/*
 * Runs translation install and download against a StandInServer serving stubs/content. setUp loads
 * the translations from that tree's index.json, and install repeats the translations screen's
 * steps. The tests then check the unpacked text, the BookRepository built from the menu, a menu
 * outside the schema, and downloads that must fail on a missing file or when Wi-Fi is required.
 * The server sets content.host on start and clears it on close, so tearDown must run after each
 * test.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import app.core.books.BookDetail;
import app.core.books.BookRepository;
import app.util.DataStore;
import app.util.FileUtils;
import app.util.UrlBuilder;
import app.util.VerseRef;

@RunWith(RobolectricTestRunner.class)
public class LibraryUtilsTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		AppGlobals.init(RuntimeEnvironment.getApplication());
		// Started before any fetch, so downloads go to its port.
		server = new StandInServer(new File("stubs/content"));
		LibraryUtils.getInstance().loadFromJson(
				FileUtils.readJson(new File("stubs/content/index.json").getAbsolutePath()).getJSONObject("trs"));
		DataStore.getInstance().setHosts(new JSONArray());
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** What the translations screen does to open a translation, then waits for its text. */
	private static int install(String key) throws Exception {
		// Maps the key to the index that the other helpers take.
		final int i = LibraryUtils.findIndex(key);
		final String dir = LibraryUtils.dirFor(i);
		DataStore.downloader().fetch(dir + "disclaimer.html", "disclaimer.html", UrlBuilder.urlFor(i), 0);
		DataStore.downloader().fetch(dir + "menu.zip", "menu.zip", UrlBuilder.urlFor(i), 0);
		FileUtils.unzip(dir + "menu.zip", null, true, true, null);
		// menuVrs records the index's menu version next to the unpacked menu.
		FileUtils.writeText(dir + "menuVrs", String.valueOf(LibraryUtils.getInstance().menuVersion(i)), 1);
		final AtomicBoolean loaded = new AtomicBoolean();
		// selectTrs reports completion through the main looper, so the loop idles it up to 500
		// times with 10 ms sleeps (about five seconds) until the callback has run.
		LibraryUtils.getInstance().selectTrs(i, () -> loaded.set(true));
		for (int n = 0; !loaded.get() && n < 500; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(loaded.get());
		return i;
	}

	@Test
	public void translationMenuDisclaimerTextAndAudioDownload() throws Exception {
		final int i = install("KJV");
		final String dir = LibraryUtils.dirFor(i);
		assertTrue(LibraryUtils.isInstalled(i));
		assertEquals(i, AppGlobals.selectedTrs);
		// Selecting stores the key under curTRS; the text archive is unpacked into html/ and then
		// removed, and jsonVrs reads 1.
		assertEquals("KJV", AppGlobals.prefs.getString("curTRS", null));
		assertTrue(FileUtils.readText(dir + "disclaimer.html").contains("King James"));
		assertTrue(FileUtils.readText(dir + "html/B43.1.html").contains("the Word was God"));
		assertEquals("1", FileUtils.readText(dir + "jsonVrs"));
		assertFalse(FileUtils.exists(dir + "html.zip"));

		final BookDetail john = BookRepository.findBook("B43");
		// John only counts as downloaded once its chapter audio is present, so it is false until
		// that file is fetched.
		assertFalse(john.isDownloaded());
		final String audio = john.getChapters().get(0).getAudio();
		DataStore.downloader().fetch(dir + audio, audio, UrlBuilder.urlFor(i), 0);
		// The local file must have the same byte count as the served one.
		assertEquals(new File("stubs/content/KJV/" + audio).length(), FileUtils.sizeOf(dir + audio, null));
		assertTrue(john.isDownloaded());
		assertEquals(1, LibraryUtils.getInstance().installedCount());
	}

	@Test
	public void bookRepositoryListsTheBooksAndChapters() throws Exception {
		install("KJV");
		// KJV's menu has Genesis alone in OT and John alone in NT; Genesis has two chapters, the
		// second with three verses.
		assertEquals(Arrays.asList("Genesis"), BookRepository.findBook("OT").getNames());
		assertEquals(Arrays.asList("B43"), BookRepository.findBook("NT").getIds());
		final BookDetail genesis = BookRepository.findBook("B1");
		assertEquals(Arrays.asList("B1.1", "B1.2"), genesis.getIds());
		assertEquals(3, genesis.getChapters().get(1).getVerseCount());
		assertEquals("B43", BookRepository.getBooks().get(1).id);
		assertEquals(1, BookRepository.getFirstBookNumber());
		assertEquals("John 1:2-3", BookRepository.getTitle(new VerseRef("B43.1.2-3"), true));
		assertEquals(2, BookRepository.getChapters(1, null).size());

		// Installing WEB changes the selection; its menu has no OT, so the first book becomes 40
		// and the translation counts as NT-only.
		install("WEB");
		assertNull(BookRepository.findBook("OT"));
		assertEquals(40, BookRepository.getFirstBookNumber());
		assertTrue(LibraryUtils.isNtOnly());
	}

	@Test
	public void menuNotMatchingTheSchemaGivesNoBooks() throws Exception {
		final int i = install("KJV");
		// The book id here is a name, not a B-number, and the menu has no version, so after reload
		// no book is available and none is found by that name.
		FileUtils.writeText(LibraryUtils.dirFor(i) + "menu.xml",
				"<menu><testament id=\"NT\" title=\"NT\"><book id=\"John\" title=\"John\">"
						+ "<chapter n=\"1\" verses=\"3\"/></book></testament></menu>", 1);
		BookRepository.reload();
		assertFalse(BookRepository.getInstance().isAvailable());
		assertNull(BookRepository.findBook("John"));
	}

	@Test
	public void downloadsFailOnMissingFilesAndOnMobileDataWithWifiOnly() throws Exception {
		try {
			// StandInServer answers 404 for a file it lacks, and fetch turns that into an
			// IOException.
			DataStore.downloader().fetch("x", "missing.html", UrlBuilder.urlFor(0), 0);
			fail();
		} catch (IOException expected) {
		}
		final ConnectivityManager cm = (ConnectivityManager)
				RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected mobile network counts as online until onlyWiFi is set.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		final boolean[] changes = new boolean[2];
		// changes[0] records a report of going offline, changes[1] one of going online.
		DataStore.addListener(online -> changes[online ? 1 : 0] = true);
		assertTrue(DataStore.isOnline());
		AppGlobals.prefs.edit().putBoolean("onlyWiFi", true).apply();
		assertFalse(DataStore.isOnline());
		assertTrue(changes[0]);
		try {
			DataStore.downloader().fetch("d.html", "disclaimer.html", UrlBuilder.urlFor(0), 0);
			fail();
		} catch (IOException expected) {
			// The refused fetch leaves no d.html behind.
			assertFalse(FileUtils.exists("d.html"));
		}
	}
}

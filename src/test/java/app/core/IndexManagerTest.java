/*
 * Robolectric tests of IndexManager.refreshIndex. A first run installs the embedded index (version
 * 7) and then a newer one from a server. A missing, older or unparsable local index falls back to
 * the embedded one, and an older served index is refused. Each test inits AppGlobals and points
 * content.host at a closed local port, then clears it afterwards.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.core.data.IndexDatabase;
import app.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class IndexManagerTest {
	/**
	 * Time the index database is expected to record for the embedded index, checked exactly in two
	 * tests.
	 */
	private static final long EMBEDDED_TIME = 1735689600000L;

	@Before
	public void setUp() {
		AppGlobals.init(RuntimeEnvironment.getApplication());
		System.setProperty("content.host", "http://127.0.0.1:1/"); // no server: downloads fail
	}

	@After
	public void tearDown() {
		System.clearProperty("content.host");
	}

	private static int installedVersion() throws Exception {
		return FileUtils.readJson("index.json").getInt("version");
	}

	@Test
	public void firstRunInstallsTheEmbeddedIndexThenTheNewerWebOne() throws Exception {
		try (StandInServer server = new StandInServer(new File("stubs/content"))) {
			assertFalse(IndexManager.refreshIndex(false, null));
			assertEquals(8, installedVersion());
			// Compared in whole seconds, so sub-second differences between the file time and the
			// stored time do not matter.
			assertEquals(new File("stubs/content/index.json").lastModified() / 1000,
					IndexDatabase.instance().getTime("index.json") / 1000);
			assertEquals("WEB", LibraryUtils.nameOf(1));
			assertTrue(LibraryUtils.isNtOnlyAt(1));
			assertFalse(FileUtils.exists("new_index.json"));
		}
	}

	@Test
	public void missingOldOrCorruptedIndexRestoresTheEmbeddedOne() throws Exception {
		IndexManager.refreshIndex(true, null); // missing: the download fails, the embedded one stays
		assertEquals(7, installedVersion());
		assertEquals(EMBEDDED_TIME, IndexDatabase.instance().getTime("index.json"));
		// An older version and truncated JSON: each must be replaced by the embedded index with
		// its two translations.
		for (String bad : new String[]{"{\"version\": 6, \"hosts\": [], \"trs\": {}}", "{\"version\": 9,"}) {
			FileUtils.writeText("index.json", bad, 1);
			IndexManager.refreshIndex(true, null);
			assertEquals(7, installedVersion());
			assertEquals(2, LibraryUtils.getTrsCount());
		}
	}

	@Test
	public void olderWebIndexIsRefused() throws Exception {
		final File dir = Files.createTempDirectory("web").toFile();
		FileUtils.writeText(new File(dir, "index.json").getPath(),
				"{\"version\": 6, \"hosts\": [], \"trs\": {\"X\": {}}}", 1);
		try (StandInServer server = new StandInServer(dir)) {
			IndexManager.refreshIndex(false, null);
			assertEquals(7, installedVersion());
			assertEquals(EMBEDDED_TIME, IndexDatabase.instance().getTime("index.json"));
			// The embedded index still answers: translation 0 is KJV, not the served X.
			assertEquals("KJV", LibraryUtils.nameOf(0));
		}
	}
}

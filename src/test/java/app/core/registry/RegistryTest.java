/*
 * Sets up one translation with a hand-written menu that holds only John chapter 3. It then checks
 * that Registry parses references and that Database.invalidate flags rows whose books the menu
 * lacks. The finally block clears the selection, translations and books, so later tests start with
 * none.
 */
package app.core.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.core.AppGlobals;
import app.core.LibraryManager;
import app.core.LibraryUtils;
import app.core.data.Database;
import app.core.books.BookRepository;
import app.util.VerseRef;

@RunWith(RobolectricTestRunner.class)
public class RegistryTest {
	@Test
	public void booksOfTheActiveTranslation() throws Exception {
		AppGlobals.init(RuntimeEnvironment.getApplication());
		LibraryUtils.getInstance().loadFromJson(new JSONObject("{\"KJV\": {}}"));
		AppGlobals.selectedTrs = 0;
		File menu = new File(AppGlobals.dataDir, LibraryUtils.dirFor(0) + "menu.xml");
		menu.getParentFile().mkdirs();
		// Book ids are B-numbers with a title and a short name; only chapter 3 of B43 exists, with
		// 36 verses.
		Files.write(menu.toPath(), ("<menu version=\"1\"><testament id=\"NT\" title=\"New Testament\" short=\"NT\">"
				+ "<book id=\"B43\" title=\"John\" short=\"Jn\"><chapter n=\"3\" verses=\"36\" audio=\"a.wav\"/></book>"
				+ "</testament></menu>").getBytes(StandardCharsets.UTF_8));
		BookRepository.reload();
		try {
			check(Registry.getInstance());
		} finally {
			AppGlobals.selectedTrs = -1;
			LibraryUtils.getInstance().loadFromJson(new JSONObject());
			BookRepository.reload();
		}
	}

	/**
	 * find accepts a title, a short name in any case with spaces around it, or the B-form with
	 * translation; it returns null for a book not in the menu, for text that is not a reference,
	 * and for an empty string.
	 */
	private static void check(Registry registry) {
		assertEquals(new VerseRef("B43.3.16-18"), registry.find("John 3:16-18"));
		assertEquals(new VerseRef("B43.3"), registry.find(" jn 3 "));
		assertEquals(new VerseRef("B40.5@1"), registry.find("B40.5@1"));
		assertNull(registry.find("Mark 3:16"));
		assertNull(registry.find("My list:"));
		assertNull(registry.find(""));

		// rows of books the translation lacks are invalid (flag 1)
		Database db = Database.getInstance();
		LibraryManager list = db.create("Two", false);
		db.addTrack(list, new VerseRef("B43.3"));
		db.addTrack(list, new VerseRef("B40.5"));
		db.invalidate(0);
		// After invalidate the B43.3 row stays clear and the B40.5 row is marked.
		assertFalse(list.rowAt(0).hasFlag(1));
		assertTrue(list.rowAt(1).hasFlag(1));
		assertTrue(LibraryManager.isAvailable(43));
		// A book in the menu is named by its short name; a missing one falls back to its id.
		assertEquals("Jn", list.getBookName(43));
		assertEquals("B40", list.getBookName(40));
	}
}

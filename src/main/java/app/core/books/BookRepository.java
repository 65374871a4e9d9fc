package app.core.books;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import app.core.AppGlobals;
import app.core.LibraryUtils;
import app.util.FileUtils;
import app.util.Logger;
import app.util.VerseRef;

/**
 * The books of the active translation, read from its menu.xml (checked against menu.xsd):
 * testaments "OT" and "NT", their books ("B40") and the books' chapters with verse counts.
 */
public class BookRepository {
	private static final BookRepository instance = new BookRepository();
	/**
	 * Both fields are replaced whole by load and clearCache, not modified in place.
	 */
	private volatile Map<String, BookDetail> nodes = new LinkedHashMap<>();
	private volatile List<BookDetail> books = new ArrayList<>();

	/** A book of the list: its id ("B40") and title. */
	public static class BookEntry implements Comparable<BookEntry> {
		public final String id;
		public final String title;
		public final String name;

		BookEntry(String id, String title) {
			this.id = id;
			this.title = title;
			this.name = title;
		}

		@Override
		public int compareTo(BookEntry o) {
			return title.compareTo(o.title);
		}

		@Override
		public String toString() {
			return title;
		}
	}

	public static BookRepository getInstance() {
		return instance;
	}

	/** Books have been loaded. */
	public boolean isAvailable() {
		return !books.isEmpty();
	}

	/** Loads the books of the active translation (none when it has no menu.xml). */
	public void load() {
		// Parsing fills fresh collections; on any failure they are emptied, so a half-read menu is
		// never published and the translation shows no books.
		final Map<String, BookDetail> map = new LinkedHashMap<>();
		final List<BookDetail> list = new ArrayList<>();
		final String dir = LibraryUtils.dirFor(AppGlobals.selectedTrs);
		// With no selected translation (-1) nothing is read and the books end up empty.
		if (AppGlobals.selectedTrs >= 0 && FileUtils.exists(dir + "menu.xml")) {
			try {
				// Validation runs first, so a file failing the schema yields no books.
				validate(FileUtils.fileOf(dir + "menu.xml"));
				parse(FileUtils.fileOf(dir + "menu.xml"), map, list);
			} catch (Exception e) {
				Logger.error("%smenu.xml: %s", dir, e);
				map.clear();
				list.clear();
			}
		}
		nodes = map;
		books = list;
	}

	/** Drops the loaded books (until the next load). */
	public static void clearCache() {
		instance.nodes = new LinkedHashMap<>();
		instance.books = new ArrayList<>();
	}

	public static void reload() {
		instance.load();
	}

	private static void validate(File xml) throws Exception {
		final SchemaFactory factory;
		try {
			factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		} catch (IllegalArgumentException e) {
			// Validation is skipped when the platform lacks a W3C schema factory, and the file is
			// parsed unchecked.
			return; // no XML Schema support on this platform
		}
		try (InputStream xsd = AppGlobals.appContext.getAssets().open("menu.xsd")) {
			factory.newSchema(new StreamSource(xsd)).newValidator().validate(new StreamSource(xml));
		}
	}

	private static void parse(File xml, Map<String, BookDetail> map, List<BookDetail> list) throws Exception {
		try (InputStream in = new FileInputStream(xml)) {
			final XmlPullParser p = Xml.newPullParser();
			p.setInput(in, "UTF-8");
			BookDetail testament = null, book = null;
			for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				if (ev != XmlPullParser.START_TAG)
					continue;
				switch (p.getName()) {
					case "testament":
						testament = new BookDetail(p.getAttributeValue(null, "id"),
								p.getAttributeValue(null, "title"), p.getAttributeValue(null, "short"), 0, null);
						map.put(testament.id, testament);
						break;
					case "book":
						book = new BookDetail(p.getAttributeValue(null, "id"),
								p.getAttributeValue(null, "title"), p.getAttributeValue(null, "short"), 0, null);
						// A book before any testament, or a chapter before any book, throws here;
						// load then publishes no books.
						testament.children.add(book);
						map.put(book.id, book);
						list.add(book);
						break;
					case "chapter":
						final String n = p.getAttributeValue(null, "n");
						// A chapter's id is its book id, a dot and its number, e.g. "B40.5"; the
						// number serves as both titles.
						book.children.add(new BookDetail(book.id + "." + n, n, n,
								Integer.parseInt(p.getAttributeValue(null, "verses")),
								p.getAttributeValue(null, "audio")));
						break;
				}
			}
		}
	}

	/** The testament ("OT", "NT") or book ("B40") of that id, or null. */
	public static BookDetail findBook(String key) {
		return key == null ? null : instance.nodes.get(key);
	}

	/** All books in canonical order (a new list). */
	public static List<BookEntry> getBooks() {
		final List<BookEntry> list = new ArrayList<>();
		for (BookDetail b : instance.books)
			list.add(new BookEntry(b.id, b.title));
		return list;
	}

	/** The number of the first book: 1 with the Old Testament, else the first NT number. */
	public static int getFirstBookNumber() {
		final List<BookDetail> list = instance.books;
		// The number after the leading character of the first book's id, e.g. "B40" gives 40.
		return list.isEmpty() ? 1 : Integer.parseInt(list.get(0).id.substring(1));
	}

	/**
	 * The title of a reference, e.g. "Matthew 5:3-7" ({@code full}) or "Mt 5:3-7"; null when the
	 * book is not in the translation.
	 */
	public static String getTitle(VerseRef vrl, boolean full) {
		final BookDetail book = findBook(vrl.getBookId());
		if (book == null)
			return null;
		final StringBuilder sb = new StringBuilder(book.getTitle(full));
		if (vrl.hasChapter()) {
			sb.append(' ').append(vrl.getChapter());
			if (vrl.getVerse() > 0) {
				sb.append(':').append(vrl.getVerse());
				// A range is shown only when the end verse is past the start, e.g. "5:3-7"; an
				// equal end gives "5:3".
				if (vrl.getEndVerse() > vrl.getVerse())
					sb.append('-').append(vrl.getEndVerse());
			}
		}
		return sb.toString();
	}

	/**
	 * The chapters of book number {@code book} in the active translation (empty when none); with a
	 * {@code source} reference, only those it holds (none when it is of another book).
	 */
	public static List<VerseRef> getChapters(int book, VerseRef source) {
		final BookDetail detail = findBook("B" + book);
		if (detail == null)
			return Collections.emptyList();
		final List<VerseRef> list = new ArrayList<>();
		for (int c = 1; c <= detail.getChapterCount(); c++)
			if (source == null || source.getBook() == book && (source.isWholeBook() || source.getChapter() == c))
				list.add(new VerseRef(book, c, 0));
		return list;
	}
}

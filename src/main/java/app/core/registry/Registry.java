package app.core.registry;

import androidx.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.books.BookDetail;
import app.core.books.BookRepository;
import app.util.VerseRef;

/**
 * Recognises the lines of a shared text that are references (the share import): the reference
 * form ("B43.3.16") or a title of the active translation's books ("John 3:16-18", "Jn 3").
 */
public class Registry {
	private static final Registry instance = new Registry();
	/**
	 * Group 1 is the title. It is lazy, so the last number goes to the chapter: "1 John 3" gives
	 * "1 John" and 3. Groups 3 and 4 (verse, end verse) are null for "Jn 3".
	 */
	private static final Pattern TITLE = Pattern.compile("(.+?)\\s+(\\d+)(?::(\\d+)(?:-(\\d+))?)?\\s*");

	public static Registry getInstance() {
		return instance;
	}

	/** The reference a line holds, or null when the line is not one (a list name, say). */
	@Nullable
	public VerseRef find(String line) {
		if (line == null || line.trim().isEmpty()) return null;
		try {
			// Only an IllegalArgumentException from the reference form falls through to the
			// titles.
			return new VerseRef(line);
		} catch (IllegalArgumentException e) {
			// not the reference form: try a book title
		}
		Matcher m = TITLE.matcher(line.trim());
		if (!m.matches()) return null;
		for (BookRepository.BookEntry entry : BookRepository.getBooks()) {
			BookDetail book = BookRepository.findBook(entry.id);
			// Both titles are compared ignoring case; the first book in getBooks() order that
			// matches wins.
			if (m.group(1).equalsIgnoreCase(book.getTitle(true)) || m.group(1).equalsIgnoreCase(book.getTitle(false))) {
				// \d+ can still be too long for an int, and parseInt then throws
				// NumberFormatException.
				VerseRef ref = new VerseRef(entry.id).setChapter(Integer.parseInt(m.group(2)));
				if (m.group(3) != null) ref.setVerse(Integer.parseInt(m.group(3)));
				if (m.group(4) != null) ref.setEndVerse(Integer.parseInt(m.group(4)));
				return ref;
			}
		}
		return null;
	}
}

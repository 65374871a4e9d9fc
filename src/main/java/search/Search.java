package search;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.R;
import app.core.AppGlobals;
import app.core.LibraryManager;
import app.core.books.BookDetail;
import app.core.books.BookRepository;
import app.util.VerseRef;

/**
 * Finds the references a query names in the selected translation's books: the reference form
 * ("B43.3.16"), or a book's title, short title or the start of its title ("John", "Jn", "Jo")
 * with a chapter and a verse or verse range ("John 3:16-18", "Gen 1 2"). A name alone gives each
 * chapter of its books.
 */
public class Search {
  private static final Search instance = new Search();
  /**
   * The name is matched lazily, then an optional chapter after spaces, then an optional verse
   * after ':', '.' or spaces, then an optional '-end'. "John 3:16-18" gives John, 3, 16 and 18. "1
   * John 3" keeps "1 John" whole, because the chapter needs spaces before it.
   */
  private static final Pattern QUERY = Pattern.compile("(.+?)(?:\\s+(\\d+)(?:[:.\\s]+(\\d+)(?:-(\\d+))?)?)?");

  /** Receives the result on the main thread; {@link #result} is null when nothing matched. */
  public abstract static class Callback implements Runnable {
    protected LibraryManager result;
  }

  public static Search getInstance() { return instance; }

  /** Searches off the main thread, then runs the callback on it. */
  public void find(String query, Callback callback) {
    new Thread(() -> {
      callback.result = search(query);
      // The result is set before the callback is posted to the main thread.
      AppGlobals.handler.post(callback);
    }).start();
  }

  /** The hits as a temporary search playlist (flag 128), marked on the first; null when none. */
  @Nullable
  static LibraryManager search(String query) {
    List<VerseRef> hits = hits(query);
    if (hits.isEmpty()) return null;
    LibraryManager found = new LibraryManager(AppGlobals.getString(R.string.search_playlist));
    for (VerseRef ref : hits) found.add(ref);
    found.setFlag(128, true);
    found.setMarker(0);
    return found;
  }

  static List<VerseRef> hits(String query) {
    List<VerseRef> hits = new ArrayList<>();
    // Trimmed, with runs of whitespace folded to one space, so both parsers see single spaces.
    String q = query == null ? "" : query.trim().replaceAll("\\s+", " ");
    if (q.isEmpty()) return hits;
    try {
      // A query not in the reference form throws here and falls through to the name search.
      VerseRef ref = new VerseRef(q);
      BookDetail book = BookRepository.findBook(ref.getBookId());
      // The reference form gives at most one hit. It gives none when the book is unknown or the
      // chapter is past its last. The name search is then not tried.
      if (book != null && ref.getChapter() <= book.getChapterCount()) hits.add(ref);
      return hits;
    } catch (IllegalArgumentException e) {
      // not the reference form: a book's name
    }
    Matcher m = QUERY.matcher(q);
    if (!m.matches()) return hits;
    // Locale.ROOT keeps the matching independent of the device language.
    String name = m.group(1).toLowerCase(Locale.ROOT);
    List<BookRepository.BookEntry> books = new ArrayList<>(), starting = new ArrayList<>();
    for (BookRepository.BookEntry entry : BookRepository.getBooks()) {
      BookDetail book = BookRepository.findBook(entry.id);
      // Either title form must match in full. Only getTitle(true) is also matched as a prefix.
      if (name.equals(book.getTitle(true).toLowerCase(Locale.ROOT)) || name.equals(book.getTitle(false).toLowerCase(Locale.ROOT)))
        books.add(entry);
      else if (book.getTitle(true).toLowerCase(Locale.ROOT).startsWith(name)) starting.add(entry);
    }
    // A whole title wins over the titles it starts.
    if (books.isEmpty()) books = starting;
    for (BookRepository.BookEntry entry : books) {
      BookDetail book = BookRepository.findBook(entry.id);
      // The id's text after its first character is the book number: "B43" gives 43.
      int number = Integer.parseInt(entry.id.substring(1));
      if (m.group(2) == null) {
        hits.addAll(BookRepository.getChapters(number, null));
        continue;
      }
      int chapter = Integer.parseInt(m.group(2));
      // A chapter out of range skips only this book, not the whole search.
      if (chapter < 1 || chapter > book.getChapterCount()) continue;
      // When no verse is given, the verse is 0.
      VerseRef ref = new VerseRef(number, chapter, m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
      if (m.group(4) != null) ref.setEndVerse(Integer.parseInt(m.group(4)));
      hits.add(ref);
    }
    return hits;
  }
}

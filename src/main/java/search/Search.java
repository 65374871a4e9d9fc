package search;

import app.core.AppGlobals;
import app.core.LibraryManager;
import app.core.registry.Registry;
import app.util.VerseRef;

/**
 * Finds what a query names. A query that reads as a reference of the active translation
 * ("John 3:16", "B43.3.16") gives a one-track result.
 */
public class Search {
  private static final Search instance = new Search();

  /** Receives the result on the main thread; {@link #result} is null when nothing matched. */
  public abstract static class Callback implements Runnable {
    protected LibraryManager result;
  }

  public static Search getInstance() { return instance; }

  /** Searches off the main thread, then runs the callback on it. */
  public void find(String query, Callback callback) {
    new Thread(() -> {
      VerseRef ref = Registry.getInstance().find(query);
      LibraryManager found = null;
      if (ref != null) {
        found = new LibraryManager(query);
        found.add(ref);
        found.setMarker(0);
      }
      callback.result = found;
      AppGlobals.handler.post(callback);
    }).start();
  }
}

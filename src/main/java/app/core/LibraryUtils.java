package app.core;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.core.books.BookRepository;
import app.util.DataStore;
import app.util.FileUtils;
import app.util.HtmlText;
import app.util.Logger;
import app.util.UrlBuilder;

/**
 * The translations catalogue, read from the index's "trs" object: one entry per translation key,
 * by index (in the order of the index), then a footer pseudo-entry ({@link #footerId}).
 * Each translation's files are in {@link #dirFor(int)} of the data directory.
 */
public class LibraryUtils {
	/**
	 * One shared instance, but the catalogue lives in static fields, so every caller sees the same
	 * data whichever way it reaches it.
	 */
	private static final LibraryUtils instance = new LibraryUtils();
	private static volatile List<String> trsKeys = new ArrayList<>();
	private static volatile List<JSONObject> entries = new ArrayList<>();

	/** The index of the footer pseudo-entry (after the translations). */
	public static int footerId;

	private static volatile Runnable pending;

	public static LibraryUtils getInstance() {
		return instance;
	}

	/** Replaces the catalogue with the index's "trs" object. */
	public void loadFromJson(JSONObject trs) {
		// The new catalogue is built in local lists and only then swapped into the volatile
		// fields, so a reader never sees a half-filled list.
		final List<String> keys = new ArrayList<>();
		final List<JSONObject> list = new ArrayList<>();
		for (Iterator<String> it = trs.keys(); it.hasNext(); ) {
			final String key = it.next();
			list.add(trs.optJSONObject(key));
			// A key whose value is not a JSON object throws before any field is replaced, so the
			// previous catalogue stays in place.
			if (list.get(list.size() - 1) == null)
				throw new IllegalArgumentException("bad entry " + key);
			keys.add(key);
		}
		entries = list;
		trsKeys = keys;
		// The footer index is the translation count, e.g. with 3 keys the footer is index 3 and
		// count() gives 4.
		footerId = keys.size();
	}

	/** The index of the translation with that key, -1 if absent. */
	public static int findIndex(String trsKey) {
		return trsKeys.indexOf(trsKey);
	}

	private static JSONObject entry(int i) {
		final List<JSONObject> list = entries;
		// Any index outside the list, including -1 and the footer, gives an empty object, so every
		// opt getter returns its default.
		return i >= 0 && i < list.size() ? list.get(i) : new JSONObject();
	}

	/** The number of rows: the translations and the footer. */
	public static int count() {
		return footerId + 1;
	}

	/** The translation's data directory, relative to the data directory, ending in '/'. */
	public static String dirFor(int i) {
		return "trs/" + nameOf(i) + "/";
	}

	/** The translation's directory on the content hosts. */
	public static String remoteDirOf(int i) {
		// Without a "dir" value the remote directory is the key plus '/'.
		return entry(i).optString("dir", nameOf(i) + "/");
	}

	/** The translation's key, e.g. "KJV". */
	public static String nameOf(int i) {
		final List<String> keys = trsKeys;
		// An index out of range gives "", not an exception.
		return i >= 0 && i < keys.size() ? keys.get(i) : "";
	}

	public static CharSequence labelOf(int i) {
		return entry(i).optString("label", nameOf(i));
	}

	/** The HTML link line of the info dialog, "" when none. */
	public static String linkOf(int i) {
		return entry(i).optString("link", "");
	}

	/** The translation's menu has been downloaded and installed. */
	public static boolean isInstalled(int i) {
		// The footer and out-of-range indexes are never installed; both menu.xml and menuVrs must
		// exist.
		return i >= 0 && i < footerId && FileUtils.exists(dirFor(i) + "menu.xml")
				&& FileUtils.exists(dirFor(i) + "menuVrs");
	}

	/** The translations' directories (relative to {@link AppGlobals#libraryRoot}), by index. */
	public static String[] libraryPaths() {
		final String[] paths = new String[footerId];
		for (int i = 0; i < footerId; i++)
			paths[i] = dirFor(i);
		return paths;
	}

	/** Shows the changed red-letter setting (lib -1 = all translations). */
	public static void applyShowRed(int lib) {
		AppGlobals.needsRedraw = true;
	}

	/** Shows the changed theme (lib -1 = all translations). */
	public static void applyNightMode(int lib) {
		AppGlobals.needsRefresh = true;
	}

	public static int getTrsCount() {
		return footerId;
	}

	/** The playlist shown after the current one is deleted. */
	public static String playlistNameAfterDelete() {
		return AppGlobals.favoritesName;
	}

	/** The selected translation has no Old Testament. */
	public static boolean isNtOnly() {
		return isNtOnlyAt(AppGlobals.selectedTrs);
	}

	/** Translation i has no Old Testament ("ntOnly" in the index). */
	public static boolean isNtOnlyAt(int i) {
		return entry(i).optBoolean("ntOnly");
	}

	// The instance side.

	/** Sort keys, one per index; the footer sorts last. */
	public List<String> sortKeys() {
		final List<String> keys = new ArrayList<>();
		for (int i = 0; i < footerId; i++)
			keys.add(entry(i).optString("sort", nameOf(i)));
		keys.add("\uffff");
		return keys;
	}

	public List<Integer> pinnedIds() {
		return idsWith("pinned");
	}

	public List<Integer> favoriteIds() {
		return idsWith("favorite");
	}

	private List<Integer> idsWith(String flag) {
		final List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < footerId; i++)
			if (entry(i).optBoolean(flag))
				ids.add(i);
		return ids;
	}

	public String titleOf(int i) {
		return entry(i).optString("title", nameOf(i));
	}

	public String bodyOf(int i) {
		return entry(i).optString("body", "");
	}

	/** An HTML notice to confirm before opening, or null. */
	public String noticeOf(int i) {
		final String notice = entry(i).optString("notice", "");
		// An empty "notice" counts as none.
		return notice.isEmpty() ? null : notice;
	}

	/** The lowest app version (as UiUtils.parseVersion gives it) the translation needs. */
	public int requiredVersion(int i) {
		return entry(i).optInt("appVersion", 0);
	}

	public boolean isDownloadable(int i) {
		// Only a positive "menu" version in the index makes a translation downloadable.
		return menuVersion(i) > 0;
	}

	public boolean hasBadge(int i) {
		// The "new" badge is dropped as soon as the translation is installed.
		return entry(i).optBoolean("new") && !isInstalled(i);
	}

	public String subtitleOf(int i) {
		return entry(i).optString("subtitle", "");
	}

	public int installedCount() {
		int n = 0;
		for (int i = 0; i < footerId; i++)
			if (isInstalled(i))
				n++;
		return n;
	}

	public int jsonVersion(int i) {
		return entry(i).optInt("json", 0);
	}

	public int htmlVersion(int i) {
		return entry(i).optInt("html", 0);
	}

	public int menuVersion(int i) {
		return entry(i).optInt("menu", 0);
	}

	public CharSequence formatText(String text, int flags) {
		return HtmlText.fromHtml(text == null ? "" : text);
	}

	/**
	 * Makes translation i the active one (saved as "curTRS"), loads its books and, when its text
	 * is not there yet, downloads it in the background.
	 */
	public void selectTrs(int i, Runnable whenLoaded) {
		AppGlobals.selectedTrs = i;
		AppGlobals.curTrs = nameOf(i);
		AppGlobals.prefs.edit().putString("curTRS", AppGlobals.curTrs)
				.putString("trsVersion", AppGlobals.trsVersion).apply();
		BookRepository.reload();
		// Only the latest selection's callback runs: a download finishing for an earlier selection
		// finds another Runnable in pending and does nothing.
		pending = whenLoaded;
		final Runnable done = () -> {
			if (whenLoaded != null && pending == whenLoaded) {
				pending = null;
				whenLoaded.run();
			}
		};
		// The download starts only when htmlVrs or jsonVrs is missing; otherwise the callback is
		// still posted, so it always runs later on the handler, never inside this call.
		if (!FileUtils.exists(dirFor(i) + "htmlVrs") || !FileUtils.exists(dirFor(i) + "jsonVrs"))
			new Thread(() -> updateSection(i, false, true, true, done)).start();
		else
			AppGlobals.handler.post(done);
	}

	/**
	 * Downloads the JSON and/or HTML parts of translation i ("json.zip", "html.zip"), unzips them
	 * into its directory and records their versions ("jsonVrs", "htmlVrs"). Not on the UI thread.
	 */
	public void updateSection(int i, boolean force, boolean json, boolean html, Runnable whenDone) {
		if (json)
			fetchSection(i, "json", jsonVersion(i), force);
		if (html)
			fetchSection(i, "html", htmlVersion(i), force);
		// whenDone is posted even when a part failed, because fetchSection logs its errors instead
		// of throwing.
		if (whenDone != null)
			AppGlobals.handler.post(whenDone);
	}

	private void fetchSection(int i, String part, int version, boolean force) {
		final String vrsFile = dirFor(i) + part + "Vrs";
		// The Vrs file marks a part as present; without force that part is not fetched again.
		if (!force && FileUtils.exists(vrsFile))
			return;
		final String zip = dirFor(i) + part + ".zip";
		try {
			DataStore.downloader().fetch(zip, part + ".zip", UrlBuilder.urlFor(i), 0);
			FileUtils.unzip(zip, null, true, true, null);
			// The version is written last, so a failed download or unzip leaves no Vrs file and
			// the next call retries.
			FileUtils.writeText(vrsFile, String.valueOf(version), 1);
		} catch (Exception e) {
			Logger.error("%s of %s failed: %s", part, nameOf(i), e);
		}
	}

	/** Deletes translation i's files (with {@code shared}, also its files in the shared dir). */
	public void deleteTrs(int i, boolean shared) {
		FileUtils.clear(dirFor(i), true, false, null);
		// The name is quoted so regex characters in a key match literally.
		if (shared)
			FileUtils.clear(AppGlobals.sharedDir, false, true, java.util.regex.Pattern.quote(nameOf(i)));
	}

	/** Re-reads library idx (the books when it is the active translation). */
	public void checkLibrary(int idx, boolean withUi) {
		if (idx == AppGlobals.selectedTrs)
			BookRepository.reload();
	}
}

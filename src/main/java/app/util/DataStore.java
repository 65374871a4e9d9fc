package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.AppGlobals;
import app.core.LibraryManager;
import app.core.books.BookRepository;

/**
 * The network side: online state and the Wi-Fi-only setting, the content hosts, the web index's
 * time stamp and the downloads, with their listeners; sharing and the store page.
 * <p>The hosts come from the index's "hosts"; the setting {@code content.host} (a system
 * property, or the environment variable {@code CONTENT_HOST}) replaces them, e.g. to point the
 * app at the stand-in server of stubs/.
 */
public class DataStore {

	/** A change of the online state (true = online). */
	public interface Listener {
		void onChanged(boolean online);
	}

	/** The progress of one download. */
	public static abstract class ProgressListener {
		/** @param sectionProgress 0..8 */
		public abstract void onProgress(String name, int sectionProgress);

		public void onReset() {
		}
	}

	/** Downloads a translation's files into the data directory. */
	public static class Downloader {
		/**
		 * Downloads {@code remoteName} of the translation into {@code destPath}, from the first host
		 * that has it.
		 */
		public void fetch(String destPath, String remoteName, UrlBuilder url, int flags) throws IOException {
			// This exception is thrown only when there are no hosts; otherwise the last host's
			// failure is thrown.
			IOException failure = new IOException("no content host");
			// Hosts are tried in order and the first success returns, so later hosts serve only as
			// fallbacks.
			for (String host : getInstance().hosts) {
				try {
					getInstance().download(url.urlOf(host, remoteName), destPath, remoteName);
					return;
				} catch (IOException e) {
					Logger.warn("%s from %s failed: %s", remoteName, host, e);
					failure = e;
				}
			}
			throw failure;
		}
	}

	private static DataStore instance;
	private static final Downloader downloader = new Downloader();
	/**
	 * Copy-on-write, so isOnline can iterate without a lock while listeners are added or removed.
	 */
	private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private static final Map<String, ProgressListener> watchers = new ConcurrentHashMap<>();
	/**
	 * Null until the first isOnline(), so the first check always notifies the listeners.
	 */
	private static Boolean lastOnline;

	/**
	 * setHosts swaps in a whole new list and never changes it, so a reader sees either the old
	 * list or the new one.
	 */
	private volatile List<String> hosts = new ArrayList<>();

	public static synchronized DataStore getInstance() {
		if (instance == null)
			instance = new DataStore();
		return instance;
	}

	public static Downloader downloader() {
		return downloader;
	}

	/** The first content host (ending in '/'), or null when none is set. */
	public static String firstHost() {
		// Read once into a local so the empty check and get(0) see the same list.
		final List<String> list = getInstance().hosts;
		return list.isEmpty() ? null : list.get(0);
	}

	/** Sets the content hosts (each ending in '/'), unless the content.host setting replaces them. */
	public void setHosts(JSONArray hostArray) {
		final List<String> list = new ArrayList<>();
		// The system property wins over the environment variable. Either one, when non-empty,
		// replaces every host from the index.
		final String override = System.getProperty("content.host", System.getenv("CONTENT_HOST"));
		if (override != null && !override.isEmpty())
			list.add(withSlash(override));
		else
			for (int i = 0; i < hostArray.length(); i++)
				list.add(withSlash(hostArray.optString(i)));
		hosts = list;
	}

	private static String withSlash(String host) {
		return host.endsWith("/") ? host : host + "/";
	}

	/**
	 * The time stamp (ms) of the web index; with {@code dest}, the index is also downloaded there.
	 */
	public long fetchTimestamp(String dest, Object unused) throws IOException {
		IOException failure = new IOException("no content host");
		// With dest, the first successful download returns its Last-Modified, which is 0 when the
		// server sends none. HEAD treats a missing stamp as a failure and goes on to the next
		// host.
		for (String host : hosts) {
			final String url = host + AppGlobals.indexFileName;
			try {
				if (dest != null)
					return download(url, dest, AppGlobals.indexFileName);
				final HttpURLConnection c = open(url, "HEAD");
				try {
					final long time = c.getLastModified();
					if (time == 0)
						throw new IOException("no time stamp for " + url);
					return time;
				} finally {
					c.disconnect();
				}
			} catch (IOException e) {
				failure = e;
			}
		}
		throw failure;
	}

	/** Downloads a URL into a file of the data directory; returns its Last-Modified time. */
	private long download(String url, String destPath, String key) throws IOException {
		// Every download rechecks the online state, so the Wi-Fi-only setting also holds here.
		if (!isOnline())
			throw new IOException("offline");
		// The watcher is looked up once, so one registered after this point hears nothing of this
		// download.
		final ProgressListener watcher = watchers.get(key);
		final HttpURLConnection c = open(url, "GET");
		try {
			final long length = c.getContentLengthLong();
			final File dest = FileUtils.fileOf(destPath);
			dest.getParentFile().mkdirs();
			// The data is written to a ".part" file and renamed, so dest is not left half-written
			// by this loop.
			final File tmp = new File(dest.getPath() + ".part");
			try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
				final byte[] buf = new byte[8192];
				long done = 0;
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
					done += n;
					// Progress is in eighths, e.g. 3000 of 8000 bytes gives 3. It is reported only
					// when the length is known.
					if (watcher != null && length > 0)
						watcher.onProgress(key, (int) (8 * done / length));
				}
			}
			if (!tmp.renameTo(dest))
				throw new IOException("cannot write " + destPath);
			return c.getLastModified();
		} finally {
			c.disconnect();
		}
	}

	private static HttpURLConnection open(String url, String method) throws IOException {
		final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		// In milliseconds: 15 s to connect, 30 s for each read.
		c.setConnectTimeout(15000);
		c.setReadTimeout(30000);
		// Only 200 counts; any other status, e.g. 206 or 304, is a failure.
		if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
			c.disconnect();
			throw new IOException(url + ": HTTP " + c.getResponseCode());
		}
		return c;
	}

	/** Validates an auxiliary index file ({@code base} + {@code path}); returns its version. */
	public long checkPath(String base, String path) throws Exception {
		// With a null base, path is used as it stands, resolved by fileOf.
		final String file = base == null ? path : base + path;
		final JSONObject json = FileUtils.readJson(file);
		if (json == null)
			throw new IOException("not an index: " + file);
		// getLong throws JSONException when "version" is missing or not a number.
		return json.getLong("version");
	}

	/** The Wi-Fi-only setting. */
	public static boolean isWifiOnly() {
		return AppGlobals.prefs.getBoolean("onlyWiFi", false);
	}

	/**
	 * True when a connection may be used (only Wi-Fi or Ethernet with the Wi-Fi-only setting); updates
	 * {@link AppGlobals#networkType} and tells the listeners of a change.
	 */
	public static boolean isOnline() {
		final ConnectivityManager cm = (ConnectivityManager)
				AppGlobals.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		final boolean connected = info != null && info.isConnected();
		final boolean unmetered = connected && (info.getType() == ConnectivityManager.TYPE_WIFI
				|| info.getType() == ConnectivityManager.TYPE_ETHERNET);
		// 0 = not connected, 1 = connected by some other network than Wi-Fi or Ethernet, 2 = Wi-Fi
		// or Ethernet.
		AppGlobals.networkType = !connected ? 0 : unmetered ? 2 : 1;
		AppGlobals.networkChecked = true;
		// The Wi-Fi-only setting blocks type 1 only.
		final boolean online = AppGlobals.networkType == 2 || (AppGlobals.networkType == 1 && !isWifiOnly());
		// Comparing and setting under the class lock means a change is announced once. The
		// listeners are called outside the lock.
		synchronized (DataStore.class) {
			if (lastOnline != null && lastOnline == online) return online;
			lastOnline = online;
		}
		for (Listener l : listeners)
			l.onChanged(online);
		return online;
	}

	public static void addListener(Listener listener) {
		if (listener != null)
			listeners.add(listener);
	}

	public static void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/** Follows the progress of the download of {@code name} (null stops it). */
	public static void watchProgress(String name, ProgressListener listener) {
		if (listener == null)
			watchers.remove(name);
		else
			watchers.put(name, listener);
	}

	/** Writes the settings now. */
	public static void flush() {
		// commit() runs its write on the calling thread, unlike apply().
		AppGlobals.prefs.edit().commit();
	}

	/** Shares the app, with a reference when one is given. */
	public static void share(Activity activity, VerseRef vrl) {
		String text = storeLink();
		if (vrl != null)
			text = BookRepository.getTitle(vrl, true) + "\n" + text;
		final Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, null));
	}

	/** Shares a playlist as text: its name, then one reference a line (the form the app imports). */
	public static void exportPlaylist(Activity activity, LibraryManager playlist) {
		final StringBuilder sb = new StringBuilder(playlist.getName());
		// Rows without a track are left out. Registry.find reads each line, and gives null for the
		// name line when it is not a reference.
		for (LibraryManager.Row row : playlist)
			if (row.getTrack() != null)
				sb.append('\n').append(row.getTrack());
		final Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, playlist.getName()).putExtra(Intent.EXTRA_TEXT, sb.toString());
		activity.startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * The search query of a link's path: its last segment, with '_' and '+' read as spaces
	 * ("/search/John_3_16" gives "John 3 16"); null when there is none.
	 */
	public static String parseQuery(String uriPath) {
		if (uriPath == null)
			return null;
		// split drops trailing empty strings, so "/search/John_3_16/" still gives "John 3 16". A
		// path of "/" splits to an empty array, hence the length check.
		final String[] parts = uriPath.split("/");
		final String last = parts.length == 0 ? "" : parts[parts.length - 1].replace('_', ' ').replace('+', ' ').trim();
		return last.isEmpty() ? null : last;
	}

	/** Opens the app's page in the store. */
	public static void openStorePage(Activity activity) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + AppGlobals.packageName)));
		} catch (ActivityNotFoundException e) {
			// When no app takes market: links, the web page is opened instead.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink())));
		}
	}

	private static String storeLink() {
		return "https://play.google.com/store/apps/details?id=" + AppGlobals.packageName;
	}
}

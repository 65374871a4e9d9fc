package app.util;

import app.core.LibraryUtils;

/** The URLs of one translation's files on the content hosts (tried in order). */
public class UrlBuilder {
	private final String dir;

	private UrlBuilder(String dir) {
		this.dir = dir;
	}

	/** The URL builder of translation {@code trsIndex}: its directory on each host. */
	public static UrlBuilder urlFor(int trsIndex) {
		return new UrlBuilder(LibraryUtils.remoteDirOf(trsIndex));
	}

	/** The URL of a file of the translation on the given host. */
	public String urlOf(String host, String remoteName) {
		// Nothing is inserted between the parts, so host and dir must carry their own separators.
		return host + dir + remoteName;
	}
}

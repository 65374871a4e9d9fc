package app.core.registry;

import androidx.annotation.Nullable;

import app.util.VerseRef;

/** Recognises the lines of a shared text that are references (the share import). */
public class Registry {
	private static final Registry instance = new Registry();

	public static Registry getInstance() {
		return instance;
	}

	/** The reference a line holds, or null when the line is not one (a list name, say). */
	@Nullable
	public VerseRef find(String line) {
		if (line == null || line.trim().isEmpty()) return null;
		try {
			return new VerseRef(line);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}

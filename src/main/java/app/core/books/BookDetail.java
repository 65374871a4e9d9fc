package app.core.books;

import java.util.ArrayList;
import java.util.List;

import app.core.AppGlobals;
import app.core.LibraryUtils;
import app.util.FileUtils;

/**
 * A node of the book tree read from menu.xml: a testament ("OT", "NT"), a book ("B40") or a
 * chapter ("B40.5", the reference form).
 */
public class BookDetail {
	final String id;
	final String title;
	final String shortTitle;
	final int verseCount;
	final String audio;
	final List<BookDetail> children = new ArrayList<>();

	BookDetail(String id, String title, String shortTitle, int verseCount, String audio) {
		this.id = id;
		this.title = title;
		// A missing short title falls back to the long one.
		this.shortTitle = shortTitle == null ? title : shortTitle;
		this.verseCount = verseCount;
		this.audio = audio;
	}

	/** The title; {@code full}: the long form, else the short one. */
	public String getTitle(boolean full) {
		return full ? title : shortTitle;
	}

	/** The captions of the children: book names of a testament, chapter numbers of a book. */
	public List<String> getNames() {
		final List<String> list = new ArrayList<>();
		for (BookDetail c : children)
			list.add(c.title);
		return list;
	}

	/** The ids of the children, parallel to {@link #getNames()}. */
	public List<String> getIds() {
		final List<String> list = new ArrayList<>();
		for (BookDetail c : children)
			list.add(c.id);
		return list;
	}

	public int getChapterCount() {
		return children.size();
	}

	/** The chapters of a book (index 0 = chapter 1). */
	public List<BookDetail> getChapters() {
		// The live child list is returned, not a copy.
		return children;
	}

	public int getVerseCount() {
		return verseCount;
	}

	/** All the audio of the node is stored in the active translation's directory. */
	public boolean isDownloaded() {
		// A chapter checks its own audio file; any other node is downloaded only when all its
		// children are.
		if (audio != null)
			return FileUtils.exists(LibraryUtils.dirFor(AppGlobals.selectedTrs) + audio);
		// A node with no audio and no children is never reported as downloaded.
		if (children.isEmpty())
			return false;
		for (BookDetail c : children)
			if (!c.isDownloaded())
				return false;
		return true;
	}

	/** The file name of a chapter's audio on the host and in the translation's directory. */
	public String getAudio() {
		return audio;
	}
}

package app.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Bible reference: book, chapter, verse range and translation, with the playback options
 * callers set on it. Chapter 0 is the whole book, verse 0 the whole chapter.
 * <p>String form (round-trips through {@link #VerseRef(String)}, no ',' and no '/'):
 * {@code B<book>[.<chapter>[.<verse>[-<endVerse>]]][@<translation>]}, e.g. "B43.3.16-18@1".
 * A bare book id ("B40") is a whole book. {@link #hashCode()} is a reversible int id of the
 * book, chapter and verse range ({@link #VerseRef(int)} rebuilds it).
 */
public class VerseRef implements Parcelable, Cloneable {
	/**
	 * Indexed by book, so getBookId needs a book of 0 to 127; the string parser rejects others and
	 * the id constructor masks to 7 bits.
	 */
	private static final String[] BOOK_IDS = new String[128];

	private int book, chapter, verse, endVerse;
	private int translation = -1, playlistId = -1, startPosition;
	private boolean continuous, showText = true, playable = true, selected;

	public VerseRef() {
	}

	public VerseRef(int book, int chapter, int verse) {
		this.book = book;
		this.chapter = chapter;
		this.verse = verse;
	}

	/** Rebuilds a reference from its {@link #hashCode()}. */
	public VerseRef(int id) {
		// The inverse of hashCode: 7 bits of book, then 8 bits each of chapter, verse and
		// endVerse. "B43.3.16-18" is 0x2B031012.
		book = (id >>> 24) & 0x7f;
		chapter = (id >>> 16) & 0xff;
		verse = (id >>> 8) & 0xff;
		endVerse = id & 0xff;
	}

	/** Parses the {@link #toString()} form, or a book or chapter id. */
	public VerseRef(String s) {
		String ref = s.trim();
		final int at = ref.indexOf('@');
		if (at >= 0) {
			// The translation is cut off first so the dotted part can be split; a non-numeric
			// suffix throws NumberFormatException.
			translation = Integer.parseInt(ref.substring(at + 1));
			ref = ref.substring(0, at);
		}
		if (!ref.startsWith("B"))
			throw new IllegalArgumentException("not a reference: " + s);
		// Parts after the third are ignored. "B43" leaves chapter and verse at 0, a whole book.
		final String[] parts = ref.substring(1).split("\\.");
		book = Integer.parseInt(parts[0]);
		if (parts.length > 1)
			chapter = Integer.parseInt(parts[1]);
		if (parts.length > 2) {
			final int dash = parts[2].indexOf('-');
			verse = Integer.parseInt(dash < 0 ? parts[2] : parts[2].substring(0, dash));
			if (dash >= 0)
				endVerse = Integer.parseInt(parts[2].substring(dash + 1));
		}
		// Book 0 is not a reference. A negative part cannot pass this check.
		if (book <= 0 || book >= BOOK_IDS.length || chapter < 0 || verse < 0 || endVerse < 0)
			throw new IllegalArgumentException("not a reference: " + s);
	}

	/** From a view tag: a book or chapter id string, or an int id. */
	public VerseRef(Object tag) {
		// Anything but an Integer goes through String.valueOf, so a null tag becomes "null" and is
		// rejected.
		this(tag instanceof Integer ? new VerseRef((int) (Integer) tag) : new VerseRef(String.valueOf(tag)));
	}

	/**
	 * Copies only the reference and translation; the playback options fall back to their defaults,
	 * unlike clone.
	 */
	private VerseRef(VerseRef o) {
		book = o.book;
		chapter = o.chapter;
		verse = o.verse;
		endVerse = o.endVerse;
		translation = o.translation;
	}

	/**
	 * Reads must follow the order of writeToParcel exactly.
	 */
	protected VerseRef(Parcel in) {
		book = in.readInt();
		chapter = in.readInt();
		verse = in.readInt();
		endVerse = in.readInt();
		translation = in.readInt();
		playlistId = in.readInt();
		startPosition = in.readInt();
		final int flags = in.readInt();
		continuous = (flags & 1) != 0;
		showText = (flags & 2) != 0;
		playable = (flags & 4) != 0;
		selected = (flags & 8) != 0;
	}

	public static final Creator<VerseRef> CREATOR = new Creator<VerseRef>() {
		@Override
		public VerseRef createFromParcel(Parcel in) {
			return new VerseRef(in);
		}

		@Override
		public VerseRef[] newArray(int size) {
			return new VerseRef[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(book);
		dest.writeInt(chapter);
		dest.writeInt(verse);
		dest.writeInt(endVerse);
		dest.writeInt(translation);
		dest.writeInt(playlistId);
		dest.writeInt(startPosition);
		// Bits 1, 2, 4 and 8 must match the decoding in the Parcel constructor.
		dest.writeInt((continuous ? 1 : 0) | (showText ? 2 : 0) | (playable ? 4 : 0) | (selected ? 8 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public VerseRef clone() {
		try {
			// All fields are primitives, so the shallow copy is independent, playback options
			// included.
			return (VerseRef) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public VerseRef setBook(int book) {
		this.book = book;
		return this;
	}

	public VerseRef setChapter(int chapter) {
		this.chapter = chapter;
		return this;
	}

	public VerseRef setVerse(int verse) {
		this.verse = verse;
		return this;
	}

	public VerseRef setEndVerse(int endVerse) {
		this.endVerse = endVerse;
		return this;
	}

	public VerseRef setTranslation(int translation) {
		this.translation = translation;
		return this;
	}

	/** A copy set to that chapter. */
	public VerseRef withChapter(int chapter) {
		return new VerseRef(this).setChapter(chapter);
	}

	public int getBook() {
		return book;
	}

	public int getChapter() {
		return chapter;
	}

	public int getVerse() {
		return verse;
	}

	public int getEndVerse() {
		return endVerse;
	}

	public int getTranslation() {
		return translation;
	}

	/**
	 * The book id ("B40"), the key of the book in {@code BookRepository.findBook}; one shared
	 * instance per book, so ids may be compared with ==.
	 */
	public String getBookId() {
		String id = BOOK_IDS[book];
		if (id == null)
			BOOK_IDS[book] = id = ("B" + book).intern();
		return id;
	}

	/** Book and chapter identity. */
	public int chapterKey() {
		// Chapter takes the low 8 bits: B43.3 gives 43 << 8 | 3 = 11011. A chapter above 255 would
		// run into the book bits.
		return book << 8 | chapter;
	}

	public boolean hasChapter() {
		return chapter > 0;
	}

	public boolean isWholeBook() {
		return chapter <= 0;
	}

	public boolean isWholeChapter() {
		return chapter > 0 && verse <= 0;
	}

	/** The reference covers more than one verse. */
	public boolean isRange() {
		// A whole chapter or book counts as a range; an endVerse of 0 or not above verse is one
		// verse.
		return verse <= 0 || endVerse > verse;
	}

	/** {@code other} lies inside this reference. */
	public boolean contains(VerseRef other) {
		if (other == null || other.book != book)
			return false;
		if (chapter <= 0)
			return true;
		if (other.chapter != chapter)
			return false;
		if (verse <= 0)
			return true;
		// An endVerse below verse means the single verse, as in HtmlText.format.
		return other.verse >= verse && other.verse <= Math.max(verse, endVerse);
	}

	// Playback options.

	/** Keeps playing into the following references. */
	public VerseRef setContinuous(boolean continuous) {
		this.continuous = continuous;
		return this;
	}

	public boolean isContinuous() {
		return continuous;
	}

	/** Whether playback shows the text. */
	public VerseRef setShowText(boolean showText) {
		this.showText = showText;
		return this;
	}

	public boolean hasText() {
		return showText;
	}

	public boolean isAudioOnly() {
		return !showText;
	}

	/** Whether the reference may start playback at once (false: only show it ready). */
	public VerseRef asPlayable(boolean playable) {
		this.playable = playable;
		return this;
	}

	public boolean isPlayable() {
		return playable;
	}

	/** Picked by the user. */
	public VerseRef setSelected(boolean selected) {
		this.selected = selected;
		return this;
	}

	public boolean isSelected() {
		return selected;
	}

	/** Reached by continuing playback rather than by a direct pick. */
	public boolean isAutoPlay() {
		return continuous && !selected;
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	public int getStartPosition() {
		return startPosition;
	}

	/** The playlist (name) id the reference is tagged with, -1 when none. */
	public int getPlaylistId() {
		return playlistId;
	}

	public void setPlaylistId(int playlistId) {
		this.playlistId = playlistId;
	}

	@Override
	public int hashCode() {
		// Values beyond the masks are cut off, so references differing only there share an id.
		return (book & 0x7f) << 24 | (chapter & 0xff) << 16 | (verse & 0xff) << 8 | (endVerse & 0xff);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof VerseRef))
			return false;
		final VerseRef r = (VerseRef) o;
		// Playback options, playlist and start position play no part in equality.
		return r.hashCode() == hashCode() && r.translation == translation;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("B").append(book);
		// Each part is written only when the one before it is: a verse without a chapter is not
		// shown.
		if (chapter > 0) {
			sb.append('.').append(chapter);
			if (verse > 0) {
				sb.append('.').append(verse);
				if (endVerse > 0)
					sb.append('-').append(endVerse);
			}
		}
		if (translation >= 0)
			sb.append('@').append(translation);
		return sb.toString();
	}
}

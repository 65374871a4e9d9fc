/*
 * Checks VerseRef's string form B<book>.<chapter>.<verse>-<end>@<translation>, its round trips
 * through an int id and a Parcel, its refusal of other text, and range containment.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerseRefTest {

	@Test
	public void stringIdAndParcelFormsRoundTrip() {
		final VerseRef ref = new VerseRef(43, 3, 16).setEndVerse(18).setTranslation(1);
		assertEquals("B43.3.16-18@1", ref.toString());
		assertEquals(ref, new VerseRef(ref.toString()));
		for (String s : new String[]{"B40", "B1.150", "B19.119.176"})
			assertEquals(s, new VerseRef(s).toString());

		// The int from hashCode rebuilds book, chapter and verse range but not the translation, so
		// @1 is lost.
		final VerseRef fromId = new VerseRef(ref.hashCode());
		assertEquals("B43.3.16-18", fromId.toString());
		assertEquals(ref.chapterKey(), fromId.chapterKey());
		// The same book gives the same book id instance.
		assertSame(ref.getBookId(), new VerseRef((Object) "B43.1").getBookId());

		final Parcel p = Parcel.obtain();
		// The continuous flag survives the Parcel.
		p.writeParcelable(ref.setContinuous(true), 0);
		p.setDataPosition(0);
		final VerseRef back = p.readParcelable(VerseRef.class.getClassLoader());
		assertEquals(ref, back);
		assertTrue(back.isContinuous());
	}

	@Test(expected = IllegalArgumentException.class)
	public void malformedReferenceIsRefused() {
		// Only the B-form is parsed here; Registry.find is what reads names such as this.
		new VerseRef("Gen 1:1");
	}

	@Test
	public void rangesAndContainment() {
		final VerseRef book = new VerseRef("B43"), chapter = new VerseRef("B43.1"),
				verses = new VerseRef("B43.1.2-3");
		assertTrue(book.isWholeBook() && chapter.isWholeChapter() && verses.isRange());
		assertTrue(book.contains(verses) && chapter.contains(verses));
		assertTrue(verses.contains(new VerseRef("B43.1.3")));
		assertFalse(verses.contains(new VerseRef("B43.1.4")));
		assertFalse(chapter.contains(new VerseRef("B43.2.1")));
		assertEquals(1, book.withChapter(1).getChapter());
		// withChapter leaves book unchanged, and chapter 0 marks a whole book.
		assertEquals(0, book.getChapter());
	}
}

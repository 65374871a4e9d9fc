package com.obvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.obvelia.bible.R;
import com.obvelia.widgets.SeekRing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.VerseRef;

/** The index picker over the sample translation: book list, chapter and verse rings, result. */
@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

  @Test
  public void picksBookChapterAndVerseAndReturnsThem() throws Exception {
    MainActivityTest.installSample();
    IndexActivity activity = Robolectric.buildActivity(IndexActivity.class,
        new Intent().putExtra("noBookVRL", true)).setup().get();
    MainActivityTest.idle(200);
    Spinner books = activity.findViewById(R.id.bookSpinner);
    assertEquals("Genesis", books.getItemAtPosition(0).toString());
    books.setSelection(0);
    MainActivityTest.idle(200);
    SeekRing chapter = activity.findViewById(R.id.primaryRing), verse = activity.findViewById(R.id.secondaryRing);
    assertEquals(2, (int) chapter.getMaxVal());
    assertTrue(chapter.setVal(2));
    assertEquals(3, (int) verse.getMaxVal());
    // a verse past the chapter's end is refused, and the field shows the last verse
    EditText verseText = activity.findViewById(R.id.secondaryValueText);
    verseText.setText("9");
    verseText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertFalse(verse.setVal(9));
    assertEquals("3", verseText.getText().toString());
    assertTrue(verse.setVal(3));

    activity.indexOkClicked(null);
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    VerseRef picked = shadowOf(activity).getResultIntent().getParcelableExtra("VRL");
    assertEquals(new VerseRef("B1.2.3"), picked);
  }

  @Test
  public void fitsTheNarrowScreenWithItsButtonsInTheWindow() throws Exception {
    MainActivityTest.installSample();
    IndexActivity activity = Robolectric.buildActivity(IndexActivity.class,
        new Intent().putExtra("noOT", false).putExtra("noBookVRL", true)).setup().get();
    android.view.ViewGroup content = activity.findViewById(android.R.id.content);
    android.view.ViewGroup root = (android.view.ViewGroup) content.getChildAt(0); // the buttons' row comes last
    android.view.View window = activity.getWindow().getDecorView(), buttons = root.getChildAt(root.getChildCount() - 1);
    int[] at = new int[2];
    buttons.getLocationInWindow(at);
    assertTrue(window.getWidth() >= 304); // the platform's 95% of a 320 dp screen
    assertTrue(buttons.getHeight() > 0 && at[1] + buttons.getHeight() <= window.getHeight());
  }
}

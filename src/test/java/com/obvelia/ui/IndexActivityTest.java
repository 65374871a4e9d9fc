/*
 * Robolectric tests of IndexActivity, the reference picker: a book spinner, a chapter ring and a
 * verse ring, and an OK action that returns the picked VerseRef under "VRL". The sample
 * translation gives Genesis two chapters, with three verses in chapter 2. open starts the picker
 * the way the button bar does. ok presses OK, takes the picker through destroy and reads its
 * result. type sets a field and sends the keyboard's Done, which corrects a value above the
 * maximum to that maximum. The pick returned by one opening is what the next opening shows.
 */
package com.obvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvelia.bible.R;
import com.obvelia.streamer.StreamServiceTest;
import com.obvelia.widgets.SeekRing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.core.AppGlobals;
import app.util.VerseRef;

/** The index picker over the sample translation: book list, chapter and verse rings, result. */
@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

  @Test
  public void picksBookChapterAndVerseAndReturnsThem() throws Exception {
    MainActivityTest.installSample();
    IndexActivity activity = Robolectric.buildActivity(IndexActivity.class,
        new Intent().putExtra("noBookVRL", true)).setup().get();
    StreamServiceTest.idle(200);
    Spinner books = activity.findViewById(R.id.bookSpinner);
    assertEquals("Genesis", books.getItemAtPosition(0).toString());
    books.setSelection(0);
    StreamServiceTest.idle(200);
    SeekRing chapter = activity.findViewById(R.id.primaryRing), verse = activity.findViewById(R.id.secondaryRing);
    // Genesis has two chapters. Once chapter 2 is set, the verse ring's maximum becomes 3.
    assertEquals(2, (int) chapter.getMaxVal());
    assertTrue(chapter.setVal(2));
    assertEquals(3, (int) verse.getMaxVal());
    // a verse past the chapter's end is refused, and the field shows the last verse
    EditText verseText = activity.findViewById(R.id.secondaryValueText);
    // Typing 9 into the verse field sets it to the last verse, 3, and setVal(9) on the ring is
    // refused.
    type(activity, R.id.secondaryValueText, "9");
    assertFalse(verse.setVal(9));
    assertEquals("3", verseText.getText().toString());
    assertTrue(verse.setVal(3));

    // The OK handler is called directly, with a null view.
    activity.indexOkClicked(null);
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    VerseRef picked = shadowOf(activity).getResultIntent().getParcelableExtra("VRL");
    // B1.2.3 is book 1, chapter 2, verse 3.
    assertEquals(new VerseRef("B1.2.3"), picked);
  }

  /** Opens the picker as the button bar's index button does. */
  private static ActivityController<IndexActivity> open() {
    ActivityController<IndexActivity> controller = Robolectric.buildActivity(IndexActivity.class,
        new Intent().putExtra("noOT", false).putExtra("noBookVRL", true)).setup();
    StreamServiceTest.idle(200);
    return controller;
  }

  /** Presses OK, closes the picker and gives the reference it returned. */
  private static VerseRef ok(ActivityController<IndexActivity> controller) {
    controller.get().indexOkClicked(null);
    // The controller is taken through destroy before the result is read, so the next open() builds
    // a new picker.
    controller.pause().stop().destroy();
    return shadowOf(controller.get()).getResultIntent().getParcelableExtra("VRL");
  }

  /** Types the value into the field and presses the keyboard's Done; returns the field's text. */
  static String type(Activity activity, int id, String value) {
    TextView field = activity.findViewById(id);
    field.setText(value);
    field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    return field.getText().toString();
  }

  @Test
  public void nextOpeningShowsAndReturnsTheSavedPick() throws Exception {
    MainActivityTest.installSample();
    ActivityController<IndexActivity> controller = open();
    ((SeekRing) controller.get().findViewById(R.id.primaryRing)).setVal(2);
    ((SeekRing) controller.get().findViewById(R.id.secondaryRing)).setVal(2);
    assertEquals(new VerseRef("B1.2.2"), ok(controller));
    controller = open();
    IndexActivity activity = controller.get();
    assertEquals("2", ((TextView) activity.findViewById(R.id.primaryValueText)).getText().toString());
    assertEquals("2", ((TextView) activity.findViewById(R.id.secondaryValueText)).getText().toString());
    // The checked verse box shows that the saved pick included a verse.
    assertTrue(((CheckBox) activity.findViewById(R.id.secondaryCheckBox)).isChecked());
    assertEquals(new VerseRef("B1.2.2"), ok(controller));
  }

  @Test
  public void typedValuesAboveTheMaximumAreCorrectedAndReturned() throws Exception {
    MainActivityTest.installSample();
    ActivityController<IndexActivity> controller = open();
    // The chapter is corrected first, from 9 to 2. The verse ring then has chapter 2's maximum, so
    // 9 becomes 3, giving B1.2.3.
    assertEquals("2", type(controller.get(), R.id.primaryValueText, "9"));
    assertEquals("3", type(controller.get(), R.id.secondaryValueText, "9"));
    assertEquals(new VerseRef("B1.2.3"), ok(controller));
  }

  @Test
  public void fitsTheNarrowScreenWithItsButtonsInTheWindow() throws Exception {
    MainActivityTest.installSample();
    IndexActivity activity = open().get();
    android.view.ViewGroup content = activity.findViewById(android.R.id.content);
    // The row of buttons is the last child of the layout's root.
    android.view.ViewGroup root = (android.view.ViewGroup) content.getChildAt(0); // the buttons' row comes last
    android.view.View window = activity.getWindow().getDecorView(), buttons = root.getChildAt(root.getChildCount() - 1);
    int[] at = new int[2];
    buttons.getLocationInWindow(at);
    assertTrue(window.getWidth() >= 304); // the platform's 95% of a 320 dp screen
    // The buttons have a height and their bottom edge lies within the window.
    assertTrue(buttons.getHeight() > 0 && at[1] + buttons.getHeight() <= window.getHeight());
  }

  @Test
  public void aSavedPickAmongSkippedBooksOpensOnAListedBook() throws Exception {
    MainActivityTest.installSample();
    // "sortBooks" is true only for the second saved pick, and each opening hides the Old
    // Testament.
    for (String saved : new String[] {"B43.1.2", "B1.2.1"}) { // John with sorting off; Genesis, now skipped
      AppGlobals.prefs.edit().putBoolean("sortBooks", saved.equals("B1.2.1")).putString("indexVrl", saved).apply();
      ActivityController<IndexActivity> controller = Robolectric.buildActivity(IndexActivity.class,
          new Intent().putExtra("noOT", true)).setup();
      StreamServiceTest.idle(200);
      assertEquals(43, ok(controller).getBook()); // the one book after the Old Testament
    }
  }
}

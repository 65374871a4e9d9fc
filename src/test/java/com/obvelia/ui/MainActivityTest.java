/*
 * Robolectric tests of MainActivity, the tabbed main screen, with a real StreamService created for
 * each test over the sample translation. installSample is also used by other test classes. It
 * loads the translation list from stubs, copies and unzips the KJV parts and audio into the
 * translation's folder, selects it, and makes every shadowed media source report 60 seconds. setUp
 * installs the sample, creates the service and the screen, and idles. tearDown takes the screen
 * down, stops playback and destroys the service. Helpers reach the tab pager, the floating buttons
 * and the playlist spinner through MainActivity's static accessors. Pages are addressed by id, and
 * in these tests 1, 2 and 4 are the books, chapter and text pages.
 */
package com.obvelia.ui;

import static com.obvelia.streamer.StreamServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.obvelia.bible.R;
import com.obvelia.streamer.StreamRegistry;
import com.obvelia.streamer.StreamService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import app.core.AppGlobals;
import app.core.BaseActivity;
import app.core.LibraryManager;
import app.core.LibraryUtils;
import app.core.books.BookRepository;
import app.core.data.Database;
import app.util.FileUtils;
import app.util.VerseRef;

/** The main screen over the sample translation KJV (Genesis 1-2, John 1), installed from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The controller is replaced whenever a test recreates the screen, and tearDown ends whichever
   * controller is current.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private StreamService service;

  /** Installs the sample translation as the translations screen leaves it, and selects it. */
  static void installSample() throws Exception {
    AppGlobals.init(RuntimeEnvironment.getApplication());
    AppGlobals.mainActivityClass = MainActivity.class;
    // Only the "trs" object of the stub index is loaded as the translation list.
    LibraryUtils.getInstance().loadFromJson(
        FileUtils.readJson(new File("stubs/content/index.json").getAbsolutePath()).getJSONObject("trs"));
    int i = LibraryUtils.findIndex("KJV");
    String dir = LibraryUtils.dirFor(i);
    // For each of the three parts, the stub zip is copied into the translation's folder and
    // unzipped there, and a file named after the part plus "Vrs" is written with the value "1".
    for (String part : new String[] {"menu", "html", "json"}) {
      File zip = FileUtils.fileOf(dir + part + ".zip");
      zip.getParentFile().mkdirs();
      Files.copy(new File("stubs/content/KJV/" + part + ".zip").toPath(), zip.toPath());
      FileUtils.unzip(dir + part + ".zip", null, true, true, null);
      FileUtils.writeText(dir + part + "Vrs", "1", 1);
    }
    for (File audio : new File("stubs/content/KJV/audio").listFiles())
      FileUtils.copyFile(audio.getAbsolutePath(), dir + "audio/" + audio.getName(), true, true);
    LibraryUtils.getInstance().selectTrs(i, null);
    // Robolectric's MediaInfo takes a duration and a preparation delay. Every source therefore
    // lasts 60,000 ms and is ready 10 ms after it is prepared.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
  }

  @Before
  public void setUp() throws Exception {
    installSample();
    service = Robolectric.buildService(StreamService.class).create().get();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // The idle lets the screen's startup work finish before each test begins.
    idle(500);
  }

  @After
  public void tearDown() {
    // The screen goes down first, then playback stops. The service is destroyed only if setUp got
    // far enough to create it.
    controller.pause().stop().destroy();
    StreamService.stopAll();
    if (service != null) service.onDestroy();
  }

  private MainActivity.TabPagerAdapter pager() {
    return MainActivity.pagerAdapterOf(activity);
  }

  /** The grid button with that caption inside a page. */
  private static Button findButton(View root, String caption) {
    // Searches depth-first and returns the first button whose text matches exactly, or null when
    // no button matches.
    if (root instanceof Button && caption.equals(((Button) root).getText().toString())) return (Button) root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        Button b = findButton(((ViewGroup) root).getChildAt(i), caption);
        if (b != null) return b;
      }
    return null;
  }

  @Test
  public void booksPageThenChaptersThenPlaysAndShowsText() {
    // The screen starts on the books page.
    assertEquals(1, pager().selectedTabId());
    View books = pager().fragmentById(1).getView();
    Button genesis = findButton(books, "Genesis");
    assertNotNull(genesis);

    genesis.performClick();
    idle(1000);
    // Picking a book moves to the chapter page, and picking chapter 2 there plays B1.2 and
    // switches to the text page.
    assertEquals(2, pager().selectedTabId());
    Button chapter = findButton(pager().fragmentById(2).getView(), "2");
    assertNotNull(chapter);

    chapter.performClick();
    idle(1000);
    assertEquals(new VerseRef("B1.2"), StreamService.getPlaying());
    assertEquals(StreamService.PLAYING, StreamService.getState());
    PlaylistTextFragment text = (PlaylistTextFragment) pager().fragmentById(4);
    assertNotNull(text);
    assertEquals(4, pager().selectedTabId());
    String shown = ((TextView) text.getView().findViewById(R.id.chapterText)).getText().toString();
    // The regular expression keeps only the text after "<sup>1</sup> " up to the next tag inside a
    // paragraph, which is verse 1 of the chapter file. (?s) lets the surrounding ".*" span line
    // breaks.
    assertTrue(shown, shown.contains(FileUtils.readText(LibraryUtils.dirFor(AppGlobals.selectedTrs) + "html/B1.2.html")
        .replaceAll("(?s).*<sup>1</sup> ([^<]*)</p>.*", "$1").trim()));
  }

  /** Plays a chapter of the first book (Genesis) through the playlist page, as a pick there does. */
  private void playChapter(String chapter) {
    // The chapter page is shown first so that its grid exists when the button is looked up.
    MainActivity.pagerAdapterOf(activity).showTab(2, true, null);
    idle(500);
    findButton(pager().fragmentById(2).getView(), chapter).performClick();
    idle(1000);
  }

  /** A stored playlist of three chapters made the active one. */
  private LibraryManager activeList() {
    LibraryManager list = Database.getInstance().create("Reading", true);
    for (String ref : new String[] {"B1.1", "B1.2", "B43.1"}) Database.getInstance().addTrack(list, new VerseRef(ref));
    // The tracks are B1.1, B1.2 and B43.1, and marker 1 makes B1.2 the current row.
    list.setMarker(1);
    LibraryManager.setActive(list);
    return list;
  }

  private View button(int index) {
    // In these tests the buttons are 0 previous, 1 play or pause, 2 next, 3 jump to the playing
    // chapter, and 4 the index.
    return MainActivity.fabControllerOf(activity).getButton(index);
  }

  private AlertDialog longPress(int index) {
    button(index).performLongClick();
    idle(100);
    Dialog dialog = ShadowDialog.getLatestDialog();
    // A long press is expected to open a chooser at once. The cast assumes that chooser is an
    // AlertDialog.
    assertTrue(dialog.isShowing());
    return (AlertDialog) dialog;
  }

  @Test
  public void playPauseNextAndPreviousButtons() {
    activeList();
    playChapter("2");
    button(1).performClick();
    idle(100);
    assertEquals(StreamService.PAUSED, StreamService.getState());
    button(1).performClick();
    idle(100);
    assertEquals(StreamService.PLAYING, StreamService.getState());
    // In the active list, previous from B1.2 plays B1.1, and next then returns to B1.2.
    button(0).performClick();
    idle(1000);
    assertEquals(new VerseRef("B1.1"), StreamService.getPlaying());
    button(2).performClick();
    idle(1000);
    assertEquals(new VerseRef("B1.2"), StreamService.getPlaying());
  }

  @Test
  public void previousAfterIdleRestartsTheTrack() {
    activeList();
    playChapter("2");
    // After six seconds of playing, previous restarts B1.2. Pressed again right after that play
    // starts, it steps back to B1.1.
    idle(6000);
    assertTrue(button(0).isEnabled());
    button(0).performClick();
    idle(1000);
    assertEquals(new VerseRef("B1.2"), StreamService.getPlaying());
    // right after a play the button steps back again
    button(0).performClick();
    idle(1000);
    assertEquals(new VerseRef("B1.1"), StreamService.getPlaying());
  }

  @Test
  public void jumpShowsThePlayingChapter() {
    playChapter("2");
    pager().showTab(1, true, null);
    idle(500);
    assertEquals(1, pager().selectedTabId());
    button(3).performClick();
    idle(1000);
    // The jump button switches from the books page to the text page at the playing chapter.
    assertEquals(4, pager().selectedTabId());
    assertEquals(new VerseRef("B1.2").chapterKey(), activity.currentFragmentVrl().chapterKey());
  }

  @Test
  public void indexButtonPicksAReferenceThatIsShown() {
    button(4).performClick();
    Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(IndexActivity.class.getName(), started.getComponent().getClassName());
    // This is the result the picker returns: B43.1.2 with "continuous" set.
    Intent result = new Intent().putExtra("VRL", new VerseRef("B43.1.2")).putExtra("continuous", true);
    shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
    idle(1000);
    assertEquals(4, pager().selectedTabId());
    assertEquals(new VerseRef("B43.1.2"), activity.currentFragmentVrl());
    assertTrue(MainActivity.fabControllerOf(activity).isExpanded());
    button(1).performClick(); // the empty library has no current row
    idle(1000);
    assertEquals(new VerseRef("B43.1.2"), StreamService.getPlaying());
  }

  @Test
  public void playOnAListNeverPlayedStartsAtItsFirstRow() {
    LibraryManager list = Database.getInstance().create("Evening", true);
    for (String ref : new String[] {"B1.2", "B43.1"}) Database.getInstance().addTrack(list, new VerseRef(ref));
    LibraryManager.setActive(list);
    button(1).performClick();
    idle(1000);
    assertEquals(new VerseRef("B1.2"), StreamService.getPlaying());
    StreamService.stopAll();
    // Marker -1 means no current row, so next starts at the list's first row, B1.2.
    list.setMarker(-1);
    button(2).performClick();
    idle(1000);
    assertEquals(new VerseRef("B1.2"), StreamService.getPlaying());
  }

  @Test
  public void clearWithNothingPlayingStartsNoTrack() {
    playChapter("2");
    StreamService.pause();
    idle(100);
    longPress(2).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(1000);
    assertFalse(StreamService.isPlaying());
  }

  @Test
  public void aFailureShowsTheFailureMessage() {
    // The shadow media player throws this IOException for B1.2's local file, so playing that
    // chapter fails.
    ShadowMediaPlayer.addException(DataSource.toDataSource(StreamRegistry.localFile(new VerseRef("B1.2")).getPath()), new IOException("unreadable"));
    playChapter("2");
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The last child of the content view is read as the message bar, and its first child holds the
    // text.
    View bar = content.getChildAt(content.getChildCount() - 1);
    assertEquals(activity.getString(R.string.playbackFailed), ((TextView) ((ViewGroup) bar).getChildAt(0)).getText().toString());
  }

  @Test
  public void longPressesOpenTheChoosers() {
    LibraryManager list = activeList();
    playChapter("2");
    // position: the third track plays
    AlertDialog positions = longPress(0);
    // Position 2 in the position chooser is the third track, B43.1.
    positions.getListView().performItemClick(null, 2, 2);
    idle(1000);
    assertEquals(new VerseRef("B43.1"), StreamService.getPlaying());
    // add to playlist: the shown reference goes into favorites
    pager().showTab(4, true, null);
    idle(500);
    AlertDialog lists = longPress(3);
    // Row 0 of the add-to-playlist chooser puts the shown reference into favorites.
    lists.getListView().performItemClick(null, 0, 0);
    assertTrue(Database.getInstance().getFavorites().contains(activity.currentFragmentVrl()));
    // translation: KJV is listed
    assertEquals(1, longPress(4).getListView().getCount());
    // clear: the playlist empties
    longPress(2).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(100);
    assertTrue(list.isEmpty());
    // playlist: the library (first row) becomes the current playlist
    longPress(1).getListView().performItemClick(null, 0, 0);
    idle(500);
    assertEquals(Database.LIBRARY_ID, LibraryManager.getActive().getId());
  }

  @Test
  public void toolbarSpinnerSwitchesThePlaylist() {
    LibraryManager list = activeList();
    idle(500);
    List<PlaylistSpinnerAdapter.Item> items = MainActivity.playlistItemsOf(activity);
    int library = -1;
    // The library is found by its id rather than by its row, so the test does not depend on the
    // spinner's order.
    for (int i = 0; i < items.size(); i++) if (items.get(i).id == Database.LIBRARY_ID) library = i;
    assertTrue(library >= 0);
    MainActivity.playlistSpinnerOf(activity).setSelection(library);
    idle(500);
    assertEquals(Database.LIBRARY_ID, LibraryManager.getActive().getId());
    assertTrue(list != LibraryManager.getActive());
  }

  /** A fling on the pager from (x, y) over dx. */
  private static void fling(View pagerView, float x, float y, float dx) {
    // All events share one down time. There are four moves at 20 ms intervals, each a fifth
    // further along dx, then the up at 100 ms. For example, from x 600 with dx -500 the moves
    // reach 500, 400, 300 and 200, and the up lands at 100.
    long t = SystemClock.uptimeMillis();
    pagerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    for (int i = 1; i < 5; i++) pagerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + 5, 0));
    pagerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + 10, 0));
    idle(500);
  }

  @Test
  public void swipePastTheBooksPageShowsThePlaylistPage() {
    ViewPager pagerView = activity.findViewById(R.id.view_pager);
    // A leftward fling from the books page moves to the chapter page.
    fling(pagerView, 600, 300, -500);
    assertEquals(2, pager().selectedTabId());
    // over the page's grid, which takes the down
    int[] p = new int[2], b = new int[2];
    pagerView.getLocationInWindow(p);
    findButton(pager().fragmentById(2).getView(), "1").getLocationInWindow(b);
    // The fling starts 5 pixels inside the grid's "1" button, in pager coordinates. A rightward
    // fling there still returns to the books page.
    fling(pagerView, b[0] - p[0] + 5, b[1] - p[1] + 5, 500);
    assertEquals(1, pager().selectedTabId());
  }

  @Test
  public void leavingAndReturningRestoresThePageAndReference() {
    // Recreating the screen restores the text page, the chapter shown, and the pause icon of the
    // running playback.
    playChapter("2");
    assertEquals(4, pager().selectedTabId());
    controller.pause().stop().destroy();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    idle(1000);
    assertEquals(4, pager().selectedTabId());
    assertEquals(new VerseRef("B1.2").chapterKey(), activity.currentFragmentVrl().chapterKey());
    assertEquals(android.R.drawable.ic_media_pause, shadowOf(((ImageView) button(1)).getDrawable()).getCreatedFromResId());
  }

  @Test
  public void savedStateWithBadFieldsIsIgnoredOrCleared() {
    controller.pause().stop().destroy();
    // A five-field saved state is ignored and left in place.
    AppGlobals.prefs.edit().putString("savedState", "1,0,4,null,null").apply();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    idle(500);
    assertEquals("1,0,4,null,null", AppGlobals.prefs.getString("savedState", null));
    controller.pause().stop().destroy();
    // A seven-field state whose first field is "x" is removed, and the screen falls back to the
    // books page.
    AppGlobals.prefs.edit().putString("savedState", "x,0,4,null,null,null,null").apply();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    idle(500);
    assertNull(AppGlobals.prefs.getString("savedState", null));
    assertEquals(1, pager().selectedTabId());
  }

  @Test
  public void tabSlotsKeepBooksOrPlaylistFirstAndTheTextSecond() {
    MainActivity.TabPagerAdapter tabs = pager();
    // Only one slot exists at first. Showing the chapter page replaces the books page in that slot
    // instead of adding a second one.
    assertEquals(1, tabs.getCount());
    assertTrue(tabs.showTab(2, true, null));
    assertEquals(1, tabs.getCount());
    assertEquals(2, tabs.tabByPosition(0).pageId);
    activity.showVrlFragment(new VerseRef("B1.1"), true, 5);
    // Showing a reference adds the text page as the second slot, and showing the books page again
    // takes back the first slot. The chapter page is left unplaced, so the adapter reports
    // POSITION_NONE for its fragment.
    assertEquals(2, tabs.getCount());
    assertEquals(4, tabs.tabByPosition(1).pageId);
    assertTrue(tabs.showTab(1, true, null));
    assertEquals(1, tabs.tabByPosition(0).pageId);
    assertEquals(4, tabs.tabByPosition(1).pageId);
    assertEquals(androidx.viewpager.widget.PagerAdapter.POSITION_NONE, tabs.getItemPosition(tabs.fragmentById(2)));
  }

  @Test
  @Config(qualifiers = "w1000dp-h700dp")
  public void wideScreenShowsTheTextBesideThePages() {
    playChapter("2");
    assertEquals(1, pager().getCount());
    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("text"));
    assertEquals(new VerseRef("B1.2").chapterKey(), activity.currentFragmentVrl().chapterKey());
    assertEquals(BookRepository.getTitle(new VerseRef("B1.2"), false), ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
  }

  @Test
  public void textFollowsTheAudioByVerseTimingsAndTouchesHoldTheButtons() {
    playChapter("2");
    idle(2500);
    TextView view = pager().fragmentById(4).getView().findViewById(R.id.chapterText);
    Spanned text = (Spanned) view.getText();
    BackgroundColorSpan[] marks = text.getSpans(0, text.length(), BackgroundColorSpan.class);
    // After 2.5 seconds of playing, exactly one verse is highlighted, and it is the one starting
    // "3 And God blessed".
    assertEquals(1, marks.length);
    assertTrue(text.subSequence(text.getSpanStart(marks[0]), text.getSpanEnd(marks[0])).toString().startsWith("3 And God blessed"));

    ImageView play = (ImageView) button(1);
    assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    long t = SystemClock.uptimeMillis();
    // While a finger is down on the text, the play button shows the play icon. Lifting the finger
    // brings back the pause icon.
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
    assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 10, 10, 0));
    assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
  }
}

/*
 * Drives the main screen under Robolectric over the installed sample translation and checks its
 * toolbar menu, its search box and how it handles results that other screens hand back. Each test
 * begins in setUp, which installs the sample, records the running version as already seen, creates
 * a stream service and launches the screen through start. tearDown closes the screen, stops every
 * stream and destroys that service. The helpers click menu items, submit searches and poll the
 * main looper until a condition holds, read which drawable a menu item shows, and replay a pick
 * made in the playlists screen into the main screen through onActivityResult.
 */
package com.obvelia.ui;

import static com.obvelia.streamer.StreamServiceTest.idle;
import static com.obvelia.ui.DialogHelperTest.messageOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;

import com.obvelia.bible.R;
import com.obvelia.bible.TitleActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.core.AppGlobals;
import app.core.LibraryManager;
import app.core.LibraryUtils;
import app.core.data.Database;
import app.util.FileUtils;
import app.util.VerseRef;

/** The main screen's menu, search and results over the sample translation (Genesis 1-2, John 1). */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
  /**
   * The screen under test. start replaces it, and tearDown and several tests drive it through
   * pause, stop and destroy.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  /**
   * A stream service built outside any activity's lifecycle, so tearDown has to destroy it by hand
   * after StreamService.stopAll.
   */
  private StreamService service;

  @Before
  public void setUp() throws Exception {
    MainActivityTest.installSample();
    // Storing the running version as the old one keeps the new-version path (changelog and asset
    // copy) out of every test. aNewVersionShowsTheChangelogAndCopiesTheAssetsOnce overwrites this
    // value to reach that path.
    AppGlobals.prefs.edit().putString("oldAppVersion", AppGlobals.appVersion).apply();
    service = Robolectric.buildService(StreamService.class).create().get();
    start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
  }

  /**
   * Sets up a fresh screen for the intent, replacing both controller and activity. It then idles
   * 500 ms so that work posted during start-up has run before any test inspects the screen.
   */
  private void start(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    idle(500);
  }

  @After
  public void tearDown() {
    // A test that destroyed the screen and then called start still has a live controller here,
    // because start replaced the destroyed one.
    controller.pause().stop().destroy();
    StreamService.stopAll();
    service.onDestroy();
  }

  private Menu menu() {
    return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
  }

  private void click(int id) {
    // Asserting the return value makes a click that the menu could not perform fail immediately,
    // before the test reads any result.
    assertTrue(menu().performIdentifierAction(id, 0));
    idle(500);
  }

  /** The drawable an item shows: its icon as an action button, else the icon in its title. */
  private static int iconOf(MenuItem item) {
    // An item placed as an action button carries its icon directly. An overflow item instead has
    // its icon embedded as an ImageSpan at the start of its title, so the first span over
    // character 0 holds it. In both cases the shadow reports the resource id the drawable was
    // created from.
    if (((MenuItemImpl) item).isActionButton()) return shadowOf(item.getIcon()).getCreatedFromResId();
    Spanned title = (Spanned) item.getTitle();
    return shadowOf(title.getSpans(0, 1, ImageSpan.class)[0].getDrawable()).getCreatedFromResId();
  }

  /** Submits a query and runs the main looper's due tasks until the search thread's answer did its part. */
  private void search(String query, java.util.function.BooleanSupplier answered) throws InterruptedException {
    activity.onQueryTextSubmit(query);
    // Polls up to 500 times, sleeping 10 ms for the search thread and then running 10 ms of
    // main-looper work. A slow search therefore gets about 5 s before the assertion below fails
    // with the query as its message.
    for (int i = 0; i < 500 && !answered.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle(10);
    }
    assertTrue(query, answered.getAsBoolean());
  }

  private void play(String ref) {
    // After the request, one second of idling lets later checks of StreamService see the track
    // playing.
    activity.playVrl(new VerseRef(ref), false);
    idle(1000);
  }

  @Test
  public void searchWithOneHitShowsItOrPlaysItWhilePlaying() throws Exception {
    // A single exact hit, John 1:2 (B43.1.2), opens its text and expands the floating button. Once
    // something plays, the single hit "gen 2" is played instead, which also shows that a
    // lower-case, shortened book name resolves to B1.2.
    search("John 1:2", () -> activity.currentFragmentVrl() != null);
    idle(1000);
    assertEquals(new VerseRef("B43.1.2"), activity.currentFragmentVrl());
    assertTrue(MainActivity.fabControllerOf(activity).isExpanded());
    play("B1.1");
    search("gen 2", () -> new VerseRef("B1.2").equals(StreamService.getPlaying()));
    idle(1000);
    assertEquals(new VerseRef("B1.2"), StreamService.getPlaying());
  }

  @Test
  public void searchWithSeveralHitsOpensThePlaylistsScreenOnTheSearchPlaylist() throws Exception {
    for (int round = 0; round < 2; round++) { // a second search replaces the first one's list
      // The playlists screen is started for a result. peek leaves the intent queued and only round
      // 0 consumes it, so round 1 peeks the new intent and that one stays queued for the pick
      // below.
      search("Genesis", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
      Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
      if (round == 0) shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(PlayListsActivity.class.getName(), started.getComponent().getClassName());
      assertTrue(started.getBooleanExtra("queryPlaylist", false));
      // The playlist id travels as an extra. The search playlist holds two hits, and the second
      // one (index 1) is Genesis 2.
      LibraryManager list = Database.getInstance().load(started.getIntExtra("playListId", -1));
      assertEquals(2, list.size());
      assertEquals(new VerseRef("B1.2"), list.getTrack(1));
      // The generated search playlist carries flag 128.
      assertTrue(list.hasFlag(128));
      activity.onQueryTextSubmit("");
    }
    Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
    pickInThePlaylistsScreen(started, 1); // the screen shows the search playlist: its second hit
    assertEquals(new VerseRef("B1.2"), StreamService.getPlaying());
  }

  @Test
  public void searchWithNoHitOrAnEmptyQueryShakes() throws Exception {
    // The sample has no Exodus, and John has only chapter 1, so the first two queries find
    // nothing. A blank query is refused in the same way.
    for (String query : new String[] {"Exodus 1", "John 5", " "}) {
      // Clearing earlier animations first makes the condition wait for this query's shake rather
      // than a leftover one.
      shadowOf(MainActivity.searchViewOf(activity)).clearAnimations();
      search(query, () -> !shadowOf(MainActivity.searchViewOf(activity)).getAnimations().isEmpty());
      assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
  }

  @Test
  public void aLinkOpensTheAppAndFillsTheSearch() {
    // The screen from setUp is closed so that the link can launch a fresh one.
    controller.pause().stop().destroy();
    Uri link = Uri.parse("https://apps.example/reader/John_1_2");
    Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
    // A browsable VIEW intent for the link resolves to TitleActivity. The test then hands the link
    // straight to MainActivity, as that launcher would.
    assertEquals(TitleActivity.class.getName(),
        RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
    start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setData(link));
    idle(1000);
    // The underscores of the last path segment become spaces in the query: John_1_2 becomes "John
    // 1 2".
    assertEquals("John 1 2", MainActivity.searchViewOf(activity).getQuery().toString());
  }

  @Test
  public void downloadsIconFollowsTheProgressAndOpensTheDownloads() {
    MenuItem downloads = menu().findItem(R.id.menu_downloads);
    // A progress of 3 of 12 shows ic_download_2, and 12 of 12 with stayOpen shows ic_download_8.
    // Both agree with a scale in eighths: 3 * 8 / 12 = 2 and 12 * 8 / 12 = 8. Finishing without
    // stayOpen hides the item, and a zero total hides it even with stayOpen.
    StreamRegistry.PlaybackProgress p = new StreamRegistry.PlaybackProgress();
    p.total = 12;
    p.done = 3;
    activity.onProgress(p);
    assertTrue(downloads.isVisible());
    assertEquals(R.drawable.ic_download_2, iconOf(downloads));
    p.done = 12;
    p.stayOpen = true;
    activity.onProgress(p);
    assertEquals(R.drawable.ic_download_8, iconOf(downloads));
    p.stayOpen = false;
    activity.onProgress(p);
    assertFalse(downloads.isVisible());
    p.total = 0;
    p.stayOpen = true;
    activity.onProgress(p);
    assertFalse(downloads.isVisible());
    // Reports a connected Wi-Fi network before the click that opens the downloads screen.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class))
        .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
            android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
            android.net.NetworkInfo.State.CONNECTED));
    click(R.id.menu_downloads);
    assertEquals(DownloadsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void favoriteAddsAndRemovesTheShownReference() {
    // Shows Genesis 2 in a text tab and then rebuilds the menu, so the favourite item is set up
    // for the shown reference before it is clicked.
    activity.showVrlFragment(new VerseRef("B1.2"), true, 5);
    idle(500);
    activity.invalidateOptionsMenu();
    idle(100);
    click(R.id.menu_favorite);
    assertTrue(Database.getInstance().getFavorites().contains(new VerseRef("B1.2")));
    // After the add, the item is checked. A second click removes the reference again.
    assertTrue(menu().findItem(R.id.menu_favorite).isChecked());
    click(R.id.menu_favorite);
    assertFalse(Database.getInstance().getFavorites().contains(new VerseRef("B1.2")));
  }

  @Test
  public void favoriteTakesThePlayingReferenceWhenNoTextIsShown() {
    // Plays John 1 and switches to tab 1, where no text fragment is current, so the favourite
    // falls back to the playing reference.
    play("B43.1");
    MainActivity.pagerAdapterOf(activity).showTab(1, true, null);
    idle(500);
    assertNull(activity.currentFragmentVrl());
    // Refreshes the menu's items for the tab change before the click.
    activity.updateSearchAndAddItem();
    click(R.id.menu_favorite);
    assertTrue(Database.getInstance().getFavorites().contains(new VerseRef("B43.1")));
  }

  @Test
  public void favoriteFollowsTheShownReference() throws Exception {
    search("John 1:2", () -> activity.currentFragmentVrl() != null);
    // The second search replaces the first shown reference, so only Genesis 2:3 becomes a
    // favourite and John 1:2 does not.
    search("Genesis 2:3", () -> new VerseRef("B1.2.3").equals(activity.currentFragmentVrl()));
    click(R.id.menu_favorite);
    assertTrue(Database.getInstance().getFavorites().contains(new VerseRef("B1.2.3")));
    assertFalse(Database.getInstance().getFavorites().contains(new VerseRef("B43.1.2")));
    // With tab 1 shown and nothing playing there is no reference to mark, so the item is disabled.
    MainActivity.pagerAdapterOf(activity).showTab(1, true, null);
    idle(500);
    assertFalse(menu().findItem(R.id.menu_favorite).isEnabled());
  }

  @Test
  public void aVersePastTheChapterShowsItsChapter() throws Exception {
    search("John 1", () -> activity.currentFragmentVrl() != null);
    // Genesis 2 has no verse 99, so the screen shows the chapter itself. The text of fragment id 4
    // starts with that chapter's first verse.
    search("Genesis 2:99", () -> activity.currentFragmentVrl().getBook() == 1);
    idle(500);
    View text = MainActivity.pagerAdapterOf(activity).fragmentById(4).getView();
    assertTrue(((TextView) text.findViewById(R.id.chapterText)).getText().toString().startsWith("1 Thus the heavens"));
  }

  @Test
  public void itemsOpenTheirScreens() {
    // Each row holds the item id, the activity expected to start, and either the request code of a
    // start for a result or -1 for a plain start. For example, settings is started for result 1.
    Object[][] screens = {
        {R.id.menu_playlists, PlayListsActivity.class.getName(), 0},
        {R.id.menu_settings, SettingsActivity.class.getName(), 1},
        {R.id.menu_history, HistoryActivity.class.getName(), -1},
        {R.id.menu_translations, com.obvelia.bible.TrsActivity.class.getName(), -1},
        {R.id.menu_about, AboutActivity.class.getName(), -1},
        {R.id.menu_string_debugger, StringDebuggerActivity.class.getName(), -1},
    };
    // The string debugger item is hidden, yet performIdentifierAction still runs it.
    assertFalse(menu().findItem(R.id.menu_string_debugger).isVisible());
    for (Object[] screen : screens) {
      click((int) screen[0]);
      Intent started;
      if ((int) screen[2] >= 0) {
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        // The expected class name doubles as the failure message, so a wrong request code names
        // the screen.
        assertEquals((String) screen[1], (int) screen[2], forResult.requestCode);
        started = forResult.intent;
      } else started = shadowOf(activity).getNextStartedActivity();
      assertEquals(screen[1], started.getComponent().getClassName());
    }
  }

  @Test
  public void shareAndRateStartTheirIntents() {
    // Sharing takes the shown reference, so the text of the SEND intent wrapped in the chooser
    // starts with "Genesis 2".
    activity.showVrlFragment(new VerseRef("B1.2"), true, 5);
    idle(500);
    click(R.id.menu_share);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Genesis 2"));
    assertTrue(menu().findItem(R.id.menu_rate).isVisible());
    click(R.id.menu_rate);
    Intent store = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // Rating opens a VIEW intent whose URI ends with the app's package id.
    assertTrue(store.getData().toString().endsWith("id=" + AppGlobals.packageName));
  }

  @Test
  public void togglesAreStoredAndTheirIconsFollow() {
    LibraryManager.setShuffle(false);
    LibraryManager list = Database.getInstance().create("Four", true);
    // Four tracks go into a new playlist that becomes the active one with shuffle off, so turning
    // the toggle on meets the custom order set below.
    for (String ref : new String[] {"B1.1", "B1.2", "B43.1", "B1.1.2"}) Database.getInstance().addTrack(list, new VerseRef(ref));
    list.resetOrder(new int[] {0, 0, 0, 0}); // a custom order
    LibraryManager.setActive(list);
    // menu_alternate stores its state under the shuffleChaps preference and swaps its icon to the
    // on variant.
    click(R.id.menu_alternate);
    assertTrue(AppGlobals.prefs.getBoolean("shuffleChaps", false));
    assertEquals(R.drawable.ic_alternate_on, iconOf(menu().findItem(R.id.menu_alternate)));
    // on with a custom order: resetting it is offered
    AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
    // Accepting the prompt replaces the order. Sorting the new order must give each index from 0
    // to 3 exactly once, so it is a permutation of the four tracks.
    reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(500);
    assertEquals(AppGlobals.getString(R.string.reset_order_prompt), messageOf(reset));
    int[] order = list.getOrder().clone(); // a new shuffled order
    java.util.Arrays.sort(order);
    assertTrue(java.util.Arrays.equals(new int[] {0, 1, 2, 3}, order));

    // Download buttons start enabled. The toggle stores false under showDownloadButtons and swaps
    // to the off icon.
    assertTrue(AppGlobals.showDownloadButtons);
    click(R.id.menu_stream_icons);
    assertFalse(AppGlobals.prefs.getBoolean("showDownloadButtons", true));
    assertEquals(R.drawable.ic_stream_icons_off, iconOf(menu().findItem(R.id.menu_stream_icons)));
    // Running AppGlobals.init again reloads the flag from the preferences, which shows that the
    // stored value outlives the in-memory one.
    AppGlobals.init(RuntimeEnvironment.getApplication());
    assertFalse(AppGlobals.showDownloadButtons);
  }

  /** Opens the playlists screen as the main screen asked, picks the row's track and returns with it. */
  private void pickInThePlaylistsScreen(Intent started, int row) {
    ActivityController<PlayListsActivity> screen = Robolectric.buildActivity(PlayListsActivity.class, started).setup();
    idle(500);
    // Tapping the row's more button makes the playlists screen set its result to that row's track.
    PlayListsActivityTest.list(screen.get()).findViewHolderForAdapterPosition(row)
        .itemView.findViewById(app.core.Ids.rowMore).performClick();
    // The main screen is paused while the other screen is in front and resumed after the result
    // arrives, which is the order a return from a started-for-result screen follows.
    controller.pause();
    // Request code 0 is the one the playlists item uses, as itemsOpenTheirScreens checks.
    activity.onActivityResult(0, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
    screen.pause().stop().destroy();
    controller.resume();
    idle(1000);
  }

  @Test
  public void aTrackPickedInThePlaylistsScreenPlaysOnReturn() {
    // A favourite is added first, because the playlists screen opens on the favourites when the
    // main screen passes no playlist id.
    Database.getInstance().addTrack(Database.getInstance().getFavorites(), new VerseRef("B43.1"));
    click(R.id.menu_playlists);
    pickInThePlaylistsScreen(shadowOf(activity).getNextStartedActivityForResult().intent, 0);
    assertEquals(new VerseRef("B43.1"), StreamService.getPlaying());
  }

  private static Intent restart(int how) {
    // The restartApp extra selects the settings outcome: 1 restarts softly, 2 restarts hard, 3
    // shuts down, and any other value reports an error.
    return new Intent().putExtra("restartApp", how);
  }

  @Test
  public void softRestartGoesThroughTheLauncher() {
    // Sets which launcher class the soft restart starts.
    AppGlobals.titleActivityClass = TitleActivity.class;
    activity.onActivityResult(1, Activity.RESULT_OK, restart(1));
    assertEquals(AppGlobals.getString(R.string.restarting), ShadowToast.getTextOfLatestToast());
    // After the toast, 4.5 s of looper time lets the delayed restart run. The clear-task and
    // new-task flags start the launcher as a fresh task.
    idle(4500);
    assertTrue(activity.isFinishing());
    Intent launcher = shadowOf(activity).getNextStartedActivity();
    assertEquals(TitleActivity.class.getName(), launcher.getComponent().getClassName());
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, launcher.getFlags());
  }

  /** Runs the main looper's tasks one by one until the screen finishes, then drops the posted exit. */
  private void runUntilFinishing() {
    // The bound of 1000 tasks turns a screen that never finishes into an assertion failure instead
    // of a hang.
    for (int i = 0; i < 1000 && !activity.isFinishing(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
    AppGlobals.handler.removeCallbacksAndMessages(null);
  }

  @Test
  public void hardRestartSetsTheAlarmAndClosesTheScreens() {
    play("B1.1");
    activity.onActivityResult(1, Activity.RESULT_OK, restart(2));
    // The hard restart does not finish the screen at once. It finishes only after queued tasks
    // have run.
    assertFalse(activity.isFinishing());
    runUntilFinishing();
    assertTrue(StreamService.getState() != StreamService.PLAYING);
    AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    // The alarm's PendingIntent is unwrapped to the intent it will fire, which relaunches
    // MainActivity.
    Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
    assertEquals(MainActivity.class.getName(), alarm.getComponent().getClassName());
  }

  @Test
  public void shutDownClosesTheScreensAndStopsPlayback() {
    play("B1.1");
    activity.onActivityResult(1, Activity.RESULT_OK, restart(3));
    runUntilFinishing();
    assertTrue(StreamService.getState() != StreamService.PLAYING);
  }

  @Test
  public void anyOtherSettingsResultReportsTheUnexpectedError() {
    // Mode 0 is none of the known restart modes.
    activity.onActivityResult(1, Activity.RESULT_OK, restart(0));
    idle(100);
    AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
    error.setOnDismissListener(null); // its dismissal ends the process
    assertEquals(AppGlobals.getString(R.string.error_unexpected), messageOf(error));
  }

  @Test
  public void aNewVersionShowsTheChangelogAndCopiesTheAssetsOnce() {
    controller.pause().stop().destroy();
    // A stored older version makes the next start treat the app as updated.
    AppGlobals.prefs.edit().putString("oldAppVersion", "1.9.0").apply();
    start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    idle(3000);
    AlertDialog changelog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(changelog.isShowing());
    String dir = LibraryUtils.dirFor(AppGlobals.selectedTrs);
    // Besides showing the changelog, the update copies the two html scripts into the selected
    // translation's folder and ref_menu.xml into the data folder. It also stores the running
    // version, so the following start is no longer an update.
    assertTrue(FileUtils.exists(dir + "html/single_span.js") && FileUtils.exists(dir + "html/multi_span.js"));
    assertTrue(new File(AppGlobals.dataDir + "ref_menu.xml").exists());
    assertEquals(AppGlobals.appVersion, AppGlobals.prefs.getString("oldAppVersion", null));
    changelog.dismiss();
    controller.pause().stop().destroy();
    start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    idle(3000);
    // After a second start the latest dialog is still the first changelog, so none was shown
    // again.
    assertEquals(changelog, ShadowDialog.getLatestDialog());
  }

  @Test
  public void ratingPromptComesAfterTheMenu() throws Exception {
    // Both flags are static and keep their values across tests in one process, so they are cleared
    // here.
    for (String f : new String[] {"rateDisabled", "rateShowing"}) {
      java.lang.reflect.Field field = DialogHelper.class.getDeclaredField(f);
      field.setAccessible(true);
      field.set(null, false);
    }
    // Clears the clock singleton and stores clockMs 120000 with rateMS 0, the state under which
    // the rating prompt is expected.
    java.lang.reflect.Field clock = app.core.data.AppClock.class.getDeclaredField("instance");
    clock.setAccessible(true);
    clock.set(null, null);
    AppGlobals.prefs.edit().putInt("clockMs", 120000).putInt("rateMS", 0).apply();
    // The menu is rebuilt first, and idling 5.5 s lets the prompt that follows it appear.
    activity.invalidateOptionsMenu();
    idle(5500);
    AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(AppGlobals.getString(app.core.StringRes2.rate_message), messageOf(rate));
  }
}

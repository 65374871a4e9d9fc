/*
 * Main screen of the app. A pager holds a books grid (page 1), a playlist page (page 2) and a text
 * page (page 4); in layouts with a text container, the text page sits beside the pager instead.
 * Floating buttons, the options menu, the toolbar playlist spinner, search and results from other
 * screens all resolve a VerseRef and pass it to playVrl, which hands it to the PlaybackController.
 * Playback and library callbacks come back through StreamCallbacks and the listener methods, which
 * show the text page with showVrlFragment and refresh the favorites menu item. onStart/onResume
 * register listeners and restore the comma-separated state written by getSavedState, and
 * onPause/onStop undo that work. A snapshot mode driven by AppGlobals.snapQueue walks queued
 * references and saves a screen capture of each.
 */
package com.obvelia.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.obvelia.streamer.PlaybackController;
import com.obvelia.streamer.StreamEvent;
import com.obvelia.streamer.StreamInfo;
import com.obvelia.streamer.StreamRegistry;
import com.obvelia.streamer.StreamService;
import com.obvelia.widgets.SpinnerX;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.core.AppGlobals;
import app.core.BaseActivity;
import app.BaseFragment;
import app.Permissions;
import app.R;
import app.core.LibraryManager;
import app.core.LibraryUtils;
import app.core.ThemeRes;

import app.core.books.BookDetail;
import app.core.books.BookRepository;

import app.core.data.Database;
import app.core.data.ProgressStore;

import media.Highlighter;

import search.Search;

import uikit.ClearPlaylistDialog;
import uikit.FabController;
import uikit.PlaylistSpinnerListener;
import uikit.SnapCallback;
import uikit.TabFragment;

import app.util.DataStore;
import app.util.FileUtils;
import app.util.HtmlText;
import app.util.Logger;
import app.util.VerseRef;
import util.SwipeListener;
import util.Timers;
import app.util.UiUtils;

/**
 * Implements every listener the pages, search view, playback controller, stream registry and
 * library call back into, so all of those events land on this one activity.
 */
public class MainActivity extends BaseActivity implements ButtonGridFragment.ButtonPickListener, PlaybackFragment.Listener, SearchView.OnQueryTextListener,
    PlaylistTextFragment.TextFragmentListener, PlaybackController.Listener,
    StreamRegistry.PlaybackProgressListener, LibraryManager.PlaylistListener, LibraryManager.LibraryListener {
  /**
   * Labels for the tab spinner, in the same order as spinnerModeValues, so spinner position i
   * shows page spinnerModeValues[i].
   */
  private static final int[] tabTitleIds = { R.string.tab_books, R.string.tab_playlist };
  /**
   * Page ids are distinct single bits, because TabPagerAdapter.findTab matches with a bitwise AND;
   * reloadTabs removes the fragments of all three pages.
   */
  private static final int[] pagerTabIds = { 1, 2, 4 };
  /**
   * Maps a tab-spinner position to a page id: position 0 is the books page (1) and position 1 is
   * the playlist page (2). getSavedState stores the position, and onResume maps it back through
   * this array.
   */
  private static final int[] spinnerModeValues = { 1, 2 };

  /**
   * Scratch arrays reused by locationCenterX and locationCenterY for getLocationInWindow results.
   */
  private final int[] locationBuffer = new int[2];
  private final int[] rootLocationBuffer = new int[2];

  private final Database playlistRepository = Database.getInstance();
  private PlaybackController streamServiceConnection;
  private StreamCallbacks streamHandler;
  private ArrayAdapter<PlaylistSpinnerAdapter.Item> playlistAdapter;
  private List<PlaylistSpinnerAdapter.Item> playlistItems;
  /**
   * pendingSnapVrl is the queued reference being captured in snapshot mode; currentVrl is the
   * reference the favorites menu item acts on, set by updateSearchAndAddItem.
   */
  private VerseRef pendingSnapVrl, currentVrl;
  /**
   * Playlist id from a playlists-screen result; when set, onResume's state restore uses it instead
   * of the saved id and then clears it.
   */
  private Integer pendingPlaylistId;
  private MenuItem searchMenuItem;
  /**
   * pendingAction is a deferred playlist or translation switch, run either by runWhenIdle or by
   * StreamCallbacks.onReleased; pendingFabHide is the 5 s timer that ends a text touch.
   */
  private Runnable pendingAction, pendingFabHide;
  private FabController fabController;
  private Drawable[] streamDrawables;
  private SparseArray<MenuEntry> menuEntries;
  private ViewPager viewPager;
  private TabLayout tabLayout;
  private FrameLayout spinnerContainer;
  private SpinnerX spinnerView;
  private Timers.Task idleTicker;
  private Menu optionsMenu;
  private Toolbar toolbar;
  private AppCompatSpinner playlistSpinner;
  private Database.PlaylistChangeListener playlistsObserver;
  private SpinnerSelectionListener spinnerListener;
  private TabPagerAdapter pagerAdapter;
  /**
   * Reference picked on another screen; onResume takes it, clears it and plays it once the
   * controller connects.
   */
  private VerseRef pickedVrl;
  private View textContainer;
  private AppCompatTextView tabHintLabel;
  /**
   * 0 while no text page is shown, 4 once it is.
   */
  private int pageMode;
  private String snapFilePath;
  /**
   * streamIconState is -1 when the download icon is hidden, 0 to 8 to index streamDrawables, and
   * -2 to force the next progress report to redraw.
   */
  private int streamIconState, accentColor, dimColor;
  /**
   * streamingFlag is true while a track is reported as now playing; fabHoldFlag is true while text
   * is being touched; restartingFlag is set when a startup intent opened another screen;
   * stoppingFlag makes shutdown and restart happen once.
   */
  private boolean menuPrepared, snapToggle, streamingFlag, fabHoldFlag, restartingFlag, stoppingFlag,
          skipNextSnap, replayMode;
  private String playIconTitle, lastQuery;
  /**
   * Despite their names, playDrawable holds the filled favorite icon and pauseDrawable the
   * bordered one; both are used only for the favorites menu item.
   */
  private Drawable pauseDrawable, playDrawable;
  private int[] streamDrawableIds;
  private SearchView searchView;
  private Permissions.Snapshot playlistAccess;

  /**
   * Callback for the reset-order dialog; only the positive button resets the active list's order.
   */
  public static void onResetConfirmed(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) LibraryManager.getActive().resetOrder(null);
  }

  /**
   * Static accessors that let PlaylistsObserver, PlaylistSpinnerAdapter and SelectedTabMatcher
   * reach this activity's private state.
   */
  public static TabLayout tabLayoutOf(MainActivity activity) { return activity.tabLayout; }
  public static FabController fabControllerOf(MainActivity activity) { return activity.fabController; }
  public static Database playlistRepoOf(MainActivity activity) { return activity.playlistRepository; }
  public static PlaylistSpinnerAdapter.Item buildEntryFor(MainActivity activity, LibraryManager entry) { return activity.buildPlaylistEntry(entry); }
  public static List<PlaylistSpinnerAdapter.Item> playlistItemsOf(MainActivity activity) { return activity.playlistItems; }
  public static AppCompatSpinner playlistSpinnerOf(MainActivity activity) { return activity.playlistSpinner; }
  public static ArrayAdapter<PlaylistSpinnerAdapter.Item> playlistAdapterOf(MainActivity activity) { return activity.playlistAdapter; }
  public static int colorAccentOf(MainActivity activity) { return activity.accentColor; }
  public static int colorDimOf(MainActivity activity) { return activity.dimColor; }
  public static TabPagerAdapter pagerAdapterOf(MainActivity activity) { return activity.pagerAdapter; }
  public static SearchView searchViewOf(MainActivity activity) { return activity.searchView; }

  /**
   * Returns the adapter it stores, so callers can chain on the new value.
   */
  public static ArrayAdapter<PlaylistSpinnerAdapter.Item> setPlaylistAdapter(MainActivity activity, ArrayAdapter<PlaylistSpinnerAdapter.Item> list) {
    return activity.playlistAdapter = list;
  }

  public static void autoSnapFor(MainActivity activity, VerseRef vrl, boolean selected) { activity.autoSnapTrack(vrl, selected); }

  public static void forwardSpinnerItem(MainActivity activity, AdapterView parent, View view, int position, long id) {
    activity.onSpinnerItemChosen(parent, view, position, id);
  }

  public static void showRatingPrompt() {
    DialogHelper.showRateDialog(AppGlobals.currentActivity());
  }

  public final boolean hasTextContainer() {
    return textContainer != null;
  }

  public static void exitApp() { System.exit(0); }

  /**
   * The result is seven comma-separated fields: active playlist id, tab-spinner position, selected
   * page id, books state, playlist state, text state and visible reference. When there is no text
   * page, the last two are the literal "null,null". onResume accepts the string only when
   * splitting it gives exactly seven values.
   */
  @Override
  public String getSavedState() {
    String saveString;
    // Returns null when the active playlist has an empty name or the views are not built yet, so
    // nothing is restored later.
    if (!LibraryManager.getActive().getName().isEmpty() && spinnerView != null && pagerAdapter != null) {
      saveString = LibraryManager.getActive().getId() + ",";
      // With no spinner selection, position -1 is stored as 0, which onResume maps to the books
      // page.
      saveString += Math.max(spinnerView.getSelectedItemPosition(), 0) + ",";
      saveString += pagerAdapter.selectedTabId() + ",";
      // Pages 1 and 2 are assumed to exist, because setupPagerAdapter adds both every time it
      // builds an adapter.
      saveString += pagerAdapter.fragmentById(1).getState() + ",";
      saveString += pagerAdapter.fragmentById(2).getState() + ",";
      PlaylistTextFragment textFragment = (PlaylistTextFragment) pagerAdapter.fragmentById(4);
      if (textFragment != null) {
        saveString += textFragment.getState() + ",";
        saveString += textFragment.getVisibleRef();
      } else saveString += "null,null";
    } else saveString = null;
    return saveString;
  }

  /**
   * The 100 ms delay lets focus settle. Gaining focus hides the floating buttons and losing it
   * shows them again.
   */
  private void onSearchFocusChanged(View view, boolean focus) {
    AppGlobals.handler.postDelayed(() -> setFabEnabledDelayed(focus), 100);
  }

  private void setFabEnabledDelayed(boolean enable) {
    // The delayed call does nothing if the activity is no longer active.
    if (!isActive()) return;
    if (enable) fabController.hide();
    else fabController.show();
  }

  /**
   * Long press on button 2: opens the clear-playlist dialog placed at the button's center, and
   * confirming runs clearPlaylistAndRefresh.
   */
  private boolean onFabMenuLongClick(final View btn) {
    new ClearPlaylistDialog(this, this::clearPlaylistAndRefresh, locationCenterX(btn), locationCenterY()).show();
    return true;
  }

  /**
   * Empties the active list, saves it, then hands its current track to playback without switching
   * tab.
   */
  private void clearPlaylistAndRefresh() {
    LibraryManager.getActive().setEntries(new ArrayList<>());
    playlistRepository.save(LibraryManager.getActive(), true);
    playVrl(LibraryManager.getActive().getCurrentTrack(), false);
  }

  /**
   * Long press on button 3: dismisses the "lpTip" tip, then opens the add-to-playlist dialog only
   * when a text page shows a reference.
   */
  private boolean onTipFabLongClick(View btn) {
    DialogHelper.dismissTip("lpTip");
    final VerseRef vrl = currentFragmentVrl();
    if (vrl != null) new AddToPlaylistDialog(
        this, vrl, locationCenterX(btn), locationCenterY(), this::addOrRemoveFromPlaylist
    ).show();
    return true;
  }

  /**
   * Adds the reference only if the chosen list lacks it. For list id 1, the favorites menu item is
   * refreshed, since updateSearchAndAddItem re-reads the favorites.
   */
  private void addOrRemoveFromPlaylist(int plId, VerseRef vrl) {
    LibraryManager playlist = playlistRepository.load(plId);

    if (!playlist.contains(vrl)) {
      playlistRepository.addTrack(playlist, vrl);
      if (plId == 1) updateSearchAndAddItem();
    }
  }

  /**
   * Long press on button 4 opens the translation chooser; a choice goes to selectStreamMode.
   */
  private boolean onLongClickPlaybackMenu(View toolButton) {
    new TranslationChooserDialog(this, locationCenterX(toolButton), locationCenterY(), this::selectStreamMode).show();
    return true;
  }

  /**
   * Long press on button 1 opens a chooser over the spinner's playlist rows; a choice goes to
   * selectPlaylistIndex.
   */
  private boolean onPlaylistMenuLongClick(View toolButton) {
    new PlaylistChooserDialog(
        this, playlistItems, locationCenterX(toolButton), locationCenterY(), this::selectPlaylistIndex
    ).show();
    return true;
  }

  /**
   * The argument is compared with the active list's id and later loaded by id, so choosing the
   * active list does nothing.
   */
  public final void selectPlaylistIndex(int index) {
    if (LibraryManager.getActive().getId() == index) return;

    // The switch waits until playback is idle. It is kept in pendingAction because
    // StreamCallbacks.onReleased also runs a pending action.
    pendingAction = () -> selectTabAndRefresh(index);
    PlaybackController.runWhenIdle(this, pendingAction);
  }

  private void selectTabAndRefresh(int index) {
    // Clearing pendingAction first keeps onReleased from running the same switch a second time.
    pendingAction = null;
    switchPlaylist(index, null);
    // Clearing the selection is posted, so it runs on a later main-loop pass after the switch.
    AppGlobals.handler.post(this::clearTextSelection);
  }

  /** Makes playlist id the active one, its marker on {@code at} when that is in it. */
  private void switchPlaylist(int id, VerseRef at) {
    // An id that loads nothing leaves the active list unchanged.
    LibraryManager list = playlistRepository.load(id);
    if (list == null) return;
    // The marker moves only when at is given and findKey returns a non-negative key; otherwise the
    // loaded list keeps its own marker.
    int key = at == null ? -1 : list.findKey(at);
    if (key >= 0) list.setMarker(key);
    LibraryManager.setActive(list);
  }

  /**
   * Clears any selection in the text page; does nothing when there is no adapter or no text page.
   */
  private void clearTextSelection() {
    TabPagerAdapter adapter = pagerAdapter;
    PlaylistTextFragment fragment;
    if (adapter != null) fragment = (PlaylistTextFragment) adapter.fragmentById(4);
    else fragment = null;
    if (fragment != null) fragment.clearSelection();
  }

  /**
   * Long press on button 0 opens the position dialog; a choice goes to selectPlaylistPosition.
   */
  private boolean onSettingsMenuLongClick(View toolButton) {
    new PositionDialog(
        this, locationCenterX(toolButton), locationCenterY(), this::selectPlaylistPosition
    ).show();
    return true;
  }

  /**
   * A negative position is ignored. Otherwise the position becomes a list key, and playback starts
   * only when that key differs from the marker and has a track.
   */
  private void selectPlaylistPosition(int position) {
    if (position < 0) return;
    int key = LibraryManager.getActive().keyAt(position, true);
    if (key != LibraryManager.getActive().getMarker()) {
      VerseRef track = LibraryManager.getActive().getTrack(key);
      if (track != null) playVrl(track, false);
    }
  }

  /**
   * Choosing the current translation does nothing; any other choice waits for idle, like a
   * playlist switch.
   */
  private void selectStreamMode(int mode) {
    if (mode == AppGlobals.selectedTrs) return;
    pendingAction = () -> selectPageAndReset(mode);
    PlaybackController.runWhenIdle(this, pendingAction);
  }

  private void selectPageAndReset(int mode) {
    pendingAction = null;
    // selectTrs calls back onTranslationChanged, which rebuilds the pages when the translation
    // really changed.
    LibraryUtils.getInstance().selectTrs(mode, this::onTranslationChanged);
  }

  /**
   * Only takes a permissions snapshot, 3 s after each resume.
   */
  private void showIntroTip() { playlistAccess = Permissions.Snapshot.take(); }

  /**
   * Request codes match the launchers: 0 for the playlists screen and picks, 1 for settings, 2 for
   * the index screen. Any result that is not handled reports an unexpected-error failure.
   */
  @Override
  public void onActivityResult(int action, int result, Intent intent) {
    super.onActivityResult(action, result, intent);
    if (result == RESULT_CANCELED) return;
    Bundle extra = intent.getExtras();
    int handled = -1;
    // Missing extras turn the action into -1, which no case matches, so the failure report
    // follows.
    if (extra == null) action = -1;
    switch (action) {
      case 0:
        VerseRef vrl = extra.getParcelable("VRL");
        // Only the first pick is kept until onResume takes it. The clone gets the continuous flag
        // from the result, leaving the parcelled value untouched.
        if (pickedVrl == null) (pickedVrl = vrl.clone()).setContinuous(extra.getBoolean("continuous"));
        // A pick without a playlist id keeps the playlist the screen made current.
        if (extra.containsKey("playListId")) pendingPlaylistId = extra.getInt("playListId");
        handled = action;
        break;
      case 1:
        // restartApp 3 shuts everything down and ends the process, 2 restarts the process through
        // an alarm, and 1 restarts only the activities; any other value falls through to the
        // failure report.
        switch (extra.getInt("restartApp", 0)) {
          case 3:
            Logger.info("Setting changed.  Hard kill!");
            StreamRegistry.cancelAll();
            BookRepository.clearCache();
            playlistRepository.close();
            shutDownAndExit();
            handled = action;
            break;
          case 2:
            Logger.info("Setting changed.  Hard restarting...");
            scheduleRestart(true);
            handled = action;
            break;
          case 1:
            Logger.info("Setting changed.  Soft restarting...");
            scheduleRestart(false);
            handled = action;
            break;
        }
        break;
      case 2:
        // The index screen's pick is played or shown by playFromIndex.
        playFromIndex(extra.getParcelable("VRL"));
        handled = action;
        break;
    }
    if (handled < 0) DialogHelper.reportFailure(18, R.string.error_unexpected);
  }

  /**
   * stoppingFlag makes shutdown and restart run once; onResume also returns early while it is set,
   * and onCreate clears it.
   */
  private void shutDownAndExit() {
    if (stoppingFlag) return;
    stoppingFlag = true;
    BaseActivity.finishAll();
    StreamService.stopAll();
    AppGlobals.shutdown();
    // Posted, like the hard restart's exit, after the screens' own cleanup.
    AppGlobals.handler.post(MainActivity::exitApp);
  }

  /**
   * A toast announces the restart, and the chosen restart runs 4 s later.
   */
  private void scheduleRestart(boolean killFlag) {
    if (stoppingFlag) return;
    stoppingFlag = true;
    Toast.makeText(this, R.string.restarting, Toast.LENGTH_LONG).show();
    Handler d = AppGlobals.handler;
    if (killFlag) d.postDelayed(this::hardRestartApp, 4000);
    else d.postDelayed(this::softRestartApp, 4000);
  }

  /**
   * Schedules the main activity 333 ms ahead through an RTC alarm, then ends the process, so the
   * alarm launches a fresh process. FLAG_CANCEL_CURRENT replaces any earlier identical pending
   * intent.
   */
  private void hardRestartApp() {
    BaseActivity.finishAll();
    StreamService.stopAll();
    PendingIntent pi = PendingIntent.getActivity(
        this, 0, new Intent(this, AppGlobals.mainActivityClass),
        PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE
    );
    AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
    mgr.set(AlarmManager.RTC, System.currentTimeMillis()+333, pi);
    AppGlobals.handler.post(MainActivity::exitApp);
  }

  /**
   * Keeps the process: finishes every screen, then opens the title screen in a new task.
   */
  private void softRestartApp() {
    BaseActivity.finishAll();
    AppGlobals.handler.post(this::openLauncherActivity);
  }

  /**
   * Request code 1 routes the settings result to case 1 of onActivityResult.
   */
  private void openSettingsActivity() { startActivityForResult(new Intent(this, SettingsActivity.class), 1); }
  private void openHistoryActivity() { startActivity(new Intent(this, HistoryActivity.class)); }
  private void openTrsActivity() { startActivity(new Intent(this, com.obvelia.bible.TrsActivity.class)); }
  /**
   * Started from the application context, so FLAG_ACTIVITY_NEW_TASK is needed; CLEAR_TASK drops
   * any screens left in the task.
   */
  private void openLauncherActivity() {
    startActivity(new Intent(AppGlobals.appContext, AppGlobals.titleActivityClass).setFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK
    ));
  }

  @Override public boolean isMainActivity() { return true; }

  @Override
  public void onButtonPicked(VerseRef chapterRef) { showInPlaylist(chapterRef); }

  @Override
  public void onTrackSelected(VerseRef ref) { playReference(ref); }

  @Override
  public void playReference(VerseRef vrl) {
    PlaylistTextFragment fragment = (PlaylistTextFragment) pagerAdapter.fragmentById(4);
    if (fragment != null) fragment.clearSelection();
    playVrl(vrl, true);
  }

  @Override
  public void markerChanged(LibraryManager list, int position, int oldPosition) {
    // May be called off the main thread, so the button update is posted to it.
    UiUtils.runOnMainThread(() -> updateFabsFor(list));
  }

  /**
   * Any list change leaves replay mode; previous and next are enabled by whether the list has a
   * track in that direction.
   */
  private void updateFabsFor(LibraryManager list) {
    replayMode = false;
    fabController.setPrevState(false, list.hasPrevious());
    fabController.refresh();
    fabController.setNextEnabled(list.hasNext());
  }

  @Override
  public void onPrevUnavailable() {
    fabController.getButton(0).setEnabled(false);
  }

  @Override
  public void activePlaylistChanged(LibraryManager oldPlaylist, LibraryManager playlist) {
    if (oldPlaylist != null) oldPlaylist.removeListener(this);
    playlist.addListener(this);
    runOnUiThread(() -> onPlaylistAttached(playlist));
  }

  private void onPlaylistAttached(LibraryManager playlist) {
    // Skipped when inactive. Passes the marker as both old and new position so the floating
    // buttons refresh for the new list.
    if (!isActive()) return;
    syncPlaylistSpinner();
    markerChanged(playlist, playlist.getMarker(), playlist.getMarker());
  }

  @Override
  public void onProgress(int proc, int idx, int max, int type) {
    UiUtils.runOnMainThread(this::refreshFabIcons);
  }

  private void refreshFabIcons() {
    fabController.refresh();
    fabController.setPlayState(fabHoldFlag, streamingFlag);
  }

  @Override
  public void onPlaybackStopped() {
    AppGlobals.handler.removeCallbacks(fabController::show);
    fabController.refresh();
    UiUtils.runOnMainThread(fabController::show);
  }

  @Override
  public void onNowPlayingChanged(VerseRef track, boolean playing) {
    updateSearchAndAddItem();
    streamingFlag = track != null;
    if (!playing && !skipNextSnap) fabController.setExpanded(false, true);
    if (track != null) skipNextSnap = false;
    fabController.setPlayState(fabHoldFlag, streamingFlag);
  }

  @Override
  public void onError(String text) {
    UiUtils.makeSnackbar(text, 3000).show();
  }

  @Override
  public void onNotice(String text) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onConnectionChanged(boolean connected) {
    // Reports only a lost connection, and only while this screen is active.
    if (!connected && isActive()) UiUtils.makeSnackbar(AppGlobals.getString(R.string.stream_disconnected), 3000).show();
  }

  @Override
  public void onShareRequested(VerseRef vrl) {
    DataStore.share(this, vrl);
  }

  /**
   * The favorites item follows the shown reference.
   * Snap mode: the first load of a queued reference displays it 2 s later, and the second load
   * takes the screenshot, so each reference loads twice before it is captured.
   */
  @Override
  public void onPageLoaded(VerseRef track) {
    updateSearchAndAddItem();
    VerseRef snapVrl = pendingSnapVrl;
    if (snapVrl != null) {
      // snapToggle flips on each load. For example, load one sets it true and reshows the
      // reference 2 s later; load two sets it false, captures 3 s later, and startSnapping takes
      // the next queued reference 4 s after that.
      if (snapToggle = !snapToggle) {
        AppGlobals.handler.postDelayed(this::snapDelayedTrack, 2000);
      } else {
        scheduleSnapshot(snapVrl);
        pendingSnapVrl = null;
      }
    }
  }

  /**
   * Reads pendingSnapVrl when it runs, not when it was posted.
   */
  private void snapDelayedTrack() {
    streamHandler.showRef(pendingSnapVrl);
  }

  private void snapTrack(VerseRef track) { streamHandler.showRef(track); }

  /**
   * Waits 3 s after the second load so the page has drawn before capture.
   */
  public final void scheduleSnapshot(VerseRef track) {
    AppGlobals.handler.postDelayed(() -> saveSnapshotImage(track), 3000);
  }

  /**
   * Writes an index entry (translation label, selected translation name and title, followed by two
   * fixed links), captures the whole window as a PNG named after the reference under Snaps/, then
   * continues the queue.
   */
  private void saveSnapshotImage(VerseRef track) {
    FileUtils.ensureDir("Snaps/");
    String text = String.format(
        AppGlobals.LOCALE,
        "%s(%s)\n%s\nhttps://apps.example/details/reader\nhttps://gallery.example/app/reader\n\n",
        LibraryUtils.labelOf(track.getTranslation()), LibraryUtils.nameOf(AppGlobals.selectedTrs), BookRepository.getTitle(track, false)
    );
    // Mode 2 is used for every entry, and mode 1 only when startSnapping starts the index file.
    FileUtils.writeText(snapFilePath, text, 2);
    // create bitmap screen capture
    View rootView = getWindow().getDecorView().getRootView();
    rootView.setDrawingCacheEnabled(true);
    rootView.buildDrawingCache();
    Bitmap bm = rootView.getDrawingCache();

    // Save bitmap
    try (FileOutputStream out = new FileOutputStream(
          AppGlobals.dataDir + "Snaps/" + track + ".png"
      )) {
      // PNG is lossless, so the quality value of 100 has no effect on the output.
      bm.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException e) {
      Logger.error(e);
    }
    // Turns the drawing cache back off after the capture.
    rootView.setDrawingCacheEnabled(false);
    startSnapping();
  }

  /**
   * The queue ends when it is empty. The first call names the index file after the first queued
   * reference's book, chapter and verse, leaving out its translation, and later calls reuse that
   * file.
   */
  public final void startSnapping() {
    if (AppGlobals.snapQueue.size() == 0) {
      Logger.error("Snapping DONE");
      return;
    }

    if (snapFilePath == null) {
      VerseRef vrl = AppGlobals.snapQueue.get(0);
      snapFilePath = "Snaps/" + new VerseRef(vrl.getBook(), vrl.getChapter(), vrl.getVerse()) + ".txt";
      FileUtils.writeText(snapFilePath, "Index\n", 1);
    }

    // Each queued reference starts 4 s after the previous capture or skip.
    AppGlobals.handler.postDelayed(this::snapNextPending, 4000);
  }

  private void snapNextPending() {
    // Removes the head of the queue, marks it pending for onPageLoaded, and switches to that
    // reference's translation before showing it.
    VerseRef vrl = AppGlobals.snapQueue.remove(0);
    pendingSnapVrl = vrl;
    Logger.verbose("Snapping %s", vrl);
    LibraryUtils.getInstance().selectTrs(vrl.getTranslation(), new SnapCallback(this, vrl));
  }

  /**
   * A playable reference gets its whole chapter (verse 0) shown after 4 s and the reference itself
   * 4 s later. One missing from the translation gets a "Not in translation!" entry and the queue
   * moves on.
   */
  private void autoSnapTrack(VerseRef vrl, boolean selected) {
    if (StreamService.canPlay(vrl)) {
      AppGlobals.handler.postDelayed(() -> playAndScheduleSnap(vrl), 4000);
    } else {
      Logger.error("Auto snap:skipping %s because it is not in %s!", vrl, LibraryUtils.labelOf(AppGlobals.selectedTrs));
      FileUtils.writeText(snapFilePath,
          String.format(AppGlobals.LOCALE, "%s(%s)\n%s\nNot in translation!\n\n", LibraryUtils.labelOf(vrl.getTranslation()),
              LibraryUtils.nameOf(AppGlobals.selectedTrs), BookRepository.getTitle(vrl, false)), 2);
      startSnapping();
    }
  }

  /**
   * A book with exactly one chapter plays chapter 1 directly. Other books open the playlist page,
   * scroll it to the reference once the page is ready, and clear the text selection.
   */
  public void showInPlaylist(VerseRef vrl) {
    BookDetail variant = BookRepository.findBook(vrl.getBookId());
    if (variant != null && variant.getChapterCount() == 1) {
      playReference(vrl.withChapter(1));
    } else {
      pagerAdapter.showTab(2, true, f -> applyPlaylistToFragment(vrl, f));
      PlaylistTextFragment fragment = (PlaylistTextFragment) pagerAdapter.fragmentById(4);
      if (fragment != null) fragment.clearSelection();
    }
  }

  /**
   * Page 2's fragment is a PlaybackFragment, as setupPagerAdapter adds it.
   */
  private static void applyPlaylistToFragment(VerseRef vrl, BaseFragment f) {
    ((PlaybackFragment) f).scrollToTrack(vrl);
  }

  @Override
  public void onTextTouched(PlaylistTextFragment fragment) {
    fragment.setTouched(true);
    fabHoldFlag = true;
    fabController.setPlayState(true, streamingFlag);
    Runnable hide = pendingFabHide;
    if (hide != null) AppGlobals.handler.removeCallbacks(hide);
    AppGlobals.handler.postDelayed(pendingFabHide = () -> releaseTextTouch(fragment), 5000);
  }

  @Override
  public void onTextReleased(PlaylistTextFragment fragment) {
    fragment.setTouched(false);
    fabHoldFlag = false;
    fabController.setPlayState(false, streamingFlag);
  }

  private void releaseTextTouch(PlaylistTextFragment fragment) {
    // Releases only if the touch is still held; an earlier onTextReleased makes this a no-op apart
    // from clearing the timer reference.
    if (fabHoldFlag) onTextReleased(fragment);
    pendingFabHide = null;
  }

  public void onTranslationChanged() {
    // pagerMode records the translation the pages were built for, so a match means there is
    // nothing to rebuild.
    if (pagerAdapter.pagerMode == AppGlobals.selectedTrs) return;
    UiUtils.runOnMainThread(this::reloadTabs);
  }

  /**
   * Removes the fragments of all three pages, resets the side text area, builds a fresh adapter,
   * then shows the books page.
   */
  private void reloadTabs() {
    Logger.debug("MainActivity:Translation Changed");
    for (int id : pagerTabIds) {
      BaseFragment fragment = pagerAdapter.fragmentById(id);
      // commitAllowingStateLoss lets the removal go through even after the activity's state is
      // saved.
      if (fragment != null) getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }
    // In side-container layouts the text fragment was added outside the pager; resetting pageMode
    // lets showVrlFragment add the new one again.
    if (pageMode != 0) {
      pageMode = 0;
      TextView label = tabHintLabel;
      if (label != null) label.setText("");
    }
    setupPagerAdapter();
    // Posted, so the books page is selected after the new adapter is attached.
    AppGlobals.handler.post(this::showFirstTab);
  }

  private void showFirstTab() {
    pagerAdapter.showTab(1, true, null);
    invalidateOptionsMenu();
  }

  @Override
  public void onProgress(StreamRegistry.PlaybackProgress progress) {
    int total = progress.total;
    int state;
    if (total > 0) {
      int done = progress.done;
      state = 8;
      if (done != total) state = Math.round((float) (done * 8) / total);
      else if (!progress.stayOpen) state = -1;
    } else state = -1;
    // The UI is touched only when the state changes; -2, which no calculation gives, forces a
    // redraw.
    if (state != streamIconState) {
      streamIconState = state;
      UiUtils.runOnMainThread(this::updateStreamIcon);
    }
  }

  @Override
  public PlaybackController getPlaybackController() {
    return streamServiceConnection;
  }

  /**
   * Menu item 1 is the download item. As an action button it gets the progress drawable; in the
   * overflow it gets a title with an icon span.
   */
  private void updateStreamIcon() {
    if (!isActive()) return;
    Menu menu = optionsMenu;
    if (menu == null) return;
    MenuItem item = menu.getItem(1);
    // Read once: progress may change the state from another thread meanwhile.
    final int streamIconState = this.streamIconState;
    if (streamIconState < 0) item.setVisible(false);
    else {
      item.setVisible(true);
      if (((MenuItemImpl) item).isActionButton()) item.setIcon(streamDrawables[streamIconState]);
      else item.setTitle(UiUtils.createIconSpan(this, streamDrawableIds[streamIconState], playIconTitle, accentColor));
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The theme must be set before super.onCreate inflates anything.
    setWindowMode(1);
    setTheme(AppGlobals.darkTheme ? ThemeRes.dark : ThemeRes.light);
    // Passing null keeps the fragment manager from recreating saved fragments; setupPagerAdapter
    // builds the pages and onResume restores them from the saved string.
    super.onCreate(null);
    setContentView(R.layout.activity_main);
    // A new instance may start after a stop, so the once-only guard is reset.
    stoppingFlag = false;
    Resources.Theme theme = getTheme();
    Resources resources = AppGlobals.appContext.getResources();
    accentColor = AppGlobals.getColor(R.color.accent);
    dimColor = AppGlobals.getColor(R.color.dimmed);
    playDrawable = VectorDrawableCompat.create(resources, R.drawable.ic_favorite, theme);
    pauseDrawable = VectorDrawableCompat.create(resources, R.drawable.ic_favorite_border, theme);
    int index = 0;
    // Nine drawables, indexed 0 to 8 by streamIconState.
    streamDrawableIds = new int[] { R.drawable.ic_download_0, R.drawable.ic_download_1, R.drawable.ic_download_2,
        R.drawable.ic_download_3, R.drawable.ic_download_4, R.drawable.ic_download_5, R.drawable.ic_download_6,
        R.drawable.ic_download_7, R.drawable.ic_download_8 };
    streamDrawables = new Drawable[streamDrawableIds.length];
    for (int id : streamDrawableIds)
      streamDrawables[index++] = VectorDrawableCompat.create(resources, id, theme);
    // The controller drives playback and reports back through StreamCallbacks, created with
    // restoreState false.
    streamHandler = new StreamCallbacks(this, false);
    streamServiceConnection = new PlaybackController(this, streamHandler);
    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
    actionBar.setDisplayShowHomeEnabled(true);
    playlistItems = new ArrayList<>();
    playlistSpinner = findViewById(R.id.playlist_spinner);
    playlistSpinner.setOnItemSelectedListener(new PlaylistSpinnerListener(this));
    playlistsObserver = new PlaylistsObserver(this);
    viewPager = findViewById(R.id.view_pager);
    // Up to two pages on either side of the current one stay created.
    viewPager.setOffscreenPageLimit(2);
    // In right-to-left layouts a swipe moves the other way through the pages.
    final SwipeListener swipeListener = new SwipeListener(this) {
      @Override public void onSwipeRight() {
        if (AppGlobals.rtl) selectNextTab(); else selectPreviousTab();
      }
      @Override public void onSwipeLeft() {
        if (AppGlobals.rtl) selectPreviousTab(); else selectNextTab();
      }
    };
    GestureDetectorCompat pageTapGestureDetector = new GestureDetectorCompat(
        this, swipeListener
    );
    viewPager.setOnTouchListener(
        swipeListener.touchListener(pageTapGestureDetector)
    );
    viewPager.addOnPageChangeListener(swipeListener);
    // The text container exists only in some layouts; its presence decides whether the text page
    // sits beside the tabs (hasTextContainer) instead of in the pager.
    textContainer = findViewById(R.id.text_container);
    // The title label exists only in layouts that have the side text container.
    if (hasTextContainer()) {
      tabHintLabel = findViewById(R.id.text_title);
    }
    pageMode = 0;
    setupPagerAdapter();
    tabLayout = findViewById(R.id.tabs);
    // Forced left to right; TabPagerAdapter works out the right-to-left slots itself.
    tabLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    tabLayout.setupWithViewPager(viewPager);
    tabLayout.addOnTabSelectedListener(new TabSelectionListener());
    // Inflated without a parent; notifyDataSetChanged installs it as the custom view of the
    // books/playlist tab.
    spinnerContainer = (FrameLayout) getLayoutInflater().inflate(R.layout.tab_spinner, null);
    spinnerView = spinnerContainer.findViewById(R.id.tab_spinner);
    ArrayList<CharSequence> tabTitles = new ArrayList<>(tabTitleIds.length);
    for (int id : tabTitleIds) tabTitles.add(AppGlobals.getString(id));
    ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.spinner_item, UiUtils.toArray(tabTitles));
    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinnerView.setAdapter(adapter);
    spinnerView.setOnItemSelectedListener(spinnerListener = new SpinnerSelectionListener());
    fabController = new FabController(this);
    // Button indices 0 to 4 each get their own long-press action.
    fabController.setOnLongClick(4, this::onLongClickPlaybackMenu);
    fabController.setOnLongClick(2, this::onFabMenuLongClick);
    fabController.setOnLongClick(1, this::onPlaylistMenuLongClick);
    fabController.setOnLongClick(0, this::onSettingsMenuLongClick);
    fabController.setOnLongClick(3, this::onTipFabLongClick);

    // Every 5 s, while the activity is active, sets replayMode so the previous button restarts
    // the current track instead of going back.
    idleTicker = new Timers.Task(0) {
      @Override public void onTick() {
        if (!MainActivity.this.isActive()) return;
        fabController.setPrevState(replayMode = true, false);
      }
    }.schedule(5000);
  }

  /**
   * Skipped when inactive or before the menu exists. An action button gets only the icon; an
   * overflow entry gets an accent-tinted icon span in its title.
   */
  public final void updateMenuItemView(MenuEntry e) {
    if (isActive() && optionsMenu != null)
      if (((MenuItemImpl) e.item).isActionButton()) e.item.setIcon(e.iconRes);
      else e.item.setTitle(UiUtils.createIconSpan(this, e.iconRes, e.title, accentColor));
  }

  private void refreshStreamIconsEntry(MenuEntry e) { updateMenuItemView(e); }

  private void refreshAlternateEntry(MenuEntry e) { updateMenuItemView(e); }

  /**
   * Stores the preference and the global flag, then swaps menu item 10's icon. It needs
   * optionsMenu to exist already.
   */
  public final void setStreamIconMode(boolean enabled) {
    AppGlobals.prefs.edit().putBoolean("showDownloadButtons", AppGlobals.showDownloadButtons = enabled).apply();
    MenuEntry entry = menuEntries.get(optionsMenu.getItem(10).getItemId());
    entry.setIconRes(enabled ? R.drawable.ic_stream_icons_on : R.drawable.ic_stream_icons_off);
    UiUtils.runOnMainThread(() -> refreshStreamIconsEntry(entry));
  }

  /**
   * Menu item 9 reflects shuffle. Only an actual switch to on, for an active list that has an
   * order and more than 3 entries, offers to reset that order 333 ms later. Calls that pass the
   * current value never prompt.
   */
  public final void setAlternateToggle(boolean enabled) {
    boolean changed = LibraryManager.isShuffle() != enabled; LibraryManager.setShuffle(enabled);
    MenuEntry entry = menuEntries.get(optionsMenu.getItem(9).getItemId());
    entry.setIconRes(enabled ? R.drawable.ic_alternate_on : R.drawable.ic_alternate_off);
    UiUtils.runOnMainThread(() -> refreshAlternateEntry(entry));
    if (changed && enabled && LibraryManager.getActive().getOrder() != null && LibraryManager.getActive().size() > 3)
      AppGlobals.handler.postDelayed(this::showResetDialog, 333);
  }

  /**
   * Builds a spinner row. The library gets a book icon. Favorites get an enabled or disabled
   * favorite icon, and the row is disabled when favorites are not playable. History and id 3 stay
   * enabled as plain text. Any other list is plain text, enabled only when playable.
   */
  private PlaylistSpinnerAdapter.Item buildPlaylistEntry(LibraryManager item) {
    Spanned playlistName; boolean isPlayable = true;
    switch (item.getId()) {
      case Database.LIBRARY_ID:
        playlistName = UiUtils.createIconSpan(this, R.drawable.ic_book, item.getName(), null);
        break;
      case Database.FAVORITES_ID:
        playlistName = UiUtils.createIconSpan(this, playlistRepository.getFavorites().isPlayable() ? R.drawable.ic_favorite : R.drawable.ic_favorite_disabled, item.getName(), null);
        isPlayable = playlistRepository.getFavorites().isPlayable();
        break;
      case Database.HISTORY_ID:
      case 3:
        playlistName = new SpannableString(item.getName());
        break;
      default:
        isPlayable = item.isPlayable();
        playlistName = new SpannableString(item.getName());
        break;
    }
    return new PlaylistSpinnerAdapter.Item(item.getId(), playlistName).setEnabled(isPlayable);
  }

  /**
   * Shows the reference's whole chapter (verse 0) and hides the floating buttons, then shows the
   * reference itself 4 s later.
   */
  private void playAndScheduleSnap(VerseRef vrl) {
    showVrlFragment(new VerseRef(vrl.getBook(), vrl.getChapter(), 0), true, 0);
    fabController.hide();
    AppGlobals.handler.postDelayed(() -> snapTrack(vrl), 4000);
  }

  /**
   * Every call makes a new adapter tied to the current translation. Pages 1 and 2 start hidden
   * until showTab gives them a slot; page 4 is added later by showFragmentForVrl.
   */
  public final void setupPagerAdapter() {
    pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
    pagerAdapter.addOrUpdateTab(ButtonGridFragment.newInstance(), 1, null);
    pagerAdapter.addOrUpdateTab(PlaybackFragment.newInstance(), 2, null);
    viewPager.setAdapter(pagerAdapter);
  }

  /**
   * Launch action 3 opens history and 2 opens playlists for result code 0. A true result becomes
   * restartingFlag, which makes the lifecycle methods skip their registrations.
   */
  public final boolean handleStartupIntent() {
    if (!hasLaunchAction()) return false;
    switch (getLaunchAction()) {
      case 3:
        startActivity(new Intent(this, HistoryActivity.class));
        return true;
      case 2:
        startActivityForResult(new Intent(this, PlayListsActivity.class), 0);
        return true;
      default: return false;
    }
  }

  /**
   * Runs once per version change: it records the new version and the "appUpdated" flag. Upgrading
   * from below 200 resets the tip, copies two scripts into every installed translation and shows
   * the changelog after 3 s; below 205 it copies ref_menu.xml. From 150 both blocks run; from 201
   * only the second.
   */
  public final void handleVersionUpdate() {
    String prev = AppGlobals.prefs.getString("oldAppVersion", null);
    if (AppGlobals.appVersion.equals(prev)) return;
    Logger.info("Processing app update...");
    int prevVersion = UiUtils.parseVersion(prev);
    AppGlobals.prefs.edit().putString("oldAppVersion", AppGlobals.appVersion).putBoolean("appUpdated", true).apply();
    if (prevVersion < 200) {
      AppGlobals.prefs.edit().putInt("lpTip", 0).apply();
      for (int i = 0; i < LibraryUtils.count(); i++)
        if (LibraryUtils.isInstalled(i)) {
          FileUtils.copyAsset("single_span.js", LibraryUtils.dirFor(i) + "html/", false, true);
          FileUtils.copyAsset("multi_span.js", LibraryUtils.dirFor(i) + "html/", false, true);
        }
      AppGlobals.handler.postDelayed(this::showChangelogDialog, 3000);
    }
    if (prevVersion < 205) {
      FileUtils.copyAsset("ref_menu.xml", "ref_menu.xml", false, true);
    }
  }

  private void showChangelogDialog() {
    // The info icon replaces the marker character in the changelog text.
    UiUtils.showDialog(this, 0,
        UiUtils.addIconAtChar(this, HtmlText.fromHtml(AppGlobals.formatString(R.string.changelog, AppGlobals.getString(R.string.changelog_part1),
            AppGlobals.getString(R.string.changelog_part2))), '\u2386', R.drawable.ic_info, 0), R.string.whats_new, null
    );
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    // Icons are matched to menu items by position, so this order follows the menu resource. The
    // shuffle and download-button icons reflect their current settings.
    int[] iconValues = {
            R.drawable.ic_search,
            R.drawable.ic_download_0,
            R.drawable.ic_favorite,
            R.drawable.ic_playlists,
            R.drawable.ic_share,
            R.drawable.ic_rate,
            R.drawable.ic_history,
            R.drawable.ic_info,
            R.drawable.ic_book,
            LibraryManager.isShuffle() ? R.drawable.ic_alternate_on : R.drawable.ic_alternate_off,
            AppGlobals.showDownloadButtons ? R.drawable.ic_stream_icons_on : R.drawable.ic_stream_icons_off,
            R.drawable.ic_about,
            R.drawable.ic_debug
    };
    menuEntries = new SparseArray<>(iconValues.length);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      MenuEntry entry = new MenuEntry(iconValues[i], (String) item.getTitle(), item);
      menuEntries.put(item.getItemId(), entry);
      // Item 1's title is kept for the download item's overflow label; item 5 shows only when the
      // extra menu is enabled; item 12 stays hidden.
      if (i == 1) playIconTitle = entry.title;
      if (i == 5) item.setVisible(AppGlobals.extraMenuVisible);
      if (i == 12) item.setVisible(false);
    }
    optionsMenu = menu;
    menuPrepared = false;
    // Forces the progress call below to draw the download item for the new menu.
    streamIconState = -2;
    onProgress(new StreamRegistry.PlaybackProgress());
    updateSearchAndAddItem();
    searchMenuItem = menu.findItem(R.id.menu_search);
    searchView = (SearchView) searchMenuItem.getActionView();
    searchView.setOnQueryTextListener(this);
    searchView.setOnQueryTextFocusChangeListener(this::onSearchFocusChanged);
    Uri uri = getIntent().getData();
    // A web link that opened the activity is parsed for a query, which fills the search box 1 s
    // later.
    if (uri != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
      String query = DataStore.parseQuery(uri.getPath());
      if (query != null) AppGlobals.handler.postDelayed(() -> expandSearchWith(query), 1000);
    }
    UiUtils.tintDrawable(menu.findItem(R.id.menu_playlists).getIcon(), accentColor);
    // Schedules the rating prompt 5 s after each menu creation.
    AppGlobals.handler.postDelayed(MainActivity::showRatingPrompt, 5000);
    return true;
  }

  private void expandSearchWith(String query) {
    searchView.onActionViewExpanded();
    searchView.setQuery(query, false);
    searchMenuItem.expandActionView();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int itemId = item.getItemId();
    // Opening search clears lastQuery, so the same query can be submitted again.
    if (itemId == R.id.menu_search) // Search
      lastQuery = null;
    else if (itemId == R.id.menu_downloads) {
      if (StreamRegistry.isAvailable()) startActivity(new Intent(this, DownloadsActivity.class));
    }
    else if (itemId == R.id.menu_favorite) {
      // Favorites item
      if (item.isEnabled()) {
        LibraryManager playlist = playlistRepository.getFavorites();
        // A checked item removes currentVrl from favorites. If favorites is the active list and is
        // now empty, playlist 0 is selected.
        if (item.isChecked()) {
          playlistRepository.removeName(playlist, currentVrl.toString());
          if (LibraryManager.getActive().getId() == Database.FAVORITES_ID && playlist.isEmpty())
            AppGlobals.handler.post(this::jumpToFirstTrack);
        } else {
          playlistRepository.addName(playlist, currentVrl.toString());
          // Adding to the active favorites list gives it a next track, so the next button is
          // enabled.
          if (LibraryManager.getActive().getId() == Database.FAVORITES_ID) fabController.setNextEnabled(true);
        }
        updateSearchAndAddItem();
      }
    } else if (itemId == R.id.menu_playlists) {
      // The other screens open after 444 ms, with the floating buttons hidden first.
      AppGlobals.handler.postDelayed(this::openPlaylistsActivity, 444);
      fabController.hide();
    } else if (itemId == R.id.menu_settings) {
      AppGlobals.handler.postDelayed(this::openSettingsActivity, 444);
      fabController.hide();
    } else if (itemId == R.id.menu_translations) {
      AppGlobals.handler.postDelayed(this::openTrsActivity, 444);
      fabController.hide();
    } else if (itemId == R.id.menu_history) {
      AppGlobals.handler.postDelayed(this::openHistoryActivity, 444);
      fabController.hide();
    } else if (itemId == R.id.menu_stream_icons) {
      setStreamIconMode(!AppGlobals.showDownloadButtons);
      // The playlist page's rows show or hide their download buttons.
      ((PlaybackFragment) pagerAdapter.fragmentById(2)).updateItem(null);
    }
    else if (itemId == R.id.menu_about) startActivity(new Intent(this, AboutActivity.class));
    else if (itemId == R.id.menu_alternate) setAlternateToggle(!LibraryManager.isShuffle());
    else if (itemId == R.id.menu_share) {
      // Shares the shown reference; otherwise a reference rebuilt from the last played one's
      // hashCode; null when neither exists.
      VerseRef track = currentFragmentVrl();
      if (track == null) {
        track = StreamService.getLastPlayed();
        if (track != null) track = new VerseRef(track.hashCode());
      }
      DataStore.share(this, track);
    } else if (itemId == R.id.menu_rate)
      DataStore.openStorePage(this);
    else if (itemId == R.id.menu_string_debugger)
      startActivity(new Intent(this, StringDebuggerActivity.class));
    else return super.onOptionsItemSelected(item);
    return true;
  }

  /**
   * A null track means the active list's current track. Mode bit 0x10 swaps in the playing
   * reference while playing and adds bit 2 when the list's current track is only part of a
   * chapter; for example, 17 becomes 19.
   */
  public final void showVrlFragment(VerseRef track, boolean switchTab, int mode) {
    if (track == null) {
      track = LibraryManager.getActive().getCurrentTrack();
      if ((mode & 0x10) != 0) {
        if (StreamService.getState() == StreamService.PLAYING) {
          VerseRef playing = StreamService.getPlaying();
          if (track != null && !track.isWholeChapter()) mode |= 2;
          track = playing;
        } else track = LibraryManager.getActive().getCurrentTrack();
      }
    }
    if (track == null) return;

    if (showFragmentForVrl(track, mode)) {
      PlaylistTextFragment fragment = (PlaylistTextFragment) pagerAdapter.fragmentById(4);
      // showTab fails when the text page has no pager slot (side-container layouts). The fragment
      // is then added to the container once, while pageMode is 0, and the label shows its title.
      if (fragment != null && !pagerAdapter.showTab(4, switchTab, null)) {
        if (pageMode == 0)
          getSupportFragmentManager().beginTransaction().add(
              R.id.text_container, fragment, "text"
          ).commitAllowingStateLoss();
        tabHintLabel.setText(pagerAdapter.pageTitleOf(4));
        pageMode = 4;
      }
    }
  }

  public final void playFromIndex(VerseRef vrl) {
    // Audio-only references, or any pick while playing, start playback as continuous. Otherwise
    // the text is shown with mode 5 and the buttons stay expanded.
    if (vrl.isAudioOnly() || StreamService.getState() == StreamService.PLAYING)
      playVrl(vrl.clone().setContinuous(true), true);
    else {
      fabController.setExpanded(true, true);
      // Keeps the expanded buttons from collapsing on the next non-playing notice.
      skipNextSnap = true;
      showVrlFragment(vrl, true, 5);
    }
  }

  private void showResetDialog() {
    UiUtils.showDialogRes2Buttons(this, 0, R.string.reset_order_prompt, 0, 0, MainActivity::onResetConfirmed);
  }

  private void jumpToFirstTrack() { selectPlaylistIndex(0); }

  /**
   * After idle, replayMode makes this replay the current track; otherwise it steps back and
   * updates the button.
   */
  public void onFabPrevClicked(final View fabBtn) {
    // playVrl with null replays the current track; otherwise the controller steps back, and its
    // result sets whether previous stays enabled.
    if (replayMode) playVrl(null, false);
    else fabController.setPrevState(false, streamServiceConnection.previous());
  }

  /**
   * With no shown reference or no current track, shows the current or playing one using mode 17.
   * While playing, a shown reference inside the current whole chapter replays that chapter, and
   * any other is played as continuous. When not playing, the shown reference is displayed with the
   * buttons expanded.
   */
  public void onFabJumpClicked(View view) {
    DialogHelper.showJumpTip(this);
    final VerseRef selectedTrack = currentFragmentVrl(),
        currentTrack = LibraryManager.getActive().getCurrentTrack();
    if (selectedTrack == null || currentTrack == null) showVrlFragment(null, true, 17);
    else if (StreamService.getState() == StreamService.PLAYING) {
      if ((currentTrack.isWholeChapter() && currentTrack.contains(selectedTrack)))
        playVrl(null, false);
      else playVrl(selectedTrack.clone().setContinuous(true), true);
    } else {
      fabController.setExpanded(true, true);
      showVrlFragment(selectedTrack, true, 5);
    }
  }

  /**
   * Event handler for the playback menu's "Next" button.
   * @param fabBtn is the view clicked.
   */
  public void onFabNextClicked(final View fabBtn) {
    // The controller's result decides whether next stays enabled, and stepping forward leaves
    // replay mode.
    fabController.setNextEnabled(streamServiceConnection.next());
    replayMode = false;
    fabController.setPrevState(false, true);
  }

  public void onFabIndexClicked(final View fabBtn) {
    // Request code 2 sends the picked reference to playFromIndex.
    startActivityForResult(new Intent(this, IndexActivity.class).putExtra("noOT", false).putExtra("noBookVRL", true), 2);
  }

  /**
   * For state 2, resumes unless the expanded buttons pick a shown reference. For state 3, pauses.
   * Otherwise starts the current track at its saved position, or a shown selection, continuous
   * unless it lies inside the current chapter.
   * A list never played starts at its first row.
   */
  public void onFabPlayPauseClicked(View btn) {
    VerseRef track; VerseRef selectedTrack = null; int streamStatus = StreamService.getState();
    switch (streamStatus) {
      case 2:
        if (fabController.isExpanded()) {
          selectedTrack = currentFragmentVrl();
          fabController.setExpanded(false, false);
        }
        if (selectedTrack == null) {
          streamServiceConnection.resume();
          return;
        }
        StreamService.setAutoResume(false);
        track = selectedTrack.clone().setContinuous(true);
        break;
      case 3:
        streamServiceConnection.pause();
        return;
      default:
        StreamService.setAutoResume(false);
        if (fabController.isExpanded()) {
          selectedTrack = currentFragmentVrl();
          fabController.setExpanded(false, false);
        }
        VerseRef currentTrack = LibraryManager.getActive().getCurrentTrack();
        // Falls back from the current track to the list's first track, then to the shown
        // selection; with none of these, nothing plays.
        if (currentTrack == null) currentTrack = LibraryManager.getActive().getTrack(0);
        if (currentTrack == null) currentTrack = selectedTrack;
        if (currentTrack == null) return;
        if (selectedTrack != null) {
          // A selection inside the current whole chapter plays non-continuous, and any other
          // selection plays continuous; a current partial track always makes the selection
          // continuous.
          track = selectedTrack.clone().setContinuous(!currentTrack.isWholeChapter() || !currentTrack.contains(selectedTrack));
        } else {
          track = currentTrack.clone().setContinuous(!currentTrack.isWholeChapter());
          // Resumes the current track at its stored position.
          track.setStartPosition(ProgressStore.getInstance().getPosition(currentTrack));
        }
    }
    playVrl(track, true);
  }

  public final void playVrl(VerseRef track, boolean switchTab) {
    // Every play request leaves replay mode and re-enables previous when the active list has an
    // earlier track.
    streamServiceConnection.play(track, switchTab, 100);
    fabController.setPrevState(replayMode = false, LibraryManager.getActive().hasPrevious());
  }

  @Override
  public void onPause() {
    Logger.trace();
    super.onPause();
    // When a startup intent opened another screen, onResume registered nothing, so there is
    // nothing to undo.
    if (restartingFlag) return;
    LibraryManager.unregisterListener(this);
    StreamRegistry.removeListener(this);
    StreamService.removeTicker(idleTicker);
    saveState();
    streamServiceConnection.release();
    fabController.hide();
  }

  @Override
  public void onResume() {
    final int action = getLaunchAction();
    super.onResume();
    // A translation picked on another screen rebuilds the pages for it.
    onTranslationChanged();
    applyScreenSettings();
    applyDisplaySettings();
    // Stops here while restarting or stopping, or when the permission check fails.
    if (restartingFlag || stoppingFlag || !Permissions.check(this)) return;
    StreamService.addTicker(idleTicker);
    StreamRegistry.addListener(this);
    LibraryManager.registerListener(this);
    // Flag 128 is the same bit that rebuildPlaylistAdapter uses to leave a list out of the
    // spinner. Such an active list stops any running service and gives way to playlist 0, keeping
    // the list's current track as the marker when playlist 0 has it.
    boolean isQueue = LibraryManager.getActive().hasFlag(128);
    boolean switchTab = false;
    if (isQueue) {
      if (StreamService.isRunning()) streamServiceConnection.stop();
      switchPlaylist(0, LibraryManager.getActive().getCurrentTrack());
    }
    final VerseRef vrl = pickedVrl;
    pickedVrl = null;
    // The picked reference is taken once and played only after the controller connects.
    streamServiceConnection.whenConnected(() -> playPickedVrl(vrl));
    lastQuery = null;
    if (optionsMenu != null) {
      streamIconState = -2;
      onProgress(new StreamRegistry.PlaybackProgress());
    }
    // Snapshot mode takes over the screen; otherwise the floating buttons appear 5 s later.
    if (AppGlobals.snapQueue != null) startSnapping();
    else AppGlobals.handler.postDelayed(fabController::show, 5000);

    VerseRef restoredTrack = null;
    int restoredMode = 1, restoredPageId = 0, textMode = 0;
    // Action 0 is a fresh start and 1 restores the saved string; any other value is logged.
    switch (action) {
      case 0:
        break;
      case 1:
        String rs = getRestoredState();
        if (rs == null) break;
        String[] values = rs.split(",");
        if (values.length != 7) break;
        try {
          // A playlist id returned by the playlists screen takes precedence over the saved one; a
          // missing or unplayable list falls back to playlist 0.
          Integer playlistId = pendingPlaylistId;
          LibraryManager playlist;
          if (playlistId != null) {
            playlist = playlistRepository.load(playlistId);
            pendingPlaylistId = null;
          } else playlist = playlistRepository.load(Integer.parseInt(values[0]));
          if (playlist != null && playlist.isPlayable()) LibraryManager.setActive(playlist);
          else switchPlaylist(0, null);
          // The saved spinner position is mapped back to a page id; an out-of-range index throws
          // into the catch below.
          restoredMode = spinnerModeValues[Integer.parseInt(values[1])];
          restoredPageId = Integer.parseInt(values[2]);
          final String booksState = "null".equals(values[3]) ? null : values[3];
          final String playlistState = "null".equals(values[4]) ? null : values[4];
          // Text mode 5 is the default, and 9 when no visible reference was saved. A visible
          // reference in the same chapter narrows the restored track to its verse range. With no
          // text state, no text page is shown.
          textMode = 5;
          restoredTrack = PlaylistTextFragment.parseState(values[5]);
          if (restoredTrack != null) {
            if ("null".equals(values[6]))
              textMode = 9;
            else {
              VerseRef visibleTrack = new VerseRef(values[6]);
              if (restoredTrack.chapterKey() == visibleTrack.chapterKey()) {
                restoredTrack.setVerse(visibleTrack.getVerse());
                restoredTrack.setEndVerse(visibleTrack.getEndVerse());
              }
            }
          } else textMode = 0;
          if (booksState != null) pagerAdapter.fragmentById(1).restoreState(booksState);
          if (playlistState != null) pagerAdapter.fragmentById(2).restoreState(playlistState);
        } catch (Exception e) {
          textMode = 0;
          BaseActivity.clearSavedState();
        }
        break;
      default:
        Logger.error("Bad aID=%d", action);
    }
    // In pager layouts, restoring a selected text page leaves switchTab false, so the
    // books/playlist tab is not selected and showVrlFragment selects the text page instead.
    if (hasTextContainer() || restoredTrack == null || restoredPageId != 4) switchTab = true;
    pagerAdapter.showTab(restoredMode, switchTab, null);
    if (restoredTrack != null) showVrlFragment(restoredTrack, !switchTab, textMode);
    // Ignore the next spinner selection event
    spinnerListener.setSuppressEvent(true);
    // Treated as a fresh change, so the listener is attached, the spinner synced and the buttons
    // refreshed.
    activePlaylistChanged(null, LibraryManager.getActive());
    // Auto-resume is enabled only when the service is not already running.
    StreamService.setAutoResume(!StreamService.isRunning());
    AppGlobals.handler.postDelayed(this::showIntroTip, 3000);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item;
    MenuEntry entry;
    for (int i = 0; i < menu.size(); i++) {
      item = menu.getItem(i);
      int itemId = item.getItemId();
      // The result is false only for the favorites item while it is disabled, so it keeps that
      // state and every other item is enabled.
      boolean enabled = !(itemId == R.id.menu_favorite && !item.isEnabled());
      // Titles are rebuilt on the first pass and afterwards only for items whose enabled state
      // changes, coloured accent or dim.
      if (!menuPrepared || enabled != item.isEnabled()) {
        entry = menuEntries.get(itemId);
        item.setTitle(UiUtils.createIconSpan(this, entry.iconRes, entry.title, enabled ? accentColor : dimColor));
        item.setEnabled(enabled);
      }
    }
    menuPrepared = true;
    // Re-applied with the current values so the toggle icons match; the shuffle reset prompt needs
    // an actual change, so it never shows here.
    setAlternateToggle(LibraryManager.isShuffle());
    setStreamIconMode(AppGlobals.showDownloadButtons);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onStart() {
    // handleStartupIntent runs before super.onStart. The version check runs on every start, even
    // when another screen was just opened.
    restartingFlag = handleStartupIntent(); super.onStart();
    handleVersionUpdate();
    if (restartingFlag) return;
    playlistRepository.addListener(playlistsObserver);
    LibraryManager.getActive().addListener(this);
    streamServiceConnection.addListener(this);
    ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).setScrollFlags(
        (AppGlobals.prefs.getBoolean("scrollAppBar", false) ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL : 0)
            | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
    );
    // Fills the playlist spinner with the current names right away instead of waiting for a
    // change.
    playlistsObserver.onPlaylistsChanged(playlistRepository.getNames());
  }

  @Override
  public void onStop() {
    Logger.trace();
    super.onStop();
    // Mirrors onStart: nothing was registered while restarting.
    if (restartingFlag) return;
    streamServiceConnection.removeListener(this);
    LibraryManager.getActive().removeListener(this);
    playlistRepository.removeListener(playlistsObserver);
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    // Ignore a repeated submission of the same query
    if (query.equals(lastQuery)) return true;
    lastQuery = query;
    Search.getInstance().find(query, new Search.Callback() {
      @Override
      public void run() {
        if (!MainActivity.this.isActive()) return;
        // No result shakes the search view. A single result is played or shown directly. Several
        // results are saved as a playlist and opened on the playlists screen for result code 0.
        if (result == null) {
          Animation animation = AnimationUtils.loadAnimation(AppGlobals.appContext, R.anim.shake);
          animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
          });
          searchView.startAnimation(animation);
        } else {
          searchMenuItem.collapseActionView();
          if (result.size() == 1) {
            playFromIndex(result.getCurrentTrack());
          } else {
            // Saved under the search playlist's name, it replaces the previous search's list.
            LibraryManager playlist = result;
            playlistRepository.save(playlist, true);
            Intent intent = new Intent(MainActivity.this, PlayListsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("playListId", playlist.getId());
            bundle.putBoolean("queryPlaylist", true);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
          }
        }
      }
    });
    return true;
  }

  @Override
  public boolean onQueryTextChange(String query) { return false; }

  /**
   * Window x of the view's center, offset by the root's window x; for example, a 48 px view at x
   * 100 in a root at 0 gives 124.
   */
  private int locationCenterX(View view) {
    view.getLocationInWindow(locationBuffer);
    getRootView().getLocationInWindow(rootLocationBuffer);
    return locationBuffer[0]+rootLocationBuffer[0]+view.getWidth()/2;
  }

  /**
   * Measured upward from the root's bottom edge to the top of button 0, plus 4 dp and the root's
   * window y; for example, a root of height 1920 at y 0 with the button top at 1700 gives 220 plus
   * 4 dp.
   */
  private int locationCenterY() {
    fabController.getButton(0).getLocationInWindow(locationBuffer);
    getRootView().getLocationInWindow(rootLocationBuffer);
    return rootLocationBuffer[1]+(getRootView().getHeight()-locationBuffer[1]+
        UiUtils.dpToPx(this, 4));
  }

  /**
   * Nothing is played when no reference was picked.
   */
  private void playPickedVrl(VerseRef vrl) {
    if (vrl != null) playVrl(vrl, true);
  }

  @Override
  public void onDestroy() {
    Logger.flush();
    streamServiceConnection.release();
    super.onDestroy();
  }

  private void openPlaylistsActivity() { startActivityForResult(new Intent(this, PlayListsActivity.class), 0); }

  /**
   * Returns false for an unknown book. The first call creates the text fragment with the ticker as
   * its highlight listener; later calls reuse it. Either way, page 4's entry gets the chapter
   * title.
   */
  private boolean showFragmentForVrl(VerseRef vrl, int mode) {
    BookRepository.findBook(vrl.getBookId());
    if (BookRepository.findBook(vrl.getBookId()) == null) return false;
    PlaylistTextFragment f = (PlaylistTextFragment) pagerAdapter.fragmentById(4);
    if (f == null) {
      f = PlaylistTextFragment.newInstance(vrl, mode, 0x1f);
      f.setHighlightListener(new PlaybackTicker());
    } else f.show(vrl, mode);
    pagerAdapter.addOrUpdateTab(f, 4, BookRepository.getTitle(vrl, false));
    return true;
  }

  public final VerseRef currentFragmentVrl() {
    // removeTabById only tests, without removing, whether page 4 is the selected pager tab. So a
    // reference is returned when the text page is selected there or shown in the side container,
    // and null otherwise.
    if (!pagerAdapter.removeTabById(4) && pageMode != 4) return null;
    return ((PlaylistTextFragment) pagerAdapter.fragmentById(4)).getReference();
  }

  private void onSpinnerItemChosen(AdapterView<?> parent, View view, int position, long id) {
    // Spinner positions index playlistItems, and the row's playlist id goes to
    // selectPlaylistIndex.
    selectPlaylistIndex(playlistItems.get(position).id);
  }

  /**
   * Finds the row for the active list by id, or position 0 when it has no row; nothing happens
   * when the name has no id. setSelection is called only when the position differs.
   */
  public final void syncPlaylistSpinner() {
    Integer playlistId = playlistRepository.getId(LibraryManager.getActive().getName());
    if (playlistId == null) return;
    int position = 0;
    for (int i = 0; i < playlistItems.size(); i++) {
      if (playlistItems.get(i).id == playlistId.intValue()) {
        position = i;
        break;
      }
    }
    if (position != playlistSpinner.getSelectedItemPosition()) playlistSpinner.setSelection(position);
  }

  public final void selectNextTab() {
    // Moves forward only while the tab layout shows a single tab, and no further than the last
    // spinner position.
    if (tabLayout.getTabCount() == 1) {
      int position = spinnerView.getSelectedItemPosition();
      if (position < spinnerModeValues.length - 1) spinnerView.setSelection(position + 1);
    }
  }

  public final void selectPreviousTab() {
    int position = spinnerView.getSelectedItemPosition();
    if (position > 0) spinnerView.setSelection(position - 1);
  }

  /**
   * Updates the favorites menu item for the shown or the playing reference.
   */
  public final void updateSearchAndAddItem() {
    if (optionsMenu == null) return;

    final VerseRef vrl = currentFragmentVrl();
    // Menu item 2 is the favorites item.
    MenuItem d = optionsMenu.getItem(2);
    Drawable icon;
    // The shown reference takes priority; otherwise the playing id is used while the service is
    // playing.
    boolean match = vrl != null;
    if (match) currentVrl = vrl;
    else {
      int id = streamServiceConnection.getCurrentId();
      match = id != 0 && StreamService.getState() == StreamService.PLAYING;
      if (match) currentVrl = new VerseRef(id);
    }

    if (match) {
      // Favourites hold references without a translation, as the playlists screen keeps them.
      currentVrl.setTranslation(-1);
      boolean favorite = playlistRepository.getFavorites().contains(currentVrl);
      d.setChecked(favorite);
      // Filled icon for a favorite, bordered for one that is not. With no reference the item shows
      // the filled icon, tinted dim and disabled.
      icon = favorite ? playDrawable : pauseDrawable;
    } else {
      currentVrl = null;
      icon = playDrawable;
    }
    // enabled here means the enabled state must change, and the icon and state are touched only
    // when one of them differs.
    boolean toggled = d.getIcon() != icon, enabled = d.isEnabled() != match;

    if (toggled || enabled) {
      UiUtils.tintDrawable(icon, match ? accentColor : dimColor);
      if (enabled) d.setEnabled(match);
      if (toggled) d.setIcon(icon);
    }
  }

  /**
   * Ignores repeat selections of the same position. An empty text page that gets selected loads
   * the playlist selection.
   * The favorites item follows the selected page.
   */
  class TabSelectionListener implements TabLayout.OnTabSelectedListener {
    private int selectedIndex = -1;

    @Override public void onTabReselected(TabLayout.Tab tab) { }
    @Override public void onTabUnselected(TabLayout.Tab tab) {
      // Lets a tab page know it is no longer selected.
      notifyTabSelected(tab, tab.getPosition(), false);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
      int index = tab.getPosition();
      if (index == selectedIndex) return;
      selectedIndex = index;
      notifyTabSelected(tab, index, true);
      updateSearchAndAddItem();
      // Only the slot the text page uses in the pager continues; an empty text page there loads
      // the active list's current track.
      if (index != pagerAdapter.currentTabIndex()) return;
      TabPagerAdapter.TabEntry entry = pagerAdapter.tabByPosition(index);
      if (entry != null) {
        BaseFragment fragment = entry.fragment;
        if (fragment instanceof PlaylistTextFragment && !fragment.hasContent())
          showVrlFragment(LibraryManager.getActive().getCurrentTrack(), true, 1);
      }
    }

    private void notifyTabSelected(TabLayout.Tab tab, int position, boolean selected) {
      // Only pages that are TabFragments receive selection notices.
      TabFragment f = pagerAdapter.streamOfTab(position);
      if (f != null) f.setTabSelected(selected);
    }
  }

  /**
   * Turns a tab-spinner choice into a page. The playlist page shows its tip. A page that is
   * already the selected tab changes nothing. Otherwise the page is shown unless one event is
   * being suppressed, and the suppression then clears.
   */
  public class SpinnerSelectionListener implements BaseActivity.ItemSelectedListener {
    private boolean suppressEvent;

    public void setSuppressEvent(boolean state) { suppressEvent = state; }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      int pageId = spinnerModeValues[position];
      if (pageId == 2) DialogHelper.showPlaylistTip(MainActivity.this);
      if (!pagerAdapter.removeTabById(pageId)) {
        if (!suppressEvent) pagerAdapter.showTab(pageId, true, null);
        suppressEvent = false;
      }
    }

  }

  /**
   * Pages 1 and 2 share one pager slot, chosen by the tab spinner; the text page takes the other
   * slot, or none when the layout has a side container. An entry's position is its slot, or -1
   * while hidden.
   */
  public class TabPagerAdapter extends FragmentPagerAdapter {

    private final List<TabEntry> tabEntries;
    public final int pagerMode;
    final MainActivity activity;
    private final TabLayoutChangeListener pageTabs;

    public TabPagerAdapter(FragmentManager fm) {
      // Only the current page's fragment is resumed.
      super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
      tabEntries = new LinkedList<>();
      pageTabs = new TabLayoutChangeListener();
      // Records the translation these pages were built for; onTranslationChanged compares against
      // it.
      pagerMode = AppGlobals.selectedTrs;
      activity = MainActivity.this;
    }

    @Override
    public int getCount() {
      int count = 0;
      for (TabEntry entry : tabEntries) {
        if (entry.position >= 0) count++;
      }
      return count;
    }

    public TabEntry tabByPosition(int position) {
      for (TabEntry entry : tabEntries)
        if (entry.position == position) return entry;
      return null;
    }

    public TabFragment streamOfTab(int position) {
      TabEntry entry = tabByPosition(position);
      return entry == null ? null : entry.streamFragment;
    }

    @Override
    public BaseFragment getItem(int position) {
      TabEntry entry = tabByPosition(position);
      if (entry == null) entry = tabEntries.get(0);
      return entry.fragment;
    }

    @Override
    public long getItemId(int position) {
      TabEntry entry = tabByPosition(position);
      return entry == null ? 0 : entry.pageId;
    }

    @Override
    public int getItemPosition(Object object) {
      for (TabEntry entry : tabEntries) {
        if (entry.fragment != object) continue;
        if (entry.position >= 0) return entry.position;
      }
      return POSITION_NONE;
    }

    public String pageTitleOf(int pageId) {
      TabEntry entry = tabById(pageId);
      return entry != null ? entry.title : null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      TabEntry entry = tabByPosition(position);
      return entry != null ? entry.title : null;
    }

    private TabEntry tabById(int pageId) {
      for (TabEntry entry : tabEntries)
        if (entry.pageId == pageId) return entry;
      return null;
    }

    /**
     * The slot the text page would use: 1 left to right, 0 right to left, -1 with a side
     * container.
     */
    public int currentTabIndex() { return tabCountLimit(getCount()); }

    /**
     * Tests, without removing anything, whether the entry with this page-id bit is the selected
     * tab.
     */
    public boolean removeTabById(int wantedPageId) {
      return findTab(wantedPageId, new SelectedTabMatcher(this));
    }

    /**
     * The slot for books or playlist: 1 in right-to-left layouts with two or more tabs and no side
     * container, and 0 otherwise.
     */
    private int tabLimitFor(int count) {
      if (count >= 2 && !hasTextContainer()) return AppGlobals.rtl ? 1 : 0;
      return 0;
    }

    public final int selectedTabId() {
      int selectedIndex = tabLayout.getSelectedTabPosition();
      for (TabEntry entry : tabEntries) if (entry.position == selectedIndex) return entry.pageId;
      return 0;
    }

    private boolean findTab(int matchWhat, TabMatcher tabMatcher) {
      // Page ids are matched as bits, so matchWhat 4 finds only the text page.
      for (TabEntry entry : tabEntries) if ((entry.pageId & matchWhat) != 0 && tabMatcher.matches(entry)) return true;
      return false;
    }

    private int tabLimitNow() { return tabLimitFor(getCount()); }

    /**
     * Returns -1 with a side container, so the text page never enters the pager; fewer than two
     * tabs gives 0.
     */
    private int tabCountLimit(int count) {
      if (hasTextContainer()) return -1;
      if (count < 2) return 0;
      return !AppGlobals.rtl ? 1 : 0;
    }

    public BaseFragment fragmentById(int wantsId) {
      TabEntry entry = tabById(wantsId);
      return entry == null ? null : entry.fragment;
    }

    @Override
    public void notifyDataSetChanged() {
      super.notifyDataSetChanged();
      // Places the spinner as the custom view of the books/playlist tab, unless that tab already
      // has one.
      TabLayout.Tab tab = tabLayout.getTabAt(tabLimitNow());
      if (tab != null && tab.getCustomView() == null) tab.setCustomView(spinnerContainer);
    }

    public boolean showTab(int pageId, boolean selectTab, FragmentCallback lambdaExpression) {
      // A negative slot means the text page lives outside the pager, so nothing is shown and false
      // is returned.
      int position = pendingTabCount(pageId);
      if (position < 0) return false;
      TabEntry oneToRemove;
      oneToRemove = tabByPosition(position);
      if (oneToRemove != null) {
        if (pageId == oneToRemove.pageId) {
          // The page already holds its slot; it is only selected when asked.
          if (selectTab) selectTabWhenReady(oneToRemove, position, lambdaExpression);
          return true;
        }
        else if ((pageId != 4) == oneToRemove.isNotSearchTab()) {
          // the page moved out of its slot stays hidden
          oneToRemove.position = -1;
        }
      }
      oneToRemove = tabById(pageId);
      if (oneToRemove != null) {
        // Make visible
        oneToRemove.position = position;
        notifyDataSetChanged();
        if (selectTab) {
          selectTabWhenReady(oneToRemove, position, lambdaExpression);
          // Keeps the tab spinner in step with the page now in the shared slot.
          int spinnerPosition = UiUtils.indexOfInt(spinnerModeValues, pageId);
          if (spinnerPosition >= 0) spinnerView.setSelection(spinnerPosition);
        }
        return true;
      }
      Logger.error("id=%d is not loaded!", pageId);
      return false;
    }

    /**
     * Selects the tab now, or once the tab layout has been laid out.
     * @param position of the tab to select.
     */
    private void selectTabWhenReady(TabEntry entry, int position, FragmentCallback lambdaExpression) {
      TabLayout.Tab tab = tabLayout.getTabAt(position);
      PendingTabSelectRunnable customFragmentRunnable = lambdaExpression != null ?
          new PendingTabSelectRunnable(lambdaExpression, entry) : null;
      // A tab not yet created waits for the next tab-layout layout; otherwise any older pending
      // select is cancelled, and selection and callback are posted.
      if (tab == null)
        tabLayout.addOnLayoutChangeListener(
            pageTabs.setPendingSelect(position, customFragmentRunnable)
        );
      else {
        pageTabs.setPendingSelect(-1, null);
        if (!tab.isSelected()) AppGlobals.handler.post(() -> tab.select());
        if (customFragmentRunnable != null) AppGlobals.handler.post(customFragmentRunnable);
      }
    }

    private int pendingTabCount(int nextId) {
      // With one visible tab of the other kind, counts two, since the new page adds a second tab.
      // For example, books alone plus the text page gives 2 and slot 1 left to right.
      int count = getCount();
      if (count == 1) {
        TabEntry entry = tabByPosition(0);
        if (entry != null && nextId != 4 != entry.isNotSearchTab()) count++;
      }
      return nextId == 4 ? tabCountLimit(count) : tabLimitFor(count);
    }

    /**
     * An existing entry gets the new fragment and title, and the pager is notified only when it is
     * visible; new entries start hidden.
     */
    public void addOrUpdateTab(BaseFragment fragment, int pageId, String title) {
      TabEntry entry = tabById(pageId);
      if (entry != null) {
        entry.title = title; entry.fragment = fragment;
        if (entry.position >= 0) notifyDataSetChanged();
      } else tabEntries.add(new TabEntry(fragment, pageId, title));
    }

    public class TabEntry {
      public final int pageId;
      public final TabFragment streamFragment;
      public String title;
      public int position;
      public BaseFragment fragment;

      TabEntry(BaseFragment fragment, int pageId, String title) {
        position = -1;
        this.pageId = pageId; this.title = title; this.fragment = fragment;
        // The TabFragment cast is kept so selection notices need no check later.
        this.streamFragment = fragment instanceof TabFragment ? (TabFragment) fragment : null;
      }

      public boolean isNotSearchTab() { return pageId != 4; }
    }

    public abstract class TabMatcher { public abstract boolean matches(TabEntry entry); }

    class PendingTabSelectRunnable implements Runnable {

      private final FragmentCallback callback;
      private final BaseFragment fragment;

      /**
       * Holds the entry's fragment as it was when the select was requested.
       */
      public PendingTabSelectRunnable(FragmentCallback callback, TabEntry entry) {
        fragment = entry.fragment;
        this.callback = callback;
      }

      @Override public void run() { callback.onFragmentReady(fragment); }
    }

    /**
     * One shared instance, so a new pending select replaces the older one.
     */
    class TabLayoutChangeListener implements View.OnLayoutChangeListener {

      /**
       * 0-based tab position.
       */
      private int pendingIndex;
      private PendingTabSelectRunnable pendingSelect;

      public TabLayoutChangeListener() { this.pendingIndex = -1; }

      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (pendingIndex >= 0) {
          TabLayout.Tab tab = tabLayout.getTabAt(pendingIndex);
          // Returns without removing itself, so it waits for a later layout until the tab exists.
          if (tab == null) return;
          if (!tab.isSelected()) tab.select();
          PendingTabSelectRunnable pending = pendingSelect;
          if (pending != null) AppGlobals.handler.post(pending);
          pendingIndex = -1;
        }
        // Removes itself after handling, or at once when nothing is pending.
        tabLayout.removeOnLayoutChangeListener(this);
      }

      /**
       * Returns itself so it can be passed straight to addOnLayoutChangeListener.
       */
      public TabLayoutChangeListener setPendingSelect(int pendingIndex, PendingTabSelectRunnable pending) {
        this.pendingIndex = pendingIndex; this.pendingSelect = pending;
        return this;
      }
    }

  }

  /**
   * Each playback event refreshes the favorites item. onReleased also runs a pending playlist or
   * translation switch that was waiting for playback to be released.
   */
  private class StreamCallbacks extends PlayerSnackController {

    public StreamCallbacks(BaseActivity context, boolean restoreState) {
      super(context, restoreState);
    }

    @Override
    public void onStopped() {
      Logger.trace();
      updateSearchAndAddItem();
    }

    @Override
    public void onFailed(VerseRef vrl, StreamEvent event) {
      super.onFailed(vrl, event);
      Logger.trace();
      updateSearchAndAddItem();
    }

    @Override
    public synchronized void onFinished(VerseRef track) {
      super.onFinished(track);
      updateSearchAndAddItem();
    }

    public void onReleased() {
      Logger.trace();
      if (pendingAction != null) pendingAction.run();
      updateSearchAndAddItem();
    }

    /**
     * A whole chapter uses mode 5, plus bit 2 when scrolling text is on and the chapter has
     * timings; a partial reference uses mode 1, plus 2 when the setting is on. For example, a
     * whole chapter with timings and the setting on gives 7.
     */
    private void playWithCallback(VerseRef track, StreamService.PlaybackRequest callback) {
      final VerseRef copy = track.clone();
      boolean showScrollText = AppGlobals.prefs.getBoolean("scrollText", true);
      int mode;
      if (track.isWholeChapter()) {
        showScrollText = showScrollText && PlaylistTextFragment.hasTimings(track);
        mode = 5;
      } else mode = 1;
      if (showScrollText) mode |= 2;
      showVrlFragment(copy, true, mode);
    }

    private void playVrlLater(VerseRef track) {
      playVrl(track, false);
    }

    @Override
    public boolean onQueueChanged(VerseRef track, boolean searching) {
      boolean initialized = super.onQueueChanged(track, searching);
      // An initialized queue starts playing on a later main-loop pass.
      if (initialized) AppGlobals.handler.post(() -> playVrlLater(track));
      return initialized;
    }

    public final void playAsync(VerseRef track, StreamService.PlaybackRequest callback) {
      UiUtils.runOnMainThread(() -> playWithCallback(track, callback));
    }

    @Override
    public StreamService.PlaybackRequest onPlayRequested(VerseRef track) {
      StreamService.PlaybackRequest callback = super.onPlayRequested(track);
      // When the superclass declines the request, nothing is shown.
      if (callback == null) return null;
      playAsync(track, callback); return callback;
    }

    @Override
    public void showRef(VerseRef track) {
      // Shows the reference without starting playback; snapshot mode uses this.
      playAsync(track, null);
    }

    @Override
    public void onBuffered(VerseRef track, StreamInfo info) {
      super.onBuffered(track, info);
      playAsync(track, null);
    }

  }

  /**
   * While the text highlight runs, advances the floating-button progress once a second; stopping
   * unless keepProgress is set also resets the progress.
   */
  private class PlaybackTicker implements Highlighter.Listener, Runnable {
    private boolean isTicking;

    @Override
    public void onHighlightStopped(boolean keepProgress) {
      AppGlobals.handler.removeCallbacks(this);
      if (!keepProgress) fabController.resetProgress();
      isTicking = false;
    }

    @Override
    public void onHighlightStarted(boolean keepProgress) {
      AppGlobals.handler.postDelayed(this, 1000);
      if (!keepProgress) fabController.resetProgress();
      isTicking = true;
    }

    @Override
    public void run() {
      // A run left over from before a stop does nothing and posts no further run.
      if (!isTicking) return;
      AppGlobals.handler.postDelayed(this, 1000);
      fabController.tick(streamingFlag);
    }
  }

  /**
   * Title and item stay fixed, and only the icon changes when toggles flip.
   */
  public static class MenuEntry {
    private final String title;
    private final MenuItem item;
    private int iconRes;

    public MenuEntry(int iconRes, String title, MenuItem item) {
      this.iconRes = iconRes;
      this.title = title;
      this.item = item;
    }

    public void setIconRes(int iconRes) { this.iconRes = iconRes; }

  }

  /**
   * Receives a page's fragment once its tab has been selected.
   */
  public interface FragmentCallback { void onFragmentReady(BaseFragment fragment); }

}

/*
 * Robolectric tests of the translations screen, run against a StandInServer that serves a content
 * folder. setUp resets the selection and offline notice and reads the "trs" catalogue from
 * stubs/content/index.json. Each test may edit that catalogue or write version files, then calls
 * start, which starts the server, reloads the edited catalogue and opens the screen. Tests drive
 * rows and the FAB, pump the main looper, and check dialogs, files under each translation's folder
 * and the selected translation in AppGlobals. Every test must call start, since tearDown closes
 * the server it creates.
 */
package com.obvelia.bible;

import static com.obvelia.ui.DialogHelperTest.messageOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppGlobals;
import app.core.DrawableIds;
import app.core.LibraryUtils;
import app.core.StandInServer;
import app.core.StringRes2;
import app.core.ViewIds;
import app.util.DataStore;
import app.util.FileUtils;

import com.obvelia.ui.InfoDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The translations screen against the content stand-in (stubs/content) served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TrsActivityTest {
  /**
   * Created in start, not in setUp, so each test can choose the folder it serves.
   */
  private StandInServer server;
  /**
   * The catalogue object shared with LibraryUtils; tests edit it before start so the screen sees
   * their changes.
   */
  private JSONObject trs;
  private TrsActivity activity;
  /**
   * Kept so a test can drive the screen's lifecycle, as the test that leaves during an update
   * does.
   */
  private org.robolectric.android.controller.ActivityController<TrsActivity> controller;
  /**
   * Catalogue indexes of the two sample translations, looked up once after loading.
   */
  private int kjv, web;

  @Before
  public void setUp() throws Exception {
    AppGlobals.init(RuntimeEnvironment.getApplication());
    // -1 means nothing is selected, which the decline and failure tests expect to find unchanged.
    AppGlobals.selectedTrs = -1;
    // Cleared so the offline notice is shown again in each test.
    AppGlobals.notifiedOffline = false;
    AppGlobals.prefs.edit().putInt("ntTip", 3).apply();
    trs = FileUtils.readJson(new File("stubs/content/index.json").getAbsolutePath()).getJSONObject("trs");
    // Loaded here so findIndex below can resolve the two names before any test runs.
    LibraryUtils.getInstance().loadFromJson(trs);
    kjv = LibraryUtils.findIndex("KJV");
    web = LibraryUtils.findIndex("WEB");
  }

  @After
  public void tearDown() {
    server.close();
  }

  /** Serves {@code root}, loads the (edited) catalogue and opens the screen: KJV (pinned) is row 0, WEB row 1. */
  private void start(String root) throws Exception {
    server = new StandInServer(new File(root));
    // Loaded a second time so edits a test made after setUp, such as a favourite or a newer part
    // version, take effect.
    LibraryUtils.getInstance().loadFromJson(trs);
    DataStore.getInstance().setHosts(new JSONArray());
    activity = (controller = Robolectric.buildActivity(TrsActivity.class).setup()).get();
  }

  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    // At most 1500 rounds, each moving the looper's clock 50 ms and sleeping 5 ms of real time so
    // that worker threads such as downloads can progress; that allows up to 75 s of looper time.
    for (int n = 0; n < 1500 && !done.getAsBoolean(); n++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(5);
    }
    // Fails the test if the condition still does not hold after the last round.
    assertTrue(done.getAsBoolean());
  }

  private static void idle() {
    // Runs the main-thread tasks due within the next 100 ms, such as click handlers and dialog
    // updates.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  private View row(int position, int id) {
    RecyclerView list = activity.findViewById(ViewIds.list);
    // Gives null for a row that is not laid out, so positions beyond the visible rows fail here.
    return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
  }

  private static AlertDialog latest() {
    // Null if no dialog has been shown yet; waitFor conditions check for that before reading the
    // message.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** Files of an installed translation, each part at version 1. */
  private static void installed(int index) {
    for (String name : new String[] {"menu.xml", "menuVrs", "jsonVrs", "htmlVrs"}) {
      // menu.xml gets a minimal menu and each version file gets "1", so a catalogue entry with a
      // higher number counts as newer.
      FileUtils.writeText(LibraryUtils.dirFor(index) + name, name.equals("menu.xml") ? "<menu/>" : "1", 1);
    }
  }

  /** Selects WEB, presses the FAB and waits for the disclaimer fetched from the host. */
  private AlertDialog openWebToDisclaimer() throws Exception {
    // Row 1 is WEB only while WEB is not a favourite, since the pinned KJV takes row 0.
    row(1, ViewIds.itemRadio).performClick();
    activity.findViewById(ViewIds.fab).performClick();
    // Waits for the disclaimer text loaded from the served WEB folder, not merely for any dialog.
    waitFor(() -> latest() != null && messageOf(latest()).startsWith("World English Bible. Public domain."));
    return latest();
  }

  @Test
  public void listsFavouritesAndPinnedFirstFooterLastAndSelects() throws Exception {
    // As a favourite, WEB sorts above the pinned KJV: rows become WEB, KJV, then the footer.
    trs.getJSONObject("WEB").put("favorite", true);
    start("stubs/content");
    // Three items: the two translations plus the footer row.
    assertEquals(3, ((RecyclerView) activity.findViewById(ViewIds.list)).getAdapter().getItemCount());
    assertEquals("World English Bible", ((TextView) row(0, ViewIds.itemTitle)).getText().toString());
    assertEquals("Version English, 2000", ((TextView) row(0, ViewIds.itemSubtitle)).getText().toString());
    assertEquals("King James Version", ((TextView) row(1, ViewIds.itemTitle)).getText().toString());
    // The footer is row 2 and keeps its title view invisible.
    assertEquals(View.INVISIBLE, row(2, ViewIds.itemTitle).getVisibility());
    // With nothing selected the FAB stays disabled.
    assertFalse(activity.findViewById(ViewIds.fab).isEnabled());

    // The "new" badge selects its row like the radio button.
    assertEquals(View.VISIBLE, row(0, ViewIds.itemBadge).getVisibility());
    row(0, ViewIds.itemBadge).performClick();
    idle();
    assertTrue(((android.widget.RadioButton) row(0, ViewIds.itemRadio)).isChecked());
    assertTrue(activity.findViewById(ViewIds.fab).isEnabled());
  }

  @Test
  public void fabDownloadsTheAcceptedTranslationAndFinishesWithItSelected() throws Exception {
    start("stubs/content");
    // Accepting the disclaimer starts the download; the screen finishes once the translation is
    // installed.
    openWebToDisclaimer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(activity::isFinishing);
    assertEquals(web, AppGlobals.selectedTrs);
    assertEquals("WEB", AppGlobals.prefs.getString("curTRS", null));
    assertTrue(LibraryUtils.isInstalled(web));
    // The downloaded menu.zip no longer exists after installing.
    assertFalse(FileUtils.exists(LibraryUtils.dirFor(web) + "menu.zip"));
    // Checked separately, so the test does not depend on htmlVrs being written before the screen
    // finishes.
    waitFor(() -> FileUtils.exists(LibraryUtils.dirFor(web) + "htmlVrs"));
  }

  @Test
  public void infoShowsTitleBodyAndLinkInOrder() throws Exception {
    // An HTML anchor, so the dialog's link field should show the anchor text carrying a URLSpan
    // with its href.
    trs.getJSONObject("KJV").put("link", "<a href=\"https://example.org/kjv\">About</a>");
    start("stubs/content");
    row(0, ViewIds.itemInfo).performClick();
    InfoDialog dialog = (InfoDialog) ShadowDialog.getLatestDialog();
    idle();
    assertTrue(dialog.getWindow().getDecorView().getWidth() >= 304); // the platform's 95% of a 320 dp screen
    assertEquals("King James Version", ((TextView) dialog.findViewById(DrawableIds.infoTitle)).getText().toString());
    assertEquals("The Authorized Version of 1611, 1769 text.",
        ((TextView) dialog.findViewById(DrawableIds.infoMessage)).getText().toString());
    CharSequence link = ((TextView) dialog.findViewById(DrawableIds.infoLink)).getText();
    assertEquals("About", link.toString());
    // Spans over 0..5 cover "About", the five characters of the anchor text.
    assertEquals("https://example.org/kjv", ((Spanned) link).getSpans(0, 5, URLSpan.class)[0].getURL());
    dialog.findViewById(DrawableIds.infoOkButton).performClick();
    // 400 ms gives the dismissal time to finish before isShowing is checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    assertFalse(dialog.isShowing());
  }

  @Test
  public void updateFetchesTheNewerPartAndHidesItsButton() throws Exception {
    installed(kjv);
    // Raises only the json part to 2 above the installed 1, so KJV shows an update button.
    trs.getJSONObject("KJV").put("json", 2);
    start("stubs/content");
    // WEB in row 1 is not installed, so it has no update button.
    assertEquals(View.INVISIBLE, row(1, ViewIds.itemUpdate).getVisibility());
    row(0, ViewIds.itemUpdate).performClick();
    // Both conditions: the new version is written and the row has refreshed to hide its button.
    waitFor(() -> "2".equals(FileUtils.readText(LibraryUtils.dirFor(kjv) + "jsonVrs"))
        && row(0, ViewIds.itemUpdate).getVisibility() == View.INVISIBLE);
    assertTrue(FileUtils.exists(LibraryUtils.dirFor(kjv) + "json/B43.1.json"));
    // htmlVrs stays at 1, showing that only the newer part is fetched.
    assertEquals("1", FileUtils.readText(LibraryUtils.dirFor(kjv) + "htmlVrs"));
  }

  @Test
  public void updateLeftBeforeItsWaitEndsClosesItsDialog() throws Exception {
    installed(kjv);
    trs.getJSONObject("KJV").put("json", 2);
    start("stubs/content");
    row(0, ViewIds.itemUpdate).performClick();
    AlertDialog wait = latest();
    // Polls real time, up to 500 × 10 ms = 5 s, because the update runs on a worker thread the
    // looper does not drive.
    for (int n = 0; n < 500 && !"2".equals(FileUtils.readText(LibraryUtils.dirFor(kjv) + "jsonVrs")); n++) Thread.sleep(10);
    Thread.sleep(100); // the worker ends: the rest of the 4 s wait is posted
    controller.pause().stop(); // the user leaves meanwhile
    // Five seconds of looper time run past the 4 s wait; the dialog must be closed even though the
    // screen was stopped first.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertFalse(wait.isShowing());
  }

  @Test
  public void deletingTheSelectedOneLeavesTheLastOneUndeletable() throws Exception {
    installed(kjv);
    // Both translations are installed so that deleting WEB leaves KJV as the only one.
    installed(web);
    // 5 << 19 bytes is 2.5 MiB; together with the small version files the expected prompt reads "2
    // MiB", so the size appears in whole MiB.
    Files.write(FileUtils.fileOf(LibraryUtils.dirFor(web) + "audio.wav").toPath(), new byte[5 << 19]);
    // WEB is selected, so this test deletes the selected translation.
    AppGlobals.selectedTrs = web;
    start("stubs/content");
    assertTrue(row(1, ViewIds.itemDelete).isEnabled());
    row(1, ViewIds.itemDelete).performClick();
    assertEquals("Delete this translation and free 2 MiB?", messageOf(latest()));
    latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(() -> !FileUtils.exists(LibraryUtils.dirFor(web)) && !latest().isShowing());
    // KJV, now the only installed translation, can no longer be deleted.
    assertFalse(row(0, ViewIds.itemDelete).isEnabled());
    // The deleted one was selected, so the selection is gone and the FAB is disabled.
    assertFalse(activity.findViewById(ViewIds.fab).isEnabled());
  }

  @Test
  public void offlineNoticeRetriesOnceMobileDataIsAllowed() throws Exception {
    ConnectivityManager cm = (ConnectivityManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // A connected mobile network, which counts as offline while the onlyWiFi preference is set.
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    AppGlobals.prefs.edit().putBoolean("onlyWiFi", true).apply();
    start("stubs/content");
    row(1, ViewIds.itemRadio).performClick();
    activity.findViewById(ViewIds.fab).performClick();
    idle();
    assertTrue(messageOf(latest()).startsWith("You are offline."));
    // The refused opening also clears the selection: FAB disabled, radio unchecked.
    assertFalse(activity.findViewById(ViewIds.fab).isEnabled());
    assertFalse(((android.widget.RadioButton) row(1, ViewIds.itemRadio)).isChecked());

    // The positive button allows mobile data and retries, which then reaches WEB's disclaimer.
    latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(() -> messageOf(latest()).startsWith("World English Bible. Public domain."));
    assertFalse(DataStore.isWifiOnly());
  }

  @Test
  public void appUpdateRequiredStopsTheOpening() throws Exception {
    // The catalogue asks for appVersion 200 for WEB, which this test expects the running app to
    // fail.
    trs.getJSONObject("WEB").put("appVersion", 200);
    start("stubs/content");
    row(1, ViewIds.itemRadio).performClick();
    activity.findViewById(ViewIds.fab).performClick();
    idle();
    assertEquals(activity.getString(StringRes2.appUpdateRequired), messageOf(latest()));
    // The check happens before anything is written, so WEB's folder never exists.
    assertFalse(FileUtils.exists(LibraryUtils.dirFor(web)));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void declinedDisclaimerLeavesNothingInstalled() throws Exception {
    start("stubs/content");
    openWebToDisclaimer().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    waitFor(() -> !FileUtils.exists(LibraryUtils.dirFor(web)));
    assertFalse(activity.isFinishing());
    assertEquals(-1, AppGlobals.selectedTrs);
  }

  @Test
  public void failedDownloadLeavesNothingHalfInstalled() throws Exception {
    // A host with WEB's disclaimer but no menu.zip.
    File root = Files.createTempDirectory("host").toFile();
    new File(root, "WEB").mkdir();
    Files.copy(new File("stubs/content/WEB/disclaimer.html").toPath(), new File(root, "WEB/disclaimer.html").toPath());
    start(root.getPath());
    openWebToDisclaimer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Waits until the progress dialog shows its done message and its positive button has appeared.
    waitFor(() -> messageOf(latest()).equals(activity.getString(StringRes2.doneMessage))
        && latest().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
    // The partly written WEB folder is removed, the screen stays open and the selection is
    // unchanged.
    assertFalse(FileUtils.exists(LibraryUtils.dirFor(web)));
    assertFalse(activity.isFinishing());
    assertEquals(-1, AppGlobals.selectedTrs);
  }
}

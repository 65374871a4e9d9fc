package com.obvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obvelia.bible.R;
import com.obvelia.streamer.StreamService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.core.AppGlobals;
import app.core.LibraryUtils;
import app.util.FileUtils;
import app.util.VerseRef;

/** The main screen over the sample translation KJV (Genesis 1-2, John 1), installed from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private StreamService service;

  /** Installs the sample translation as the translations screen leaves it, and selects it. */
  static void installSample() throws Exception {
    AppGlobals.init(RuntimeEnvironment.getApplication());
    AppGlobals.mainActivityClass = MainActivity.class;
    String index = new String(Files.readAllBytes(new File("stubs/content/index.json").toPath()), "UTF-8");
    LibraryUtils.getInstance().loadFromJson(new JSONObject(index).getJSONObject("trs"));
    int i = LibraryUtils.findIndex("KJV");
    String dir = LibraryUtils.dirFor(i);
    for (String part : new String[] {"menu", "html", "json"}) {
      File zip = FileUtils.fileOf(dir + part + ".zip");
      zip.getParentFile().mkdirs();
      Files.copy(new File("stubs/content/KJV/" + part + ".zip").toPath(), zip.toPath());
      FileUtils.unzip(dir + part + ".zip", null, true, true, null);
      FileUtils.writeText(dir + part + "Vrs", "1", 1);
    }
    for (String audio : new String[] {"B01C001", "B01C002", "B43C001"})
      FileUtils.copyFile(new File("stubs/content/KJV/audio/" + audio + ".wav").getAbsolutePath(), dir + "audio/" + audio + ".wav", true, true);
    LibraryUtils.get().setMenuState(i, null);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
  }

  static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
  }

  @Before
  public void setUp() throws Exception {
    installSample();
    service = Robolectric.buildService(StreamService.class).create().get();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    idle(500);
  }

  @After
  public void tearDown() {
    StreamService.stopAll();
    if (service != null) service.onDestroy();
  }

  private MainActivity.TabPagerAdapter pager() {
    return MainActivity.pagerAdapterOf(activity);
  }

  /** The grid button with that caption inside a page. */
  private static Button findButton(View root, String caption) {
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
    assertEquals(1, pager().selectedTabId());
    View books = pager().fragmentById(1).getView();
    Button genesis = findButton(books, "Genesis");
    assertNotNull(genesis);

    genesis.performClick();
    idle(1000);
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
    assertTrue(shown, shown.contains(FileUtils.readText(LibraryUtils.dirFor(AppGlobals.selectedTrs) + "html/B01C002.html")
        .replaceAll("(?s).*<sup>1</sup> ([^<]*)</p>.*", "$1").trim()));
  }
}

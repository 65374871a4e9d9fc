package com.obvelia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvelia.streamer.PlaybackController;
import com.obvelia.streamer.StreamService;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import app.BaseFragment;
import app.core.AppGlobals;
import app.core.ColorIds;
import app.core.LayoutRes2;
import app.core.LibraryUtils;
import app.core.ViewIds;
import app.core.books.BookDetail;
import app.core.books.BookRepository;
import app.util.FileUtils;
import app.util.HtmlText;
import app.util.UiUtils;
import app.util.VerseRef;
import media.Highlighter;
import uikit.TabFragment;

/**
 * The text of a chapter in the selected translation, with the shown reference's verses marked,
 * the verse the audio plays highlighted where the chapter has verse timings, and touches reported
 * to the host.
 * <p>
 * A chapter's text is {@code html/<chapter id>.html} in the translation's directory, each verse
 * opened by {@code <sup>n</sup>}; its timings are {@code json/<chapter id>.json}, an array of the
 * verses' start times in ms. The chapter id is the book's chapter id, e.g. "B43.3".
 * <p>
 * Show modes: 1 marks the reference's verses, 2 follows the audio, 4 scrolls to the reference,
 * 8 scrolls to the top. Features: 1 reports touches, 2 listens to playback.
 */
public class PlaylistTextFragment extends BaseFragment implements TabFragment, PlaybackController.Listener {

  /**
   * The host of the text. Each screen names its hooks its own way, so every hook is a default
   * that hands on to its other name.
   */
  public interface TextFragmentListener {
    default void onFragmentStarted(PlaylistTextFragment fragment) { onAttached(fragment); }
    default void onAttached(PlaylistTextFragment fragment) { }
    default void onFragmentStopped(PlaylistTextFragment fragment) { onDetached(fragment); }
    default void onDetached(PlaylistTextFragment fragment) { }
    /** The user asked to play the shown reference. */
    default void onPlayTrack(VerseRef vrl) { onPlayRequested(vrl); }
    default void onPlayRequested(VerseRef vrl) { playReference(vrl); }
    default void playReference(VerseRef vrl) { }
    /** The shown reference changed and its text is loaded. */
    default void onTrackChanged(@Nullable VerseRef vrl) { onRefShown(vrl); }
    default void onRefShown(@Nullable VerseRef vrl) { onPageLoaded(vrl); }
    default void onPageLoaded(VerseRef vrl) { }
    /** The user picked a verse. */
    default void onTrackShown(VerseRef vrl) { onRefSelected(vrl); }
    default void onRefSelected(VerseRef vrl) { }
    /** The book's title of the loaded chapter. */
    default void onBookShown(String bookName) { onLineText(bookName); }
    default void onLineText(String lineText) { }
    @Nullable
    default PlaybackController getPlaybackController() { return getPlayer(); }
    @Nullable
    default PlaybackController getPlayer() { return null; }
    @Nullable
    default String getCurrentPlaylistId() { return null; }
    default void onTextTouched(PlaylistTextFragment fragment) { }
    default void onTextReleased(PlaylistTextFragment fragment) { }
    default void onShareRequested(VerseRef vrl) { }
  }

  private final Highlighter highlighter = new Highlighter();
  /**
   * One span object each for marking and highlighting, so each can be removed in one call and only
   * one range of each is shown at a time.
   */
  private final Object selectionSpan = new BackgroundColorSpan(AppGlobals.getColor(ColorIds.verseSelected));
  private final Object highlightSpan = new BackgroundColorSpan(AppGlobals.getColor(ColorIds.verseHighlight));
  private TextFragmentListener listener;
  private PlaybackController player;
  private ScrollView scroll;
  private TextView textView;
  private VerseRef ref;
  /**
   * loadedChapter and loadedTrs say which chapter and translation text holds; -1 matches no
   * translation, so the next render() loads.
   */
  private int mode, features, loadedChapter, loadedTrs = -1;
  private SpannableStringBuilder text;
  /** Character offset of each verse's start; verse n is at n - 1. */
  private int[] verseStarts;
  /** Start time in ms of each verse, or null when the chapter has no timings. */
  private int[] timings;
  private boolean touched, active;

  public static PlaylistTextFragment newInstance(VerseRef ref, int mode, int features) {
    PlaylistTextFragment fragment = new PlaylistTextFragment();
    Bundle args = new Bundle();
    args.putParcelable("ref", ref);
    args.putInt("mode", mode);
    args.putInt("features", features);
    fragment.setArguments(args);
    return fragment;
  }

  static String timingsPath(VerseRef ref) {
    return LibraryUtils.dirFor(AppGlobals.selectedTrs) + "json/" + chapterName(ref) + ".json";
  }

  private static String chapterName(VerseRef ref) {
    return ref.getBookId() + "." + ref.getChapter();
  }

  /** The chapter of the reference has verse timings, so its text can follow the audio. */
  public static boolean hasTimings(VerseRef ref) {
    return ref != null && ref.hasChapter() && FileUtils.exists(timingsPath(ref));
  }

  /** The reference that {@link #getState()} encoded, or null for "null" or a bad string. */
  @Nullable
  public static VerseRef parseState(String state) {
    if (state == null || "null".equals(state)) return null;
    try {
      return new VerseRef(state);
    } catch (RuntimeException e) {
      return null;
    }
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // Without a host listener a no-op one is used, so callbacks need no null checks.
    listener = context instanceof TextFragmentListener ? (TextFragmentListener) context : new TextFragmentListener() { };
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    // Arguments only apply while no reference has been set through show() or restoreState(); mode
    // and features are then left as they are, too.
    if (args != null && ref == null) {
      ref = args.getParcelable("ref");
      mode = args.getInt("mode");
      features = args.getInt("features");
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(LayoutRes2.textFragment, container, false);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    scroll = view.findViewById(ViewIds.textScroll);
    textView = view.findViewById(ViewIds.chapterText);
    textView.setOnTouchListener(this::onTextTouch);
    textView.setOnLongClickListener(v -> {
      // The long press is consumed only when there is a reference to share.
      if (ref != null) listener.onShareRequested(ref);
      return ref != null;
    });
    // Forces a load on render(), so the new view gets its text and the host hears the book's title
    // again.
    loadedTrs = -1;
    render();
  }

  @Override
  public void onDestroyView() {
    scroll = null;
    textView = null;
    super.onDestroyView();
  }

  @Override
  public void onStart() {
    super.onStart();
    listener.onFragmentStarted(this);
    // The player is only looked up and listened to with feature 2.
    player = (features & 2) != 0 ? listener.getPlaybackController() : null;
    if (player != null) player.addListener(this);
  }

  @Override
  public void onStop() {
    if (player != null) player.removeListener(this);
    player = null;
    // Keeps the highlight progress, so the text can go on following the audio after a restart.
    stopHighlight(true);
    listener.onFragmentStopped(this);
    super.onStop();
  }

  /** Shows another reference. */
  public void show(VerseRef ref, int mode) {
    this.ref = ref;
    this.mode = mode;
    render();
  }

  /** The reference shown: the marked verses, or the chapter. */
  @Nullable
  public VerseRef getReference() {
    return ref;
  }

  public void setMode(int features) {
    this.features = features;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public boolean isActive() {
    return active;
  }

  /** The shown verses were added to a playlist: their mark is cleared. */
  public void onTrackAdded() {
    clearSelection();
  }

  @Override
  public void setTabSelected(boolean selected) {
    if (selected && ref != null && (mode & 4) != 0) scrollToVerse(ref.getVerse());
  }

  public void setHighlightListener(Highlighter.Listener highlightListener) {
    highlighter.setListener(highlightListener);
  }

  /** While the user touches the text it does not scroll by itself. */
  public void setTouched(boolean touched) {
    this.touched = touched;
  }

  @Override
  public boolean hasContent() {
    return ref != null && text != null;
  }

  @Override
  public String getState() {
    return ref == null ? null : ref.toString();
  }

  @Override
  public void restoreState(String state) {
    VerseRef restored = parseState(state);
    // 5 marks the reference's verses (1) and scrolls to them (4).
    if (restored != null) show(restored, 5);
  }

  /** The verse at the top of the visible text, or null when no text is shown. */
  @Nullable
  public VerseRef getVisibleRef() {
    if (text == null || textView == null || textView.getLayout() == null) return null;
    Layout layout = textView.getLayout();
    // The scroll position is taken inside the text's padding and clamped at 0, so above the text
    // is read as its first line.
    int line = layout.getLineForVertical(Math.max(0, scroll.getScrollY() - textView.getTotalPaddingTop()));
    return verseRef(verseAt(layout.getLineStart(line)));
  }

  /** Clears the marked verses: the whole chapter is shown. */
  public void clearSelection() {
    // Verse 0 stands for the whole chapter; book, chapter and translation are kept.
    if (ref != null && ref.getVerse() > 0) ref = new VerseRef(ref.getBook(), ref.getChapter(), 0).setTranslation(ref.getTranslation());
    if (text != null) {
      text.removeSpan(selectionSpan);
      if (textView != null) textView.setText(text);
    }
  }

  // ---- playback

  @Override
  public void onProgress(int position, int duration, int bookId) {
    VerseRef playing = StreamService.getPlaying();
    // The text follows the audio only with timings, show mode 2, and while the playing reference
    // is in the loaded chapter of the selected translation.
    if (timings == null || (mode & 2) == 0 || playing == null || !hasChapter(playing)) return;
    // Clamped at index 0, so the verse is never below 1; index i of timings is verse i + 1.
    int verse = Math.max(0, UiUtils.findFloorIndex(timings, position)) + 1;
    if (highlighter.highlight(verse)) {
      markVerses(highlightSpan, verse, verse);
      // While the user touches the text it is highlighted but not scrolled.
      if (!touched) scrollToVerse(verse);
    }
  }

  @Override
  public void onNowPlayingChanged(VerseRef track, boolean playing) {
    // A pause keeps the progress and the highlighted verse in view.
    if (!playing) stopHighlight(true);
  }

  @Override
  public void onPlaybackStopped() {
    stopHighlight(false);
  }

  private void stopHighlight(boolean keepProgress) {
    highlighter.stop(keepProgress);
    // Only a full stop removes the highlight from the text.
    if (!keepProgress && text != null) {
      text.removeSpan(highlightSpan);
      if (textView != null) textView.setText(text);
    }
  }

  // ---- text

  private boolean hasChapter(VerseRef other) {
    // Matches only when text was loaded for this chapter key and for the translation selected now;
    // a change of translation forces a load.
    return text != null && loadedTrs == AppGlobals.selectedTrs && other.chapterKey() == loadedChapter;
  }

  private void render() {
    if (textView == null || ref == null) return;
    // A reference without a chapter shows chapter 1 of its book.
    VerseRef chapter = ref.hasChapter() ? ref : ref.withChapter(1);
    if (!hasChapter(chapter)) {
      load(chapter);
      BookDetail book = BookRepository.findBook(chapter.getBookId());
      // The title is reported only after a fresh load that found the chapter and the book.
      if (text != null && book != null) listener.onBookShown(book.getTitle(true));
    }
    // A missing chapter file leaves an empty view, and the host is not told of a change.
    if (text == null) {
      textView.setText("");
      return;
    }
    text.removeSpan(selectionSpan);
    if ((mode & 1) != 0 && ref.getVerse() > 0) markVerses(selectionSpan, ref.getVerse(), Math.max(ref.getVerse(), ref.getEndVerse()));
    else textView.setText(text);
    // Mode 8 wins over scrolling to a verse; posted so it runs after the new text is laid out.
    if ((mode & 8) != 0) scroll.post(() -> scroll.scrollTo(0, 0));
    else if ((mode & 5) != 0) scrollToVerse(ref.getVerse());
    listener.onTrackChanged(ref);
  }

  private void load(VerseRef chapter) {
    text = null;
    timings = null;
    // text is already null here, so only the highlighter is stopped; the old highlight span goes
    // with the old text.
    stopHighlight(false);
    String html = FileUtils.readText(HtmlText.textPath(chapter));
    if (html == null) return;
    SpannableStringBuilder sb = new SpannableStringBuilder();
    List<Integer> starts = new ArrayList<>();
    Matcher m = HtmlText.VERSE_MARK.matcher(html);
    int last = 0;
    // Each verse mark becomes its number, shrunk to 70%, then a space. E.g. "Title<sup>1</sup>In"
    // gives "Title 1 In" and verseStarts[0] = 6, the offset of the "1".
    while (m.find()) {
      sb.append(trimEnd(HtmlText.fromHtml(html.substring(last, m.start()))));
      // No leading space is added when the chapter opens with a verse mark.
      if (sb.length() > 0) sb.append(' ');
      starts.add(sb.length());
      sb.append(m.group(1), new RelativeSizeSpan(0.7f), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE).append(' ');
      last = m.end();
    }
    // The text after the last mark belongs to the last verse.
    sb.append(trimEnd(HtmlText.fromHtml(html.substring(last))));
    verseStarts = new int[starts.size()];
    for (int i = 0; i < verseStarts.length; i++) verseStarts[i] = starts.get(i);
    text = sb;
    loadedChapter = chapter.chapterKey();
    loadedTrs = AppGlobals.selectedTrs;
    timings = readTimings(chapter);
  }

  private static CharSequence trimEnd(CharSequence s) {
    int end = s.length();
    while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) end--;
    return s.subSequence(0, end);
  }

  @Nullable
  private static int[] readTimings(VerseRef chapter) {
    String json = FileUtils.readText(timingsPath(chapter));
    if (json == null) return null;
    try {
      JSONArray array = new JSONArray(json);
      int[] times = new int[array.length()];
      for (int i = 0; i < times.length; i++) times[i] = array.getInt(i);
      // An empty array counts as no timings, as does any read or parse error.
      return times.length > 0 ? times : null;
    } catch (Exception e) {
      return null;
    }
  }

  /** The verse (1 based) at a character offset; 0 before the first verse. */
  private int verseAt(int offset) {
    return verseStarts.length == 0 ? 0 : UiUtils.findFloorIndex(verseStarts, offset) + 1;
  }

  private VerseRef verseRef(int verse) {
    VerseRef chapter = ref.hasChapter() ? ref : ref.withChapter(1);
    return new VerseRef(chapter.getBook(), chapter.getChapter(), verse).setTranslation(ref.getTranslation());
  }

  private void markVerses(Object span, int first, int last) {
    // A verse outside the chapter is not marked, but the text is still set on the view.
    if (first < 1 || first > verseStarts.length) {
      textView.setText(text);
      return;
    }
    // A verse range ends where the verse after the last one starts, or at the text's end. With ten
    // verses, 3 to 5 marks from verseStarts[2] to verseStarts[5].
    int end = last < verseStarts.length ? verseStarts[last] : text.length();
    text.setSpan(span, verseStarts[first - 1], end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    textView.setText(text);
  }

  private void scrollToVerse(int verse) {
    if (scroll == null || text == null) return;
    // A verse outside the chapter scrolls to the top.
    int offset = verse >= 1 && verse <= verseStarts.length ? verseStarts[verse - 1] : 0;
    // Posted so the layout of freshly set text exists; the view may be gone by then.
    scroll.post(() -> {
      if (textView == null || textView.getLayout() == null) return;
      Layout layout = textView.getLayout();
      scroll.scrollTo(0, layout.getLineTop(layout.getLineForOffset(offset)) + textView.getTotalPaddingTop());
    });
  }

  /**
   * Touches hold the host's buttons; a tap on a verse marks it as the shown reference.
   */
  private boolean onTextTouch(View view, MotionEvent event) {
    // Without feature 1 touches are neither reported nor used to pick verses.
    if ((features & 1) == 0) return false;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        listener.onTextTouched(this);
        break;
      case MotionEvent.ACTION_UP:
        listener.onTextReleased(this);
        // A touch shorter than 300 ms counts as a tap and picks the verse under it.
        if (text != null && event.getEventTime() - event.getDownTime() < 300) pickVerse(textView.getOffsetForPosition(event.getX(), event.getY()));
        break;
      case MotionEvent.ACTION_CANCEL:
        listener.onTextReleased(this);
        break;
    }
    // Returns false so the view's own handling, such as the long press to share, still runs.
    return false;
  }

  private void pickVerse(int offset) {
    int verse = verseAt(offset);
    // A tap before the first verse mark picks nothing.
    if (verse < 1) return;
    // The shown reference becomes the single tapped verse, replacing any earlier range.
    ref = verseRef(verse);
    text.removeSpan(selectionSpan);
    markVerses(selectionSpan, verse, verse);
    listener.onTrackShown(ref);
  }
}

/*
 * Layout ids copied from the generated R class; each field holds an id to hand to setContentView
 * or a LayoutInflater, not an inflated view.
 */
package app.core;

import com.obvelia.bible.R;

/** Layout resource ids. */
public final class LayoutRes2 {
  public static final int infoDialog = R.layout.info_dialog;
  /**
   * Field names follow no single style: camelCase, snake_case as in fragment_books, and upper case
   * in INDEX_ACTIVITY, so look each name up rather than deriving it.
   */
  public static final int trsActivity = R.layout.trs_activity;
  public static final int menuItem = R.layout.menu_item;
  /**
   * Each field maps to its own layout; no two fields here share an id.
   */
  public static final int buttonGridFragment = R.layout.button_grid_fragment;
  public static final int buttonGridRow = R.layout.button_grid_row;
  public static final int gridButton = R.layout.grid_button;
  public static final int fragment_books = R.layout.fragment_books;
  public static final int book_item = R.layout.book_item;
  public static final int chapter_button = R.layout.chapter_button;
  public static final int INDEX_ACTIVITY = R.layout.index_activity;
  public static final int activityAbout = R.layout.activity_about;
  public static final int activityCriticalFail = R.layout.activity_critical_fail;
  public static final int textFragment = R.layout.text_fragment;
  public static final int activityDownloads = R.layout.activity_downloads;
  public static final int stringDebugger = R.layout.string_debugger;
  public static final int activityHistory = R.layout.activity_history;
  public static final int historyItem = R.layout.history_item;
  public static final int historySubItem = R.layout.history_sub_item;
  public static final int settings = R.layout.settings;
  /**
   * track_tray and track_tray_button keep the resource names unchanged.
   */
  public static final int track_tray = R.layout.track_tray;
  public static final int track_tray_button = R.layout.track_tray_button;
}

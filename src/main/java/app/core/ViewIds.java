package app.core;

import com.obvelia.bible.R;

/** View ids of the translations screen and its rows, and of the chapter text page. */
public final class ViewIds {
  /**
   * These alias generated ids, so renaming an id in the layout XML breaks compilation here.
   */
  public static final int toolbar = R.id.toolbar;
  public static final int fab = R.id.fab;
  public static final int list = R.id.list;
  public static final int itemRadio = R.id.itemRadio;
  public static final int itemBadge = R.id.itemBadge;
  public static final int itemTitle = R.id.itemTitle;
  public static final int itemSubtitle = R.id.itemSubtitle;
  public static final int itemInfo = R.id.itemInfo;
  public static final int itemUpdate = R.id.itemUpdate;
  public static final int itemDelete = R.id.itemDelete;
  public static final int textScroll = R.id.textScroll;
  public static final int chapterText = R.id.chapterText;
}

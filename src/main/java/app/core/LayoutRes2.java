package app.core;

import com.obvelia.bible.R;

/** Layout resource ids. */
public final class LayoutRes2 {
  public static final int infoDialog = R.layout.info_dialog;
  public static final int trsActivity = R.layout.trs_activity;
  public static final int menuItem = R.layout.menu_item;
}

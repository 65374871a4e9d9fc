package app.core;

import com.obvelia.bible.R;

/** Layout ids. */
public final class LayoutRes2
{
  public static final int activityAbout = R.layout.activity_about;
  public static final int activityCriticalFail = R.layout.activity_critical_fail;
  public static final int activityDownloads = R.layout.activity_downloads;
  public static final int infoDialog = R.layout.info_dialog;
  public static final int trsActivity = R.layout.trs_activity;
  public static final int menuItem = R.layout.menu_item;
}

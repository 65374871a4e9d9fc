package app.core;

import com.obvelia.bible.R;

/** Layout ids. */
public final class LayoutRes2
{
  public static final int activityAbout = R.layout.activity_about;
  public static final int activityCriticalFail = R.layout.activity_critical_fail;
}

package app.core;

import com.obvelia.bible.R;

/** Colour ids. */
public final class ColorIds
{
  public static final int STATUS_BAR = R.color.primary_dark;
  public static final int BALLOON_COLOR = R.color.balloon;
  public static final int CHECKBOX_CHECKED = R.color.checkbox_checked;
  public static final int CHECKBOX_UNCHECKED = R.color.checkbox_unchecked;
}

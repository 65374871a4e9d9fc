package app.core;

import com.obvelia.bible.R;

/** Colour ids. */
public final class ColorIds
{
  public static final int STATUS_BAR = R.color.primary_dark;
}

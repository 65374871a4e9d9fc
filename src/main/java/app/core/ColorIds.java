package app.core;

import com.obvelia.bible.R;

/** Colour ids. */
public final class ColorIds
{
  public static final int STATUS_BAR = R.color.primary_dark;
  public static final int ACCENT = R.color.stream_accent;
  public static final int selectedText = R.color.selectedText;
  public static final int normalText = R.color.normalText;
}

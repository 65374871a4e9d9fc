package app.core;

import com.obvelia.bible.R;

/** String ids. */
public final class StringRes2
{
  public static final int aboutText = R.string.about_text;
}

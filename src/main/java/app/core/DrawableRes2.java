package app.core;

import com.obvelia.bible.R;

/** Drawable ids. */
public final class DrawableRes2
{
  public static final int ic_cloud = R.drawable.ic_cloud;
  public static final int ic_copy = R.drawable.ic_copy;
  public static final int ic_music = R.drawable.ic_music;
}

package app.core;

import com.obvelia.bible.R;

/** Animations of the playlists screen. */
public final class Anims
{
  /**
   * Each constant holds the same value as the R.anim id it names.
   */
  public static final int shake = R.anim.shake;
  public static final int fabShow = R.anim.fab_show;
  public static final int fabHide = R.anim.fab_hide;
}

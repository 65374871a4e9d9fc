/*
 * Drawable ids copied from the generated R class; each field holds a resource id, not a loaded
 * drawable, so callers still resolve it through a context.
 */
package app.core;

import com.obvelia.bible.R;

/** Icons of the playlists screen (the level icons are vector drawables). */
public final class Drawables
{
  /**
   * Field names drop the underscore form of the resource names: icShuffle is ic_shuffle.
   */
  public static final int icShuffle = R.drawable.ic_shuffle;
  public static final int icRepeat = R.drawable.ic_repeat;
  public static final int icDelete = R.drawable.ic_delete;
  public static final int icBroadcast = R.drawable.ic_broadcast;
  public static final int icResetShuffle = R.drawable.ic_reset_shuffle;
  public static final int icReorder = R.drawable.ic_reorder;
  public static final int icTrainer = R.drawable.ic_trainer;
  public static final int icRename = R.drawable.ic_rename;
  /**
   * Holds the same id as DrawableRes2.ic_copy.
   */
  public static final int icCopy = R.drawable.ic_copy;
  public static final int icAdd = R.drawable.ic_add;
  public static final int icExport = R.drawable.ic_export;
  public static final int icHelp = R.drawable.ic_help;
  public static final int icFavorite = R.drawable.ic_favorite;
  /**
   * The nine icLevel fields, 0 to 8, point at the ic_download resource with the same number, so
   * level n picks ic_download_n.
   */
  public static final int icLevel0 = R.drawable.ic_download_0;
  public static final int icLevel1 = R.drawable.ic_download_1;
  public static final int icLevel2 = R.drawable.ic_download_2;
  public static final int icLevel3 = R.drawable.ic_download_3;
  public static final int icLevel4 = R.drawable.ic_download_4;
  public static final int icLevel5 = R.drawable.ic_download_5;
  public static final int icLevel6 = R.drawable.ic_download_6;
  public static final int icLevel7 = R.drawable.ic_download_7;
  public static final int icLevel8 = R.drawable.ic_download_8;
}

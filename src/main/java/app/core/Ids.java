/*
 * View and menu item ids copied from the generated R class, so code reading them needs no R
 * import; each holds an id that findViewById or a menu item's getItemId is matched against.
 */
package app.core;

import com.obvelia.bible.R;

/** View and menu item ids of the playlists screen. */
public final class Ids
{
  public static final int toolbar = R.id.toolbar;
  public static final int sidePanel = R.id.sidePanel;
  public static final int sideSpinner = R.id.sideSpinner;
  public static final int fab = R.id.fab;
  public static final int playlistView = R.id.playlistView;
  public static final int flagCheck = R.id.flagCheck;
  public static final int nameEdit = R.id.nameEdit;
  public static final int editIcon = R.id.editIcon;
  public static final int playlistSpinner = R.id.playlistSpinner;
  /**
   * The row-prefixed fields name parts of one list row; an id absent from the inflated layout
   * makes findViewById return null.
   */
  public static final int row = R.id.row;
  public static final int rowSelect = R.id.rowSelect;
  public static final int rowTitle = R.id.rowTitle;
  public static final int rowFavorite = R.id.rowFavorite;
  public static final int rowPlay = R.id.rowPlay;
  public static final int rowMore = R.id.rowMore;
  public static final int rowSubtitle = R.id.rowSubtitle;
  public static final int rowExpand = R.id.rowExpand;
  /**
   * The remaining fields are menu item ids; their resource names carry a playlists_ prefix that
   * the field names drop, so shuffle here is R.id.playlists_shuffle.
   */
  public static final int shuffle = R.id.playlists_shuffle;
  public static final int repeat = R.id.playlists_repeat;
  public static final int downloads = R.id.playlists_downloads;
  public static final int delete = R.id.playlists_delete;
  public static final int broadcast = R.id.playlists_broadcast;
  public static final int resetShuffle = R.id.playlists_reset_shuffle;
  public static final int reorder = R.id.playlists_reorder;
  public static final int trainer = R.id.playlists_trainer;
  public static final int rename = R.id.playlists_rename;
  public static final int copy = R.id.playlists_copy;
  public static final int add = R.id.playlists_add;
  public static final int export = R.id.playlists_export;
  public static final int help = R.id.playlists_help;
}

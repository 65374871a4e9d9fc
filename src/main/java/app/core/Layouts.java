/*
 * Layout ids copied from the generated R class.
 */
package app.core;

import com.obvelia.bible.R;

/** Layouts of the playlists screen. */
public final class Layouts
{
  public static final int activityPlaylists = R.layout.activity_playlists;
  /**
   * The Ro and Rw pairs hold the same three ids, item_row, item_sub and item_text, so both inflate
   * identical views.
   */
  public static final int itemRo = R.layout.item_row;
  public static final int itemRoSub = R.layout.item_sub;
  public static final int itemRoText = R.layout.item_text;
  public static final int itemRw = R.layout.item_row;
  public static final int itemRwSub = R.layout.item_sub;
  public static final int itemRwText = R.layout.item_text;
  public static final int itemPadding = R.layout.item_padding;
  public static final int spinnerItem = R.layout.spinner_item;
  public static final int spinnerDropdownItem = R.layout.spinner_dropdown_item;
}

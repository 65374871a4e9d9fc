/*
 * Gives the playlists menu resource id a short constant name.
 */
package app.core;

import com.obvelia.bible.R;

/** Menus. */
public final class Menus
{
  public static final int playlists = R.menu.playlists;
}

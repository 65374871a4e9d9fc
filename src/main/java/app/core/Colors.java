/*
 * Six colour ids copied from the generated R class; each holds a resource id that must still be
 * resolved to a colour before drawing.
 */
package app.core;

import com.obvelia.bible.R;

/** Colours of the playlists screen. */
public final class Colors
{
  public static final int playing = R.color.playlist_playing;
  public static final int normal = R.color.playlist_normal;
  public static final int active = R.color.playlist_active;
  public static final int inactive = R.color.playlist_inactive;
  public static final int subtitle = R.color.playlist_subtitle;
  public static final int subtitleSelected = R.color.playlist_subtitle_selected;
}

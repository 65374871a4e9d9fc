package app.core;

import com.obvelia.bible.R;

/** String ids. */
public final class StringRes2
{
  public static final int aboutText = R.string.about_text;
  public static final int allow_mobile_data = R.string.allow_mobile_data;
  public static final int backup_tip = R.string.backup_tip;
  public static final int cancel = android.R.string.cancel;
  public static final int copy_tip = R.string.copy_tip;
  public static final int error_source = R.string.error_source;
  public static final int error_title = R.string.error_title;
  public static final int move_done = R.string.move_done;
  public static final int move_failed = R.string.move_failed;
  public static final int move_to_music = R.string.move_to_music;
  public static final int move_to_recordings = R.string.move_to_recordings;
  public static final int moving_files = R.string.moving_files;
  public static final int network_tip = R.string.network_tip;
  public static final int offline = R.string.offline;
  public static final int ok = android.R.string.ok;
  public static final int only_wifi = R.string.only_wifi;
  public static final int playlist_tip = R.string.playlist_tip;
  public static final int playlists = R.string.playlists;
  public static final int rate_later = R.string.rate_later;
  public static final int rate_message = R.string.rate_message;
  public static final int rate_never = R.string.rate_never;
  public static final int rate_now = R.string.rate_now;
  public static final int rate_title = R.string.rate_title;
}

/*
 * Drawable ids copied from the generated R class under the names the screens use; several names
 * share one resource.
 */
package app.core;

import com.obvelia.bible.R;

/** Drawable ids. */
public final class DrawableRes2
{
  public static final int ic_cloud = R.drawable.ic_cloud;
  public static final int ic_copy = R.drawable.ic_copy;
  public static final int ic_music = R.drawable.ic_music;
  /**
   * Nine frames numbered 0 to 8, each its own drawable, matching the suffix of its resource name.
   */
  public static final int progressFrame0 = R.drawable.progress_frame_0;
  public static final int progressFrame1 = R.drawable.progress_frame_1;
  public static final int progressFrame2 = R.drawable.progress_frame_2;
  public static final int progressFrame3 = R.drawable.progress_frame_3;
  public static final int progressFrame4 = R.drawable.progress_frame_4;
  public static final int progressFrame5 = R.drawable.progress_frame_5;
  public static final int progressFrame6 = R.drawable.progress_frame_6;
  public static final int progressFrame7 = R.drawable.progress_frame_7;
  public static final int progressFrame8 = R.drawable.progress_frame_8;
  public static final int playIcon = R.drawable.play_icon;
  public static final int enterIcon = R.drawable.enter_icon;
  /**
   * musicNote, musicIcon and symbolIcon all hold the music_note id, so changing that drawable
   * changes all three; ic_copy likewise equals Drawables.icCopy.
   */
  public static final int musicNote = R.drawable.music_note;
  public static final int SMALL_ICON = R.drawable.ic_stream_small;
  public static final int musicIcon = R.drawable.music_note;
  public static final int symbolIcon = R.drawable.music_note;
}

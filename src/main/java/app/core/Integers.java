package app.core;

import com.obvelia.bible.R;

/** Integer resources of the playlists screen (percent boosts). */
public final class Integers
{
  /**
   * Percent values, read with getResources().getInteger.
   */
  public static final int markerTextBoost = R.integer.marker_text_boost;
  public static final int markerScaleBoost = R.integer.marker_scale_boost;
}

/*
 * Two literal integer constants followed by aliases into R.integer and R.dimen. Some Java names
 * differ from their resource names: enlargeTextPercent reads track_tray_text_boost and
 * spaceTextPercent reads track_tray_scale_boost.
 */
package app.core;

public final class DimenIds
{
  public static final int dimenIdA = 2131296266;
  public static final int dimenIdB = 2131296267;
  public static final int selectedTextScale = com.obvelia.bible.R.integer.selected_text_scale;
  public static final int selectedTextScaleX = com.obvelia.bible.R.integer.selected_text_scale_x;
  public static final int enlargeTextPercent = com.obvelia.bible.R.integer.track_tray_text_boost;
  public static final int spaceTextPercent = com.obvelia.bible.R.integer.track_tray_scale_boost;
  public static final int BALLOON_ARROW_SIZE = com.obvelia.bible.R.dimen.balloon_arrow_size;
  public static final int BALLOON_ARROW_MARGIN = com.obvelia.bible.R.dimen.balloon_arrow_margin;
}

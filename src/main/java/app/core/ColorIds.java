/*
 * Copies colour ids and one styleable set from the generated R class into constants that other
 * code reads instead of R. Each colour field holds a resource id, not a colour, so it still has to
 * be resolved, for example through AppGlobals.getColor.
 */
package app.core;

import com.obvelia.bible.R;

/** Colour ids, and the styleable attributes of ButtonGridRecycler. */
public final class ColorIds
{
  public static final int STATUS_BAR = R.color.primary_dark;
  public static final int BALLOON_COLOR = R.color.balloon;
  public static final int CHECKBOX_CHECKED = R.color.checkbox_checked;
  public static final int CHECKBOX_UNCHECKED = R.color.checkbox_unchecked;
  /**
   * The same array object as R's, not a copy. It is the set that obtainStyledAttributes takes, and
   * the attribute fields below are positions in it.
   */
  public static final int[] gridStyleable = R.styleable.ButtonGridRecycler;
  public static final int spanCountAttr = R.styleable.ButtonGridRecycler_spanCount;
  public static final int columnMajorAttr = R.styleable.ButtonGridRecycler_columnMajor;
  public static final int spacingAttr = R.styleable.ButtonGridRecycler_spacing;
  public static final int paddingLeftAttr = R.styleable.ButtonGridRecycler_gridPaddingLeft;
  public static final int paddingTopAttr = R.styleable.ButtonGridRecycler_gridPaddingTop;
  public static final int paddingRightAttr = R.styleable.ButtonGridRecycler_gridPaddingRight;
  public static final int paddingBottomAttr = R.styleable.ButtonGridRecycler_gridPaddingBottom;
  public static final int verseHighlight = R.color.verse_highlight;
  public static final int verseSelected = R.color.verse_selected;
  /**
   * Named ACCENT here but read from the stream_accent colour.
   */
  public static final int ACCENT = R.color.stream_accent;
  public static final int selectedText = R.color.selectedText;
  public static final int normalText = R.color.normalText;
  public static final int historySelected = R.color.historySelected;
  public static final int historyNormal = R.color.historyNormal;
  public static final int highlight = R.color.track_tray_highlight;
}

/*
 * Maps each screen and dialog kind to a light or dark style resource, so callers pick a theme by
 * constant rather than naming styles directly.
 */
package app.core;

import com.obvelia.bible.R;

/** Theme ids of the screens and dialogs (res/values/styles.xml). */
public final class ThemeRes
{
  // screens with their own toolbar
  public static final int light = R.style.AppTheme;
  public static final int dark = R.style.DarkAppTheme;
  /**
   * The settings, history, downloads and debug screens reuse the main light and dark app styles.
   */
  public static final int settingsLight = R.style.AppTheme;
  public static final int settingsDark = R.style.DarkAppTheme;
  public static final int historyLight = R.style.AppTheme;
  public static final int historyDark = R.style.DarkAppTheme;
  public static final int downloadsLight = R.style.AppTheme;
  public static final int downloadsDark = R.style.DarkAppTheme;
  public static final int debugLight = R.style.AppTheme;
  public static final int debugDark = R.style.DarkAppTheme;

  // dialog-styled screens and dialogs
  public static final int dialogLight = R.style.DialogTheme;
  public static final int dialogDark = R.style.DialogTheme_Dark;
  /**
   * dialog and altDialog repeat dialogLight and dialogDark under neutral names.
   */
  public static final int dialog = R.style.DialogTheme;
  public static final int altDialog = R.style.DialogTheme_Dark;

  // AlertDialog.Builder themes
  public static final int DIALOG = R.style.AlertTheme;
  /**
   * The larger alert style for AlertDialog.Builder dialogs.
   */
  public static final int DIALOG_LARGE = R.style.AlertTheme_Large;
}

package app.core;

import com.obvelia.bible.R;

/** String ids of the dialogs' default button labels and of the index messages. */
public final class AppStrings
{
  public static final int indexErrorTitle = R.string.index_error_title;
  public static final int indexLoadError = R.string.index_load_error;
  public static final int indexUpdatedToast = R.string.index_updated_toast;
  public static final int NEUTRAL = R.string.dialog_neutral;
  public static final int NO = R.string.dialog_no;
  public static final int OK = R.string.dialog_ok;
  public static final int YES = R.string.dialog_yes;
  public static final int MSG_NOT_FOUND = R.string.books_unavailable;
}

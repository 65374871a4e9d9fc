package app.core;

import com.obvelia.bible.R;

/** String resource ids. */
public final class StringRes2 {
  public static final int acceptButton = R.string.acceptButton;
  public static final int declineButton = R.string.declineButton;
  public static final int appUpdateRequired = R.string.appUpdateRequired;
  public static final int busyMessage = R.string.busyMessage;
  public static final int okButton = R.string.okButton;
  public static final int cancelButton = R.string.cancelButton;
  public static final int yesButton = R.string.yesButton;
  public static final int noButton = R.string.noButton;
  public static final int deleteSizeFormat = R.string.deleteSizeFormat;
  public static final int doneTitle = R.string.doneTitle;
  public static final int doneMessage = R.string.doneMessage;
  public static final int loadingTitle = R.string.loadingTitle;
  public static final int loadingMessage = R.string.loadingMessage;
  public static final int pendingTitle = R.string.pendingTitle;
  public static final int pendingMessage = R.string.pendingMessage;
  public static final int preparingToast = R.string.preparingToast;
  public static final int securityError = R.string.securityError;
  public static final int stateError = R.string.stateError;
  public static final int versionFormat = R.string.versionFormat;
  public static final int booksUnavailable = R.string.books_unavailable;
  public static final int missing_book = R.string.books_unavailable;
  public static final int aboutText = R.string.about_text;
}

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
  public static final int jump_tip = R.string.jump_tip;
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
  public static final int manualPlayMessage = R.string.manualPlayMessage;
  public static final int manualPlayDetail = R.string.manualPlayDetail;
  public static final int manualPlayNote = R.string.manualPlayNote;
  public static final int manualPlayTitle = R.string.manualPlayTitle;
  public static final int manualPlayAction = R.string.manualPlayAction;
  public static final int playbackFailedFor = R.string.playbackFailedFor;
  public static final int playbackFailed = R.string.playbackFailed;
  public static final int downloadingFormat = R.string.downloadingFormat;
  public static final int noConnection = R.string.noConnection;
  public static final int stopDownloadsConfirm = R.string.stopDownloadsConfirm;
  public static final int useMusicLabel = R.string.useMusicLabel;
  public static final int long_press_tip = R.string.long_press_tip;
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
}

/*
 * Shows the app's tips, fatal error reports, the offline and rating prompts, and the dialog that
 * moves recorded chapter files between the app's Recordings folder and the music folder. Tip
 * counts, tip times and the rating time are kept in AppGlobals.prefs, so their limits hold across
 * restarts. rateDisabled and rateShowing last only for the process. The recordings move runs on a
 * background thread with streaming paused, then posts its result through AppGlobals.handler, where
 * the folder choice is saved and applied.
 */
package com.obvelia.ui;

import app.core.AppGlobals;
import app.core.BaseActivity;
import app.core.DrawableRes2;
import app.core.StringRes2;
import app.core.data.AppClock;
import app.util.DataStore;
import app.util.FileUtils;
import app.util.HtmlText;
import app.util.Logger;
import app.util.UiUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;

import androidx.annotation.IntRange;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.obvelia.streamer.StreamRegistry;
import com.obvelia.streamer.StreamService;

import java.util.ArrayList;
import java.util.List;

public class DialogHelper {

    /**
     * Set once a negative "rateMS" is read; from then on every showRateDialog call returns at once
     * until the process ends.
     */
    private static boolean rateDisabled;
    private static boolean rateShowing;

    public static void showBackupTip(Activity activity) {
        // skipTip also counts this showing; the same check guards each tip method below.
        if (skipTip("bkTip")) {
            return;
        }
		UiUtils.showDialog(activity, 0, UiUtils.addIconAtChar(activity,
			AppGlobals.getString(StringRes2.backup_tip),
			'\u2601',
			DrawableRes2.ic_cloud,
			0), 0, null);
	}

    public static void showCopyTip(Activity activity) {
        if (skipTip("cpTip")) {
            return;
        }
		UiUtils.showDialog(activity, 0, UiUtils.addIconAtChar(activity,
			AppGlobals.getString(StringRes2.copy_tip),
			'\u2601',
			DrawableRes2.ic_copy,
			0), 0, null);
	}

    /**
	 * Shows a critical error message with a dismiss button to be identified to the user.
	 */
	public static boolean reportFailure(
			@IntRange(from = 1, to = 777) final int errorSource,
			@StringRes final int messageId) {
		// A fresh Throwable records this call's stack, so the log shows where the failure was
		// reported even when there is no real exception.
		return showCriticalFailure(errorSource, messageId, new Throwable());
	}

    /**
	 * Shows a critical error message with a dismiss button to be identified to the user.
	 */
	public static boolean showCriticalFailure(
			@IntRange(from = 1, to = 777) final int errorSource,
			@StringRes final int messageId,
			final Throwable error) {
		Logger.errorStack("trs=%d src=%d, msg='%s' %s", AppGlobals.currentBook, errorSource, AppGlobals.getString(messageId), error);
		UiUtils.runOnMainThread(() -> {
            String title = AppGlobals.formatString(StringRes2.error_source, errorSource) + ": " + AppGlobals.getString(StringRes2.error_title);
            String msg = AppGlobals.getString(messageId);
			BaseActivity activity = AppGlobals.currentActivity();
			if (activity == null) {
				// No activity to host a dialog, so show the failure in its own activity.
				Intent intent = new Intent(AppGlobals.appContext, CriticalFailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("errSrc", title);
				intent.putExtra("errMsg", msg);
				AppGlobals.appContext.startActivity(intent);
			}
			else {
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(msg)
						.setPositiveButton(StringRes2.ok, (d, w) -> System.exit(-2))
						.setOnDismissListener(d -> System.exit(-2))
						.show();
			}
        });
        AppGlobals.criticalFailure = true;
		return true;
	}

    public static void toggleRecordings(final AppCompatCheckBox source, final Runnable todoAfterConfirm) {
		// A confirmation is needed only when the folder in use holds files named with a book and
		// chapter marker, such as "_B01C012". Otherwise the new folder choice is saved at once and
		// the callback runs.
		if (!FileUtils.containsMatching(AppGlobals.recordingsDir,
				"_B[0-9][0-9]" //book
				+ "C[01][0-9][0-9]")) { //chapter
			applyMusicPath(source);
			if (todoAfterConfirm != null) {
				todoAfterConfirm.run();
			}
			return;
		}
		final Spanned message = HtmlText.fromHtml(AppGlobals.getString(
			source.isChecked() ? StringRes2.move_to_music : StringRes2.move_to_recordings));
		final DialogInterface.OnCancelListener onCancel = d -> {
			source.setChecked(!source.isChecked()); // revert the last toggle on cancel
            if (todoAfterConfirm != null) {
				todoAfterConfirm.run();
			}
		};
        BaseActivity activity = AppGlobals.currentActivity();
        UiUtils.showDialog2Buttons(activity, 0,
                UiUtils.addIconAtChar(activity, message, '\u266a', DrawableRes2.ic_music, 0),
                StringRes2.ok, StringRes2.cancel,
                (d, w) -> {
					switch (w) {
						case DialogInterface.BUTTON_POSITIVE:
							moveRecordings(source, todoAfterConfirm);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							onCancel.onCancel(null);
							break;
					}
				}).setOnCancelListener(onCancel);
	}

	private static void moveRecordings(
			final AppCompatCheckBox source,
			final Runnable todoAfterConfirm) {
		final boolean toMusic = source.isChecked();
		final AlertDialog wait = new AlertDialog.Builder(AppGlobals.currentActivity())
				.setTitle(StringRes2.moving_files)
				.setMessage("\n\n")
				.create();
		wait.setCancelable(false);
		wait.show();
		new Thread(() -> {
			// Streaming stays off for the whole move and is resumed on the main thread afterwards.
			StreamRegistry.setStreaming(false);
			final String fromDir = AppGlobals.baseDir + "Recordings/";
			final String toDir = AppGlobals.musicDir;
			boolean ok = true;
			final List<String> toFiles = new ArrayList<>();
			final List<FilePair> pairs = new ArrayList<>();
			for (String fName : FileUtils.listMatching(AppGlobals.recordingsDir,
					"_B[0-9][0-9]" //book
					+ "C[01][0-9][0-9]")) { //chapter
				String fromPath = fromDir + fName;
				String toPath = toDir + fName;
				// toFiles always holds the music-folder path, whichever way the file moves,
				// because those are the paths registered or unregistered as media.
				toFiles.add(toPath);
				// Source and target swap with the direction: toward music goes from Recordings to
				// music, and back goes the other way.
				final FilePair pair = new FilePair(
						toMusic ? fromPath : toPath,
						toMusic ? toPath : fromPath);
				ok = FileUtils.move(pair.source, pair.target, true);
				if (ok) {
					pairs.add(pair);
				}
				else {
					// move back what was already moved
					for (FilePair reset : pairs) {
						FileUtils.move(reset.target, reset.source, true);
					}
					toFiles.clear();
					break;
				}
			}
			final boolean moved = ok;
			AppGlobals.handler.post(() -> {
				long nowMs = System.currentTimeMillis();
				wait.setMessage(AppGlobals.getString(
						moved ? StringRes2.move_done
								: StringRes2.move_failed));
				if (moved) {
					applyMusicPath(source);
					if (toMusic) {
						FileUtils.registerMedia(toFiles);
					}
					else {
						FileUtils.unregisterMedia(toFiles);
					}
				}
				else {
					// After a failure every file was moved back, so the checkbox returns to its
					// state before the toggle.
					source.setChecked(!toMusic);
				}
				StreamRegistry.resume();
				// nowMs is taken just before this call, so the delay is close to 3000 ms. The done
				// or failed message stays up that long before the wait dialog closes and the
				// callback runs.
				AppGlobals.handler.postDelayed(() -> {
					wait.dismiss();
					if (todoAfterConfirm != null) {
						todoAfterConfirm.run();
					}
				}, 3000 - (System.currentTimeMillis() - nowMs));
			});
		}).start();
    }

    public static void notifyOffline(boolean doWarn, Runnable todoAfterConfirm) {
		Logger.debugStack("notifiedOffline=%b alwaysNotify=%b", AppGlobals.notifiedOffline, doWarn);
        BaseActivity activity = AppGlobals.currentActivity();
        // Without an activity nothing is shown and notifiedOffline stays unset, so a later call
        // can still warn.
        if (activity == null) {
			return;
		}
		if (AppGlobals.notifiedOffline && !doWarn) {
			return;
		}
		AppGlobals.notifiedOffline = true;
		final String message = AppGlobals.getString(StringRes2.offline);
		if (!DataStore.isWifiOnly()) {
			UiUtils.showDialog(activity, 0, message, 0, null);
		}
		else {
			final String retry = AppGlobals.getString(StringRes2.only_wifi);
			UiUtils.showDialog2Buttons(activity, 0,
				HtmlText.fromHtml(message + AppGlobals.formatString(StringRes2.allow_mobile_data, retry)),
				0, 0,
				(d, w) -> {
					if (w == DialogInterface.BUTTON_POSITIVE) {
						AppGlobals.prefs.edit().putBoolean("onlyWiFi", false).apply();
						if (todoAfterConfirm != null) {
                            todoAfterConfirm.run();
                        }
                    }
				});
		}
	}

    public static void showNetworkTip(Activity activity) {
        if (skipTip("ntTip")) {
            return;
        }
		UiUtils.showDialog(activity, 0, AppGlobals.getString(StringRes2.network_tip), 0, null);
	}

    public static void showJumpTip(Activity activity) {
        if (skipTip("lpTip")) {
            return;
        }
        UiUtils.showDialog(activity, 0, AppGlobals.getString(StringRes2.jump_tip), 0, null);
    }

    /** Marks a tip as seen, so it shows no more. */
    public static void dismissTip(final String tipId) {
        // Stores the cap that skipTip checks, so the tip counts as already shown three times.
        AppGlobals.prefs.edit().putInt(tipId, 3).apply();
    }

    public static void showPlaylistTip(Activity activity) {
        if (skipTip("plTip")) {
            return;
        }
        UiUtils.showDialog(activity, 0,
                UiUtils.addIconAtChar(
                        activity,
                        HtmlText.fromHtml(AppGlobals.formatString(
                                StringRes2.playlist_tip, AppGlobals.getString(StringRes2.playlists))),
                        '\u2601',
                        DrawableRes2.ic_cloud,
                        0), 0, null);
    }

    public static void showRateDialog(Activity activity) {
        // There is no prompt in developer mode, in restricted mode unless unlocked, or while a
        // prompt is open or after one was declined.
        if (rateDisabled || rateShowing ||
                AppGlobals.restricted && !AppGlobals.unlocked ||
                AppGlobals.developerMode) return;
		final int rateMillis = AppGlobals.prefs.getInt("rateMS", 0);
		if (rateMillis < 0) {
			rateDisabled = true;
		}
		else if (AppClock.getInstance().nowMs() - rateMillis > (AppGlobals.restricted ? 900000 : 60000)) {
			DialogInterface.OnClickListener onClickListener = (d, w) -> {
				int nextRateMillis = -1;
				switch (w) {
					case DialogInterface.BUTTON_NEUTRAL: // later
						// "Later" stores a time 45 minutes (2,700,000 ms) ahead. Accept and any
						// other button keep -1 and stop future prompts. After "later" the check
						// above lets the prompt return about 46 minutes on, or 60 minutes on in
						// restricted mode.
						nextRateMillis = AppClock.getInstance().nowMs() + 45 * 60000;
						break;
					case DialogInterface.BUTTON_POSITIVE: // accept
						DataStore.openStorePage(activity);
						break;
				}
				AppGlobals.prefs.edit().putInt("rateMS", nextRateMillis).apply();
				rateShowing = false;
			};
			rateShowing = true;
			UiUtils.showDialogRes3Buttons(activity,
					StringRes2.rate_title, StringRes2.rate_message,
					StringRes2.rate_now, StringRes2.rate_later, StringRes2.rate_never,
					onClickListener);
		}
    }

	private static void applyMusicPath(final AppCompatCheckBox cb) {
		// Saves the choice to prefs and to AppGlobals.useMusic in one step, then points
		// recordingsDir at the music folder or the app's Recordings folder. The checkbox is then
		// disabled.
		AppGlobals.prefs.edit().putBoolean("useMusic", AppGlobals.useMusic = cb.isChecked()).apply();
		AppGlobals.recordingsDir = cb.isChecked() ? AppGlobals.musicDir
				: AppGlobals.baseDir + "Recordings/";
        StreamService.setRecordingsDir(AppGlobals.recordingsDir);
		cb.setEnabled(false);
	}

    /**
	 * Returns true when the tip was shown within the last day or three times already;
	 * otherwise counts this showing and returns false.
	 * @param tipId the storage id
	 */
	private static boolean skipTip(final String tipId) {
		final String msId = tipId + "Ms";
		long nowMs = System.currentTimeMillis();
		// 86400000 ms is one day. A tip shown less than a day ago is skipped without being
		// counted.
		if (nowMs - AppGlobals.prefs.getLong(msId, 0) < 86400000) {
			return true;
		}
		int tipCount = AppGlobals.prefs.getInt(tipId, 0);
		// Example: stored counts 0, 1 and 2 each show the tip and store one more. At 3, whether
		// reached this way or through dismissTip, the tip is skipped from then on.
		if (tipCount >= 3) {
			return true;
		}
		AppGlobals.prefs.edit()
				.putInt(tipId, tipCount + 1)
				.putLong(msId, nowMs)
				.apply();
		return false;
	}
}

/*
 * Shows download progress reported by StreamRegistry and lets the user cancel all downloads or
 * change the storage and Wi-Fi options. Progress events arrive through onProgress, move to the
 * main thread and update the bar and status line; a total of zero or a completed run closes the
 * screen. Two flags coordinate closing: downloadDone marks that the screen should close, and
 * checkingStorage holds that off while a storage toggle flow from DialogHelper is open, whose
 * callback then finishes. Listeners on StreamRegistry and DataStore are registered in onStart and
 * removed in onStop.
 */
package com.obvelia.ui;

import app.core.AppGlobals;
import app.core.BaseActivity;
import app.core.DrawableIds;
import app.core.DrawableRes2;
import app.core.LayoutRes2;
import app.core.StringRes2;
import app.core.ThemeRes;
import app.core.books.BookRepository;
import app.util.DataStore;
import app.util.FileUtils;
import app.util.HtmlText;
import app.util.Logger;
import app.util.UiUtils;
import app.util.VerseRef;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;

import com.obvelia.streamer.StreamRegistry;
import com.obvelia.streamer.StreamService;

public class DownloadsActivity extends BaseActivity implements StreamRegistry.PlaybackProgressListener {


    /**
     * Non-null when StreamService asks for a redirect; onCreate then skips the layout and
     * onDestroy starts this intent.
     */
    private Intent streamIntent;
    private ProgressBar progressBar;
    private AppCompatTextView statusText;
    private DataStore.Listener connectionListener;
    /**
     * Callback handed to DialogHelper.toggleRecordings; it clears checkingStorage and finishes if
     * downloads completed in the meantime.
     */
    private Runnable finishCheck;
    private boolean checkingStorage;
    private boolean downloadDone;



    /**
     * The click has already flipped the box; without permission the flip is undone and permission
     * is requested, and onRequestPermissionsResult redoes it once granted.
     */
    private void onStorageToggled(View v) {
        final AppCompatCheckBox cbStorage = (AppCompatCheckBox) v;
        if (!FileUtils.hasStoragePermission(this)) {
            cbStorage.setChecked(!cbStorage.isChecked());
            final String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 0);
        } else {
            checkingStorage = true;
            DialogHelper.toggleRecordings(cbStorage, finishCheck);
        }
    }





    private void finishIfDone() {
        checkingStorage = false;
        if (downloadDone) finish();
    }


    private void showIdleStatus(boolean online) {
        if (!online) statusText.setText(AppGlobals.getString(StringRes2.noConnection));
    }


    private void onConnectionChanged(boolean online) {
        if (!isActive()) return;
        UiUtils.runOnMainThread(() -> showIdleStatus(online));
    }


    /**
     * Only the positive button acts: the screen is marked done first, then cancelAll runs on its
     * own thread, off the main thread.
     */
    private void onStopConfirmed(DialogInterface dn, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            markDoneAndFinish();
            new Thread(StreamRegistry::cancelAll).start();
        }
    }


    /**
     * Calls after the first do nothing; while a storage check is open, finishing waits for
     * finishIfDone.
     */
    private void markDoneAndFinish() {
        if (downloadDone) return;
        downloadDone = true;
        if (!checkingStorage) finish();
    }


    private void updateProgress(StreamRegistry.PlaybackProgress progress) {
        int max = progress.total;
        if (!isActive()) return;
        // A total of zero means there is nothing to track, so the screen closes.
        if (max == 0) {
            markDoneAndFinish();
            return;
        }
        int progressCount = progress.done;
        // When all items are done, e.g. 10 of 10, the cancel row is hidden and the options
        // disabled; the screen then closes unless stayOpen is set, which leaves the full bar
        // visible.
        if (progressCount == max) {
            findViewById(DrawableIds.downloadsCancelRow).setVisibility(View.GONE);
            findViewById(DrawableIds.downloadsOptions).setEnabled(false);
            if (!progress.stayOpen) markDoneAndFinish();
        }
        progressBar.setMax(max);
        progressBar.setProgress(progressCount);
        VerseRef vrl = progress.current;
        // Shows the current item's title; with no current item the line is blank when online, else
        // it shows the no-connection message.
        statusText.setText(
                vrl != null ? BookRepository.getTitle(vrl, true) :
                        (DataStore.isOnline() ? "" :
                            AppGlobals.getString(StringRes2.noConnection)));
    }


    private void showStopDialog() {
        UiUtils.showDialogRes2Buttons(this, 0, StringRes2.stopDownloadsConfirm, 0, 0,
                (dialog, which) -> onStopConfirmed(dialog, which));
    }


    public void okClicked(View view) {
        AppGlobals.handler.postDelayed(this::markDoneAndFinish, 333);
    }


    public void cancelDownloadsClicked(View view) {
        AppGlobals.handler.postDelayed(this::showStopDialog, 333);
    }


    @Override
    public void onProgress(StreamRegistry.PlaybackProgress progress) {
        UiUtils.runOnMainThread(() -> updateProgress(progress));
    }
    


    /**
     * The request code is not checked. When permission is now granted and a music folder is found,
     * it becomes the storage root, the box is flipped back to the state the user clicked, and the
     * toggle flow starts as in onStorageToggled; if no folder is found nothing changes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (FileUtils.hasStoragePermission(this)) {
            String rootFolder = FileUtils.findMusicPath();
            if (rootFolder != null) {
                AppGlobals.storageRoot = rootFolder;
                AppCompatCheckBox cbStorage = findViewById(DrawableIds.useMusicBox);
                cbStorage.setChecked(!cbStorage.isChecked());
                checkingStorage = true;
                DialogHelper.toggleRecordings(cbStorage, finishCheck);
            }
        }
    }





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.trace("savedInstanceState=%s", savedInstanceState);
        setTheme(AppGlobals.darkTheme ? ThemeRes.downloadsDark : ThemeRes.downloadsLight);
        // Passing null drops any saved state, so the screen is built fresh.
        super.onCreate(null);
        streamIntent = StreamService.redirectIntent(this);
        if (streamIntent != null) return;
        setContentView(LayoutRes2.activityDownloads);
        statusText = findViewById(DrawableIds.downloadStatus);
        progressBar = findViewById(DrawableIds.downloadProgress);

        finishCheck = () -> this.finishIfDone();

        AppCompatCheckBox cb = findViewById(DrawableIds.useMusicBox);
        // The saved preference wins; the layout's checked state is only the default.
        cb.setChecked(AppGlobals.prefs.getBoolean("useMusic", cb.isChecked()));
        cb.setOnClickListener(v -> this.onStorageToggled(v));
        String text = AppGlobals.getString(StringRes2.useMusicLabel);
        int lineHeight = cb.getLineHeight();
        cb.setText(UiUtils.addIconAtChar(this, HtmlText.fromHtml(text), '\u266a', DrawableRes2.musicNote, lineHeight));
        // Without a storage root the music option stays disabled.
        if (AppGlobals.storageRoot == null) cb.setEnabled(false);

        cb = findViewById(DrawableIds.onlyWifiBox);
        cb.setChecked(AppGlobals.prefs.getBoolean("onlyWiFi", cb.isChecked()));
        cb.setOnClickListener(v -> {
            boolean onlyWifi = ((AppCompatCheckBox) v).isChecked();
            AppGlobals.prefs.edit().putBoolean("onlyWiFi", onlyWifi).apply();
            DataStore.isOnline();
        });

        connectionListener = this::onConnectionChanged;
    }


    @Override
    protected void onResume() {
        super.onResume();
        downloadDone = false;
        // Resets the done flag and posts an empty progress, which has a total of 0 and closes the
        // screen unless real progress replaces it. The storage flag stays: a toggle flow started
        // by the permission result just before this is still open.
        this.onProgress(new StreamRegistry.PlaybackProgress());
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the removals in onStop, so events reach the screen only while it is started.
        DataStore.addListener(connectionListener);
        StreamRegistry.addListener(this);
    }


    @Override
    protected void onStop() {
        StreamRegistry.removeListener(this);
        DataStore.removeListener(connectionListener);
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        Logger.trace();
        if (streamIntent == null) {
            super.onDestroy();
        }
        else {
            // For a redirected screen the stream intent is started before the activity goes away.
            startActivity(streamIntent);
            super.onDestroy();
        }
    }
}

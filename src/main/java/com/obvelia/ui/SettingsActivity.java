/*
 * Runs the settings screen and writes each change straight to shared preferences through one
 * editor opened in onCreate. onCreate binds each check box in the settings table to its stored
 * value and a click handler, and binds the edit fields to their numeric preferences. onStart fills
 * the font spinner and records the Wi-Fi setting. The auxiliary index option tests a path on a
 * background thread, asks for confirmation, then re-indexes on another thread behind a modal
 * dialog while busy blocks back. Leaving by back or up runs applyChangedSettings, which returns a
 * restart code, and onPause pushes shuffle, Wi-Fi and player changes.
 */
package com.obvelia.ui;

import app.core.AppGlobals;
import app.core.BaseActivity;
import app.core.DrawableIds;
import app.core.DrawableRes2;
import app.core.IndexManager;
import app.core.LayoutRes2;
import app.core.LibraryManager;
import app.core.LibraryUtils;
import app.core.StringRes2;
import app.core.ThemeRes;
import app.core.data.Database;
import app.core.data.IndexDatabase;
import app.core.books.BookRepository;
import app.util.DataStore;
import app.util.FileUtils;
import app.util.HtmlText;
import app.util.Logger;
import app.util.UiUtils;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;

import com.obvelia.streamer.ServiceHolder;
import com.obvelia.streamer.StreamService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class SettingsActivity extends BaseActivity {

    /**
     * Binds one check box in the layout to a boolean preference key. refreshOnChange is read only
     * by onSettingChanged, where true marks the app for refresh and redraw.
     */
    private static class SettingItem {
        final int resId;
        final String prefKey;
        final boolean refreshOnChange;

        private SettingItem(final int resId, final String prefKey, final boolean refreshOnChange) {
            this.resId = resId;
            this.prefKey = prefKey;
            this.refreshOnChange = refreshOnChange;
        }
    }

    /**
     * Each box here is wired in onCreate. skipIntro, useMusic and useAuxIndex get their own click
     * handlers, so their refreshOnChange flag is not read.
     */
    private static final SettingItem[] checkBoxSettings = new SettingItem[]
            {
                    new SettingItem(DrawableIds.nightModeBox, "nightMode",false),
                    new SettingItem(DrawableIds.scrollTextBox, "scrollText", true),
                    new SettingItem(DrawableIds.scrollAppBarBox, "scrollAppBar", false),
                    new SettingItem(DrawableIds.sortBooksBox, "sortBooks", false),
                    new SettingItem(DrawableIds.manPlayBox, "manPlay", false),
                    new SettingItem(DrawableIds.showRingsBox, "showRings", false),
                    new SettingItem(DrawableIds.shuffleChapsBox, "shuffleChaps", false),
                    new SettingItem(DrawableIds.skipIntroBox, "skipIntro", false),
                    new SettingItem(DrawableIds.exceptFirstBox, "exceptFirst", false),
                    new SettingItem(DrawableIds.showRedBox, "showRed", true),
                    new SettingItem(DrawableIds.useFontSizeBox, "useFontSize", true),
                    new SettingItem(DrawableIds.onlyWiFiBox, "onlyWiFi", false),
                    new SettingItem(DrawableIds.useFileCapBox, "useFileCap", false),
                    new SettingItem(DrawableIds.sleepBox, "sleep", false),
                    new SettingItem(DrawableIds.useMusicBox, "useMusic", false),
                    new SettingItem(DrawableIds.useAuxIndexBox, "useAuxIndex", true)
            };

    /**
     * Spinner labels in index order. The stored "fontSize" preference is a position in this array
     * and defaults to 2, the normal size.
     */
    private static final int[] fontSizeLabels = new int[] {StringRes2.fontSizeTiny, StringRes2.fontSizeSmall, StringRes2.fontSizeNormal, StringRes2.fontSizeLarge};

    /**
     * Non-null only when StreamService asks to redirect. In that case onCreate stops early and
     * onDestroy starts this intent.
     */
    private Intent serviceIntent;
    private SharedPreferences.Editor prefsEditor;
    private AppCompatSpinner fontSpinner;
    private AppCompatCheckBox auxIndexCheckBox;
    private AppCompatEditText auxIndexEditText;
    /**
     * shuffleOnStart and onlyWiFiOnStart hold values seen at start so onPause can detect a change.
     * hardRestart marks that aux indexing finished, busy blocks back during indexing, and
     * dialogConfirmed tells the dismiss listener whether the confirm button was pressed.
     */
    private boolean shuffleOnStart, onlyWiFiOnStart, hardRestart, busy, dialogConfirmed;

    /**
     * Does nothing when the aux index box was never bound, which happens without aux index
     * support. Otherwise resetAuxCheckBox runs on the main handler about 3000 ms later, so the
     * testing toast stays up before the box is unchecked.
     */
    private void delayedReset(final @Nullable Toast toast) {
        if (auxIndexCheckBox == null) return;

        final long restoreTime = System.currentTimeMillis() + 3000;
        AppGlobals.handler.postDelayed(() -> resetAuxCheckBox(toast), restoreTime - System.currentTimeMillis());
    }

    /**
     * Flips each cached flag (showRed, darkTheme) that no longer matches its preference. If
     * anything changed or indexing finished, it sets RESULT_OK with a "restartApp" extra: 2 after
     * indexing, otherwise 1. With no change the result is left untouched.
     */
    private void applyChangedSettings() {
        boolean settingChanged = hardRestart;

        if (AppGlobals.showRed != AppGlobals.prefs.getBoolean("showRed", true)) {
            AppGlobals.showRed = !AppGlobals.showRed;
            // After indexing, the change is not applied to the library here; hardRestart also sets
            // the result code to 2.
            if (!hardRestart) LibraryUtils.applyShowRed(-1);
            settingChanged = true;
        }

        // Same pattern as showRed: the cached theme flag follows the preference, and it is applied
        // to the library only when no hard restart is coming.
        if (AppGlobals.darkTheme != AppGlobals.prefs.getBoolean("nightMode", false)) {
            AppGlobals.darkTheme = !AppGlobals.darkTheme;
            if (!hardRestart) LibraryUtils.applyNightMode(-1);
            settingChanged = true;
        }

        if (settingChanged) {
            final Intent resultData = new Intent();
            final Bundle extras = new Bundle();
            extras.putInt("restartApp", hardRestart ? 2 : 1);
            resultData.putExtras(extras);
            setResult(RESULT_OK, resultData);
        }
    }

    private void startAuxIndexing(final String path) {
        // Show a message dialog and index on a new thread.
        busy = true;
        // Playback is paused so indexes can be rebuilt while nothing is streaming.
        final boolean wasPlaying = StreamService.isPlaying();
        if (wasPlaying) StreamService.pause();
        // finishIndexing closes this dialog.
        final AlertDialog dlg = showIndexingDialog();
        // runIndexing posts finishIndexing for this moment, so the dialog stays up about 3 seconds
        // at minimum. A moment already past gives a negative delay, which Handler treats as zero.
        final long lastTime = System.currentTimeMillis() + 3000;
        new Thread(() -> runIndexing(path, dlg, lastTime)).start();
    }

    /*
     * Auxiliary Index
     */

    private void resetAuxCheckBox(final Toast toast) {
        // Runs on the main thread because delayedReset posts it through the handler.
        auxIndexCheckBox.setChecked(false);
        auxIndexCheckBox.setEnabled(true);
        if (toast != null) toast.cancel();
        Toast.makeText(this, StringRes2.auxIndexInvalid, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the main thread after indexing. hardRestart makes applyChangedSettings request
     * result code 2 and skip direct library updates.
     */
    private void finishIndexing(final AlertDialog dlg) {
        hardRestart = true;
        busy = false;
        dlg.dismiss();
    }

    /**
     * Runs on a background thread. In order, it checks each library path that exists under
     * libraryRoot by its index, reopens the database, reloads books, resets index state, then
     * refreshes service indexes.
     */
    private void runIndexing(final String indexText, final AlertDialog dlg, final long lastTime) {
        // Check for valid library paths.
        final String[] libPaths = LibraryUtils.libraryPaths();
        //noinspection ForLoopReplaceableByForEach
        for (int idx = 0; idx < libPaths.length; ++idx) {
            if (new File(AppGlobals.libraryRoot + libPaths[idx]).exists()) {
                LibraryUtils.getInstance().checkLibrary(idx, false);
            }
        }

        Database.getInstance().reopen(-1);
        BookRepository.reload();

        IndexManager.reset();

        ServiceHolder.getInstance().refreshIndexes();

        // Set this index
        if (indexText != null) {
            // Records the aux index version for auxIndexBase. If the path check or the write
            // throws, the exception is dropped and the index time stays unchanged.
            try {
                final long version = DataStore.getInstance().checkPath(AppGlobals.auxIndexBase, indexText);
                IndexDatabase.instance().setTime(AppGlobals.auxIndexBase, version);
            } catch (Exception e) {
            }
        }

        // Hands back to the main handler. The delay is lastTime minus now, so fast indexing still
        // keeps the dialog until about 3 s after start.
        AppGlobals.handler.postDelayed(() -> finishIndexing(dlg), lastTime - System.currentTimeMillis());
    }

    /*
     * Listeners etc.
     */

    private void onSettingChanged(final View settingView) {
        // Shared click handler for plain boxes. The view's tag holds its SettingItem, set in
        // onCreate, and the new checked state is saved at once.
        final boolean isChecked = ((AppCompatCheckBox) settingView).isChecked();
        final SettingsActivity.SettingItem item = (SettingsActivity.SettingItem) settingView.getTag();
        prefsEditor.putBoolean(item.prefKey, isChecked).apply();
        if (item.refreshOnChange) AppGlobals.needsRefresh = AppGlobals.needsRedraw = true;
    }

    /**
     * skipIntro also enables or disables the exceptFirst box, which only applies while intros are
     * skipped.
     */
    private void onSkipIntroClicked(final View settingView) {
        final boolean isChecked = ((AppCompatCheckBox) settingView).isChecked();
        prefsEditor.putBoolean("skipIntro", isChecked).apply();
        findViewById(DrawableIds.exceptFirstBox).setEnabled(isChecked);
    }

    private void onMusicClicked(final View settingView) {
        final AppCompatCheckBox checkBoxView = (AppCompatCheckBox) settingView;
        // The click has already toggled the box. Without storage permission the toggle is undone
        // and permissions are requested, and onRequestPermissionsResult later re-applies it.
        if (!FileUtils.hasStoragePermission(this)) {
            checkBoxView.setChecked(!checkBoxView.isChecked());
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        else {
            DialogHelper.toggleRecordings(checkBoxView, null);
        }
    }

    /**
     * Posted after a path passed verifyAuxPath. It re-enables the box, hides the testing toast and
     * asks the user to confirm enabling.
     */
    private void enableAuxCheckBox(final Toast toast) {
        auxIndexCheckBox.setEnabled(true);
        toast.cancel();
        showAuxConfirmDialog(true);
    }

    /**
     * Runs on a background thread. An empty path and a checkPath failure both end in delayedReset,
     * which unchecks the box. Success posts enableAuxCheckBox for lastTime, about 3 s after the
     * click.
     */
    private void verifyAuxPath(final String path, final Toast toast, final long lastTime) {
        try {
            if (path.length() == 0) throw new Exception();

            // Test that a valid path has been entered.
            DataStore.getInstance().checkPath(null, path);
            AppGlobals.handler.postDelayed(() -> enableAuxCheckBox(toast), lastTime - System.currentTimeMillis());
        }
        catch (Exception e) {
            delayedReset(toast);
        }
    }

    private void onAuxIndexClicked(final View settingView) {

        // The click has already flipped the state, so checked means the user wants the aux index
        // on.
        if (auxIndexCheckBox.isChecked()) {
            // Get their desired index and test it.
            final Editable indexPathText = auxIndexEditText.getText();
            if (indexPathText == null) {
                delayedReset(null);
                return;
            }

            final String pathText = indexPathText.toString();
            final long lastTime = System.currentTimeMillis() + 3000;
            final Toast toast = Toast.makeText(this, AppGlobals.formatString(StringRes2.auxIndexTesting, pathText), Toast.LENGTH_LONG);
            toast.show();
            // The box is disabled during the test so a second click cannot start another one.
            auxIndexCheckBox.setEnabled(false);
            new Thread(() -> verifyAuxPath(pathText, toast, lastTime)).start();
        }
        else {
            // Turning the index off skips the path test and goes straight to confirmation.
            showAuxConfirmDialog(false);
        }
    }

    /**
     * Clamps the cap to 25..9999 and saves it on each editor action. For example, "10" becomes 25,
     * "12000" becomes 9999, and "abc" fails to parse and keeps the default 100; in each case the
     * field text is rewritten. Returning false leaves the action unconsumed.
     */
    private boolean onFileCapAction(final TextView settingView, final int actionId, final KeyEvent event) {
        int fileCap = 100;
        boolean needsUpdate = false;

        try {
            final String capText = settingView.getText().toString();
            fileCap = Integer.parseInt(capText);

            if (fileCap < 25) {
                fileCap = 25;
                needsUpdate = true;
            }
            else if (fileCap > 9999) {
                fileCap = 9999;
                needsUpdate = true;
            }
        } catch (NumberFormatException e) {
            needsUpdate = true;
        }

        if (needsUpdate) {
            settingView.setText(String.valueOf(fileCap));
        }

        prefsEditor.putInt("fileCap", fileCap).apply();
        return false;
    }

    @SuppressWarnings("ignored")
    private boolean onSleepTimeAction(final TextView settingView, final int actionId, final KeyEvent event) {
        int sleepTime = 30;
        boolean needsUpdate = false;

        try {
            final String minutesText = settingView.getText().toString();
            sleepTime = Integer.parseInt(minutesText);

            if (sleepTime < 5) {
                sleepTime = 5;
                needsUpdate = true;
            }
            else if (sleepTime > 99) {
                sleepTime = 99;
                needsUpdate = true;
            }
        } catch (NumberFormatException e) {
            needsUpdate = true;
        }

        if (needsUpdate) {
            settingView.setText(String.valueOf(sleepTime));
        }

        prefsEditor.putInt("sleepTime", sleepTime).apply();
        return false;
    }

    /**
     * Only the positive button counts. Setting dialogConfirmed before the dismiss listener runs
     * keeps the box as the user set it. Both preferences are saved and the controls locked before
     * indexing, and a null index text re-indexes without an aux index.
     */
    private void onAuxConfirmed(final Editable editable, final boolean enable, final DialogInterface dlg, final int whichButton) {
        if (whichButton != DialogInterface.BUTTON_POSITIVE) return;
        dialogConfirmed = true;
        final String indexText = editable.toString();
        prefsEditor.putBoolean("useAuxIndex", enable).putString("auxIndex", indexText).apply();
        auxIndexCheckBox.setEnabled(false);
        auxIndexEditText.setEnabled(false);
        startAuxIndexing(enable ? indexText : null);
    }

    private void onAuxDialogDismissed(final boolean enable, final DialogInterface dlg) {
        // Cancel, back or a tap outside leaves dialogConfirmed false, so the box returns to its
        // state before the click.
        if (!dialogConfirmed) auxIndexCheckBox.setChecked(!enable);
    }

    private void showAuxConfirmDialog(final boolean enable) {
        final Editable editable = auxIndexEditText.getText();
        if (editable == null) {
            auxIndexCheckBox.setChecked(false);
            return;
        }

        // Reset for each dialog so a confirm from an earlier dialog does not carry over.
        dialogConfirmed = false;
        UiUtils.showDialogRes2Buttons(this, StringRes2.auxIndexTitle,
                StringRes2.auxIndexMessage, StringRes2.auxIndexConfirm, 0,
                (dlg, whichButton) -> onAuxConfirmed(editable, enable, dlg, whichButton))
                    .setOnDismissListener((dlg) -> onAuxDialogDismissed(enable, dlg));
    }

    private AlertDialog showIndexingDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(this).setMessage(AppGlobals.getString(StringRes2.indexingMessage)).show();
        // Not cancelable, so only finishIndexing closes it.
        dlg.setCancelable(false);
        return dlg;
    }

    /*
     * Base Activity/General purpose
     */

    @Override
    public void onBackPressed() {
        Logger.debugStack();
        // While indexing, back is ignored.
        if (busy) return;
        applyChangedSettings();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState)
    {
        Logger.debugStack("savedInstanceState=%s", savedInstanceState);
        // The theme is set before super.onCreate so it applies to the window.
        setTheme(AppGlobals.darkTheme ? ThemeRes.settingsDark : ThemeRes.settingsLight);
        super.onCreate(savedInstanceState);

        serviceIntent = StreamService.redirectIntent(this);
        // When redirected, no views are set up and onDestroy starts the redirect.
        if (serviceIntent != null) return;
        
        setContentView(LayoutRes2.settings);
        // One editor serves the screen's whole life, and every handler commits with apply().
        prefsEditor = AppGlobals.prefs.edit();

        final Toolbar toolbar = findViewById(DrawableIds.settingsToolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        final View.OnClickListener onClick = this::onSettingChanged;

        for (SettingItem item : checkBoxSettings) {
            AppCompatCheckBox checkBox = findViewById(item.resId);
            checkBox.setTag(item);
            // The layout's own checked state is the default when no preference is stored.
            checkBox.setChecked(AppGlobals.prefs.getBoolean(item.prefKey, checkBox.isChecked()));
            if (item.resId == DrawableIds.skipIntroBox) {
                checkBox.setOnClickListener(this::onSkipIntroClicked);
                findViewById(DrawableIds.exceptFirstBox).setEnabled(checkBox.isChecked());
            }
            else if (item.resId == DrawableIds.useMusicBox) {
                checkBox.setOnClickListener(this::onMusicClicked);
            }
            else if (item.resId == DrawableIds.useAuxIndexBox) {
                auxIndexCheckBox = checkBox;
                checkBox.setOnClickListener(this::onAuxIndexClicked);
            }
            else {
                checkBox.setOnClickListener(onClick);
            }
        }

        AppCompatEditText editText = findViewById(DrawableIds.fileCapEdit);
        editText.setText(String.valueOf(AppGlobals.prefs.getInt("fileCap", 100)));
        editText.setOnEditorActionListener(this::onFileCapAction);

        editText = findViewById(DrawableIds.sleepTimeEdit);
        editText.setText(String.valueOf(AppGlobals.prefs.getInt("sleepTime", 30)));
        editText.setOnEditorActionListener(this::onSleepTimeAction);

        if (AppGlobals.hasAuxIndex) {
            hardRestart = false; // Set back true when complete.
            auxIndexEditText = findViewById(DrawableIds.auxIndexEdit);
            auxIndexEditText.setText(AppGlobals.prefs.getString("auxIndex", ""));
        }
        else {
            // Hide everything related to auxiliary indexing.
            findViewById(DrawableIds.auxIndexGroup).setVisibility(View.GONE);
        }

        AppCompatCheckBox manualCheckBox = findViewById(DrawableIds.manPlayBox);
        manualCheckBox.setText(UiUtils.addIconAtChar(this, AppGlobals.getString(StringRes2.manPlayLabel),'\u23f5',DrawableRes2.playIcon,manualCheckBox.getLineHeight()));

        AppCompatCheckBox showRedCheckBox = findViewById(DrawableIds.showRedBox);
        showRedCheckBox.setText(HtmlText.fromHtml(AppGlobals.getString(StringRes2.showRedLabel)));

        AppCompatCheckBox useMusicCheckBox = findViewById(DrawableIds.useMusicBox);
        useMusicCheckBox.setText(UiUtils.addIconAtChar(this,
                HtmlText.fromHtml(AppGlobals.getString(StringRes2.useMusicLabel)),'\u266a',
                DrawableRes2.musicIcon,
                useMusicCheckBox.getLineHeight()));
        // Without a known music folder the option is disabled.
        if (AppGlobals.musicDir == null) useMusicCheckBox.setEnabled(false);

        fontSpinner = findViewById(DrawableIds.fontSizeSpinner);
        // The default of true matches onPause's read of the same key.
        shuffleOnStart = AppGlobals.prefs.getBoolean("shuffleChaps", true);
    }

    @Override
    protected void onDestroy()
    {
        Logger.debugStack();

        if (serviceIntent != null)
        {
            startActivity(serviceIntent);
            super.onDestroy();
        }
        else
        {
            super.onDestroy();
        }
    }

    /**
     * Invoked whenever an item in a menu is selected.
     *
     * @param item Menu item selected.
     */

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item)
    {
        Logger.debugStack();
        // Any menu item, including the toolbar's up arrow, applies settings and then navigates up
        // to the parent.
        applyChangedSettings();
        NavUtils.navigateUpFromSameTask(this);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        Logger.debugStack();
        AppGlobals.pushPlayerSettings();

        final boolean onShuffleNow = AppGlobals.prefs.getBoolean("shuffleChaps", true);
        LibraryManager.setShuffle(onShuffleNow);

        // A shuffle change resets the play order of both history and library. The new value then
        // becomes the baseline for the next pause.
        if (shuffleOnStart != onShuffleNow) {
            LibraryManager.getHistory().resetOrder(null);
            Database.getInstance().getLibrary().resetOrder(null);
            shuffleOnStart = onShuffleNow;
        }

        if (onlyWiFiOnStart != AppGlobals.prefs.getBoolean("onlyWiFi", false)) {
            // Clearing networkChecked makes the network state be checked again under the new Wi-Fi
            // rule.
            AppGlobals.networkChecked = false;
        }

        DataStore.flush();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reached after the request in onMusicClicked; the request code is not checked. If a music
        // folder is found, the toggle undone there is re-applied and recordings are updated.
        if (FileUtils.hasStoragePermission(this)) {
            final String path = FileUtils.findMusicPath();
            if (path != null) {
                AppGlobals.musicDir = path;
                final AppCompatCheckBox checkBoxView = findViewById(DrawableIds.useMusicBox);
                checkBoxView.setChecked(!checkBoxView.isChecked());
                DialogHelper.toggleRecordings(checkBoxView, null);
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        Logger.debugStack();
    }

    /**
     * Restore the component state.
     */

    @Override
    protected void onRestoreInstanceState(@NonNull final Bundle savedInstanceState)
    {
        Logger.debugStack(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * About to return to user-facing prominence.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.debugStack();
    }

    /**
     * Save the component state.
     */

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState)
    {
        Logger.debugStack(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reset each time the screen becomes visible.
        busy = false;
        Logger.debugStack();

        findViewById(DrawableIds.showRedBox).setVisibility(BookRepository.getInstance().isAvailable() ? View.VISIBLE : View.GONE);

        final List<String> fontItems = new ArrayList<>(fontSizeLabels.length);
        for (final int stringId : fontSizeLabels) {
            fontItems.add(AppGlobals.getString(stringId));
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, fontItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontSpinner.setAdapter(adapter);

        final int fontIdx = AppGlobals.prefs.getInt("fontSize", 2);
        // The stored position is selected before the listener below is attached.
        fontSpinner.setSelection(fontIdx, false);
        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Selecting a size turns useFontSize on. setChecked alone does not fire the click
                // listener, so callOnClick makes onSettingChanged store the new state.
                prefsEditor.putInt("fontSize", position).apply();
                final AppCompatCheckBox useFontCheckBox = findViewById(DrawableIds.useFontSizeBox);
                if (!useFontCheckBox.isChecked()) {
                    useFontCheckBox.setChecked(true);
                    useFontCheckBox.callOnClick();
                }
                AppGlobals.needsRefresh = AppGlobals.needsRedraw = true;
            }
            @Override public void onNothingSelected(final AdapterView<?> parent) {}
        });

        // Baseline for onPause's Wi-Fi comparison.
        onlyWiFiOnStart = AppGlobals.prefs.getBoolean("onlyWiFi", false);
    }

    /**
     * Called when the activity is no longer visible to the user
     * because another activity was launched into the foreground.
     */

    @Override
    protected void onStop()
    {
        Logger.debugStack();
        super.onStop();
    }
}

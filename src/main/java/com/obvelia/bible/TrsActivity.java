/*
 * An Android activity that lists library entries in a RecyclerView, where each row can be
 * selected, opened for info, updated or deleted, and a floating button opens the selected entry,
 * downloading its files first when they are missing. onStart builds a Permutation that maps list
 * positions to entry indices and creates the adapter; onStop drops both, and main-thread callbacks
 * check the adapter for null. Row listeners recover their holder from the clicked view's tag and
 * convert its binding position through the permutation. Downloads, deletes and disclaimer fetches
 * run on plain threads and post their UI work back through AppGlobals.handler, checking isActive()
 * first. The static busy flag and controlsLocked gate up navigation, back and the floating button
 * while work is running.
 */
package com.obvelia.bible;

import app.core.AppGlobals;
import app.core.BaseActivity;
import app.core.ViewIds;
import app.core.LayoutRes2;
import app.core.LibraryUtils;
import app.core.StringRes2;
import app.core.ThemeRes;
import app.core.ColorIds;
import app.core.data.Database;
import app.util.Logger;
import app.util.Permutation;
import app.util.FileUtils;
import app.util.UiUtils;
import app.util.UrlBuilder;
import app.util.DataStore;
import app.util.HtmlText;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obvelia.streamer.PlaybackController;
import com.obvelia.ui.DialogHelper;
import com.obvelia.ui.InfoDialog;
import com.obvelia.widgets.PlaylistItemDecoration;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class TrsActivity extends BaseActivity {
  /**
   * Read from resources in onCreate and shared by every instance; baseTextSize is captured from
   * the first bound title, before any setTextSize call, so the 1.2x selected size never compounds
   * on recycled rows.
   */
  private static int selectedColor, normalColor;
  private static float baseTextSize;
  /**
   * Static and set only around a delete; setBusyState ORs it in, so an unlock request made while a
   * delete runs still leaves the controls locked.
   */
  private static volatile boolean busy = false;

  private ActionBar actionBar;
  private RecyclerView recyclerView;
  private FloatingActionButton fab;
  private AlertDialog currentDialog;

  private Permutation<String> menuOrder;
  private MenuAdapter adapter;
  private LibraryUtils menuRepository;

  /**
   * Written only by setBusyState; onBackPressed ignores back presses while it is true.
   */
  private volatile boolean controlsLocked;
  private boolean disclaimerOpen;
  /**
   * Holds an entry index, not a list position, or -1 when no entry is selected.
   */
  private volatile int selectedIndex;

  /* ── Selection / info / update / delete listeners ──────────────────── */

  private final View.OnClickListener onSelectListener = view -> {
    MenuViewHolder holder = (MenuViewHolder) view.getTag();
    int layoutPos = holder.getBindingAdapterPosition();
    selectedIndex = menuOrder.getOrder(layoutPos);
    // Selecting unlocks the controls, unless a delete is still busy, and rebinds every row so the
    // old selection loses its bold, larger title and its checked radio.
    setBusyState(false);
    adapter.notifyDataSetChanged();
  };

  private final View.OnClickListener onInfoListener = view -> {
    MenuViewHolder holder = (MenuViewHolder) view.getTag();
    int layoutPos = holder.getBindingAdapterPosition();
    int index = menuOrder.getOrder(layoutPos);
    new InfoDialog(this,
        menuRepository.titleOf(index),
        menuRepository.bodyOf(index),
        LibraryUtils.linkOf(index)).show();
  };

  /**
   * The update runs in two stages: a worker thread fetches the menu archive and section data, then
   * the DelayedDismisser action flags the row on the main thread, no sooner than 4 seconds after
   * the pending dialog appeared.
   */
  private final View.OnClickListener onUpdateListener = view -> {
    MenuViewHolder holder = (MenuViewHolder) view.getTag();
    int layoutPos = holder.getBindingAdapterPosition();
    int index = menuOrder.getOrder(layoutPos);

    // The constructor shows the pending dialog at once, on the main thread, before the worker
    // starts.
    DelayedDismisser dismisser = new DelayedDismisser(() -> {
      // Flagging the index hides its update button on rebind, even before the update completes.
      // A screen stopped meanwhile has no adapter; its next start builds the rows anew.
      if (adapter != null) {
        adapter.updateStarted[index] = true;
        adapter.notifyItemChanged(layoutPos);
      }
      if (holder.needsMenuUpdate) {
        menuRepository.selectTrs(index, null);
      }
    });

    // DownloadTask is built with a null dialog, so it fetches and unzips the archive but posts no
    // CompletionTask and leaves the activity open.
    new Thread(() -> {
      if (holder.needsMenuUpdate) {
        new DownloadTask(index, null, false).run();
      }
      if (holder.needsHtmlUpdate || holder.needsJsonUpdate) {
        menuRepository.updateSection(index, true, holder.needsJsonUpdate, holder.needsHtmlUpdate, null);
      }
      dismisser.scheduleDismiss();
    }).start();
  };

  private final View.OnClickListener onDeleteListener = view -> {
    MenuViewHolder holder = (MenuViewHolder) view.getTag();
    int layoutPos = holder.getBindingAdapterPosition();
    int index = menuOrder.getOrder(layoutPos);

    // Sums the entry's data directory and its named files in the shared directory, then floors to
    // whole mebibytes; for example, 1,572,864 bytes is 1.5 MiB and shows as 1.
    long dirSize = FileUtils.sizeOf(AppGlobals.dataDir + LibraryUtils.dirFor(index), null)
        + FileUtils.sizeOf(AppGlobals.sharedDir, LibraryUtils.nameOf(index));
    int megabytes = (int) Math.floor(dirSize / (1024.0 * 1024.0));

    String message = AppGlobals.formatString(StringRes2.deleteSizeFormat, megabytes);

    UiUtils.showDialog2Buttons(this, 0, message, StringRes2.okButton, StringRes2.cancelButton, (dialog, which) -> {
      if (which == DialogInterface.BUTTON_POSITIVE) {
        // Disabling the button at once stops a second delete request from the same row while the
        // first is pending.
        view.setEnabled(false);

        // Deleting the selected entry waits until playback is idle, then clears the selection so
        // the removed entry cannot be reopened from the floating button.
        if (index == selectedIndex) {
          PlaybackController.runWhenIdle(this, () -> {
            if (!isActive()) {
              return;
            }
            selectedIndex = -1;
            deleteMenuWithDialog(index);
          });
        } else {
          deleteMenuWithDialog(index);
        }
      }
    });
  };

  /**
   * Shows a modal progress dialog, locks the controls and deletes on a worker thread; the post
   * delay keeps the dialog up for at least 3 seconds from the start: a 1-second delete gives a
   * 2000 ms delay, and a delete longer than 3 seconds gives a negative delay, which the Handler
   * runs as soon as possible.
   */
  private void deleteMenuWithDialog(int index) {
    AlertDialog dialog = showProgressDialog();
    busy = true;
    setBusyState(true);
    long deadline = System.currentTimeMillis() + 3000;
    new Thread(() -> {
      menuRepository.deleteTrs(index, true);
      Database.getInstance().invalidate(index);
      AppGlobals.handler.postDelayed(() -> finishBusyDialog(dialog), deadline - System.currentTimeMillis());
    }).start();
  }

  /* ── Menu open flow ────────────────────────────────────────────────── */

  private void confirmOpenMenu(int index, boolean skipDownload) {
    // With a notice, the user's yes or no becomes the isFullHtml choice, and the dialog cannot be
    // cancelled, so one of the two buttons must be pressed; without a notice, the download goes
    // ahead with isFullHtml false.
    String notice = menuRepository.noticeOf(index);
    if (notice != null) {
      Dialog dialog = UiUtils.showDialog2Buttons(this, 0, HtmlText.fromHtml(notice),
          StringRes2.yesButton, StringRes2.noButton, (d, i) -> onMenuConfirm(index, skipDownload, d, i));
      dialog.setCancelable(false);
    } else {
      downloadMenu(index, skipDownload, false);
    }
  }

  private void downloadMenu(int index, boolean skipDownload, boolean isFullHtml) {
    if (isFullHtml) {
      // The alt-html marker is written or removed before the download starts, so the entry
      // directory always reflects the latest choice.
      FileUtils.writeText(LibraryUtils.dirFor(index) + "alt-html", "HTML is the alternate set", 1);
    } else {
      FileUtils.delete(LibraryUtils.dirFor(index) + "alt-html");
    }
    // The OK button is hidden here; CompletionTask later either closes the activity or reveals OK.
    AlertDialog dialog = showPendingDialog(true);
    new Thread(new DownloadTask(index, dialog, skipDownload)).start();
  }

  /**
   * Returns true only when menu.xml exists in the entry's data directory and the entry is
   * installed; the entry is then selected, and openSelected finishes the activity.
   */
  private boolean openMenu(int index) {
    boolean menuXml = new File(AppGlobals.dataDir + LibraryUtils.dirFor(index) + "menu.xml").exists();
    boolean result = true;

    // Every branch here returns false and keeps the activity open: offline shows a notice whose
    // retry callback calls selectAndOpen; an app version that is too old shows a message; a
    // downloadable entry without menu.xml goes through the disclaimer; anything else is confirmed,
    // skipping the archive fetch when menu.xml already exists.
    if (!menuXml || !LibraryUtils.isInstalled(index)) {
      if (!DataStore.isOnline()) {
        DialogHelper.notifyOffline(true, () -> selectAndOpen(index));
        selectedIndex = -1;
        setBusyState(true);
        adapter.notifyDataSetChanged();
      } else if (menuRepository.requiredVersion(index) > UiUtils.parseVersion(AppGlobals.appVersion)) {
        UiUtils.showDialogRes(this, 0, StringRes2.appUpdateRequired, 0, null);
        selectedIndex = -1;
      } else if (menuRepository.isDownloadable(index) && !menuXml) {
        showLoadingAndFetch(index, (dialog, which) -> onUpdateChoice(index, dialog, which));
      } else {
        confirmOpenMenu(index, menuXml);
      }
      result = false;
    } else {
      menuRepository.selectTrs(index, null);
      Database.getInstance().invalidate(index);
    }
    return result;
  }

  /* ── UI / lifecycle helpers ────────────────────────────────────────── */

  private void setBusyState(boolean busyActive) {
    // Locks when locking is asked for or while a delete is busy, and sets up navigation and the
    // floating button to match.
    controlsLocked = busyActive || busy;
    actionBar.setDisplayShowHomeEnabled(!controlsLocked);
    actionBar.setDisplayHomeAsUpEnabled(!controlsLocked);
    fab.setEnabled(!controlsLocked);
  }

  /**
   * Runs on the main thread after a delete, and the adapter is null if the screen stopped
   * meanwhile. After deleting the selected entry, selectedIndex is -1, so the controls stay locked
   * until the user picks another row.
   */
  private void finishBusyDialog(AlertDialog dialog) {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    dialog.dismiss();
    busy = false;
    if (selectedIndex >= 0) {
      setBusyState(false);
    }
  }

  private void onMenuConfirm(int index, boolean skipDownload, DialogInterface dialog, int which) {
    // A positive answer means the full-HTML set is chosen; any other button downloads without the
    // marker.
    downloadMenu(index, skipDownload, which == DialogInterface.BUTTON_POSITIVE);
  }

  /**
   * This is the retry path from the offline notice: it restores the selection, locks the controls
   * and runs openMenu again, which may land on the offline branch once more.
   */
  private void selectAndOpen(int index) {
    selectedIndex = index;
    setBusyState(true);
    adapter.notifyDataSetChanged();
    openMenu(selectedIndex);
  }

  private void onUpdateChoice(int index, DialogInterface dialog, int which) {
    // Accepting the disclaimer goes on to the confirm and download flow; declining clears the
    // entry directory and rebinds its row, found through getRank, the reverse mapping of getOrder.
    // Other buttons do nothing.
    switch (which) {
      case DialogInterface.BUTTON_POSITIVE:
        confirmOpenMenu(index, false);
        break;
      case DialogInterface.BUTTON_NEGATIVE:
        FileUtils.clear(LibraryUtils.dirFor(index), true, false, null);
        adapter.notifyItemChanged(menuOrder.getRank(index));
        break;
    }
  }

  private void openSelected() {
    // The activity closes only when openMenu opened an installed entry directly; the download
    // paths finish it later from CompletionTask.
    if (openMenu(selectedIndex)) {
      finish();
    }
  }

  /* ── Disclaimer / dialog helpers ───────────────────────────────────── */

  private void prepareDisclaimer(int index, DialogInterface.OnClickListener listener) {
    // Runs on the worker thread started by showLoadingAndFetch, so each dialog is posted to the
    // main thread.
    if (!isActive()) {
      return;
    }
    FileUtils.ensureDir(LibraryUtils.dirFor(index));
    // While this flag is set, fabClicked shows a pending notice instead of starting another open.
    disclaimerOpen = true;
    boolean needAccept;
    try {
      DataStore.downloader().fetch(LibraryUtils.dirFor(index) + "disclaimer.html",
          "disclaimer.html", UrlBuilder.urlFor(index), 0);
      // A fetched disclaimer must be accepted; an IOException skips it and leads to the done
      // dialog instead.
      needAccept = true;
    } catch (SecurityException ex) {
      DialogHelper.showCriticalFailure(10, StringRes2.securityError, ex);
      disclaimerOpen = false;
      return;
    } catch (IllegalStateException ex) {
      DialogHelper.showCriticalFailure(11, StringRes2.stateError, ex);
      disclaimerOpen = false;
      return;
    } catch (IOException ex) {
      needAccept = false;
    }
    // When the disclaimer or done dialog closes, the flag is cleared and any pending notice that
    // fabClicked opened in the meantime is closed too.
    DialogInterface.OnDismissListener onDismiss = dialog -> {
      disclaimerOpen = false;
      if (currentDialog != null) {
        currentDialog.dismiss();
      }
    };
    AppGlobals.handler.post(needAccept
        ? () -> showDisclaimerDialog(index, listener, onDismiss)
        : () -> showDoneDialog(index, onDismiss));
  }

  private void showDisclaimerDialog(int index, DialogInterface.OnClickListener listener,
      DialogInterface.OnDismissListener onDismiss) {
    if (!isActive()) {
      return;
    }
    // A pending notice still on screen is closed first, so only the disclaimer remains.
    if (currentDialog != null) {
      currentDialog.dismiss();
    }
    Dialog dialog = UiUtils.showDialog2Buttons(this, 0,
        HtmlText.fromHtml(FileUtils.readText(LibraryUtils.dirFor(index) + "disclaimer.html")),
        StringRes2.acceptButton, StringRes2.declineButton, listener);
    dialog.setOnDismissListener(onDismiss);
    // The dialog cannot be cancelled, so the listener always gets either accept or decline.
    dialog.setCancelable(false);
  }

  private void showDoneDialog(int index, DialogInterface.OnDismissListener onDismiss) {
    if (!isActive()) {
      return;
    }
    // Reached when the disclaimer fetch failed: the partial entry directory is cleared before the
    // message is shown.
    FileUtils.clear(LibraryUtils.dirFor(index), true, false, null);
    if (currentDialog != null) {
      currentDialog.dismiss();
    }
    AlertDialog dialog = UiUtils.showDialogRes(this, StringRes2.doneTitle, StringRes2.doneMessage,
        StringRes2.okButton, null);
    dialog.setOnDismissListener(onDismiss);
  }

  private AlertDialog showProgressDialog() {
    String message = AppGlobals.getString(StringRes2.busyMessage);
    AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).show();
    // The dialog has no buttons and cannot be cancelled; only finishBusyDialog dismisses it.
    dialog.setCancelable(false);
    return dialog;
  }

  private void showLoadingAndFetch(int index, DialogInterface.OnClickListener listener) {
    // The toast gives immediate feedback on the main thread while the fetch runs on a worker
    // thread.
    Toast.makeText(AppGlobals.appContext, StringRes2.preparingToast, Toast.LENGTH_SHORT).show();
    new Thread(() -> prepareDisclaimer(index, listener)).start();
  }

  private AlertDialog showPendingDialog(boolean disableOk) {
    String title = AppGlobals.getString(StringRes2.loadingTitle);
    String message = AppGlobals.getString(StringRes2.loadingMessage);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
        .setPositiveButton(StringRes2.okButton, null).show();
    // INVISIBLE keeps the button's space, so CompletionTask can reveal it later without the layout
    // changing. With false, the user can cancel or press OK, whose null listener just dismisses.
    if (disableOk) {
      dialog.setCancelable(false);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
    }
    return dialog;
  }

  /* ── Activity callbacks ────────────────────────────────────────────── */

  public void fabClicked(View view) {
    Logger.debugStack("selTrs=%d", selectedIndex);

    // When the selection is already the global one and is installed, the button acts like back;
    // view is null when onBackPressed calls this method.
    if (selectedIndex == AppGlobals.selectedTrs && LibraryUtils.isInstalled(selectedIndex)) {
      onBackPressed();
    } else {
      if (disclaimerOpen) {
        currentDialog = UiUtils.showDialogRes(this, StringRes2.pendingTitle, StringRes2.pendingMessage,
            StringRes2.okButton, null);
        currentDialog.setOnDismissListener(dialog -> currentDialog = null);
      } else {
        PlaybackController.runWhenIdle(this, () -> openSelected());
      }
    }
  }

  @Override
  public void onBackPressed() {
    Logger.debugStack("trs=%s selTrs=%d", AppGlobals.selectedTrs, selectedIndex);

    // While locked, back does nothing. Otherwise it leaves only when the global selection is
    // installed, and falls through to fabClicked, which tries to open the current selection.
    if (!controlsLocked) {
      if (AppGlobals.selectedTrs >= 0 && LibraryUtils.isInstalled(AppGlobals.selectedTrs)) {
        super.onBackPressed();
      } else {
        fabClicked(null);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Logger.debugStack("savedInstanceState=%s", savedInstanceState);

    // The theme is set before super.onCreate so that the views inflated later use it.
    setTheme(AppGlobals.darkTheme ? ThemeRes.dark : ThemeRes.light);
    super.onCreate(savedInstanceState);
    // A blocked app finishes before any content is set.
    if (AppGlobals.isBlocked) {
      finish();
      return;
    }
    setContentView(LayoutRes2.trsActivity);
    selectedColor = AppGlobals.getColor(ColorIds.selectedText);
    normalColor = AppGlobals.getColor(ColorIds.normalText);
    menuRepository = LibraryUtils.getInstance();

    setSupportActionBar(findViewById(ViewIds.toolbar));
    actionBar = getSupportActionBar();
    fab = findViewById(ViewIds.fab);
    recyclerView = findViewById(ViewIds.list);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setHasFixedSize(true);
    recyclerView.addItemDecoration(new PlaylistItemDecoration(this));
  }

  @Override
  protected void onDestroy() {
    Logger.debugStack();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    Logger.debugStack(item);
    // Every menu item, home included, is handled as back, posted so that it runs after this
    // callback returns.
    AppGlobals.handler.post(this::onBackPressed);
    return true;
  }

  @Override
  protected void onPause() {
    Logger.debugStack();
    super.onPause();
  }

  @Override
  protected void onRestart() {
    Logger.debugStack();
    super.onRestart();
  }

  @Override
  protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
    Logger.debugStack(savedInstanceState);
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    Logger.debugStack();
    super.onResume();
    DialogHelper.showNetworkTip(this);
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    Logger.debugStack(outState);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStart() {
    Logger.debugStack();
    super.onStart();
    // The permutation is rebuilt on each start from the repository's sort keys; getOrder maps a
    // row to an entry and getRank maps an entry back to its row.
    menuOrder = new Permutation<>(menuRepository.sortKeys()).sort(false);

    // Move the listed entries to the top
    List<Integer> pinnedList = menuRepository.pinnedIds();
    // Walking backwards and moving each entry to the top keeps the list's own order; pinned [5, 2]
    // moves 2 and then 5, giving 5, 2 at the head. Favorites are moved after pinned entries, so
    // they end up above them.
    for (int i = pinnedList.size(); --i >= 0; ) {
      menuOrder.shiftTo(0, menuOrder.getRank(pinnedList.get(i)));
    }
    List<Integer> favoritedList = menuRepository.favoriteIds();
    for (int i = favoritedList.size(); --i >= 0; ) {
      menuOrder.shiftTo(0, menuOrder.getRank(favoritedList.get(i)));
    }
    // Move footer to bottom
    menuOrder.shiftTo(menuOrder.count() - 1, menuOrder.getRank(LibraryUtils.footerId));

    currentDialog = null;
    disclaimerOpen = false;
    // With no global selection yet, the controls start locked, so back cannot leave until a row is
    // chosen.
    setBusyState(AppGlobals.selectedTrs < 0);
    selectedIndex = AppGlobals.selectedTrs;
    // A new adapter on each start also resets the per-entry update flags.
    recyclerView.setAdapter(adapter = new MenuAdapter());
  }

  @Override
  protected void onStop() {
    Logger.debugStack();
    // The permutation and adapter are dropped, and later main-thread callbacks check the adapter
    // for null before using it.
    menuOrder = null;
    currentDialog = null;
    recyclerView.setAdapter(adapter = null);
    super.onStop();
  }

  /* ── Helper classes ────────────────────────────────────────────────── */

  private class CompletionTask implements Runnable {
    final int index;
    final AlertDialog dialog;

    CompletionTask(int index, AlertDialog dialog) {
      this.index = index;
      this.dialog = dialog;
    }

    public void run() {
      if (!isActive()) {
        return;
      }

      // A non-negative index means the download succeeded: the state is refreshed and the
      // activity closes. The -1 set on an IOException leaves the dialog open with the "done" text
      // and a dismissable OK.
      if (index >= 0) {
        dialog.dismiss();
        menuRepository.selectTrs(index, null);
        Database.getInstance().invalidate(index);
        finish();
      } else {
        dialog.setTitle(AppGlobals.getString(StringRes2.doneTitle));
        dialog.setMessage(AppGlobals.getString(StringRes2.doneMessage));
        dialog.setCancelable(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Copies menu.xsd into the entry directory, fetches and unzips the archive, and writes the host
   * menu version to menuVrs, which onBindViewHolder later compares against.
   */
  private class DownloadTask implements Runnable {
    final AlertDialog dialog;
    int index;
    final boolean skipDownload;

    DownloadTask(int index, AlertDialog dialog, boolean skipDownload) {
      this.dialog = dialog;
      this.index = index;
      this.skipDownload = skipDownload;
    }

    @Override
    public void run() {
      if (!isActive()) {
        return;
      }

      // Sets a 4-second minimum measured from the start; after a 1.5-second download, the worker
      // sleeps the remaining 2.5 seconds before posting.
      long finishTime = System.currentTimeMillis() + 4000;
      if (!skipDownload) {
        FileUtils.copyFile("menu.xsd", LibraryUtils.dirFor(index) + "menu.xsd", false, false);
        String zipPath = LibraryUtils.dirFor(index) + "menu.zip";
        try {
          DataStore.downloader().fetch(zipPath, "menu.zip",
              UrlBuilder.urlFor(index), 0);
          FileUtils.unzip(zipPath, null, true, true, null);
          FileUtils.writeText(
              LibraryUtils.dirFor(index) + "menuVrs",
              String.valueOf(menuRepository.menuVersion(index)), 1);
          Logger.debug("'%s' downloaded and unzipped", zipPath);
        } catch (SecurityException ex) {
          // Critical failures return without posting a CompletionTask.
          DialogHelper.showCriticalFailure(12, StringRes2.securityError, ex);
          return;
        } catch (IllegalStateException ex) {
          DialogHelper.showCriticalFailure(13, StringRes2.stateError, ex);
          return;
        } catch (IOException ex) {
          // On a network or file error the directory is cleared, and the task reports failure by
          // setting index to -1.
          FileUtils.clear(LibraryUtils.dirFor(index), true, false, null);
          index = -1;
        }
      }

      // The update path passes no dialog, so nothing is posted once the download is done.
      if (dialog == null) {
        return;
      }

      UiUtils.sleepQuietly(finishTime - System.currentTimeMillis());
      AppGlobals.handler.post(new CompletionTask(index, dialog));
    }
  }

  /**
   * Holds a pending dialog from construction until a main-thread action has run, at least 4
   * seconds later.
   */
  private class DelayedDismisser {
    final Runnable action;
    final AlertDialog timerDialog;
    final long startTime;

    DelayedDismisser(Runnable action) {
      startTime = System.currentTimeMillis();
      this.action = action;
      timerDialog = showPendingDialog(false);
    }

    private void runAndDismiss() {
      action.run();
      timerDialog.dismiss();
    }

    /**
     * Called from the worker thread; the post moves the action and the dismissal onto the main
     * thread.
     */
    public void scheduleDismiss() {
      // A screen left during the work runs no action; its pending dialog goes at once.
      if (!isActive()) {
        timerDialog.dismiss();
        return;
      }

      long elapsed = System.currentTimeMillis() - startTime;
      // After 2.5 seconds of work the delay is 1500 ms; work longer than 4 seconds gives a
      // negative delay, which runs as soon as possible.
      AppGlobals.handler.postDelayed(this::runAndDismiss, 4000 - elapsed);
    }
  }

  private class MenuAdapter extends RecyclerView.Adapter<MenuViewHolder> {
    private final LayoutInflater inflater;
    /**
     * Indexed by entry index, not by row, and sized to the full entry count.
     */
    final boolean[] updateStarted;

    MenuAdapter() {
      inflater = LayoutInflater.from(TrsActivity.this);
      updateStarted = new boolean[LibraryUtils.count()];
      setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, int layoutPos) {
      int index = menuOrder.getOrder(layoutPos);

      // The footer keeps its slot but hides every control, and returns before binding tags.
      if (index == LibraryUtils.footerId) {
        holder.setControlsVisible(false);
        return;
      }
      holder.setControlsVisible(true);

      boolean selected = (index == selectedIndex);

      // Tags are bound on every bind, so each listener's getTag returns the holder currently
      // showing this row.
      holder.bindTags();
      holder.selectRadio.setChecked(selected);

      holder.newBadge.setVisibility(menuRepository.hasBadge(index) ? View.VISIBLE : View.INVISIBLE);

      if (baseTextSize == 0) {
        baseTextSize = holder.titleText.getTextSize();
      }
      if (selected) {
        holder.titleText.setTypeface(null, Typeface.BOLD_ITALIC);
        holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * 1.2f);
        holder.titleText.setTextScaleX(1.1f);
        holder.titleText.setTextColor(selectedColor);
      } else {
        holder.titleText.setTypeface(null, Typeface.NORMAL);
        holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
        holder.titleText.setTextScaleX(1);
        holder.titleText.setTextColor(normalColor);
      }
      holder.titleText.setText(LibraryUtils.labelOf(index));

      String subtitle = menuRepository.subtitleOf(index);
      // Without a subtitle the view is GONE, so the row collapses rather than leaving a blank
      // line.
      if (subtitle.length() > 0) {
        holder.subtitleText.setText(AppGlobals.formatString(StringRes2.versionFormat, subtitle));
        holder.subtitleText.setVisibility(View.VISIBLE);
      } else {
        holder.subtitleText.setVisibility(View.GONE);
      }
      if (LibraryUtils.isInstalled(index)) {
        holder.deleteButton.setVisibility(View.VISIBLE);
        // Delete is disabled when only one entry is installed, so at least one entry always
        // remains.
        holder.deleteButton.setEnabled(menuRepository.installedCount() > 1);

        String installedJson = FileUtils.readText(LibraryUtils.dirFor(index) + "jsonVrs");
        String installedHtml = FileUtils.readText(LibraryUtils.dirFor(index) + "htmlVrs");
        String installedMenu = FileUtils.readText(LibraryUtils.dirFor(index) + "menuVrs");
        // A missing menuVrs counts as 100; the flags are computed only when both jsonVrs and
        // htmlVrs exist, and are otherwise all false.
        if (installedMenu == null) {
          installedMenu = "100";
        }

        if (installedHtml != null && installedJson != null) {
          installedJson = installedJson.trim();
          installedHtml = installedHtml.trim();
          installedMenu = installedMenu.trim();
          // A leading 'a' is stripped before parsing, so "a12" compares as 12.
          if (installedHtml.charAt(0) == 'a') {
            installedHtml = installedHtml.substring(1);
          }
          Logger.debugStack("%s json appVrs=%s hostVrs=%d", LibraryUtils.nameOf(index), installedJson,
              menuRepository.jsonVersion(index));
          // Each flag is true when the installed number is below the host's; installed 3 against
          // host 4 needs an update.
          holder.needsJsonUpdate = Integer.parseInt(installedJson) < menuRepository.jsonVersion(index);

          Logger.debugStack("%s html appVrs=%s hostVrs=%d", LibraryUtils.nameOf(index), installedHtml,
              menuRepository.htmlVersion(index));
          holder.needsHtmlUpdate = Integer.parseInt(installedHtml) < menuRepository.htmlVersion(index);

          Logger.debugStack("%s menu appVrs=%s hostVrs=%d", LibraryUtils.nameOf(index), installedMenu,
              menuRepository.menuVersion(index));
          holder.needsMenuUpdate = Integer.parseInt(installedMenu) < menuRepository.menuVersion(index);
        } else {
          holder.needsMenuUpdate = false;
          holder.needsHtmlUpdate = false;
          holder.needsJsonUpdate = false;
        }
        // The button shows only when at least one flag is set and no update has started for this
        // entry in the current adapter.
        holder.updateButton.setVisibility(
            (updateStarted[index] || !holder.needsHtmlUpdate && !holder.needsJsonUpdate && !holder.needsMenuUpdate)
                ? View.INVISIBLE : View.VISIBLE);
      } else {
        holder.deleteButton.setVisibility(View.INVISIBLE);
        holder.updateButton.setVisibility(View.INVISIBLE);
      }
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      return new MenuViewHolder(inflater.inflate(LayoutRes2.menuItem, parent, false), viewType);
    }

    @Override
    public int getItemCount() {
      return LibraryUtils.count();
    }

    @Override
    public long getItemId(int layoutPos) {
      // The item ID is the row position, which is what the stable-ID setting in the constructor
      // uses.
      return layoutPos;
    }
  }

  /**
   * The three needs flags are written in onBindViewHolder and read by onUpdateListener when the
   * button is clicked.
   */
  private class MenuViewHolder extends RecyclerView.ViewHolder {
    final AppCompatRadioButton selectRadio;
    final AppCompatImageView newBadge;
    final AppCompatTextView titleText;
    final AppCompatTextView subtitleText;
    final AppCompatImageButton infoButton;
    final AppCompatImageButton updateButton;
    final AppCompatImageButton deleteButton;
    boolean needsHtmlUpdate;
    boolean needsJsonUpdate;
    boolean needsMenuUpdate;

    MenuViewHolder(View itemView, int viewType) {
      super(itemView);
      selectRadio = itemView.findViewById(ViewIds.itemRadio);
      // The radio and the badge both select the row; each control shares one listener defined on
      // the activity.
      selectRadio.setOnClickListener(onSelectListener);
      newBadge = itemView.findViewById(ViewIds.itemBadge);
      newBadge.setOnClickListener(onSelectListener);
      titleText = itemView.findViewById(ViewIds.itemTitle);
      subtitleText = itemView.findViewById(ViewIds.itemSubtitle);
      infoButton = itemView.findViewById(ViewIds.itemInfo);
      infoButton.setOnClickListener(onInfoListener);
      updateButton = itemView.findViewById(ViewIds.itemUpdate);
      updateButton.setOnClickListener(onUpdateListener);
      deleteButton = itemView.findViewById(ViewIds.itemDelete);
      deleteButton.setOnClickListener(onDeleteListener);
    }

    void setControlsVisible(boolean visible) {
      // INVISIBLE rather than GONE keeps the footer row the same height as the other rows.
      int visibility = visible ? View.VISIBLE : View.INVISIBLE;
      selectRadio.setVisibility(visibility);
      newBadge.setVisibility(visibility);
      titleText.setVisibility(visibility);
      subtitleText.setVisibility(visibility);
      infoButton.setVisibility(visibility);
      updateButton.setVisibility(visibility);
      deleteButton.setVisibility(visibility);
    }

    void bindTags() {
      selectRadio.setTag(this);
      newBadge.setTag(this);
      infoButton.setTag(this);
      updateButton.setTag(this);
      deleteButton.setTag(this);
    }
  }
}

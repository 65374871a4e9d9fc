/*
 * Shows the stored stations as a scrolling list and lets the user pick one, open its menu, refresh
 * its outdated data or delete it, then confirm the choice with the floating button, the menu or
 * back. Each onStart builds a fresh StationAdapter, which sorts stations into flat rows and titled
 * groups and maps adapter positions to rows; every bind tags the clickable views with their holder
 * so the listeners can recover the row. Selection lives in selectedId, and fabClicked stops the
 * streamer before handleStation either sets the station up through StationStore or runs it through
 * RadioController. Deletes and refreshes run on worker threads behind a wait dialog kept up for a
 * minimum time. setBusyUi together with the static deleting flag locks navigation while that work
 * runs, and onStop drops the adapter, so late callbacks test it for null.
 */
package com.obvelia.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import core.BaseActivity;
import core.Globals;
import core.R;
import core.StationStore;

import lists.DefaultLists;

import support.ActivityTracker;
import support.ShowMenuDialog;
import support.StationCallback;

import util.Log;
import util.Prefs;
import util.ViewUtils;

import widget.SpacingDecoration;

public class TrsActivity extends BaseActivity {
    /**
     * Base title size in pixels, taken from the first title view bound while it is still zero and
     * then shared by all instances; the selected row draws at 1.2 times this size.
     */
    public static float textSize;
    public static int selectedTextColor;
    public static int textColor;
    public Activity activity;
    public ActionBar actionBar;
    public FloatingActionButton fab;
    public RecyclerView list;
    public RadioController radioController;
    /**
     * The radio action started for a station by handleStation; null when none runs. fabClicked
     * cancels it instead of starting another while it is active.
     */
    public RadioController.PendingAction pendingItem;
    /**
     * The current station when the screen last started, or a negative value when none was current;
     * reloadStations treats a negative value as a first start.
     */
    public int startupId;
    public StationAdapter adapter;
    /**
     * Static and set from deleteStationWithDialog until finishDelete, so setBusyUi keeps the UI
     * locked during a delete even when asked to unlock.
     */
    public static volatile boolean deleting;
    /**
     * Index of the station whose radio is checked, or -1 when none is.
     */
    public volatile int selectedId;
    /**
     * Set only by setBusyUi; while true, back presses are ignored.
     */
    public volatile boolean uiLocked;
    public StationStore stationStore;
    public Collator collator;

    /**
     * Radio and icon taps select the row's station and unlock the UI, unless a delete still runs.
     * All rows are redrawn because the previously selected row must also lose its bold selected
     * style.
     */
    public final View.OnClickListener selectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = positionFromView(v);
            // Only views of station rows carry this listener, so the row at the tapped position is
            // always a StationItem.
            StationAdapter.StationItem item = (StationAdapter.StationItem) adapter.rowMap.get(position);
            selectedId = item.index;
            setBusyUi(false);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Menu-button taps open the station's info dialog after a short delay.
     */
    public final View.OnClickListener infoListener = new View.OnClickListener() {
        private void showStationMenu(int id) {
            new ShowMenuDialog(activity,
                    stationStore.infoOf(id),
                    StationStore.groupOf(id),
                    stationStore.detailsOf(id)).show();
        }

        @Override
        public void onClick(final View v) {
            ViewUtils.clickEffect(v);
            int pos = positionFromView(v);
            // The id is read at tap time, so the dialog still shows this station if the rows shift
            // during the 333 ms wait.
            final int id = ((StationAdapter.StationItem) adapter.rowMap.get(pos)).index;
            Globals.handler.postDelayed(() -> showStationMenu(id), 333);
        }
    };

    /**
     * Primary-button taps on pinned rows bring outdated station data up to date. After 333 ms a
     * wait dialog appears. A worker thread then reloads the menu and updates the stored data as
     * the holder's flags require. Four seconds after the dialog appeared, the row is marked hidden
     * so its button disappears.
     */
    public final View.OnClickListener actionListener = new View.OnClickListener() {
        // Runs on the handler when the delay ends. Setting hidden makes the next bind keep the
        // primary button invisible, whatever the version check says.
        private void markHidden(StationAdapter.StationItem item, int adapterPosition,
                                ActionsHolder holder, int id) {
            item.hidden = true;
            // A screen stopped meanwhile has no adapter; its next start builds the rows anew.
            if (adapter != null) adapter.notifyItemChanged(adapterPosition);
            if (holder.menuOutdated) {
                stationStore.updateMenu(id, null);
            }
        }

        // Runs on the worker thread, so the reload and update calls do not block the UI thread;
        // schedule is called only after both finish.
        private void finishAction(ActionsHolder holder, int id, DelayedAction delayed) {
            if (holder.menuOutdated) {
                radioController.reloadMenu(TrsActivity.this, id);
            }
            if (holder.jsonOutdated || holder.htmlOutdated) {
                stationStore.update(id, true, holder.jsonOutdated, holder.htmlOutdated, null);
            }
            // schedule dismissing of the 'wait' alert and hiding
            // the 'primary' row button 4 seconds after the alert was shown
            delayed.schedule();
        }

        private void startAction(StationAdapter.StationItem item, int adapterPosition,
                                 ActionsHolder holder, int id) {
            // The DelayedAction is built before the thread starts, so the wait dialog is already
            // up and its 4-second timer counts from before the work begins.
            DelayedAction delayed = new DelayedAction(() ->
                    markHidden(item, adapterPosition, holder, id));
            new Thread(() -> finishAction(holder, id, delayed)).start();
        }

        @Override
        public void onClick(final View v) {
            ViewUtils.clickEffect(v);
            final ActionsHolder holder = (ActionsHolder) v.getTag();
            // The position is taken at tap time and reused when the row is marked hidden later,
            // even if the list has changed since.
            int adapterPosition = holder.getBindingAdapterPosition();
            final StationAdapter.StationItem item =
                    (StationAdapter.StationItem) adapter.rowMap.get(adapterPosition);
            final int id = item.index;
            Globals.handler.postDelayed(() -> startAction(item, adapterPosition, holder, id), 333);
        }
    };

    /**
     * Delete-button taps ask for confirmation, showing the space the station uses. A confirmed
     * delete of the selected station first stops the streamer; any other station is deleted at
     * once.
     */
    public final View.OnClickListener deleteListener = new View.OnClickListener() {
        private void deleteNow(int id) {
            // Runs as the streamer's stop callback, which can arrive after the screen has left the
            // foreground; nothing is deleted then.
            if (!resumed) {
                return;
            }
            // The selected station is going away, so the selection is cleared; with selectedId at
            // -1, finishDelete leaves the UI locked until another station is picked.
            selectedId = -1;
            deleteStationWithDialog(id);
        }

        private void onDeleteConfirmed(int id, DialogInterface d, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (id == selectedId) {
                    com.obvelia.streamer.Streamer.stopAndRun(TrsActivity.this,
                            () -> deleteNow(id));
                } else {
                    deleteStationWithDialog(id);
                }
            }
        }

        private void confirmDelete(final int id, final View v) {
            // Bytes of the station's data file plus its media file. Dividing by 1.048576E06 (1024
            // × 1024) and flooring gives whole MiB, e.g. 3,500,000 bytes → 3.34 → 3.
            long saLength = Prefs.sizeOf(Globals.dataDir +
                    StationStore.keyOf(id), null);
            long fiLength = Prefs.sizeOf(Globals.mediaDir,
                    StationStore.fileNameOf(id));
            String text = Globals.formatString(R.string.size_text,
                    (int) Math.floor((saLength + fiLength) / 1.048576E06));
            // The dismiss listener re-enables the delete button whether the user confirmed or
            // cancelled.
            ViewUtils.showConfirm(TrsActivity.this,
                    0, text,
                    R.string.delete_title, R.string.delete,
                    (d, which) -> onDeleteConfirmed(id, d, which)
                    ).setOnDismissListener(d -> v.setEnabled(true));
        }

        @Override
        public void onClick(final View v) {
            // Disabled so repeated taps cannot open several confirmations; the dialog's dismissal
            // turns it back on.
            v.setEnabled(false);
            final int id = ((StationAdapter.StationItem)
                    adapter.rowMap.get(positionFromView(v))).index;
            Globals.handler.postDelayed(() -> confirmDelete(id, v), 333);
        }
    };

    /**
     * Header label and checkbox taps expand or collapse a group. The group's item count sets the
     * range announced after the header: a header at position 4 with 3 items inserts or removes
     * positions 5 to 7.
     */
    public final View.OnClickListener groupToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            int position = positionFromView(v);
            StationAdapter.GroupItem group = (StationAdapter.GroupItem) adapter.rowMap.get(position);
            if (group.isExpanded()) {
                group.collapse();
                adapter.notifyItemRangeRemoved(position + 1, group.items.size());
            } else {
                group.expand();
                adapter.notifyItemRangeInserted(position + 1, group.items.size());
            }
            // After a toggle, every position past the group shifts by its item count. Rebuilding
            // the map keeps later position lookups and binds pointing at the right rows.
            adapter.rebuildRowMap();
            adapter.notifyItemChanged(position); // the header's checkbox shows the new state
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the views would
        // inflate with the default theme.
        setTheme(Globals.darkTheme ? R.style.ThemeDark : R.style.ThemeLight);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trs);
        // The colors go into statics that bindRadio reads for every row.
        selectedTextColor = Globals.getColor(R.color.selectedText);
        textColor = Globals.getColor(R.color.text);
        stationStore = StationStore.getInstance();
        radioController = RadioController.getInstance();
        activity = this;
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        actionBar = getSupportActionBar();
        fab = findViewById(R.id.fab);
        list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setHasFixedSize(true);
        list.addItemDecoration(new SpacingDecoration(this));
        // Collator for the default locale; it orders station and group titles for display, not by
        // raw character codes.
        collator = Collator.getInstance();
    }

    @Override
    public void updateUi() {
        // nothing to update on this screen
    }

    /**
     * Each start rebuilds the adapter, so rows reflect the store as it is now. With no current
     * station (negative id), the home button and floating button stay disabled until the user
     * selects a row.
     */
    @Override
    public void onStart() {
        Log.trace();
        super.onStart();
        radioController.reset();
        // Both the startup id and the selection begin at the current station.
        startupId = selectedId = Globals.currentStation;
        setBusyUi(selectedId < 0);
        pendingItem = null;
        list.setAdapter(adapter = new StationAdapter());
    }

    @Override
    public void onResume() {
        Log.trace();
        super.onResume();
        ActivityTracker.track(this);
    }

    @Override
    public void onPause() {
        Log.trace();
        super.onPause();
    }

    /**
     * Dropping the adapter here is why callbacks that may arrive after the screen stops check
     * adapter for null.
     */
    @Override
    public void onStop() {
        Log.trace();
        radioController.reset();
        list.setAdapter(adapter = null);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.trace();
        super.onDestroy();
    }

    /**
     * Returns true when the station still needs setup: the menu update is started with a callback
     * and the caller finishes the screen. Otherwise the station is run through RadioController
     * with a new PendingAction and false is returned, so the screen stays.
     */
    public final boolean handleStation(int id) {
        if (StationStore.needsSetup(id)) {
            stationStore.updateMenu(id, new StationCallback(this));
            return true;
        }
        // The pending action counts as alive only while the screen is resumed. On success it
        // selects the station, redraws and starts the same action again. On failure it is cleared,
        // and an abort selects the station and re-enters fabClicked.
        pendingItem = new RadioController.PendingAction(id, false) {
            @Override
            public boolean isAlive() {
                return resumed;
            }

            @Override
            public void onRefresh() {
                // Drops the station's cached preference data before its row is redrawn, so the
                // bind reads fresh values.
                Prefs.invalidate(StationStore.keyOf(stationId), true, false, null);
                adapter.notifyItemChanged(adapter.rowIndexOf(stationId));
            }

            @Override
            public void onFinished(boolean abort, boolean success, boolean finish) {
                super.onFinished(abort, success, finish);
                if (success) {
                    selectedId = stationId;
                    adapter.notifyDataSetChanged();
                    controller.start(TrsActivity.this, pendingItem);
                } else {
                    pendingItem = null;
                    if (abort) {
                        selectedId = stationId;
                        fabClicked(null);
                    }
                }
            }
        };
        radioController.start(this, pendingItem);
        return false;
    }

    /**
     * Called once the streamer has stopped; leaves the screen only when handleStation says setup
     * took over.
     */
    private void finishIfHandled() {
        if (handleStation(selectedId)) {
            finish();
        }
    }

    /**
     * If the selected station is already the current, pinned one, the screen just backs out. If a
     * pending action is still active, the tap cancels it instead. Otherwise the streamer is
     * stopped and the selected station handled.
     */
    public final void fabClicked(View v) {
        if (selectedId == Globals.currentStation &&
                StationStore.isPinned(selectedId)) {
            // With the current station pinned, onBackPressed reaches the default back behaviour
            // unless the UI is locked.
            onBackPressed();
        } else {
            // if the selected item is already doing something...
            if (pendingItem != null && pendingItem.isActive()) {
                pendingItem.cancel(null);
                return;
            }
            com.obvelia.streamer.Streamer.stopAndRun(this,
                    this::finishIfHandled);
        }
    }

    /**
     * Back does nothing while locked. With no current station, or one that is not pinned, back
     * goes through fabClicked, so leaving always passes through station handling.
     */
    @Override
    public void onBackPressed() {
        if (uiLocked) {
            return;
        }
        if (Globals.currentStation < 0 ||
                !StationStore.isPinned(Globals.currentStation)) {
            fabClicked(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        fabClicked(null);
        return true;
    }

    private void reloadStations(boolean force) {
        // A negative startupId means no station was current when the screen started; if the last
        // run also did not shut down cleanly, the default lists are refreshed before the store
        // reloads.
        boolean init = (startupId < 0);
        if (init && !Globals.cleanShutdown) {
            Log.info("App crashed, refreshing default lists...");
            DefaultLists.refresh();
        }
        stationStore.reload();
    }

    /**
     * A message-only dialog that the user cannot cancel, so only code dismisses it. Any buttons
     * the builder created are hidden.
     */
    public final AlertDialog createWaitDialog() {
        AlertDialog d = new AlertDialog.Builder(this)
                .setMessage(Globals.getString(R.string.wait_message)).show();
        Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
        if (b != null) {
            b.setVisibility(View.GONE);
        }
        b = d.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (b != null) {
            b.setVisibility(View.GONE);
        }
        b = d.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (b != null) {
            b.setVisibility(View.GONE);
        }
        d.setCancelable(false);
        return d;
    }

    /**
     * Runs on the handler once the delete's minimum wait is over. It redraws, closes the wait
     * dialog and restyles the deleted row as a plain icon row. It clears deleting, and unlocks
     * only if a station is still selected.
     */
    private void finishDelete(AlertDialog d, int id) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        d.dismiss();
        if (adapter != null) {
            // findItemById scans only visible positions, so a station inside a collapsed group is
            // not found and not restyled.
            StationAdapter.StationItem deleted = adapter.findItemById(id);
            if (deleted != null) {
                deleted.viewType = StationAdapter.IT_ICON_PLAIN;
            }
            adapter.notifyEntryChanges();
        }
        deleting = false;
        if (selectedId >= 0) {
            setBusyUi(false);
        }
    }

    /**
     * Runs on a worker thread, since the store delete may take time. The finish is posted for the
     * remaining part of the 3 s window: a 1.2 s delete posts it 1.8 s later. A delete longer than
     * 3 s gives a negative delay, and the finish then runs as soon as possible.
     */
    private void scheduleDeleteFinish(final int id, final AlertDialog d, long until) {
        stationStore.delete(id, true);
        Globals.handler.postDelayed(() ->
                finishDelete(d, id), until - System.currentTimeMillis());
    }

    /**
     * Shows the dialog and locks the UI on the calling thread before the worker starts, so the
     * lock is in place for the whole delete.
     */
    public final void deleteStationWithDialog(int id) {
        AlertDialog alertDialog = createWaitDialog();
        deleting = true;
        setBusyUi(true);
        long until = System.currentTimeMillis() + 3000L;
        new Thread(() -> scheduleDeleteFinish(id, alertDialog, until)).start();
    }

    /**
     * Works only for views tagged with their holder, which each holder's bind-time tagging method
     * does.
     */
    public final int positionFromView(View v) {
        return ((RecyclerView.ViewHolder) v.getTag()).getBindingAdapterPosition();
    }

    /**
     * deleting is OR-ed in, so a running delete keeps the action bar's home button and the
     * floating button disabled even when busy is false.
     */
    public final void setBusyUi(boolean busy) {
        uiLocked = busy || deleting;
        actionBar.setDisplayShowHomeEnabled(!uiLocked);
        actionBar.setDisplayHomeAsUpEnabled(!uiLocked);
        fab.setEnabled(!uiLocked);
    }

    /**
     * Holder for the single spacer row that follows the last real row.
     */
    public static class SpacerHolder extends RecyclerView.ViewHolder {
        public SpacerHolder(View v) {
            super(v);
        }
    }

    /**
     * Common holder for station rows: the radio and the title select the row; the menu button
     * opens the info dialog. Listeners are set once per holder, while tags are reset on each bind.
     */
    public abstract class RadioHolder extends RecyclerView.ViewHolder {
        public final AppCompatRadioButton radio;
        public final AppCompatTextView titleView;
        public final AppCompatTextView subtitleView;
        public final AppCompatImageButton menuButton;

        public RadioHolder(View itemView) {
            super(itemView);
            radio = itemView.findViewById(R.id.radio);
            radio.setOnClickListener(selectListener);
            titleView = itemView.findViewById(R.id.title);
            subtitleView = itemView.findViewById(R.id.subtitle);
            menuButton = itemView.findViewById(R.id.menu);
            menuButton.setOnClickListener(infoListener);
        }

        /**
         * Called from onBindViewHolder on every bind, so recycled views point back at the holder
         * now showing them and positionFromView gives the current position.
         */
        public void a() {
            radio.setTag(this);
            menuButton.setTag(this);
        }
    }

    public class IconHolder extends RadioHolder {
        public final AppCompatImageView icon;

        public IconHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            icon.setOnClickListener(selectListener);
        }

        @Override
        public void a() {
            super.a();
            icon.setTag(this);
        }
    }

    /**
     * Holder for pinned station rows. Its three outdated flags are computed during bind and read
     * later by actionListener to decide which updates to run.
     */
    public class ActionsHolder extends RadioHolder {
        public final AppCompatImageButton primaryButton;
        public final AppCompatImageButton deleteButton;
        public boolean jsonOutdated, htmlOutdated, menuOutdated;

        public ActionsHolder(View itemView) {
            super(itemView);
            primaryButton = itemView.findViewById(R.id.update);
            primaryButton.setOnClickListener(actionListener);
            deleteButton = itemView.findViewById(R.id.delete);
            deleteButton.setOnClickListener(deleteListener);
        }

        @Override
        public void a() {
            super.a();
            primaryButton.setTag(this);
            deleteButton.setTag(this);
        }
    }

    /**
     * Holder for group header rows; both the label and the checkbox toggle the group.
     */
    public class GroupHolder extends RecyclerView.ViewHolder {
        public final AppCompatTextView label;
        public final AppCompatCheckBox checkBox;

        public GroupHolder(View view) {
            super(view);
            label = view.findViewById(R.id.group_label);
            label.setOnClickListener(groupToggleListener);
            checkBox = view.findViewById(R.id.group_check);
            checkBox.setOnClickListener(groupToggleListener);
        }

        public void a() {
            label.setTag(this);
            checkBox.setTag(this);
        }
    }

    /**
     * Builds and serves the station rows. rows holds the top-level entries: flat stations first,
     * then groups. rowMap maps each visible adapter position to its row, with a group's items
     * present only while it is expanded. rowCount adds one trailing spacer position that has no
     * entry in the map.
     */
    public class StationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Group headers use view types 0 and 1 for collapsed and expanded; both inflate the group
         * layout.
         */
        private static final int IT_SPACER = 5;
        private static final int IT_ACTIONS = 2;
        private static final int IT_ICON = 3;
        private static final int IT_ICON_PLAIN = 4;
        public final LayoutInflater inflater;
        public final HashMap<Integer, Row> rowMap = new HashMap<>();
        public int rowCount;
        public List<Row> rows;

        public StationAdapter() {
            inflater = LayoutInflater.from(TrsActivity.this);
            buildRows();
            rebuildRowMap();
        }

        public final int indexOfGroup(List<GroupItem> list, String key) {
            for (int i = 0; i < list.size(); i++) {
                if (key.equals(list.get(i).key)) {
                    return i;
                }
            }
            return -1;
        }

        public final int indexOfItem(List<StationItem> list, int id) {
            for (int i = 0; i < list.size(); i++) {
                if (id == list.get(i).index) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Pinned stations get the actions layout. Stations in the temporary group, or with the
         * temporary name as origin, get the plain icon layout. All others get the icon layout and
         * are later placed under their group. Stations in the "~~" group are skipped entirely.
         */
        public final void buildRows() {
            List<StationItem> pinned = new ArrayList<>();
            List<StationItem> other = new ArrayList<>();
            List<StationItem> downloads = new ArrayList<>();
            List<StationItem> broken = new ArrayList<>();
            List<StationItem> hidden = new ArrayList<>();
            for (int i = 0; i < StationStore.entryCount(); i++) {
                if ("~~".equals(StationStore.groupOf(i))) {
                    continue;
                }
                StationItem item = new StationItem(i);
                // The checks run in order, so a pinned station stays in the pinned list even if
                // its group or origin is the temporary name.
                if (item.pinned) {
                    pinned.add(item.withViewType(IT_ACTIONS));
                } else if (Globals.TMP_GROUP_NAME.equals(StationStore.groupOf(i))) {
                    downloads.add(item.withViewType(IT_ICON_PLAIN));
                } else if (Globals.TMP_GROUP_NAME.equals(
                        StationStore.originOf(i))) {
                    broken.add(item.withViewType(IT_ICON_PLAIN));
                } else {
                    other.add(item.withViewType(IT_ICON));
                }
            }
            Collections.sort(pinned);
            Collections.sort(downloads);
            Collections.sort(broken);
            // The flat top section: pinned stations, then downloads, then broken ones. Each part
            // is sorted on its own.
            hidden.addAll(pinned);
            hidden.addAll(downloads);
            hidden.addAll(broken);
            List<GroupItem> groups = new ArrayList<>();
            // Groups are created in first-seen order for every remaining group name, then sorted
            // by title below. Stations not in other, such as pinned ones, do not join any group.
            for (int i = 0; i < StationStore.entryCount(); i++) {
                String groupName = StationStore.groupOf(i);
                if (groupName.equals("~~") ||
                        groupName.equals(Globals.TMP_GROUP_NAME)) {
                    continue;
                }
                int j = indexOfGroup(groups, groupName);
                GroupItem group;
                if (j < 0) {
                    group = new GroupItem(groupName);
                    groups.add(group);
                } else {
                    group = groups.get(j);
                }
                j = indexOfItem(other, i);
                if (j >= 0) {
                    StationItem item = other.get(j);
                    item.group = group;
                    group.items.add(item);
                }
            }
            // A group whose stations all went to the flat section ends up empty and is dropped
            // rather than shown as a bare header.
            List<GroupItem> empty = new LinkedList<>();
            for (GroupItem group : groups) {
                if (group.items.isEmpty()) {
                    empty.add(group);
                } else {
                    Collections.sort(group.items);
                }
            }
            groups.removeAll(empty);
            Collections.sort(groups);
            rows = new ArrayList<>();
            rows.addAll(hidden);
            rows.addAll(groups);    // everything is sorted properly now
        }

        /**
         * E.g. rows [pinned A, group G expanded with 2 items, group H collapsed] map positions 0 →
         * A, 1 → G, 2–3 → G's items, 4 → H; rowCount becomes 6 and position 5 is the spacer.
         */
        public final void rebuildRowMap() {
            rowMap.clear();
            int i = 0;
            for (Row row : rows) {
                rowMap.put(i++, row);
                if (row instanceof GroupItem &&
                        ((GroupItem) row).isExpanded()) {
                    for (Row child : ((GroupItem) row).items) {
                        rowMap.put(i++, child);
                    }
                }
            }
            // one extra row at the end is bound as a spacer
            rowCount = i + 1;
        }

        public final void notifyEntryChanges() {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) instanceof StationItem) {
                    adapter.notifyItemChanged(i);
                }
            }
        }

        /**
         * Searches visible positions only, so a station hidden in a collapsed group gives null;
         * rowIndexOf below gives -1 in the same case.
         */
        public final StationItem findItemById(int id) {
            for (int i = 0; i < rowCount; i++) {
                Row row = rowMap.get(i);
                if ((row instanceof StationItem) && id == ((StationItem)row).index) {
                    return (StationItem) row;
                }
            }
            return null;
        }

        public final int rowIndexOf(int id) {
            for (int i = 0; i < rowCount; i++) {
                Row row = rowMap.get(i);
                if ((row instanceof StationItem) && id == ((StationItem)row).index) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Styles the title by selection. The selected row is bold italic, 1.2 times larger,
         * stretched 1.1 times and drawn in the selected color; other rows get the base style back,
         * since recycled views may carry the selected one. The subtitle shows only when non-empty.
         */
        public void bindRadio(RadioHolder holder, int id) {
            boolean selected = (id == selectedId);
            holder.radio.setChecked(selected);
            if (textSize == 0f) {
                textSize = holder.titleView.getTextSize();
            }
            if (selected) {
                holder.titleView.setTypeface(null, Typeface.BOLD_ITALIC);
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 1.2f);
                holder.titleView.setTextScaleX(1.1f);
                holder.titleView.setTextColor(selectedTextColor);
            } else {
                holder.titleView.setTypeface(null, Typeface.NORMAL);
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                holder.titleView.setTextScaleX(1f);
                holder.titleView.setTextColor(textColor);
            }
            holder.titleView.setText(
                    StationStore.titleOf(id));
            String subtitle = stationStore.subtitleOf(id);
            if (subtitle.length() > 0) {
                holder.subtitleView.setText(Globals.formatString(R.string.subtitle_format, subtitle));
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public int getItemViewType(int position) {
            Row row = rowMap.get(position);
            // Positions without a row, which is the trailing extra position, bind as the spacer.
            return row == null ? IT_SPACER : row.viewType;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SpacerHolder) {
                return;
            }
            if (holder instanceof ActionsHolder) {
                ActionsHolder h = (ActionsHolder)holder;
                h.a();
                StationItem item = (StationItem) rowMap.get(position);
                bindRadio(h, item.index);
                // Deleting stays disabled while only one station remains in the store.
                h.deleteButton.setEnabled(stationStore.stationCount() > 1);
                // Recorded versions are stored per station under its key plus a suffix; a missing
                // menu version counts as "100".
                String jsonVrs = Prefs.read(StationStore.keyOf(item.index) + "jsonVrs");
                String htmlVrs = Prefs.read(StationStore.keyOf(item.index) + "htmlVrs");
                String menuVrs = Prefs.read(StationStore.keyOf(item.index) + "menuVrs");
                if (menuVrs == null) {
                    menuVrs = "100";
                }
                // The check needs both the json and html versions; if either is missing, no update
                // is offered.
                if (htmlVrs != null && jsonVrs != null) {
                    String json = jsonVrs.trim();
                    String html = htmlVrs.trim();
                    String menu = menuVrs.trim();
                    // the html version may carry an 'a' prefix (like 'a12')
                    if (html.charAt(0) == 'a') {
                        html = html.substring(1);
                    }
                    // Stored json "3" against a store jsonVersion of 4 marks json outdated. An
                    // html value "a12" becomes 12 before comparing.
                    h.jsonOutdated = (Integer.parseInt(json) <
                            stationStore.jsonVersion(item.index));
                    h.htmlOutdated = (Integer.parseInt(html) <
                            stationStore.htmlVersion(item.index));
                    h.menuOutdated = (Integer.parseInt(menu) <
                            stationStore.menuVersion(item.index));
                } else {
                    h.menuOutdated = h.htmlOutdated = h.jsonOutdated = false;
                }
                // The button shows when any part is outdated, unless the row was already marked
                // hidden after its update ran.
                h.primaryButton.setVisibility(item.hidden ? View.INVISIBLE :
                        (h.htmlOutdated || h.jsonOutdated || h.menuOutdated ?
                                View.VISIBLE : View.INVISIBLE));
            } else if (holder instanceof IconHolder) {
                IconHolder h = (IconHolder) holder;
                h.a();
                StationItem item = (StationItem) rowMap.get(position);
                bindRadio(h, item.index);
                h.icon.setVisibility(
                        stationStore.hasIcon(item.index) ? View.VISIBLE : View.GONE);
            } else {
                GroupHolder h = (GroupHolder) holder;
                h.a();
                GroupItem group = (GroupItem) rowMap.get(position);
                h.label.setText(group.title);
                h.checkBox.setChecked(group.isExpanded());
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Both icon view types share IconHolder and differ only in layout; any type not
            // listed, which means the header types 0 and 1, gets a group header.
            if (viewType == IT_ACTIONS) {
                View view = inflater.inflate(R.layout.item_actions, parent, false);
                return new ActionsHolder(view);
            }
            if (viewType == IT_ICON) {
                View view = inflater.inflate(R.layout.item_icon, parent, false);
                return new IconHolder(view);
            }
            if (viewType == IT_ICON_PLAIN) {
                View view = inflater.inflate(R.layout.item_icon_plain, parent, false);
                return new IconHolder(view);
            }
            if (viewType == IT_SPACER) {
                View view = inflater.inflate(R.layout.item_spacer, parent, false);
                return new SpacerHolder(view);
            }
            View view = inflater.inflate(R.layout.item_group, parent, false);
            return new GroupHolder(view);
        }

        /**
         * viewType picks the row's layout; for groups it also stores the expanded state.
         */
        public abstract class Row {
            public int viewType;
        }

        public class StationItem extends Row implements Comparable<StationItem> {
            public GroupItem group;
            public boolean hidden;
            public final int index;
            public final boolean pinned;

            public StationItem(int i) {
                super();
                index = i;
                pinned = StationStore.isPinned(i);
            }

            /**
             * Titles are compared with the collator; equal titles fall back to comparing
             * subtitles.
             */
            @Override
            public int compareTo(StationItem o) {
                String t1 = StationStore.titleOf(index);
                String t2 = StationStore.titleOf(o.index);
                if (t1.equals(t2)) {
                    // stations with the same title are sorted by their subtitles
                    return collator.compare(stationStore.subtitleOf(index),
                            stationStore.subtitleOf(o.index));
                }
                return collator.compare(t1, t2);
            }

            /**
             * Returns this, so an item can be typed and added to a list in one expression.
             */
            public final StationItem withViewType(int viewType) {
                this.viewType = viewType;
                return this;
            }
        }

        /**
         * A header row for one group key; it starts collapsed, and its title comes from the store.
         * Groups sort by that title.
         */
        public class GroupItem extends Row implements Comparable<GroupItem> {
            public final String key, title;
            public final List<StationItem> items;

            public GroupItem(String key) {
                super();
                viewType = 0;
                this.key = key;
                title = stationStore.groupTitleOf(key);
                items = new ArrayList<>();
            }

            public final void collapse() {
                viewType = 0;
            }

            @Override
            public int compareTo(GroupItem o) {
                return collator.compare(title, o.title);
            }

            // a group row has view type 1 while expanded, 0 while collapsed
            public final boolean isExpanded() {
                return viewType == 1;
            }

            public final void expand() {
                viewType = 1;
            }
        }
    }

    /**
     * Shows a wait dialog when built and runs an action with the dialog kept up for about 4 s in
     * total. If the work before schedule took 1.5 s, the action is posted 2.5 s later; past 4 s
     * the delay is negative and it runs as soon as possible.
     */
    public class DelayedAction {
        public final long startedAt;
        public final AlertDialog dialog;
        public final Runnable action;

        public DelayedAction(Runnable action) {
            startedAt = System.currentTimeMillis();
            dialog = RadioController.showWait(TrsActivity.this, false, false);
            this.action = action;
        }

        /**
         * The action runs before the dialog is dismissed, so the row update happens while the wait
         * dialog is still up.
         */
        private void runAction() {
            action.run();
            dialog.dismiss();
        }

        /**
         * If the activity is not resumed, nothing is posted: the action does not run and the wait
         * dialog is dismissed at once.
         */
        public void schedule() {
            if (!resumed) {
                dialog.dismiss();
                return;
            }
            Globals.handler.postDelayed(this::runAction,
                    4000L - (System.currentTimeMillis() - startedAt));
        }
    }
}

/*
 * Shows one playlist of verse references in a RecyclerView and lets the user mark, play, favorite,
 * select, reorder, swipe away and expand its rows. It also lets the user switch playlists through
 * a spinner, and rename, copy, create, delete, export or broadcast them from the options menu and
 * an inline name field. The shared state is currentPlaylist plus the adapter's rows map from list
 * position to row key; track edits such as add, move and remove go through the Database, after
 * which the map is rebuilt or patched and the adapter notified. Setup is ordered: onCreate builds
 * views and listeners, onStart makes favorites current when no list is set and fills the playlist
 * spinner, and onCreateOptionsMenu loads the requested playlist and only then attaches the
 * spinner's selection listener. When the layout has a side panel, a PlaylistTextFragment and a
 * book spinner show the marked track, while download progress drives a level icon in the menu.
 */
package com.obvelia.ui;

import app.core.Anims;
import app.core.AppGlobals;
import app.core.BaseActivity;
import app.core.Colors;
import app.core.Drawables;
import app.core.Ids;
import app.core.Integers;
import app.core.Layouts;
import app.core.LibraryManager;
import app.core.LibraryUtils;
import app.core.Menus;
import app.core.StringRes2;
import app.core.ThemeRes;
import app.core.books.BookDetail;
import app.core.books.BookRepository;
import app.core.data.Database;
import app.util.DataStore;
import app.util.HtmlText;
import app.util.Logger;
import app.util.UiUtils;
import app.util.VerseRef;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obvelia.streamer.PlaybackController;
import com.obvelia.streamer.StreamRegistry;
import com.obvelia.streamer.StreamService;
import com.obvelia.widgets.PlaylistItemDecoration;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PlayListsActivity extends BaseActivity implements
        PlaylistTextFragment.TextFragmentListener,
        LibraryManager.PlaylistListener,
        LibraryManager.LibraryListener,
        StreamRegistry.PlaybackProgressListener {

    /**
     * Layouts for the seven view types returned by getItemViewType, indexed by type: 0 to 2 are
     * read-only plain, child and text rows, 3 to 5 the editable ones, and 6 the blank padding row.
     * itemTypeNames must keep the same order, because onCreateViewHolder indexes both arrays with
     * one viewType.
     */
    private static final int[] itemLayoutIds = {
            Layouts.itemRo,
            Layouts.itemRoSub,
            Layouts.itemRoText,
            Layouts.itemRw,

            Layouts.itemRwSub,
            Layouts.itemRwText,
            Layouts.itemPadding,

    };
    private static final String[] itemTypeNames = {
            "item_ro", "item_ro_sub", "item_ro_text",
            "item_rw", "item_rw_sub", "item_rw_text",
            "item_padding",
    };

    /**
     * Ids of the playlist actions that onPrepareOptionsMenu enables or greys out one by one and
     * that setEditMode(0) disables while a name is being edited. Each id must exist in the menu
     * and in menuEntries, or findItem or the entry lookup returns null.
     */
    private static final int[] playlistMenuIds = {
            Ids.rename,
            Ids.copy,
            Ids.add,
            Ids.delete,
            Ids.resetShuffle,
            Ids.reorder,
            Ids.export,
            Ids.help,
            Ids.broadcast,
            Ids.trainer,
    };
    /**
     * Choices for the fontSize preference, read as an index; the default index 2 gives 1.3.
     */
    private static final float[] fontScales = { 0.75f, 0.85f, 1.3f, 1.75f };

    /**
     * Title text size in pixels, taken from the first bound row. It is static, so it outlives this
     * activity. Every bind sets the title back to it, or to it times textSizeScale for the marker,
     * so a recycled holder never keeps a marker's size.
     */
    private static float defaultTextSize = 0;

    private int activeColor;
    private String subtitleColor;
    private String selectedSubtitleColor;
    private int normalColor;
    private int playingColor;
    private Drawable[] stateIcons;
    private int[] stateIconIds;
    private int inactiveColor;
    /**
     * Saved instance state, or the launch extras when there is none; read once in
     * onCreateOptionsMenu for the playlist name and cleared there.
     */
    private Bundle startBundle;
    private FloatingActionButton fab;
    private Animation fabHideAnimation;
    /**
     * fabBlocked is true while the current playlist's flags forbid the FAB. fabTargetVisible is
     * the visibility the last started animation aims at. fabAnimating is true from the start of an
     * animation until its timed end callback runs.
     */
    private boolean fabBlocked;
    private boolean fabTargetVisible;
    private boolean fabAnimating;
    private float fontScale;
    /**
     * Set when StreamService.redirectIntent returns an intent; onCreate then stops early and
     * onDestroy starts this intent.
     */
    private Intent pendingIntent;
    private float textSizeScale;
    private float textScaleX;
    private LibraryManager favoritePlaylist;
    private LibraryManager currentPlaylist;
    private PlaylistItemDecoration itemDecoration;
    private Animation fabShowAnimation;
    /**
     * Playlist id taken from the first flag-8 row of a flag-128 playlist, or -1. When it is set,
     * each added track also gets a copy tagged with this id (see insertTrack), and addTrack may
     * send the noOT extra.
     */
    private int playlistNameId;
    private PlaylistAdapter adapter;
    private PlaybackController playback;
    private PlayerSnackController playbackHandler;
    /**
     * True when the manPlay preference is off; a subtitle tap then also starts playback.
     */
    private boolean manualPlay;
    /**
     * Makes onPrepareOptionsMenu rebuild every action title once after the menu is inflated.
     */
    private boolean menuNeedsInit;
    private List<BookRepository.BookEntry> bookEntries;
    private Menu menu;
    private RecyclerView recyclerView;
    private List<String> bookNames;
    private Database.PlaylistChangeListener playlistListener;
    private ItemTouchHelper touchHelper;
    /**
     * Current level icon index 0 to 8, -1 when the level item is hidden, or -2 to make the next
     * onPlaybackProgress call count as a change.
     */
    private int levelIndex;
    private boolean readOnly;
    /**
     * Book name that showTrackDetails has just selected in the side spinner, so the spinner
     * listener can tell that echo from a user pick.
     */
    private String selectedSideName;
    private Database playlistManager;
    private PlaylistTextFragment textFragment;
    private AppCompatCheckBox flagCheckBox;
    private View sideContainer;
    private AppCompatSpinner sideSpinner;
    private AppCompatSpinner playlistSpinner;
    private LinearLayoutManager layoutManager;
    private AppCompatImageView editIcon;
    private AppCompatEditText nameEditText;
    /**
     * Icon and inflated title of each menu item, keyed by item id and filled in
     * onCreateOptionsMenu.
     */
    private SparseArray<MenuEntry> menuEntries;
    private String levelTitle;


    /**
     * Maps an index in playlistManager.getNames() to a playlist spinner position. The spinner
     * leaves out names 0 and 2, so indexes 0 to 2 all land on position 0 and later ones shift down
     * by two: 5 gives 3. A name that is not found (-1) also gives 0.
     */
    private static int toSpinnerIndex(int index) {
        return (index < 3) ? 0 : (index - 2);
    }

    /**
     * Row key at an adapter position. Positions past the map, such as the padding row, read as 0
     * because SparseIntArray.get defaults to 0.
     */
    private int toListIndex(int rowIndex) {
        return adapter.rows.get(rowIndex);
    }

    @Nullable
    private VerseRef getFragmentTrack() {
        VerseRef vrl = null;

        if (textFragment != null) {
            vrl = textFragment.getReference();
        }
        return vrl;
    }

    /**
     * The ternary binds last, so the test is (playingHashCode != 0 && whole book). A whole book
     * matches when the playing track lies in the same book. Any other reference, or a whole book
     * while nothing plays (id 0), is compared by hashCode with the playing id.
     */
    private boolean isCurrentlyPlaying(VerseRef vrl) {
        int playingHashCode = playback.getCurrentId();
        return playingHashCode != 0 && vrl.isWholeBook() ?
                vrl.getBookId() == new VerseRef(playingHashCode).getBookId() :
                playingHashCode == vrl.hashCode();
    }

    /**
     * Works only for views tagged by setRowEnabled during bind. It returns the holder's current
     * adapter position, which is NO_POSITION (-1) while the adapter has pending changes.
     */
    private int getRowPositionForView(View rowView) {
        PlaylistAdapter.ItemViewHolder holder =
                (PlaylistAdapter.ItemViewHolder) rowView.getTag();
        return holder.getBindingAdapterPosition();
    }

    /**
     * Same lookup, but the position is turned into the row key through the rows map.
     */
    private int getItemIndexForView(View rowView) {
        PlaylistAdapter.ItemViewHolder holder =
                (PlaylistAdapter.ItemViewHolder) rowView.getTag();
        return adapter.rows.get(holder.getBindingAdapterPosition());
    }

    /**
     * Switches the screen to the named playlist. The active and favorites lists are reused as they
     * are, and any other name is read from the Database. The method then moves the marker
     * listener, resets playback and sets up decoration, drag support, playlistNameId, the text
     * check box, the FAB and the spinner. Last, it installs a fresh adapter and scrolls to the
     * marker.
     */
    private void loadPlaylist(@NonNull String playlistName) {
        Logger.debugStack("new playlist=%s", playlistName);
        Logger.debug("  active=%s", LibraryManager.getActive());
        Logger.debug("  favorite=%s", favoritePlaylist);

        LibraryManager playlist;

        if (playlistName.equals(LibraryManager.getActive().getName())) {
            playlist = LibraryManager.getActive();
        } else if (playlistName.equals(AppGlobals.favoritesName)) {
            playlist = favoritePlaylist;
        } else {
            Logger.debug("loading...");
            playlist = playlistManager.load(playlistName);
        }
        // The list shown until now no longer reports its marker moves here.
        if (currentPlaylist != null) currentPlaylist.removeListener(this);
        currentPlaylist = playlist;

        Logger.debug("  current=%s", currentPlaylist);
        playback.reset();
        playlist.addListener(this);
        // The decoration is removed first so that loading a second read-only list does not add it
        // twice.
        recyclerView.removeItemDecoration(itemDecoration);

        // This is an assignment inside the test: readOnly is stored for the adapter's view types
        // and item count. Read-only lists (flag 2) get the item decoration and lose drag and
        // swipe, because the touch helper is detached.
        if (readOnly = playlist.hasFlag(2)) {
            recyclerView.addItemDecoration(itemDecoration);
            touchHelper.attachToRecyclerView(null);
        } else {
            touchHelper.attachToRecyclerView(recyclerView);
        }
        playlistNameId = -1;

        // For a flag-128 playlist, the first row that carries flag 8 supplies the playlist id. The
        // loop stops there, and -1 stays when no row has the flag.
        if (playlist.hasFlag(128)) {
            for (LibraryManager.Row row : currentPlaylist) {
                if (row.hasFlag(8)) {
                    playlistNameId = row.getTrack().getPlaylistId();
                    break;
                }
            }
        }
        // setChecked fires onFlagChecked, which saves only when the box differs from flag 32, so
        // this sync writes nothing. The box is enabled only when hasNoText is false.
        flagCheckBox.setChecked(playlist.hasFlag(32));
        flagCheckBox.setEnabled(!playlist.hasNoText());
        updateFabState();

        playlistSpinner.setSelection(
                toSpinnerIndex(playlistManager.getNames().indexOf(playlistName)));

        // The old adapter is told its data changed before it is replaced. The new adapter builds
        // its rows map from currentPlaylist in its constructor.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        adapter = new PlaylistAdapter();
        recyclerView.setAdapter(adapter);

        // Marker key, negative when no row is marked. A marked group (flag 16) is opened (flag 4)
        // so its children appear in the list.
        final int anchorId = currentPlaylist.getMarker();
        if (anchorId >= 0) {
            final LibraryManager.Row anchorRow = currentPlaylist.getRow(anchorId);

            if (anchorRow.hasFlag(16)) {
                anchorRow.setFlag(4, true);
            }
            final boolean expanded = expandCollapsedRows(currentPlaylist);

            // The scroll is posted, so it runs on a later turn of the main loop, after this method
            // and the adapter swap have finished. rowForKey falls back to the group row when the
            // marked child is not shown.
            AppGlobals.handler.post(new Runnable() {
                @Override
                public void run() {
                    layoutManager.scrollToPosition(adapter.rowForKey(anchorId));

                    if (expanded) {
                        // Scroll once more after the expanded rows have been laid out
                        recyclerView.addOnScrollListener(
                                new RecyclerView.OnScrollListener() {
                                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                                        recyclerView.removeOnScrollListener(this);
                                        layoutManager.scrollToPosition(adapter.rowForKey(anchorId));
                                    }
                                }
                        );
                    }
                    }
            });
        }
    }// loadPlaylist

    private void showPlaylistDialog(LibraryManager list) {
        new TrackPickerDialog(this, list).show();
    }

    /**
     * For each row whose flag 4 is set, announces its children as inserted right below it, then
     * rebuilds the rows map so later positions shift. getItemCount is read again on every pass, so
     * the walk also visits the child positions just added. Returns true when any such row was
     * found, which makes loadPlaylist scroll a second time.
     */
    private boolean expandCollapsedRows(LibraryManager playlist) {
        boolean expanded = false;

        for (int i = 0; i < adapter.getItemCount(); i++) {
            LibraryManager.Row row = playlist.getRow(adapter.rows.get(i));

            if (row.hasFlag(4)) {
                adapter.notifyItemRangeInserted(i + 1, row.getChildCount());
                adapter.rebuildRows();
                expanded = true;
            }
        }
        return expanded;
    }

    private void updateFabState() {
        // The FAB is shown only when neither flag bit 2 nor bit 4 is set. fabBlocked holds the
        // flag result, not the FAB's on-screen state.
        animateFab(!(fabBlocked = currentPlaylist.hasFlag(6)));

        // The text fragment gets mode 0x01, plus 0x04 when the FAB may show: 5 for an ordinary
        // list and 1 for a blocked one.
        if (textFragment != null) {
            textFragment.setMode((fabBlocked ? 0 : 0x04) | 0x01);
        }
    }

    /**
     * Starts the show or hide animation. Showing is refused while blocked, and a request for the
     * visibility already targeted does nothing. While another animation runs, the request is
     * retried after 555 ms, just past the 500 ms after which onFabAnimationEnd clears
     * fabAnimating. The end of an animation is timed by that delay, not by an animation listener.
     */
    private void animateFab(boolean toVisible) {
        if (fabBlocked && toVisible || toVisible == fabTargetVisible) {
            return;
        }
        long delay = 500;

        if (fabAnimating) {
            delay = 555;
            AppGlobals.handler.postDelayed(() -> animateFabDeferred(toVisible), delay);
            return;
        }
        // fab stays null when onCreate returned early for a redirect.
        if (fab == null) {
            return;
        }
        fabAnimating = true;
        fabTargetVisible = toVisible;
        Animation animation = fabHideAnimation;

        // Showing makes the view visible before it animates in. Hiding leaves it visible until
        // onFabAnimationEnd turns it INVISIBLE, so the hide animation can be seen.
        if (toVisible) {
            fab.setVisibility(View.VISIBLE);
            animation = fabShowAnimation;
        }
        fab.startAnimation(animation);
        AppGlobals.handler.postDelayed(() -> onFabAnimationEnd(toVisible), delay);
    }
    private void animateFabDeferred(boolean toVisible) {
        animateFab(toVisible);
    }

    /**
     * Clears the busy flag after the timed delay and, after a hide, makes the FAB INVISIBLE so it
     * no longer takes taps.
     */
    private void onFabAnimationEnd(boolean toVisible) {
        fabAnimating = false;

        if (!toVisible && fab != null) {
            fab.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens or closes the group row (flag 16) at an adapter position; other rows are ignored, and
     * flag 4 marks the group as open. The removed or inserted range starts just below the group
     * and spans its child count, so a group at position 3 with 4 children affects positions 4 to
     * 7. The rows map is rebuilt right after the notice, before RecyclerView applies the change on
     * its next layout.
     */
    private void toggleExpanded(int rowIndex) {
        LibraryManager.Row row = currentPlaylist.getRow(toListIndex(rowIndex));

        if (!row.hasFlag(16)) return;

        if (row.hasFlag(4)) {
            row.setFlag(4, false);
            adapter.notifyItemRangeRemoved(rowIndex + 1, row.getChildCount());
        } else {
            row.setFlag(4, true);
            adapter.notifyItemRangeInserted(rowIndex + 1, row.getChildCount());
        }
        adapter.rebuildRows();
    }

    /**
     * Stores the key at this position as the playlist marker and redraws only that row.
     */
    private void setMarker(int rowIndex) {
        Logger.debugStack("pos=%s", rowIndex);
        currentPlaylist.setMarker(adapter.rows.get(rowIndex));
        adapter.notifyItemChanged(rowIndex);
    }

    private void setShuffleMode(boolean shuffle) {
        Logger.debugStack("updateShuffle: shuffle=%b", shuffle);
        LibraryManager.setShuffle(shuffle);
        // Menu items 0, 1 and 2 are assumed to be shuffle, repeat and level, in the order of the
        // menu resource. The actionIconIds array in onCreateOptionsMenu follows the same order.
        UiUtils.tintDrawable(
                menu.getItem(0).getIcon(), shuffle ? activeColor : inactiveColor);
    }

    /**
     * Menu item 1 is repeat, following the item order noted in setShuffleMode.
     */
    private void setRepeatMode(boolean repeat) {
        LibraryManager.setRepeat(repeat);
        UiUtils.tintDrawable(
                menu.getItem(1).getIcon(), repeat ? activeColor : inactiveColor);
    }

    /**
     * Offers the trainer playlist in a TrackPickerDialog. An open trainer list is shown as it is,
     * and an empty playlist loads trainer.txt directly. A non-empty playlist asks first, and
     * onTrainerDialogClick does the load. With fewer than two installed translations only an
     * explanation dialog is shown.
     */
    private void showTrainerChooser() {
        int installedTrsCount = 0;

        for (int i = 0; i < LibraryUtils.getTrsCount(); i++) {
            if (LibraryUtils.isInstalled(i)) {
                installedTrsCount++;
            }
        }
        // A trainer needs more than one installed translation. A non-empty ordinary playlist first
        // asks for confirmation before trainer.txt is loaded.
        if (installedTrsCount > 1) {
            LibraryManager trainer =
                    currentPlaylist.isTrainer() ? currentPlaylist : null;
            if (trainer == null) {
                if (!currentPlaylist.isEmpty()) {
                    UiUtils.showDialogRes2Buttons(
                            this,
                            0,
                            StringRes2.trainerPrompt,
                            StringRes2.cancel,
                            StringRes2.openTrainer,
                            (DialogInterface dialogInterface, int which) ->
                            onTrainerDialogClick(dialogInterface, which)
                    );
                    return;
                }
                trainer = LibraryManager.loadFile("trainer.txt");
            }
            showPlaylistDialog(trainer);
        } else {
            UiUtils.showDialogRes(this, 0, StringRes2.trainerNeedsBooks, 0, null);
        }
    }

    /**
     * Only the negative button loads trainer.txt and shows it; any other button does nothing here.
     */
    private void onTrainerDialogClick(DialogInterface dialogInterface, int button) {
        if (button == DialogInterface.BUTTON_NEGATIVE) {
            showPlaylistDialog(LibraryManager.loadFile("trainer.txt"));
        }
    }

    /**
     * Shows the given track in the side panel's text fragment and selects its book in the side
     * spinner. It returns at once when there is no track or the layout has no side panel, and
     * reports an internal error for an unknown book id.
     */
    private void showTrackDetails(VerseRef vrl) {
        Logger.debugStack("vrl=%s", vrl);

        if (vrl == null || sideContainer == null) {
            return;
        }
        BookDetail detail = BookRepository.findBook(vrl.getBookId());

        if (detail == null) {
            DialogHelper.reportFailure(38, StringRes2.internalError);
            return;
        }
        // selectedSideName is set before setSelection, so the spinner listener sees the same name
        // and does not call back into this method.
        if (sideSpinner != null && bookEntries != null) {
            selectedSideName = detail.getTitle(true);
            sideSpinner.setSelection(
                    bookNames.indexOf(selectedSideName));
        }
        // Flag 4 is passed to the fragment only when the track has text.
        final int flags = vrl.hasText() ? 4 : 0;

        // A fragment added earlier under the tag text is reused before a new one is created.
        if (textFragment == null) {
            textFragment = (PlaylistTextFragment) getSupportFragmentManager().findFragmentByTag("text");
        }
        if (textFragment == null) {
            // New fragments start with mode 5, the same 0x04|0x01 that updateFabState gives when
            // the FAB may show. commitAllowingStateLoss lets the add go ahead even if the activity
            // state has already been saved.
            textFragment =
                    PlaylistTextFragment.newInstance(
                            vrl, flags, 5);
            getSupportFragmentManager().beginTransaction().add(Ids.sidePanel, textFragment, "text")
                    .commitAllowingStateLoss();
        } else {
            textFragment.show(vrl, flags);
        }
    }

    /**
     * Besides inflating the menu, this finishes startup, because setShuffleMode, setRepeatMode and
     * updateLevelMenuItem need the menu before the playlist is loaded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.debugStack("startBundle=%s", startBundle);
        getMenuInflater().inflate(Menus.playlists, menu);

        int[] actionIconIds = {
                Drawables.icShuffle,
                Drawables.icRepeat,
                Drawables.icLevel0,
                Drawables.icDelete,
                Drawables.icBroadcast,
                Drawables.icResetShuffle,
                Drawables.icReorder,
                Drawables.icTrainer,
                Drawables.icRename,
                Drawables.icCopy,
                Drawables.icAdd,
                Drawables.icExport,
                Drawables.icHelp,
        };
        // The menu items must match actionIconIds in order and count. A menu with more items than
        // this array would throw an ArrayIndexOutOfBoundsException.
        menuEntries = new SparseArray<>(actionIconIds.length);
        // Each item gets the icon at its own position and its inflated title. Item 2 is the level
        // item, whose plain title updateLevelMenuItem reuses.
        int i = 0;
        final int itemCount = menu.size();

        while (i < itemCount) {
            MenuItem item = menu.getItem(i);
            MenuEntry entry =
                    new MenuEntry(actionIconIds[i], (String) item.getTitle());
            menuEntries.put(item.getItemId(), entry);

            if (i == 2) {
                levelTitle = entry.title;
            }
            i++;
        }
        this.menu = menu;
        menuNeedsInit = true;
        // -2 never equals a computed index, so the empty progress below always counts as a change.
        // With total 0 it computes -1, which hides the level item until real progress arrives.
        levelIndex = -2;
        onPlaybackProgress(new StreamRegistry.PlaybackProgress());
        setShuffleMode(LibraryManager.isShuffle());
        setRepeatMode(LibraryManager.isRepeat());

        // The playlist to show comes from saved state or launch extras under playListName. Failing
        // that, it comes from the playlist id argument parsed as a number. Otherwise the list
        // already current is used, which is favorites on the first start.
        String playlistName = null;
        if (startBundle != null) {
            playlistName = startBundle.getString("playListName");
        }
        if (playlistName == null) {
            String playlistId = getPlaylistIdArg();
            if (playlistId != null) {
                playlistName = playlistManager.getName(Integer.parseInt(playlistId));
            }
        }
        // Cleared so that a later menu rebuild does not reload the start playlist over the one the
        // user chose since.
        startBundle = null;
        loadPlaylist(playlistName != null ? playlistName : currentPlaylist.getName());

        playlistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Logger.debugStack(position);

                // Selections delivered without a view are ignored. Positions map back to name
                // indexes through toPlaylistIndex: position 0 loads name 1 and position 3 loads
                // name 5.
                if (view != null) {
                    loadPlaylist(playlistManager.getNames().get(
                            toPlaylistIndex(position)));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Logger.debugStack();
            }
        });
        setEditMode(1);
        return true;
    }

    /**
     * Shows the level icon for levelIndex, or hides the item when the index is negative.
     * MenuItemImpl.isActionButton, a restricted AppCompat API, tells whether the item sits in the
     * action bar. There it gets the cached icon; in the overflow its title gets an icon span in
     * the active color.
     */
    @SuppressLint("RestrictedApi")
    private void updateLevelMenuItem() {
        // Runs from a posted runnable, so the activity may no longer be active, or may have no
        // menu yet.
        if (!isActive() || menu == null) {
            return;
        }
        final MenuItem item = menu.getItem(2);

        if (levelIndex < 0) {
            item.setVisible(false);
        } else {
            item.setVisible(true);

            if (((MenuItemImpl) item).isActionButton()) {
                item.setIcon(stateIcons[levelIndex]);
            } else {
                item.setTitle(UiUtils.createIconSpan(
                        this, stateIconIds[levelIndex], levelTitle, activeColor));
            }
        }
    }

    /**
     * Mode 0 swaps the playlist spinner for the name field and its edit icon, disables the
     * playlist actions and hides the FAB. Mode 1 hides the field and icon, shows the spinner and
     * lets updateFabState decide about the FAB. Other values do nothing.
     */
    private void setEditMode(int mode) {
        switch (mode) {
            case 0:
                RelativeLayout topPanel = (RelativeLayout) nameEditText.getParent();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                        nameEditText.getLayoutParams();
                // The field is stretched from its left edge to 64 dp short of the panel's right
                // side. For a 400 px panel at density 2 with the field at left 16, the width is
                // 400 - 128 - 16 = 256 px. This relies on the panel having been measured already.
                params.width = topPanel.getMeasuredWidth()
                        - UiUtils.dpToPx(this, 64)
                        - nameEditText.getLeft();
                nameEditText.requestLayout();
                playlistSpinner.setVisibility(View.INVISIBLE);

                nameEditText.setVisibility(View.VISIBLE);
                editIcon.setVisibility(View.VISIBLE);
                nameEditText.requestFocus();

                // Disable menu items
                for (int id : playlistMenuIds) {
                    menu.findItem(id).setEnabled(false);
                }
                animateFab(false);
                break;

            case 1:
                nameEditText.setVisibility(View.INVISIBLE);
                editIcon.setVisibility(View.INVISIBLE);
                playlistSpinner.setVisibility(View.VISIBLE);
                updateFabState();
                break;
        }
    }

    /**
     * Handles the keyboard action of the name field. The tag set by onOptionsItemSelected picks
     * the Database call: add creates a list, copy copies the current list, and any other tag
     * renames it. A null result shakes the field, and browse mode returns when the shake ends.
     * Returning false leaves the event to the default editor handling.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        String name = null;

        if (nameEditText != null) {
            Editable editable = nameEditText.getText();

            if (editable != null) {
                name = editable.toString();
            }
        }
        LibraryManager result = null;

        if (name != null) {
            String action = (String) view.getTag();

            if (action.equals("add")) {
                result = playlistManager.create(name, false);
            } else if (action.equals("copy")) {
                result = playlistManager.copy(currentPlaylist, name);
            } else {
                result = playlistManager.rename(currentPlaylist, name);
            }
            if (result != null) {
                // Browse mode comes back 777 ms later through showBrowseMode, which checks that
                // the activity is still active. The new list is loaded at once by its name.
                nameEditText.postDelayed(
                        () -> showBrowseMode(), 777);

                // A renamed list that had flag 4 loses flags 4 and 32 and is saved again without
                // them.
                if (result.hasFlag(4) && action.equals("rename")) {
                    result.setFlag(4, false);
                    result.setFlag(32, false);
                    playlistManager.save(result, false);
                }
                loadPlaylist(name);
            } else {
                Animation animation =
                        AnimationUtils.loadAnimation(AppGlobals.appContext, Anims.shake);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Ignore
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setEditMode(1);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // Ignore
                    }
                });
                nameEditText.startAnimation(animation);
            }
        }
        return false;
    }

    /**
     * The keyboard is shown or hidden 100 ms after the focus change.
     */
    private void onEditFocusChanged(View view, boolean hasFocus) {
        AppGlobals.handler.postDelayed(
                () -> setKeyboardVisible(hasFocus), 100);
    }

    private void setKeyboardVisible(boolean visible) {
        if (!isActive()) {
            return;
        }
        if (visible) {
            UiUtils.showSoftKeyboard(nameEditText);
        } else {
            UiUtils.hideSoftKeyboard(this);
        }
    }

    private void showBrowseMode() {
        if (!isActive()) {
            return;
        }
        setEditMode(1);
    }

    /**
     * Only the positive button deletes; the list named by LibraryUtils.playlistNameAfterDelete is
     * shown next.
     */
    private void onDeleteConfirmed(DialogInterface dialogInterface, int button) {
        if (button == DialogInterface.BUTTON_POSITIVE) {
            playlistManager.delete(currentPlaylist);
            loadPlaylist(LibraryUtils.playlistNameAfterDelete());
        }
    }

    /**
     * Leaves edit mode without calling the Database.
     */
    public void cancelEditClicked(View view) {
        setEditMode(1);
    }

    /**
     * Keeps flag 32 of the playlist in step with the check box, acting only when the two differ,
     * so setChecked calls that mirror the flag write nothing. After saving, all rows are redrawn,
     * because getItemViewType picks the text layouts from flag 32.
     */
    private void onFlagChecked(CompoundButton view, boolean checked) {
        if (currentPlaylist == null) {
            return;
        }

        if (checked != currentPlaylist.hasFlag(32)) {
            currentPlaylist.setFlag(32, checked);

            if (playlistManager != null) {
                playlistManager.save(currentPlaylist, false);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onFragmentStarted(PlaylistTextFragment fragment) {
        fragment.setActive(true);
    }

    @Override
    public void onFragmentStopped(PlaylistTextFragment fragment) {
        fragment.setActive(false);
    }

    @Override
    public void onPlayTrack(VerseRef vrl) {
        Logger.debugStack("vrl=%s", vrl);
        // The current list is persisted before the reference is played with continuous set.
        LibraryManager.persist(currentPlaylist);
        playback.play(vrl.setContinuous(true), true, 100);
    }

    @Override
    public void onTrackShown(VerseRef vrl) {
        // Ignore
    }

    @Override
    public void onTrackChanged(@Nullable VerseRef vrl) {
        // Ignore
    }

    /**
     * With a track shown in the text fragment, appends that track unless the list already holds
     * it. With none, it opens IndexActivity with request 0, and onActivityResult adds the picked
     * track. The noOT extra is sent only when playlistNameId is set and LibraryUtils reports
     * NT-only, either overall or for that id.
     */
    public void addTrack(View view) {
        VerseRef vrl = getFragmentTrack();

        if (vrl != null) {
            // Duplicates are ignored. The row is appended at the old size, after the last adapter
            // position (open groups hold more positions than rows), and insertTrack may add a
            // linked second copy right after it.
            if (!currentPlaylist.contains(vrl)) {
                // Example: three rows, one of them an open group with two children, give index 3
                // and position 5. The scroll then finds the position whose key equals index.
                int index = currentPlaylist.size();
                int position = adapter.rows.size();
                playlistManager.addTrack(currentPlaylist, vrl);
                adapter.rows.append(
                        position, currentPlaylist.appendKey(vrl, false));
                adapter.notifyItemInserted(position);
                layoutManager.scrollToPosition(adapter.rowForKey(index));
                insertTrack(vrl, index + 1);
                textFragment.onTrackAdded();
            }
        } else {
            Intent intent = new Intent(this, IndexActivity.class);

            if (playlistNameId >= 0
                    && (LibraryUtils.isNtOnly()
                    || LibraryUtils.isNtOnlyAt(playlistNameId))) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("noOT", true);
                intent.putExtras(bundle);
            }
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Handles the IndexActivity pick started with request 0. The reference under VRL is added at
     * the end of the list and scrolled to, and insertTrack adds a tagged copy for lists with a
     * playlistNameId. Cancelled results are ignored.
     */
    @Override
    protected void onActivityResult(int requestId, int result, Intent data) {
        super.onActivityResult(requestId, result, data);
        Logger.debugStack("req=%d res=%d", requestId, result);

        if (result == Activity.RESULT_CANCELED) {
            return;
        }
        if (requestId == 0) {
            Logger.debugStack(
                    "playlist=%s extras=%s", currentPlaylist, data.getExtras());
            Bundle bundle = data.getExtras();

            if (bundle != null) {
                Parcelable vrlData = bundle.getParcelable("VRL");

                if (vrlData != null) {
                    int index = currentPlaylist.size();
                    VerseRef vrl = (VerseRef) vrlData;

                    // In flag-128 lists a whole book is narrowed to chapter 1, then a whole
                    // chapter to verse 1. Both tests run in turn, so a book that reads as a whole
                    // chapter after the first step ends at chapter 1, verse 1.
                    if (currentPlaylist.hasFlag(128)) {
                        if (vrl.isWholeBook()) {
                            vrl.setChapter(1);
                        }
                        if (vrl.isWholeChapter()) {
                            vrl.setVerse(1);
                        }
                    }
                    playlistManager.addTrack(currentPlaylist, vrl);

                    // A track with text makes the text check box usable.
                    if (vrl.hasText()) {
                        flagCheckBox.setEnabled(true);
                    }
                    adapter.rows.append(
                            index, currentPlaylist.insertKey(vrl, index, false));
                    adapter.notifyItemInserted(index);
                    layoutManager.scrollToPosition(adapter.rowForKey(index));
                    insertTrack(vrl, index + 1);
                }
            }
        }
    }

    /**
     * Persists a non-empty list, reports no pick to the caller with RESULT_CANCELED
     * (pickTrackListener answers RESULT_OK) and saves state before the default back handling.
     */
    @Override
    public void onBackPressed() {
        Logger.debugStack();

        if (!currentPlaylist.isEmpty()) {
            LibraryManager.persist(currentPlaylist);
        }
        setResult(Activity.RESULT_CANCELED);
        saveState();
        super.onBackPressed();
    }

    /**
     * Builds views, colors, icons and listeners; the playlist itself is loaded later, in
     * onCreateOptionsMenu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debugStack("savedInstanceState=%s", savedInstanceState);

        // The theme is set before super.onCreate so the first inflation uses it. super receives
        // null, so the framework restores no saved fragments or view state; the real saved bundle
        // is kept in startBundle for the playlist name.
        setWindowMode(2);
        setTheme(AppGlobals.darkTheme ? ThemeRes.dark : ThemeRes.light);
        super.onCreate(null);

        // When StreamService returns a redirect intent, setup stops here. Every later field stays
        // null, and onDestroy starts the intent instead of releasing playback.
        if ((pendingIntent = StreamService.redirectIntent(this)) != null) {
            return;
        }
        setContentView(Layouts.activityPlaylists);

        startBundle =
                savedInstanceState != null ? savedInstanceState :
                        getIntent().getExtras();
        playlistManager = Database.getInstance();
        playingColor = AppGlobals.getColor(Colors.playing);
        normalColor = AppGlobals.getColor(Colors.normal);
        activeColor = AppGlobals.getColor(Colors.active);
        inactiveColor = AppGlobals.getColor(Colors.inactive);
        // Marker title scale from a percent resource: a boost of 20 gives 1.2 times the normal
        // size. textScaleX is worked out the same way for horizontal stretch.
        textSizeScale = 1.0f + (getResources().getInteger(Integers.markerTextBoost) / 100.0f);
        textScaleX = 1.0f + (getResources().getInteger(Integers.markerScaleBoost) / 100.0f);
        // Colors are kept as hex strings because HtmlText.format receives them for the subtitle
        // markup.
        subtitleColor =
                UiUtils.colorToHex(AppGlobals.getColor(Colors.subtitle));
        selectedSubtitleColor =
                UiUtils.colorToHex(AppGlobals.getColor(Colors.subtitleSelected));

        // Cache level icons
        stateIconIds = new int[] {
                Drawables.icLevel0,
                Drawables.icLevel1,
                Drawables.icLevel2,
                Drawables.icLevel3,
                Drawables.icLevel4,
                Drawables.icLevel5,
                Drawables.icLevel6,
                Drawables.icLevel7,
                Drawables.icLevel8,
        };
        // The icons are built once with the activity theme, so updateLevelMenuItem can pick one by
        // levelIndex 0 to 8.
        stateIcons = new Drawable[stateIconIds.length];
        final Resources.Theme theme = getTheme();
        Resources resources = AppGlobals.appContext.getResources();
        int i = 0;

        for (int iconId : stateIconIds) {
            stateIcons[i++] = VectorDrawableCompat.create(
                    resources, iconId, theme);
        }
        // Registered here and removed only in onDestroy, so progress callbacks keep arriving while
        // the activity is stopped.
        StreamRegistry.addListener(this);

        Toolbar toolbar = findViewById(Ids.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The side panel exists only in some layouts. Its book spinner lists bookEntries in order,
        // so one spinner position indexes bookEntries and bookNames alike.
        if ((sideContainer = findViewById(Ids.sidePanel)) != null) {
            sideSpinner = findViewById(Ids.sideSpinner);
            bookEntries = BookRepository.getBooks();
            bookNames = new LinkedList<>();

            for (BookRepository.BookEntry info : bookEntries) {
                bookNames.add(info.name);
            }
            ArrayAdapter<String> arrayAdapter =
                    new ArrayAdapter<>(
                            this, Layouts.spinnerItem, UiUtils.addTrailingSpaces(bookNames));
            arrayAdapter.setDropDownViewResource(Layouts.spinnerDropdownItem);

            sideSpinner.setAdapter(arrayAdapter);
            sideSpinner.invalidate();

            sideSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Logger.debug("sideSpinner:onItemSelected %d", position);
                    if (view != null && bookEntries != null) {
                        BookRepository.BookEntry info = bookEntries.get(position);

                        // The selection event is triggered by the same code
                        // that sets the spinner index (e.g. in showTrackDetails)
                        if (!info.name.equals(selectedSideName)) {
                            showTrackDetails(new VerseRef(info.id));
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Ignore
                }
            });
        }

        // Playback callbacks: a queue change that the base class finds playable is started at
        // once, and a play request or a tapped track is also shown in the side panel.
        playbackHandler = new PlayerSnackController(this, true) {
            @Override
            public boolean onQueueChanged(VerseRef vrl, boolean continuous) {
                boolean playable = super.onQueueChanged(vrl, continuous);

                if (playable && playback != null) {
                    playback.play(vrl, true, 0);
                }
                return playable;
            }

            @Override
            public StreamService.PlaybackRequest onPlayRequested(VerseRef vrl) {
                showTrackDetails(vrl);
                return super.onPlayRequested(vrl);
            }

            @Override
            public void onTrackTapped(VerseRef vrl) {
                showTrackDetails(vrl);
            }
        };
        playback = new PlaybackController(this, playbackHandler);
        // Every progress tick redraws all rows, so the play box of the marked row follows the
        // player.
        playback.addListener(
                new PlaybackController.Listener() {
                    @Override
                    public void onProgress(int position, int msecs, int bookId) {
                        if (PlayListsActivity.this.adapter != null) {
                            PlayListsActivity.this.adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onReset() {
                        // Ignore
                        }
            }
        );
        fab = findViewById(Ids.fab);
        fabShowAnimation =
                AnimationUtils.loadAnimation(this, Anims.fabShow);
        fabHideAnimation =
                AnimationUtils.loadAnimation(this, Anims.fabHide);
        // The FAB starts hidden and blocked, so animateFab(true) from onResume does nothing until
        // updateFabState has read the real flags in loadPlaylist.
        fabTargetVisible = false;
        fabBlocked = true;

        recyclerView = findViewById(Ids.playlistView);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));
        // The list's own size does not depend on its items, so adapter changes do not force the
        // parent to relayout.
        recyclerView.setHasFixedSize(true);
        itemDecoration = new PlaylistItemDecoration(this);

        flagCheckBox = findViewById(Ids.flagCheck);
        flagCheckBox.setOnCheckedChangeListener(
                (CompoundButton view, boolean checked) -> onFlagChecked(view, checked)
        );
        nameEditText = findViewById(Ids.nameEdit);
        nameEditText.setOnEditorActionListener(
                (TextView view, int actionId, KeyEvent event) ->
                onEditorAction(view, actionId, event)
        );
        nameEditText.setOnFocusChangeListener(
                (View view, boolean hasFocus) -> onEditFocusChanged(view, hasFocus)
        );
        editIcon = findViewById(Ids.editIcon);
        playlistSpinner = findViewById(Ids.playlistSpinner);
        // Rebuilds the playlist spinner from the name list. Names 0 and 2 are left out and name 1
        // gets the favorite icon, which is the layout toSpinnerIndex and toPlaylistIndex assume:
        // names a, b, c, d, e give b (with icon), d, e.
        playlistListener = new Database.PlaylistChangeListener() {
            @Override
            public void onPlaylistsChanged(List<String> playlistNames) {
                Logger.debug("playListSpinner:stateChanged");
                List<Spanned> spannedNames = new ArrayList<>(playlistNames.size());

                for (int i = 1; i < playlistNames.size(); i++) {
                    Spanned iconSpan;

                    if (i != 2) {
                        final String name = playlistNames.get(i);

                        if (i == 1) {
                            iconSpan = UiUtils.createIconSpan(
                                    PlayListsActivity.this, Drawables.icFavorite, name, activeColor);
                        } else {
                            iconSpan = new SpannableString(name);
                        }
                        spannedNames.add(iconSpan);
                    }
                }
                ArrayAdapter<Spanned> arrayAdapter =
                        new ArrayAdapter<>(
                                PlayListsActivity.this, Layouts.spinnerItem, spannedNames);
                arrayAdapter.setDropDownViewResource(Layouts.spinnerDropdownItem);

                playlistSpinner.setAdapter(arrayAdapter);

                playlistSpinner.setSelection(
                        toSpinnerIndex(playlistNames.indexOf(currentPlaylist.getName())));
                playlistSpinner.requestLayout();
            }

            @Override
            public void onReset() {
                // Ignore
            }
        };
        // Set up drag-to-move and swipe-to-delete
        touchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(
                        ItemTouchHelper.DOWN | ItemTouchHelper.UP,
                        ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

                    @Override
                    public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                                @NonNull RecyclerView.ViewHolder holder) {
                        // The blank padding row (type 6) holds no track: it is neither dragged nor swiped
                        if (holder.getItemViewType() == 6) {
                            return 0;
                        }
                        // Example: key 0x20000 has a zero low half, so it is a group and may move
                        // only while closed (no flag 4). Key 0x20003 is a child and stays put.
                        // Keys up to 65535 are plain rows and always move.
                        final int position = holder.getBindingAdapterPosition();
                        final int val = adapter.rows.get(position);
                        int flags = currentPlaylist.getRow(val).getFlags();

                        // Child rows and expanded groups stay in place
                        return val <= 65535 ||
                                ((val & 0xffff) == 0 &&
                                        (flags & 4) == 0) ?
                                super.getMovementFlags(recyclerView, holder) : 0;
                    }

                    // Moves the dragged row to the target's list index in the Database, rebuilds
                    // the rows map and animates the move. Returning false when the target is an
                    // open group keeps the row where it was. Example: a drag from position 2 to 5
                    // moves the item and rebinds positions 3 and 4.
                    @Override
                    public boolean onMove(@NonNull RecyclerView recyclerView,
                                          @NonNull RecyclerView.ViewHolder sourceHolder,
                                          @NonNull RecyclerView.ViewHolder targetHolder) {
                        int targetRowIndex = targetHolder.getBindingAdapterPosition();
                        final int targetVal = adapter.rows.get(targetRowIndex);
                        // keyIndex turns a position's key into the row index that the Database
                        // calls use.
                        final int index = LibraryManager.keyIndex(targetVal);

                        // Rows cannot be dropped into an expanded group
                        boolean movable =
                                targetVal <= 65535
                                        || !currentPlaylist.rowAt(index).hasFlag(4);

                        if (movable) {
                            final int rowIndex = sourceHolder.getBindingAdapterPosition();
                            final int val = adapter.rows.get(rowIndex);
                            final int oldIndex = LibraryManager.keyIndex(val);

                            playlistManager.moveTrack(currentPlaylist, oldIndex, index);
                            adapter.rebuildRows();

                            adapter.notifyItemMoved(rowIndex, targetRowIndex);
                            final int min = Math.min(rowIndex, targetRowIndex);
                            final int max = Math.max(rowIndex, targetRowIndex);

                            // Update row tags
                            for (int i = min + 1; i < max; i++) {
                                adapter.notifyItemChanged(i);
                            }
                        }
                        return movable;
                    }

                    @Override
                    public boolean canDropOver(@NonNull RecyclerView recyclerView,
                                               @NonNull RecyclerView.ViewHolder current,
                                               @NonNull RecyclerView.ViewHolder target) {
                        // Nothing is dropped onto the padding row, which would read as index 0
                        return target.getItemViewType() != 6;
                    }

                    @Override
                    public void clearView(@NonNull RecyclerView recyclerView,
                                          @NonNull RecyclerView.ViewHolder holder) {
                        super.clearView(recyclerView, holder);
                    }

                    // A swipe in either direction removes the row from the Database, then the map
                    // is rebuilt and the removal animated. When no text row remains, the text
                    // check box is disabled and flag 32 is cleared.
                    @Override
                    public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
                        final int rowIndex = holder.getBindingAdapterPosition();
                        final int val = adapter.rows.get(rowIndex);
                        final int index = LibraryManager.keyIndex(val);

                        playlistManager.removeTrackAt(currentPlaylist, index);

                        if (currentPlaylist.hasNoText()) {
                            flagCheckBox.setEnabled(false);
                            flagCheckBox.setChecked(currentPlaylist.setFlag(32, false));
                        }
                        adapter.rebuildRows();
                        adapter.notifyItemRemoved(rowIndex);
                    }
                }
        );
    }

    @Override
    protected void onPause() {
        Logger.debugStack();
        // Resources are released, the FAB is hidden and the player detached while the screen is
        // paused.
        releaseResources();
        // Auto-hide FAB
        animateFab(false);
        playback.detach();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debugStack();

        StreamService.setBackgroundMode(false);
        animateFab(true);

        // Both preferences are read on every resume. fontScales index 2 is used when fontSize is
        // unset, giving 1.3 with useFontSize on.
        manualPlay = !AppGlobals.prefs.getBoolean("manPlay", true);
        fontScale = AppGlobals.prefs.getBoolean("useFontSize", false) ?
                fontScales[AppGlobals.prefs.getInt("fontSize", 2)] : 1.0f;
        playback.attach(null);

        // Forces the level item to be worked out again, which hides it until new progress arrives.
        if (menu != null) {
            levelIndex = -2;
            onPlaybackProgress(new StreamRegistry.PlaybackProgress());
        }
        restoreState();
    }

    @Override
    protected void onStart() {
        Logger.debugStack();
        super.onStart();

        // The first start shows favorites. onCreateOptionsMenu then loads the requested
        // playlist; a restart (back from the index, say) keeps the playlist being edited.
        favoritePlaylist = playlistManager.getFavorites();
        currentPlaylist = currentPlaylist == null ? favoritePlaylist : currentPlaylist;
        // Starts marker callbacks for the current list and library callbacks for active-list
        // changes.
        currentPlaylist.addListener(this);
        LibraryManager.registerListener(this);
        // The listener is called once by hand so the spinner is filled before any change event.
        playlistListener.onPlaylistsChanged(playlistManager.getNames());
        playlistManager.addListener(playlistListener);
        fontScale = AppGlobals.prefs.getBoolean("useFontSize", false) ?
                fontScales[AppGlobals.prefs.getInt("fontSize", 2)] : 1.0f;
        // The side panel shows the list's current track as soon as the screen starts.
        showTrackDetails(currentPlaylist.getCurrentTrack());
    }

    @Override
    protected void onStop() {
        Logger.debugStack();
        // Undoes onStart's registrations. The active list is cleared too, as
        // onActivePlaylistChanged may have attached this listener to it. favoritePlaylist is
        // fetched again on the next start.
        LibraryManager.getActive().removeListener(this);
        currentPlaylist.removeListener(this);
        favoritePlaylist = null;

        LibraryManager.unregisterListener(this);
        playlistManager.removeListener(playlistListener);

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.debugStack(outState);
        // Stored under the key that onCreateOptionsMenu reads back from startBundle.
        outState.putString("playListName", currentPlaylist.getName());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        Intent intent = pendingIntent;

        // On the redirect path playback was never created, so only the pending intent is started.
        if (intent != null) {
            startActivity(intent);
            super.onDestroy();
        } else {
            playback.release();
            StreamRegistry.removeListener(this);
            super.onDestroy();
        }
    }

    @Override
    protected void onRestart() {
        Logger.debugStack();
        super.onRestart();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Logger.debugStack("initMenu=%b", menuNeedsInit);
        final LibraryManager playlist = currentPlaylist;

        // Update menu icons
        for (int id : playlistMenuIds) {
            MenuItem item = menu.findItem(id);
            final boolean wasEnabled = item.isEnabled();
            boolean enable = true;

            if (id == Ids.rename) {
                enable = !playlist.hasFlag(16);
            } else if (id == Ids.delete) {
                enable = !playlist.hasFlag(8);
            } else if (id == Ids.resetShuffle || id == Ids.reorder) {
                enable = playlist.size() > 1;
            } else if (id == Ids.broadcast) {
                enable = !(!AppGlobals.isDemo && DataStore.isOnline());
            } else if (id == Ids.copy) {
                enable = !(playlist.hasFlag(128) || playlist.isEmpty());
            } else if (playlist.isEmpty() && id == Ids.export) {
                enable = false;
            }
            // Titles are rebuilt as colored icon spans only on the first pass after inflation, or
            // when an item's enabled state changes.
            if (menuNeedsInit || enable != wasEnabled) {
                final MenuEntry entry = menuEntries.get(id);
                final Integer color = enable ? activeColor : inactiveColor;

                item.setTitle(UiUtils.createIconSpan(this, entry.iconId, entry.title, color));
                item.setEnabled(enable);
            }
        }
        menuNeedsInit = false;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Logger.debugStack("item=%s id=%d", item, item.getItemId());
        int id = item.getItemId();

        switch (id) {
            case Ids.reorder:
                // The Database reorders the list, then the whole map is rebuilt and every row
                // redrawn.
                playlistManager.reorder(currentPlaylist);
                adapter.rebuildRows();
                adapter.notifyDataSetChanged();
                return true;

            case Ids.repeat:
                setRepeatMode(!LibraryManager.isRepeat());
                return true;

            case Ids.shuffle:
                setShuffleMode(!LibraryManager.isShuffle());
                return true;

            case Ids.downloads:  // Downloads
                if (!AppGlobals.isTrial && StreamRegistry.isAvailable()) {
                    startActivity(new Intent(this, DownloadsActivity.class));
                }
                return true;

            case Ids.broadcast:  // Broadcast
                StreamRegistry.sendPlaylist(false, currentPlaylist);
                return true;

            case Ids.help:  // Help
                UiUtils.showDialog(this, StringRes2.helpTitle,
                        HtmlText.fromHtml(AppGlobals.getString(StringRes2.helpText)), 0, null);
                return true;

            case Ids.trainer:  // Add a trainer playlist
                showTrainerChooser();
                return true;

            // Rename, copy and add open edit mode with a preset name and tag the field with the
            // action; onEditorAction reads that tag to choose the Database call.
            case Ids.rename:  // Rename
                nameEditText.setText(currentPlaylist.getName());
                nameEditText.setTag("rename");
                setEditMode(0);
                return true;

            case Ids.copy:  // Copy
                String name = currentPlaylist.getName() + " " +
                        AppGlobals.getString(StringRes2.copySuffix);

                nameEditText.setText(name);
                nameEditText.setTag("copy");
                setEditMode(0);
                return true;

            case Ids.add: // Create new
                nameEditText.setTag("add");
                nameEditText.setText(AppGlobals.getString(StringRes2.newPlaylist));
                setEditMode(0);
                return true;

            case Ids.export:  // Export
                DataStore.exportPlaylist(this, currentPlaylist);
                return true;

            case Ids.delete:  // Delete
                // An empty list is deleted at once; otherwise onDeleteConfirmed acts on the
                // positive answer.
                if (currentPlaylist.isEmpty()) {
                    playlistManager.delete(currentPlaylist);
                    loadPlaylist(LibraryUtils.playlistNameAfterDelete());
                } else {
                    UiUtils.showDialogRes2Buttons(this, 0, StringRes2.deleteConfirm,
                            0, 0,
                            (DialogInterface dialogInterface, int button) ->
                            onDeleteConfirmed(dialogInterface, button)
                    );
                }
                return true;

            case Ids.resetShuffle:  // Reset shuffle
                // The order is reset, then shuffle is switched on, which also tints the shuffle
                // icon.
                currentPlaylist.resetOrder(null);
                setShuffleMode(true);
                return true;
        }
        if (!currentPlaylist.isEmpty()) {
            LibraryManager.persist(currentPlaylist);
        }
        setResult(Activity.RESULT_CANCELED);
        saveState();

        NavUtils.navigateUpFromSameTask(this);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPlaybackProgress(StreamRegistry.PlaybackProgress progress) {
        int index = 8;

        // This maps progress onto the 9 level icons (0 to 8). Example: a count of 3 with a total
        // of 8 gives icon 3. An empty total, or a finished count once the downloads stopped, hides
        // the item (-1).
        if (progress.total > 0) {
            if (progress.count != progress.total) {
                // Rounded, so count 1 of 3 gives round(2.67) = 3, and a count just short of the
                // total can still reach 8: 15 of 16 gives round(7.5) = 8.
                index = Math.round((float) (progress.count * 8) / progress.total);
            } else if (!progress.running) {
                index = -1;
            }
        } else {
            index = -1;
        }
        // Only a change of index schedules the menu update, which runs through
        // UiUtils.runOnMainThread.
        if (index != levelIndex) {
            levelIndex = index;
            UiUtils.runOnMainThread(this::updateLevelMenuItem);
        }
    }

    /**
     * For lists with a playlistNameId, adds a clone of the track tagged with that id to the
     * Database and to the list at index. Its key goes to the next free adapter position. Without
     * the id nothing happens. Callers pass the index right after the track they just added.
     */
    private void insertTrack(VerseRef vrl, int index) {
        if (playlistNameId >= 0) {
            vrl = vrl.clone();
            vrl.setPlaylistId(playlistNameId);
            playlistManager.addTrack(currentPlaylist, vrl);
            int position = adapter.rows.size();
            adapter.rows.append(position,
                    currentPlaylist.insertKey(vrl, index, false));
            adapter.notifyItemInserted(position);
        }
    }

    /**
     * Redraws the rows that lost and gained the marker. When the old marker was a child, its group
     * row is redrawn too, since non-child rows compare with the parent marker. rowForKey maps a
     * hidden child to its group, so a closed group still updates. The list scrolls to the new row
     * unless it is the last position.
     */
    private void onMarkerMoved(int oldVal, int newVal) {
        Logger.debugStack(
                "Marker moved from %s to %s",
                LibraryManager.describeKey(oldVal),
                LibraryManager.describeKey(newVal));

        // Events can arrive after the screen has stopped being active; the adapter is then left
        // alone.
        if (!isActive()) {
            return;
        }
        final int oldIndex = adapter.rowForKey(oldVal);

        if (oldIndex >= 0) {
            adapter.notifyItemChanged(oldIndex);

            if (LibraryManager.isChildKey(oldVal)) {
                int parentIndex = adapter.rowForKey(
                        oldVal & ~0xffff);  // the group row: the child key less its low half

                if (parentIndex >= 0) {
                    adapter.notifyItemChanged(parentIndex);
                }
            }
        }
        final int newIndex = adapter.rowForKey(newVal);

        if (newIndex >= 0) {
            adapter.notifyItemChanged(newIndex);

            if (newIndex + 1 < adapter.getItemCount()) {
                layoutManager.scrollToPosition(adapter.rowForKey(newVal));
            }
        }
    }

    @Override
    public void activePlaylistChanged(@Nullable LibraryManager oldPlaylist, @NonNull LibraryManager newPlaylist) {
        // runOnUiThread runs the handler directly when already on the main thread and posts it
        // there from any other thread.
        runOnUiThread(() -> onActivePlaylistChanged(oldPlaylist, newPlaylist));
    }

    /**
     * Moves this listener from the old active list to the new one and points the playlist spinner
     * at the new list's name.
     */
    private void onActivePlaylistChanged(@Nullable LibraryManager oldPlaylist, @NonNull LibraryManager newPlaylist) {
        if (!isActive()) {
            return;
        }
        Logger.debugStack("Active playlist changed from %s to %s", oldPlaylist, newPlaylist);

        if (oldPlaylist != null) {
            oldPlaylist.removeListener(this);
        }
        newPlaylist.addListener(this);

        playlistSpinner.setSelection(
                toSpinnerIndex(playlistManager.getNames().indexOf(newPlaylist.getName())));
}

    @Override
    public void onBookShown(String bookName) {
        // Highlight the book in the side spinner
        if (sideSpinner != null && bookNames != null) {
            sideSpinner.setSelection(bookNames.indexOf(bookName));
        }
    }

    @Override
    public void markerChanged(LibraryManager playlist, int oldVal, int newVal) {
        runOnUiThread(() -> onMarkerMoved(oldVal, newVal));
    }

    @Override
    @Nullable
    public String getCurrentPlaylistId() {
        // Database id of the shown playlist as text, or null when the Database has no id for it or
        // the fields are not set yet.
        String id = null;

        if (currentPlaylist != null && playlistManager != null) {
            Integer playlistId = playlistManager.getId(currentPlaylist.getName());
            if (playlistId != null) {
                id = String.valueOf(playlistId);
            }
        }
        return id;
    }

    @Override
    @Nullable
    public PlaybackController getPlaybackController() {
        // This screen gives callers no controller through this interface.
        return null;
    }


    /**
     * Adapter over rows, a map from adapter position to row key built by rebuildRows. Keys up to
     * 65535 are plain rows. Larger keys are groups when their low 16 bits are zero, and children
     * shown under an open group otherwise. readOnly and flag 32 choose among the view types, and
     * editable lists end with a padding row that has no key.
     */
    private class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemViewHolder> {
        private SparseIntArray rows;
        private final LayoutInflater inflater;

        PlaylistAdapter() {
            this.inflater = LayoutInflater.from(PlayListsActivity.this);
            rebuildRows();
        }
        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Logger.debugStack("viewType=%d %s", viewType, itemTypeNames[viewType]);
            // viewType indexes both parallel arrays, so it must stay within 0 to 6.
            View view = inflater.inflate(
                    itemLayoutIds[viewType], parent, false);
            return new ItemViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, final int position) {
            final int val = rows.get(position);
            Logger.debugStack(
                    "%s vh=%s pos=%d mVal=%s marker=%s",
                    currentPlaylist, holder, position,
                    LibraryManager.describeKey(val),
                    LibraryManager.describeKey(currentPlaylist.getMarker()));

            if (holder.viewType == 6) {  // Empty
                return;
            }
            final LibraryManager.Row row = currentPlaylist.getRow(val);
            final VerseRef vrl = row.getTrack();
            // Tags each child view with this holder for the click listeners, and disables rows
            // with flag 1, which also get the invalid-track title below.
            holder.setRowEnabled(!row.hasFlag(1));

            // Example: key 0x20000 is a group, 0x20003 a child and 7 a plain row.
            final boolean hasParent = val > 65535;
            final boolean isGroup = hasParent && (val & 0xffff) == 0;
            final boolean isChild = hasParent && !isGroup;

            holder.selectCheckBox.setVisibility(isChild ? View.INVISIBLE : View.VISIBLE);
            // Checked means flag 2 is clear; selectClickListener toggles that flag.
            holder.selectCheckBox.setChecked(!row.hasFlag(2));

            if (isGroup) {
                holder.moreButton.setVisibility(View.GONE);

                if (holder.expandCheckBox != null) {
                    holder.expandCheckBox.setVisibility(View.VISIBLE);
                    holder.expandCheckBox.setChecked(row.hasFlag(4));
                }
            } else {
                holder.moreButton.setVisibility(View.INVISIBLE);

                if (holder.expandCheckBox != null) {
                    holder.expandCheckBox.setVisibility(View.GONE);
                }
                if (vrl.getPlaylistId() >= 0) {
                    holder.moreButton.setVisibility(View.INVISIBLE);
                }
            }
            // Children read their own track by key; other rows use the row's track.
            VerseRef track = isChild ? currentPlaylist.getTrack(val) : vrl;

            if (track == null) {
                DialogHelper.reportFailure(30, StringRes2.internalError);
                return;
            }
            final String title =
                    row.hasFlag(1) ? null :
                            BookRepository.getTitle(
                                    track, false);
            holder.titleView.setText(title == null ? AppGlobals.getString(StringRes2.invalidTrack) : title);

            if (defaultTextSize == 0) {
                defaultTextSize = holder.titleView.getTextSize();
            }
            // Children compare with the marker itself, while groups and plain rows compare with
            // getParentMarker.
            final int markerVal =
                    isChild ? currentPlaylist.getMarker() : currentPlaylist.getParentMarker();
            boolean isMarker = val == markerVal;

            // Make marked item standing out from the rest
            if (isMarker) {
                holder.titleView.setTypeface(null, Typeface.BOLD_ITALIC);
                holder.titleView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX, defaultTextSize * PlayListsActivity.this.textSizeScale);
                holder.titleView.setTextScaleX(PlayListsActivity.this.textScaleX);
                holder.titleView.setTextColor(PlayListsActivity.this.playingColor);
                boolean isMarkerPlaying = false;

                if (isGroup) {
                    // Check if marked book has anything playing
                    VerseRef playing = StreamService.getPlaying();
                    isMarkerPlaying =
                            playing != null && playing.getBookId() == vrl.getBookId();
                } else {
                    // The more button shows on a marked whole-book row only when there is no side
                    // panel; pickTrackListener then hands the track back to the caller.
                    isMarkerPlaying = playback.getCurrentId() == track.hashCode();
                    holder.moreButton.setVisibility(
                            sideContainer == null && vrl.isWholeBook() ?
                                    View.VISIBLE : View.INVISIBLE);
                }
                // The box is checked only while the player is in the PLAYING state for this track
                // or, for a group, for its book.
                holder.playCheckBox.setChecked(isMarkerPlaying && playback.getState() == StreamService.PLAYING);
                holder.playCheckBox.setVisibility(View.VISIBLE);

            } else {
                holder.titleView.setTypeface(null, Typeface.NORMAL);
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
                holder.titleView.setTextScaleX(1.0f);
                holder.titleView.setTextColor(normalColor);
                holder.playCheckBox.setVisibility(View.INVISIBLE);

                if (!isGroup) {
                    holder.moreButton.setVisibility(View.INVISIBLE);
                }
            }
            // Favorites are looked up by the track's string form.
            boolean isInFavorites =
                    favoritePlaylist.contains(track.toString());
            // Show favorite controls selectively
            boolean showFavorite =
                    currentPlaylist != favoritePlaylist && (isInFavorites || isMarker);

            // For rows with flag 8, the favorite toggle only shows when the track index equals
            // AppGlobals.favoriteTrackId.
            if (showFavorite && row.hasFlag(8)) {
                showFavorite = row.getTrack().getPlaylistId() == AppGlobals.favoriteTrackId;
            }
            Logger.debugStack("onMarker=%b favorite=%b visible=%b",
                    isMarker, isInFavorites, showFavorite);

            if (showFavorite) {
                UiUtils.tintDrawable(
                        holder.favoriteCheckBox.getBackground(),
                        isMarker ? activeColor : inactiveColor);
                holder.favoriteCheckBox.setVisibility(View.VISIBLE);
                holder.favoriteCheckBox.setChecked(isInFavorites);
            } else {
                holder.favoriteCheckBox.setVisibility(View.INVISIBLE);
            }

            if (holder.subtitleView != null) {
                // The subtitle is hidden for children, for whole chapters and while the text check
                // box is INVISIBLE. Otherwise the reference is formatted as HTML in the marker or
                // normal subtitle color.
                if (isChild || vrl.isWholeChapter() ||
                        flagCheckBox.getVisibility() == View.INVISIBLE) {
                    holder.subtitleView.setVisibility(View.GONE);
                } else {
                    String format = isMarker ?
                            selectedSubtitleColor : subtitleColor;

                    holder.subtitleView.setText(
                            HtmlText.fromHtml(HtmlText.format(vrl, true, format)));
                }
            }
        }

        /**
         * Builds the map from the list: each row's key goes at the next position, followed by its
         * child keys when flag 4 marks it open. Example: rows A, B (open, two children) and C give
         * 0 A, 1 B, 2 and 3 B's children, and 4 C. Positions only grow, so append stays in order.
         * Callers notify the adapter themselves.
         */
        void rebuildRows() {
            final int rowCount = currentPlaylist.size();
            rows = new SparseIntArray(rowCount);
            int index = 0;

            for (int i = 0; i < rowCount; i++, index++) {
                rows.append(index,
                        // Group entry sits on top of child elements
                        currentPlaylist.keyAt(i, false));

                if (currentPlaylist.getRow(i).hasFlag(4)) {
                    for (int val : currentPlaylist.childKeys(i)) {
                        rows.append(++index, val);
                    }
                }
            }
        }

        /**
         * Finds the position that shows a key by a linear scan of the values. A child key that is
         * not shown falls back to its group key (low half cleared), and a miss returns a negative
         * value.
         */
        private int rowForKey(int val) {
            int index = rows.indexOfValue(val);
            if (index < 0 && val > 65536) {
                index = rows.indexOfValue(val & ~0xffff);
            }
            return index >= 0 ? rows.keyAt(index) : index;
        }

        @Override
        public int getItemCount() {
            int count = rows != null ? rows.size() : 0;
            // Editable lists end with a padding row
            return readOnly ? count : count + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Blank row at the bottom of RW list
            if (position >= rows.size()) {
                return 6;
            }
            int val = rows.get(position);

            if (val > 65535) {
                if ((val & 0xffff) != 0) {
                    return readOnly ? 1 : 4;  // Child row
                }
            } else if (currentPlaylist.hasFlag(32) && currentPlaylist.rowAt(val).isText()) {
                return readOnly ? 2 : 5;  // Text row
            }
            return readOnly ? 0 : 3;
        }

        /**
         * Holds a row's views for one type; the padding type 6 looks up none. The listeners are
         * shared activity fields that find the row through the tag set in setRowEnabled.
         */
        private class ItemViewHolder extends RecyclerView.ViewHolder {
            final int viewType;

            AppCompatCheckBox selectCheckBox;
            AppCompatTextView titleView;
            AppCompatCheckBox playCheckBox;
            AppCompatTextView subtitleView;
            AppCompatImageButton moreButton;

            View rowView;
            AppCompatCheckBox favoriteCheckBox;
            AppCompatCheckBox expandCheckBox;

            ItemViewHolder(View view, int viewType) {
                super(view);
                this.viewType = viewType;

                if (viewType == 6) {  // Empty
                    return;
                }
                selectCheckBox = view.findViewById(Ids.rowSelect);
                selectCheckBox.setOnClickListener(PlayListsActivity.this.selectClickListener);

                titleView = view.findViewById(Ids.rowTitle);
                titleView.setOnClickListener(PlayListsActivity.this.markerClickListener);

                rowView = view.findViewById(Ids.row);
                rowView.setOnClickListener(PlayListsActivity.this.markerClickListener);
                favoriteCheckBox = view.findViewById(Ids.rowFavorite);
                favoriteCheckBox.setOnClickListener(PlayListsActivity.this.favoriteClickListener);

                playCheckBox = view.findViewById(Ids.rowPlay);
                playCheckBox.setOnClickListener(PlayListsActivity.this.playClickListener);

                moreButton = view.findViewById(Ids.rowMore);
                moreButton.setOnClickListener(PlayListsActivity.this.pickTrackListener);

                subtitleView = view.findViewById(Ids.rowSubtitle);

                if (subtitleView != null) {
                    // The subtitle size is scaled by fontScale once, when the holder is made: a 28
                    // px subtitle at scale 1.3 becomes 36.4 px. Holders made before a font change
                    // keep the old size.
                    subtitleView.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            subtitleView.getTextSize() * fontScale);
                    subtitleView.setOnClickListener(PlayListsActivity.this.subtitleClickListener);
                }
                expandCheckBox = view.findViewById(Ids.rowExpand);

                if (expandCheckBox != null) {
                    expandCheckBox.setOnClickListener(
                            PlayListsActivity.this.expandClickListener);
                }
            }

            /**
             * Views that a layout lacks, such as the subtitle or the expand box, stay null and are
             * skipped.
             */
            void setRowEnabled(boolean enabled) {
                final View[] views = {
                        selectCheckBox,
                        titleView,
                        favoriteCheckBox,
                        playCheckBox,
                        moreButton,
                        rowView,
                        expandCheckBox,
                        subtitleView
                };
                for (View view : views) {

                    if (view != null) {
                        view.setTag(this);
                        view.setEnabled(enabled);
                    }
                }
            }
        }
    }


    /**
     * Icon resource and inflated title of one menu item, kept so onPrepareOptionsMenu can recolor
     * the title.
     */
    private static class MenuEntry {
        final int iconId;
        final String title;

        private MenuEntry(int iconId, String title) {
            this.iconId = iconId;
            this.title = title;
        }
    }

    /**
     * Inverse of toSpinnerIndex: position 0 is name 1, the entry shown with the favorite icon, and
     * position n is name n + 2, so 3 gives 5.
     */
    private static int toPlaylistIndex(int spinnerIndex) {
        return (spinnerIndex == 0) ? 1 : spinnerIndex + 2;
    }

    /**
     * Toggles flag 2 of the tapped row. When toggleFlag returns false, the list's whole selection
     * is reset, so every row is redrawn.
     */
    private final View.OnClickListener selectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = getItemIndexForView(view);
            LibraryManager.Row row = currentPlaylist.getRow(index);

            boolean okToDeselect = row.toggleFlag(2);

            if (!okToDeselect) {
                currentPlaylist.resetSelection();
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Marks the tapped row and shows its track. With a side panel, the player stops unless the
     * tapped track is the one playing, and a row without a track reports an internal error
     * instead.
     */
    private final View.OnClickListener markerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int rowIndex = getRowPositionForView(view);

            Logger.debugStack("pos=%d", rowIndex);

            if (sideContainer != null) {
                VerseRef vrl = currentPlaylist.getTrack(toListIndex(rowIndex));

                // Ignore clicks on invalid rows
                if (vrl == null) {
                    DialogHelper.reportFailure(33, StringRes2.internalError);
                    return;
                }
                if (!isCurrentlyPlaying(vrl)) {
                    playback.stop();
                }
            }
            setMarker(rowIndex);
            showTrackDetails(currentPlaylist.getCurrentTrack());
        }
    };

    /**
     * Adds or removes the row's track name in favorites and redraws that row.
     */
    private final View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int rowIndex = getRowPositionForView(view);
            int index = toListIndex(rowIndex);
            String name = currentPlaylist.getTrackName(index);

            if (favoritePlaylist.contains(name)) {
                playlistManager.removeName(favoritePlaylist, name);
            } else {
                playlistManager.addName(favoritePlaylist, name);
            }
            adapter.notifyItemChanged(rowIndex);
        }
    };

    /**
     * A subtitle tap marks the row and, with manual play on or in a flag-128 list, plays it too.
     */
    private final View.OnClickListener subtitleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            markerClickListener.onClick(view);

            if (manualPlay || currentPlaylist.hasFlag(128)) {
                    playClickListener.onClick(view);
            }
        }
    };

    /**
     * The play box toggles. On the playing track it resumes when paused and stops otherwise; any
     * other track starts as a single, non-continuous playable item.
     */
    private final View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = getItemIndexForView(view);
            VerseRef vrl = currentPlaylist.getTrack(index);

            if (vrl == null) {
                DialogHelper.reportFailure(31, StringRes2.internalError);
                return;
            }
            LibraryManager.persist(currentPlaylist);

            if (isCurrentlyPlaying(vrl)) {
                if (playback.getState() == StreamService.PAUSED) {
                    playback.resume();
                } else {
                    playback.stop();
                }
            } else {
                playback.play(vrl.setContinuous(false).asPlayable(false), false, 100);
            }
        }
    };

    /**
     * Persists the list, returns the row's track to the calling activity as RESULT_OK with VRL,
     * continuous false and manPlay true, saves state and closes this screen.
     */
    private final View.OnClickListener pickTrackListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        int index = getItemIndexForView(view);
        LibraryManager.persist(currentPlaylist);
        Bundle bundle = new Bundle();
        bundle.putParcelable("VRL", currentPlaylist.getTrack(index));
        bundle.putBoolean("continuous", false);
        bundle.putBoolean("manPlay", true);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        saveState();
        finish();
        }
    };

    private final View.OnClickListener expandClickListener =
                    (View view) -> onExpandClicked(view);

    /**
     * Opens or closes the group of the tapped expand box, found by its adapter position.
     */
    private void onExpandClicked(View view) {
        int index = getRowPositionForView(view);
        toggleExpanded(index);
    }

}  // PlayListsActivity

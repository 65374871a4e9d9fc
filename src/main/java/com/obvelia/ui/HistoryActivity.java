/*
 * Lists the listening history from LibraryManager.getHistory() in a RecyclerView, with group rows
 * that expand into child rows. The adapter's positions array maps each adapter position to a
 * marker key and is rebuilt whenever expansion changes; click listeners read the holder back from
 * the view tag to find that key. Selecting a row moves the history marker, rebinds the list and
 * shows the item's text in a PlaylistTextFragment when the layout has a text container, while the
 * play box starts, pauses or resumes a PlaybackController. onStart builds a fresh adapter and
 * listens for marker changes, onResume attaches the player and turns off follow-playback, and
 * onPause restores it.
 */
package com.obvelia.ui;

import app.core.AppGlobals;
import app.core.BaseActivity;
import app.core.ColorIds;
import app.core.DimenIds;
import app.core.DrawableIds;
import app.core.LayoutRes2;
import app.core.LibraryManager;
import app.core.StringRes2;
import app.core.ThemeRes;
import app.core.books.BookRepository;
import app.core.data.Database;
import app.core.data.ProgressStore;
import app.util.Logger;
import app.util.VerseRef;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvelia.streamer.PlaybackController;
import com.obvelia.streamer.StreamService;
import com.obvelia.widgets.PlaylistItemDecoration;

public class HistoryActivity extends BaseActivity
        implements PlaylistTextFragment.TextFragmentListener, LibraryManager.PlaylistListener {

  
    /**
     * Shared by all instances; the colors are read in each onCreate, and baseTextSize is taken
     * from the first title view bound, before any scaling.
     */
    private static int selectedColor;     
    private static int normalColor;       
    private static float baseTextSize;    
    
    /**
     * Follow-playback state saved in onResume, when it is switched off, and restored in onPause.
     */
    private boolean savedFollowPlayback;              
    
    private RecyclerView recyclerView;            
    private LinearLayoutManager layoutManager;    
    private HistoryAdapter adapter;               
    private ProgressStore progressStore;                       
    
    /**
     * The history list, fetched in onStart; the marker keys used throughout refer to it.
     */
    private LibraryManager markerSet;                   
 
    /**
     * Scales for the selected title, from integer percentages: 20 gives 1.2.
     */
    private float selectedScale;                   
    private float selectedScaleX;                  
    private Intent streamIntent;                  
    /**
     * Null when the layout has no text pane; then no text is shown and row clicks do not pause the
     * player.
     */
    private View fragmentContainer;               
    private PlaybackController player;            
    private PlayerSnackController snackController;   
    private PlaylistTextFragment textFragment;    
    /**
     * Handles clicks on the icon, title or progress of a history item:
     * selects the item and shows its text.
     */
    private final View.OnClickListener markerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int marker = viewToMarker(v);
            if (fragmentContainer != null) {
                VerseRef vrl = markerSet.getTrack(marker);
                if (vrl == null) {
                    DialogHelper.reportFailure(33, StringRes2.itemNotFound);
                    return;
                }
                // With a text pane, choosing an item other than the one playing pauses playback
                // first.
                if (!isPlaying(vrl)) player.pause();
            }
            markerSet.setMarker(marker);
            // Every row is rebound because both the old and the new selected rows change their
            // look, and only the selected row shows the play box.
            adapter.notifyDataSetChanged();
            showFragment(markerSet.getCurrentTrack());
        }
    };


    /**
     * Toggles pause and resume when the row's item is the one playing; otherwise starts it in
     * continuous mode with its text hidden.
     */
    private final View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int marker = viewToMarker(v);
            VerseRef vrl = markerSet.getTrack(marker);
            if (vrl == null) {
                DialogHelper.reportFailure(24, StringRes2.itemNotFound);
                return;
            }
            if (isPlaying(vrl)) {
                if (player.getState() == StreamService.PAUSED) player.resume();
                else player.pause();
            } else {
                player.play(vrl.setContinuous(true).setShowText(false), false,
                        100);
            }
        }
    };

    private final View.OnClickListener expandClickListener = v -> onToggleClicked(v);





    private int adapterToMarker(int adapterPos) {
        return adapter.positions.get(adapterPos);
    }


    /**
     * Recovers the holder that bindTags stored in the view's tag and maps its current adapter
     * position to a marker key.
     */
    private  int viewToMarker(View v) {
        final HistoryActivity.HistoryViewHolder vh = (HistoryActivity.HistoryViewHolder) v.getTag();
        return adapter.positions.get(vh.getBindingAdapterPosition());
    }


    private int viewToAdapterPosition(View v) {
        final HistoryActivity.HistoryViewHolder vh = (HistoryActivity.HistoryViewHolder) v.getTag();
        return vh.getBindingAdapterPosition();
    }


    /**
     * For a range, a nonzero playing id in the same chapter counts as a match; otherwise the id
     * must equal the ref's hashCode.
     */
    private boolean isPlaying(VerseRef vrl) {
        int playingVal = player.getCurrentId();
        if (playingVal != 0 && vrl.isRange())
            return vrl.chapterKey()== new VerseRef(playingVal).chapterKey();
        return playingVal == vrl.hashCode();
    }



    private  void onMarkerChanged(int oldVal, int newVal) {
        Logger.trace("Marker changed from %s to %s", LibraryManager.describeKey(oldVal),
                LibraryManager.describeKey(newVal));
        if (!isActive()) return;
        int index = adapter.positions.indexOfValue(oldVal);
        if (index >= 0) {
            adapter.notifyItemChanged(index);
            // Values above 0xffff are child markers whose upper half holds the parent index plus
            // one; the parent row's marker is that upper half, e.g. 0x30005 maps to 0x30000.
            if (oldVal > 0xffff) {
                int parentMarker = oldVal & ~0xffff;
                index = adapter.positions.indexOfValue(parentMarker);
                if (index >= 0) adapter.notifyItemChanged(index);
            }
        }
        // The new row is rebound and the list scrolls to the row after it, when one exists.
        index = adapter.positions.indexOfValue(newVal);
        if (index >= 0) {
            adapter.notifyItemChanged(index);
            ++index;
            if (index < adapter.getItemCount()) recyclerView.scrollToPosition(index);
        }
    }
    


    private void onToggleClicked(View v) {
        int adapterPos = viewToAdapterPosition(v);
        toggleExpanded(adapterPos);
    }



    /**
     * Only rows with flag 16 can expand, and flag 4 holds the expanded state that rebuildItems
     * reads. The change is announced as a block of child rows inserted or removed right after the
     * row, then the position map is rebuilt to match.
     */
    private void toggleExpanded(int adapterPos) {
        int pos = adapterToMarker(adapterPos);
        LibraryManager.Row marker = markerSet.getRow(pos);
        if (!marker.hasFlag(16)) return;
        if (marker.hasFlag(4)) {
            marker.setFlag(4, false);
            adapter.notifyItemRangeRemoved(adapterPos + 1, marker.getChildCount());
        } else {
            marker.setFlag(4, true);
            adapter.notifyItemRangeInserted(adapterPos + 1, marker.getChildCount());
        }
        adapter.rebuildItems();
    }



    /**
     * Used after a fresh adapter is built: announces the children of each row already flagged
     * expanded and reports whether any were found, so onStart knows to scroll again later.
     */
    private boolean expandSaved(LibraryManager markerSet) {
        boolean expanded = false;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            int pos = adapter.positions.get(i);
            LibraryManager.Row marker = markerSet.getRow(pos);
            if (marker.hasFlag(4)) {
                adapter.notifyItemRangeInserted(i + 1, marker.getChildCount());
                adapter.rebuildItems();
                expanded = true;
            }
        }
        return expanded;
    }


    private void showFragment(VerseRef vrl) {
        Logger.trace("vrl=%s", vrl);
        if (vrl == null || fragmentContainer == null) return;
        // A missing book is reported; the method stops only when reportFailure returns true.
        if (BookRepository.findBook(vrl.getBookId()) == null)
            if (DialogHelper.reportFailure(37, StringRes2.bookNotAvailable)) return;
        // An existing fragment tagged "text" is reused; only when none exists is a new one added,
        // with a commit that tolerates already saved state.
        if (textFragment == null) {
            FragmentManager fm = getSupportFragmentManager();
            textFragment = (PlaylistTextFragment) fm.findFragmentByTag("text");
        }
        if (textFragment == null) {
            textFragment = PlaylistTextFragment.newInstance(vrl, 0, 2);
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().add(DrawableIds.historyTextContainer, textFragment,
                    "text").commitAllowingStateLoss();
        } else {
            textFragment.show(vrl, 0);
        }
    }


     /**
      * Called by the text fragment; plays the ref through this screen's player.
      */
     @Override
    public void onPlayRequested(VerseRef vrl) {
        Logger.trace("vrl=%s", vrl);
         player.play(vrl, true,
                 100);
    }



    @Override
    public void onRefShown(@Nullable VerseRef vrl) {
    }


    @Override
    public void onAttached(PlaylistTextFragment fragment) {
    }


    @Override
    public void onDetached(PlaylistTextFragment fragment) {
    }


    @Override
    public void onBackPressed() {
        dismissPopups();
        super.onBackPressed();
    }


    @Override
    public void markerChanged(LibraryManager playlist, int oldVal, int newVal) {
        // The update moves to the UI thread before it touches the adapter.
        runOnUiThread(()->onMarkerChanged(oldVal, newVal));
    }



    @Override
    public void onRefSelected(VerseRef vrl) {

    }


    @Override
    public void onLineText(String lineText) {
    }


    @Override
    @Nullable
     public PlaybackController getPlayer() {
         return null;
     }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        dismissPopups();
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.trace("savedInstanceState=%s",savedInstanceState);
        setWindowMode(3);
        setTheme(AppGlobals.darkTheme ? ThemeRes.historyDark: ThemeRes.historyLight);
        // Null drops saved state, so the list and the text fragment are set up from scratch each
        // time.
        super.onCreate(null);
        streamIntent = StreamService.redirectIntent(this);
        // A redirected screen stops here, before the player exists; onDestroy relies on that.
        if (streamIntent != null) return;
        setContentView(LayoutRes2.activityHistory);

        selectedColor = AppGlobals.getColor(ColorIds.historySelected);
        normalColor = AppGlobals.getColor(ColorIds.historyNormal);
        selectedScale = getResources().getInteger(DimenIds.selectedTextScale) /100f + 1f;
        selectedScaleX = getResources().getInteger(DimenIds.selectedTextScaleX) /100f + 1f;
        Toolbar toolbar = findViewById(DrawableIds.historyToolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        // container for the text fragment, may be absent
        fragmentContainer = findViewById(DrawableIds.historyTextContainer);

        // Wraps the snack controller so that a successful start also plays through this screen's
        // player, and so that building a request or showing a ref also shows the text.
        snackController = new PlayerSnackController(this, true) {
            @Override
            public boolean startPlayback(VerseRef vrl, boolean allowClicked) {
                boolean ok = super.startPlayback(vrl, allowClicked);
                if (ok && player != null) player.play(vrl, true,
                        0);
                return ok;
            }
            @Override
            public StreamService.PlaybackRequest createRequest(VerseRef vrl) {
                    showFragment(vrl);
                    return super.createRequest(vrl);
            }
            @Override public void showRef(VerseRef vrl) {
                showFragment(vrl);}
        };
        player = new PlaybackController(this, snackController);
        player.addListener(new PlaybackController.Listener() {
            @Override public void onStopped() {
            }


            @Override
            public void onStateChanged(int currentPos, int duration, int playbackState) {
                // Every state change rebinds all rows, so the play boxes follow the player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        progressStore = ProgressStore.getInstance();
        recyclerView = findViewById(DrawableIds.historyList);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new PlaylistItemDecoration(this));
    }


    @Override
    protected void onDestroy() {
        // The player exists only when there was no redirect, so only then is it released.
        if (streamIntent == null) {
            player.release();
            super.onDestroy();
            return;
        }
        startActivity(streamIntent);
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        Logger.trace();
        // Detaches the player and restores the follow-playback setting turned off in onResume.
        player.detach();
        LibraryManager.setFollowPlayback(savedFollowPlayback);
        super.onPause();
    }


    @Override
    protected void onRestart() {
        Logger.trace();
        super.onRestart();
    }


    @Override
    protected void onResume() {
        Logger.trace();
        super.onResume();
        // Follow-playback is saved and turned off while this screen is in front; onPause puts it
        // back.
        StreamService.setBackgroundMode(false);
        savedFollowPlayback = LibraryManager.isFollowPlayback();
        LibraryManager.setFollowPlayback(false);
        player.attach(null);
        refreshState();
    }


    /** Rebinds the rows: progress and the playing row may have changed while the screen was away. */
    private void refreshState() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.trace(outState);
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onStart() {
        Logger.trace();
        super.onStart();
        Database db = Database.getInstance();
        // Opening the history resets its count of new entries to zero.
        db.history().setNewCount(0);
        markerSet = LibraryManager.getHistory();
        markerSet.addListener(this);
        // A new adapter on every start rebuilds the position map from the current history.
        adapter = new HistoryActivity.HistoryAdapter();
        recyclerView.setAdapter(adapter);

        int current = markerSet.getMarker();
        // With a current marker of zero or above, its row is expanded if it is a group (flag 16),
        // saved expansions are announced, and the scroll to it is posted so it runs after the list
        // is laid out.
        if (current >= 0) {
            LibraryManager.Row marker =  markerSet.getRow(current);
            if (marker.hasFlag(16)) marker.setFlag(4, true);
            final boolean expanded = expandSaved(markerSet) ;
            AppGlobals.handler.post(new Runnable() {
                @Override
                public void run() {
                    layoutManager.scrollToPosition(adapter.indexOfMarker(current));
                    // Expanded rows shift positions once inserted, so the scroll is repeated on
                    // the first scroll event and the one-shot listener then removes itself.
                    if (expanded) {
                        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                                recyclerView.removeOnScrollListener(this);
                                layoutManager.scrollToPosition(adapter.indexOfMarker(current));
                            }
                        });
                    }
                }
            });
        }
        // Shows the text of the current track; nothing happens when there is no text pane or no
        // track.
        showFragment(markerSet.getCurrentTrack());
    }


    @Override
    protected void onStop() {
        Logger.trace();
        // Matches the addListener in onStart, since a listener is added on each start.
        markerSet.removeListener(this);
        super.onStop();
    }


    /**
     * Holds the views of one row: icon, title and progress select the row, the play box toggles
     * playback and the expand box toggles a group.
     */
    private class HistoryViewHolder extends  RecyclerView.ViewHolder {

        final ProgressBar progressView;
        final AppCompatImageView iconView;
        final AppCompatCheckBox expandCheckBox;
        final AppCompatCheckBox playCheckBox;
        final AppCompatTextView titleView;
        HistoryViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(DrawableIds.historyIcon);
            iconView.setOnClickListener(markerClickListener);
            titleView = itemView.findViewById(DrawableIds.historyTitle);
            titleView.setOnClickListener(markerClickListener);
            progressView = itemView.findViewById(DrawableIds.historyProgress);
            progressView.setOnClickListener(markerClickListener);
            playCheckBox = itemView.findViewById(DrawableIds.historyPlay);
            playCheckBox.setOnClickListener(playClickListener);
            expandCheckBox = itemView.findViewById(DrawableIds.historyExpand);
            expandCheckBox.setOnClickListener(expandClickListener);
        }

        /**
         * Called on every bind so each clickable view leads back to this holder and its current
         * position.
         */
        void bindTags() {
            iconView.setTag(this);
            titleView.setTag(this);
            progressView.setTag(this);
            playCheckBox.setTag(this);
            expandCheckBox.setTag(this);
        }
    }


    /**
     * positions lists marker keys in display order: each top-level row, followed by its children
     * when it is expanded.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<HistoryActivity.HistoryViewHolder> {
        private final LayoutInflater inflater;
        private SparseIntArray positions;

        HistoryAdapter() {
            inflater = LayoutInflater.from(HistoryActivity.this);
            rebuildItems();
        }



        /**
         * A child key missing from the map, as when its group is collapsed, falls back to its
         * group row: 0x30005 becomes 0x30000.
         */
        private int indexOfMarker(int marker) {
            int i = positions.indexOfValue(marker);
            if (i < 0 && marker >= 0x10000) {
                marker &= 0xffff0000;
                i = positions.indexOfValue(marker);
            }
            return i;
        }


        @Override
        public void onBindViewHolder(@NonNull HistoryActivity.HistoryViewHolder vh, int adapterPos) {
            int marker = positions.get(adapterPos);
            vh.bindTags();
            Logger.trace("vh=%s pos=%d mVal=%s marker=%s", vh,
                    adapterPos,LibraryManager.describeKey(marker),
                    LibraryManager.describeKey(markerSet.getMarker()));
            LibraryManager.Row entry = markerSet.getRow(marker);
            VerseRef vrl = entry.getTrack();
            // Marker layout: values above 0xffff belong to a group; a zero low half marks the
            // group's own row, and a nonzero low half marks a group child.
            boolean inGroup = marker > 0xffff;
            boolean isGroup =  inGroup && (marker & 0xffff) == 0;
            boolean isChild = inGroup && !isGroup;
            if (isGroup) {
                vh.expandCheckBox.setVisibility(View.VISIBLE);
                vh.expandCheckBox.setChecked(entry.hasFlag(4));
                vh.progressView.setMax(100);
            }
            else {
                vh.expandCheckBox.setVisibility(isChild ? View.GONE : View.INVISIBLE);
                // Other rows use a max of 95, so the done icon appears at 95 percent progress
                // or more.
                vh.progressView.setMax(95);
            }
            // Children get their ref from getTrack instead of the row's own track.
            if (isChild) vrl = markerSet.getTrack(marker);
            if (vrl == null) {
                DialogHelper.reportFailure(23, StringRes2.itemNotFound);
                return;
            }
            vh.titleView.setText(BookRepository.getTitle(vrl, true));
            // Saved progress is a fraction turned into whole percent: 0.96 gives 96, which shows
            // the done icon on an ordinary row with max 95 but not on a group with max 100.
            int savedPercent = (int) (progressStore.getProgress(vrl) * 100f);
            vh.progressView.setProgress(savedPercent);
            vh.iconView.setVisibility(savedPercent < vh.progressView.getMax()
                    ? View.INVISIBLE : View.VISIBLE);
            // Read once, from a title not yet scaled, since scaling is applied below.
            if (baseTextSize == 0f) baseTextSize = vh.titleView.getTextSize();

            // handle selecting the marker
            boolean check = marker == (isChild ? markerSet.getMarker() :
                    markerSet.getParentMarker());
            // Children are selected when they equal the current marker, other rows when they equal
            // the parent marker. A group's play box checks against the playing chapter, other rows
            // against the player's id; either way it is checked only while the state is PLAYING.
            if (check) {
                vh.titleView.setTypeface(null, Typeface.BOLD_ITALIC);
                vh.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * selectedScale);
                vh.titleView.setTextScaleX(selectedScaleX);
                vh.titleView.setTextColor(selectedColor);
                boolean checkPlay;
                if (isGroup) {
                    VerseRef playingRef = StreamService.getPlaying();
                    checkPlay = playingRef != null && playingRef.chapterKey() == vrl.chapterKey();
                } else {
                    checkPlay = player.getCurrentId() == vrl.hashCode();
                }
                vh.playCheckBox.setChecked(checkPlay && player.getState() == StreamService.PLAYING);
                vh.playCheckBox.setVisibility(View.VISIBLE);
            }
            else {
                vh.titleView.setTypeface(null, Typeface.NORMAL);
                vh.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
                vh.titleView.setTextScaleX(1f);
                vh.titleView.setTextColor(normalColor);
                vh.playCheckBox.setVisibility(View.INVISIBLE);
            }
        }


        @Override
        @NonNull
        public HistoryActivity.HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int resId) {
            Logger.trace("viewType= " + resId);
            // View type 0 inflates the top-level row layout, type 1 the child layout.
            resId = resId == 0 ? LayoutRes2.historyItem : LayoutRes2.historySubItem;
            return new HistoryActivity.HistoryViewHolder(inflater.inflate(resId, parent, false));
        }


        /**
         * Walks the history in order, giving each row the next index and, when flag 4 is set, its
         * children the indexes after it: three rows with the second expanded into two children
         * give indexes 0 to 4.
         */
        void rebuildItems() {
            int count = markerSet.size();
            positions = new SparseIntArray(count);
            int j = 0;
            for (int i = 0; i < count; i++) {
                int marker = markerSet.keyAt(i, false);
                positions.append(j++, marker);
                if (markerSet.getRow(i).hasFlag(4)) {
                    for (int childKey : markerSet.childKeys(i)) positions.append(j++, childKey);
                }
            }
        }


        @Override
        public int getItemCount() {
            return positions != null ? positions.size() : 0;
        }


        @Override
        public int getItemViewType(int position) {
            int marker = positions.get(position);
            // Type 1 marks a child key, above 0xffff with a nonzero low half: 0x20003 gives 1,
            // while 0x20000 and keys up to 0xffff give 0.
            return marker > 0xffff && (marker & 0xffff) != 0 ? 1 : 0;
        }
    }
}

/*
 * Lists the books, old testament before new when both exist, each as a row with a title, an
 * optional download button and a grid of chapter buttons. Tapping a chapter blocks its row and,
 * 333 ms later, passes the chapter's VerseRef to the host activity's Listener. Scroll positions
 * travel as "row|button" strings: currentPosition reads one from the views, scrollTo applies one,
 * and the static savedPosition and pendingScrollPosition carry them across view recreation.
 * Preference, service and stream listeners are attached in onStart and removed in onStop. Each of
 * them refreshes rows through updateItem on the main thread, and the adapter is rebuilt on every
 * onStart.
 */
package com.obvelia.ui;

import app.BaseFragment;
import app.core.AppGlobals;
import app.core.DrawableIds;
import app.core.LayoutRes2;
import app.core.StringRes2;
import app.core.books.BookDetail;
import app.core.books.BookRepository;
import app.util.DataStore;
import app.util.Logger;
import app.util.UiUtils;
import app.util.VerseRef;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvelia.streamer.ServiceHolder;
import com.obvelia.streamer.StreamRegistry;
import com.obvelia.streamer.StreamService;
import com.obvelia.widgets.BlockingLinearLayout;
import com.obvelia.widgets.ButtonGridRecycler;
import com.obvelia.widgets.RecyclerViewX;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the books with their chapters as button grids for selection.
 */
public class PlaybackFragment extends BaseFragment implements ButtonGridRecycler.ButtonClickListener {

	/**
	 * Receives the reference that the user selected.
	 */
	public interface Listener {
		/**
		 * Handles when a user has selected a {@link VerseRef}.
		 */
		void onTrackSelected(VerseRef ref);
	}

    private Listener listener;

    private RecyclerViewX recycler;

    private Parcelable savedLayoutState;

    private LinearLayoutManager layoutManager;

    private PlaylistAdapter adapter;

    /**
     * True only between onStart and onStop; clicks, delayed posts and listener callbacks that
     * arrive outside that window do nothing.
     */
    private volatile boolean started;

    /**
     * Static, so the position saved in onPause outlives this instance; currentPosition falls back
     * to it whenever the views cannot supply one.
     */
    private static String savedPosition;

    /**
     * Holds a position requested while there was no layout manager; the next onStart applies it
     * after layout.
     */
    private static String pendingScrollPosition;

    private static class ScrollListener extends RecyclerView.OnScrollListener {
        protected UiUtils.IntPair position;

        public ScrollListener setPosition(UiUtils.IntPair position) {
            this.position = position;
            return this;
        }
    }

    private final ScrollListener scrollListener = new ScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // Removed at once, so it acts only on the first scroll after scrollTo registered it.
            recycler.removeOnScrollListener(this);
            // Any exception while finding the views leaves the list where scrollToPosition left
            // it.
            try {
                ViewGroup itemView = (ViewGroup) recycler.getItemViewAt(position.first);
                if (itemView == null) {
                    return;
                }
                int y; // offset of the chapter button within the item view
                // The row layout is expected to hold its content in child 0, with the chapter grid
                // as that container's child 1.
                ViewGroup container = (ViewGroup) itemView.getChildAt(0);
                ButtonGridRecycler grid = (ButtonGridRecycler) container.getChildAt(1);
                y = (int) (container.getY() + grid.getY() + grid.getItemViewAt(position.second).getY());
                // Adds the container's, grid's and button's y offsets, then scrolls with the
                // negative sum so the chapter button sits at the top. Example: offsets 0, 48 and
                // 120 give y 168 and an offset of -168.
                layoutManager.scrollToPositionWithOffset(position.first, -y);
            }
            catch (Exception ignored) { }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        Logger.debugStack("hash=%d", hashCode());
        super.onAttach(context);

        if (context instanceof Listener) {
            this.listener = (Listener) context;
        }
        else {
            // The host must implement Listener; attaching to any other context fails immediately.
            throw new RuntimeException(context.toString() + " must implement " + Listener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        Logger.debugStack("hash=%d", hashCode());
        super.onDetach();
        listener = null;
    }

    static public PlaybackFragment newInstance() {
        PlaybackFragment fragment = new PlaybackFragment();
        Logger.debugStack("hash=%d", fragment.hashCode());
        return fragment;
    }

	final private ServiceHolder settings = ServiceHolder.getInstance();

	final private DataStore.Listener prefsListener = this::onPrefsChanged;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debugStack("%s hash=%d", savedInstanceState, hashCode());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debugStack("%s hash=%d", savedInstanceState, hashCode());
        return inflater.inflate(LayoutRes2.fragment_books, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Logger.debugStack("%s hash=%d", savedInstanceState, hashCode());
        super.onViewCreated(view, savedInstanceState);

        this.recycler = (RecyclerViewX) view;
        this.recycler.setHasFixedSize(true);
        this.recycler.setScrollLocked(true);
        // layoutManager is null outside the view's lifetime, which sends scrollTo down the pending
        // path.
        this.recycler.setLayoutManager(this.layoutManager = new LinearLayoutManager(getActivity()));
    }

    @Override
    public void onDestroyView() {
        Logger.debugStack("hash=%d", hashCode());
        this.adapter = null;
        this.layoutManager = null;
        this.recycler = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.debugStack("hash=%d", hashCode());
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Logger.debugStack("hash=%d", hashCode());
        super.onResume();
        updateItem(null);
    }

    @Override
    public void onPause() {
        Logger.debugStack("hash=%d", hashCode());
        // Saved here while the adapter is still set, so currentPosition can still read the views.
        savedPosition = currentPosition();
        super.onPause();
    }

    @Override
    public void onStart() {
        Logger.debugStack("hash=%d", hashCode());
        super.onStart();
        started = true;
        DataStore.addListener(prefsListener);
        ServiceHolder.getInstance().addListener(settingsListener);
        this.recycler.setAdapter(this.adapter = new PlaylistAdapter());
        StreamService.addListener(streamListener);
        if (pendingScrollPosition != null) {
            // Posted so the scroll runs after the recycler's first layout pass.
            recycler.post(this::applyPendingScroll);
        }
        if (savedLayoutState != null) {
            // The restored state takes effect now. A pending scroll posted above runs later and
            // therefore takes its place.
            layoutManager.onRestoreInstanceState(savedLayoutState);
            savedLayoutState = null;
        }
    }

    @Override
    public void onStop() {
        Logger.debugStack("hash=%d", hashCode());
        savedLayoutState = layoutManager.onSaveInstanceState();
        StreamService.removeListener(streamListener);
        // With adapter null, notifyItemChanged does nothing and currentPosition returns
        // savedPosition.
        recycler.setAdapter(adapter = null);
        DataStore.removeListener(prefsListener);
        ServiceHolder.getInstance().removeListener(settingsListener);
        started = false;
        super.onStop();
    }

	private void reloadIfStarted() {
		// Service and preference callbacks can still arrive after onStop; they are dropped here.
		if (!started) {
			return;
		}
		updateItem(null);
	}

	/**
	 * Handles a {@link ServiceHolder} setting change.
	 */
	final private ServiceHolder.Listener settingsListener = new ServiceHolder.Listener() {
		@Override
		public void onConnected(boolean wasRelaunched) {
			reloadAdapter();
		}

		@Override
		public void onDisconnected() {
			reloadAdapter();
		}
	};

	private void reloadAdapter() {
        // Chain: a service or preference change calls reloadAdapter, then reloadIfStarted, then
        // updateItem(null), then notifyItemChanged, each step on the main thread.
        UiUtils.runOnMainThread(this::reloadIfStarted);
	}

	/**
	 * Handles a {@link DataStore} preference change.
	 */
	private void onPrefsChanged(boolean passive) {
        // passive is ignored; every preference change refreshes all rows.
        UiUtils.runOnMainThread(this::reloadAdapter);
	}

    private final View.OnClickListener itemClickListener = this::onItemClicked;

    private void onItemClicked(View v) {
        if (!started) {
            return;
        }
        final String bookId = (String) v.getTag();
        // The tag is the book id set in onBindViewHolder. The button hides once downloadBook calls
        // back, and INVISIBLE keeps its space so the row does not shift.
        StreamRegistry.downloadBook(bookId, () -> v.setVisibility(View.INVISIBLE));
    }

    private void unblockAndSelect(ButtonGridRecycler grid, Button button) {
        // Runs 333 ms after the click, by which time the fragment may have stopped.
        if (!started) {
            return;
        }
        ((BlockingLinearLayout) grid.getParent()).setBlocking(false);
        // The button's tag is the chapter id given to the grid in onBindViewHolder; it becomes a
        // VerseRef marked as selected.
        listener.onTrackSelected(new VerseRef(button.getTag())
                .setSelected(true));
    }

    private void applyPendingScroll() {
        scrollTo(pendingScrollPosition);
        // Cleared after use so later starts do not scroll again.
        pendingScrollPosition = null;
    }

    private void updateItemDelayed(String bookId) {
        updateItem(bookId);
    }

    // a null bookId refreshes every item
    private void notifyItemChanged(String bookId) {
        if (this.adapter == null) {
            return;
        }
        // RecyclerView rejects adapter notifications while it computes a layout, so the update is
        // retried every 100 ms until the pass is over.
        if (this.recycler.isComputingLayout()) {
            // Retry once the current layout pass is over.
            AppGlobals.handler.postDelayed(() -> updateItemDelayed(bookId), 100);
        }
        else {
            if (bookId == null) {
                adapter.notifyDataSetChanged();
            }
            else {
                adapter.notifyItemChanged(adapter.ids.indexOf(bookId));
            }
        }
    }

    public void updateItem(@Nullable String bookId) {
        UiUtils.runOnMainThread(() -> notifyItemChanged(bookId));
    }

    private final StreamService.Listener streamListener = new StreamService.Listener() {
        @Override
        public void onVerseChanged(VerseRef ref) {
        }

        @Override
        public void onSourceChanged(boolean isLocal) {
        }

        @Override
        public void onItemChanged(String bookId) {
            updateItem(bookId);
        }

        @Override
        public void onStopped() {
        }
    };

    private class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemHolder> {
        private List<String> titles;
        private List<String> ids;

        PlaylistAdapter() {
            // The new testament is required. Without it, failure source 21 is reported and titles
            // stay null, so getItemCount gives 0.
            BookDetail testament = BookRepository.findBook("NT");
            if (testament == null) {
                DialogHelper.reportFailure(21, StringRes2.missing_book);
                return;
            }
            BookDetail oldTestament = BookRepository.findBook("OT");
            // When both testaments exist, old testament books come first, and ids stays aligned
            // with titles index for index.
            if (oldTestament != null) {
                titles = oldTestament.getNames();
                titles.addAll(testament.getNames());
                ids = oldTestament.getIds();
                ids.addAll(testament.getIds());
            } else {
                titles = testament.getNames();
                ids = testament.getIds();
            }
            // In developer mode each title is prefixed with its id minus the first character; for
            // example, id "X12" with title "Name" becomes "12-Name".
            if (AppGlobals.developerMode) {
                final int size = this.titles.size();
                List<String> numbered = new ArrayList<>(size);
                for (int i = 0; i < size; ++i) {
                    numbered.add(ids.get(i).substring(1) + '-' + titles.get(i));
                }
                this.titles = numbered;
            }
            // Item ids are the row positions (see getItemId), which stay fixed because the lists
            // do not change after construction.
            setHasStableIds(true);
        }

        @Override
        @NonNull
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            final String bookId = ids.get(position);
            // Each bind looks the book up again by id. A missing book reports source 22 and leaves
            // the row as it was last bound.
            final BookDetail book = BookRepository.findBook(bookId);
            if (book == null) {
                DialogHelper.reportFailure(22, StringRes2.missing_book);
                return;
            }
            holder.title.setText(titles.get(position));
            final List<String> chapters = book.getNames();
            final int countCh = chapters.size();
            // The column count never exceeds the chapter count: a 3-chapter book in a 6-column
            // grid uses 3 columns. spanCount is read right after inflation, so it is the layout's
            // own value and not a previous book's reduced one.
            holder.grid.getLayoutManager().setSpanCount(Math.min(countCh, holder.spanCount));
            holder.grid.setItems(
                    LayoutRes2.chapter_button,
                    chapters,
                    book.getIds(),
                    null);
            holder.grid.setButtonClickListener(PlaybackFragment.this);
            holder.button.setTag(bookId);
            if (!AppGlobals.showDownloadButtons || settings.isBusy() || book.isDownloaded()) {
                holder.button.setVisibility(View.GONE);
            }
            else {
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setOnClickListener(itemClickListener);
            }
        }

        @Override
        public int getItemCount() {
            return titles != null ? titles.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ItemHolder extends RecyclerView.ViewHolder { // one book with its chapter buttons
            final AppCompatTextView title;
            final AppCompatImageButton button;
            final ButtonGridRecycler grid; // grid of chapter buttons
            final int spanCount;

            ItemHolder(LayoutInflater inflater, ViewGroup parent) {
                super(inflater.inflate(LayoutRes2.book_item, parent, false));
                itemView.setTag(this);
                title = itemView.findViewById(DrawableIds.book_title);
                button = itemView.findViewById(DrawableIds.book_download);
                grid = itemView.findViewById(DrawableIds.chapter_grid);
                spanCount = grid.getLayoutManager().getSpanCount();
            }
        }
    }

    /**
     * Scrolls to the chapter of the given reference.
     */
    public void scrollToTrack(VerseRef ref) {
        Logger.debugStack(ref);
        if (ref == null) {
            return;
        }
        // Example: first book number 40 with a reference to book 42, chapter 3 gives "2|2".
        // Chapter 0 or below becomes button 0.
        int bookPosition = ref.getBook() - BookRepository.getFirstBookNumber();
        int chapterPosition = ref.getChapter() - 1;
        scrollTo(bookPosition + "|" + (chapterPosition >= 0 ? chapterPosition : 0));
    }

    @Override
    public String getState() {
        // The state is the same "row|button" string that restoreState passes back to scrollTo.
        return currentPosition();
    }

    @Override
    public void restoreState(String state) {
        scrollTo(state);
    }

    public void scrollTo(String position) {
        if (layoutManager != null) {
            // A string that IntPair.parse returns null for is ignored.
            UiUtils.IntPair scrollPosition = UiUtils.IntPair.parse(position, '|');
            if (scrollPosition == null) {
                return;
            }
            scrollListener.setPosition(scrollPosition);
            // If the target row is not laid out, the list first jumps to it, and the scroll
            // listener adjusts the offset once that scroll happens. A row that is already laid out
            // is adjusted at once.
            if (layoutManager.findViewByPosition(scrollPosition.first) == null) {
                layoutManager.scrollToPosition(scrollPosition.first);
                recycler.addOnScrollListener(scrollListener);
            }
            else {
                scrollListener.onScrolled(recycler, 0, 0);
            }
        }
        else {
            pendingScrollPosition = position;
        }
    }

    @Override
    public void onButtonClicked(Button button, ButtonGridRecycler grid) {
        ((BlockingLinearLayout) grid.getParent()).setBlocking(true);
        button.postDelayed(() -> unblockAndSelect(grid, button), 333);
    }

    public String currentPosition() {
        int listPosition;
        int buttonPosition;
        try {
            if (adapter == null) {
                // Without an adapter (after onStop or before onStart) the views cannot be read, so
                // the last saved position is returned, which may be null.
                return savedPosition;
            }
            listPosition = layoutManager.findFirstVisibleItemPosition();
            buttonPosition = ((ButtonGridRecycler) ((ViewGroup) ((ViewGroup) recycler.getItemViewAt(listPosition))
                    .getChildAt(0)).getChildAt(1))
                    .positionOfVisibleItem(recycler);
            // A negative result means none of that row's chapter buttons is visible, so the next
            // row is tried once.
            if (buttonPosition < 0) {
                listPosition++;
                buttonPosition = ((ButtonGridRecycler) ((ViewGroup) ((ViewGroup) recycler.getItemViewAt(listPosition))
                        .getChildAt(0)).getChildAt(1))
                        .positionOfVisibleItem(recycler);
                if (buttonPosition < 0) {
                    return savedPosition;
                }
            }
        }
        catch (Exception e) {
            // Any failure in the view lookup, such as a row that is not laid out, falls back to
            // savedPosition.
            return savedPosition;
        }
        return listPosition + "|" + buttonPosition;
    }
}

/*
 * Shows one or two scrollable rows of button grids, one per book group, and hands the picked
 * button to the host activity. RowAdapter builds the rows from BookRepository each time the
 * fragment starts. A click sets the row's parent layout to blocking, then after a short delay
 * passes the button's tag to the host as a VerseRef. Scroll position is kept as a "row|button"
 * string: currentPosition reads it from the visible views, onPause stores it in a static field,
 * and scrollToTag restores it. The restore waits in pendingTag when no layout manager exists yet,
 * and waits for a one-shot scroll listener when the row is not laid out.
 */
package com.obvelia.ui;

import app.BaseFragment;
import app.core.AppGlobals;
import app.core.DrawableIds;
import app.core.LayoutRes2;
import app.core.StringRes2;
import app.core.books.BookDetail;
import app.core.books.BookRepository;
import app.util.HtmlText;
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
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvelia.widgets.BlockingLinearLayout;
import com.obvelia.widgets.ButtonGridRecycler;
import com.obvelia.widgets.RecyclerViewX;

import java.util.ArrayList;
import java.util.List;

/**
 * Use the {@link ButtonGridFragment#newInstance} factory method to create an instance of this fragment.
 */
public class ButtonGridFragment extends BaseFragment implements ButtonGridRecycler.ButtonClickListener {

    /**
     * Implemented by the activity the fragment attaches to; onAttach rejects any other context.
     */
    public interface ButtonPickListener {
        void onButtonPicked(VerseRef chapterRef);
    }

    /**
     * Last "row|button" position recorded in onPause; static, so it outlives the view and any
     * single instance, and currentPosition falls back to it whenever the live views cannot give a
     * position.
     */
    private static String savedPosition;

    private RecyclerViewX buttonList;
    private RowAdapter adapter;
    /**
     * Layout-manager state captured in onStop and handed back in the next onStart, then cleared so
     * it is applied once.
     */
    private Parcelable savedLayoutState;
    private ButtonPickListener host;
    /**
     * True only between onStart and onStop; the delayed pick checks it so nothing reaches the host
     * once the fragment has stopped.
     */
    private volatile boolean active;

    private void pickButton(Button v, ButtonGridRecycler buttonHolder) {
        Logger.debugStack("tag='%s'", v.getTag());
        // The click happened 333 ms earlier, so the fragment may have stopped in between.
        if (!active) return;
        ((BlockingLinearLayout) buttonHolder.getParent()).setBlocking(false);
        host.onButtonPicked(new VerseRef(v.getTag()));
    }

    @Override
    public void onButtonClicked(final Button v, final ButtonGridRecycler buttonHolder) {
        ((BlockingLinearLayout) buttonHolder.getParent()).setBlocking(true);
        // Marks the parent as blocking right away, then delivers the pick 333 ms later through the
        // view's handler.
        v.postDelayed(() -> pickButton(v, buttonHolder), 333);
    }

    private class RowAdapter extends RecyclerView.Adapter<RowAdapter.RowViewHolder> {

        private String[] labels;
        private String[] keys;

        /**
         * NT is required: without it a failure is reported and keys stays null, so no rows are
         * shown. With OT present there are two rows in order OT then NT; otherwise only NT.
         */
        RowAdapter() {
            BookDetail nt = BookRepository.findBook("NT");
            if (nt == null) {
                DialogHelper.reportFailure(19, StringRes2.booksUnavailable);
                return;
            }
            BookDetail ot = BookRepository.findBook("OT");
            if (ot != null) {
                labels = new String[2];
                labels[0] = ot.getTitle(true);
                labels[1] = nt.getTitle(true);
                keys = new String[2];
                keys[0] = "OT";
                keys[1] = "NT";
            } else {
                labels = new String[1];
                labels[0] = nt.getTitle(true);
                keys = new String[1];
                keys[0] = "NT";
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ButtonGridFragment.RowAdapter.RowViewHolder holder, int position) {
            holder.titleView.setText(labels[position]);
            holder.itemView.setTag(labels[position]);

            // Looks the book up again by key on every bind; on a miss it reports and leaves the
            // grid unfilled.
            BookDetail detail = BookRepository.findBook(keys[position]);
            if (detail == null) {
                DialogHelper.reportFailure(20, StringRes2.booksUnavailable);
                return;
            }
            List<String> captions = detail.getNames();
            // With numbered captions each name is prefixed by its id minus the first character,
            // e.g. id "B12" and name "Acts" give "12-Acts"; ids must be at least as many as names.
            if (AppGlobals.numberedCaptions) {
                int n = captions.size();
                List<String> newCaptions = new ArrayList<>(n);
                List<String> ids = detail.getIds();
                for (int i = 0; i < n; i++)
                    newCaptions.add(ids.get(i).substring(1) + "-" + captions.get(i));
                captions = newCaptions;
            }
            List<CharSequence> captionsX=new ArrayList<>(captions.size());
            // Captions may hold HTML markup, so each is converted to styled text before display.
            for(String s:captions) captionsX.add(HtmlText.fromHtml(s));

            holder.buttonGrid.setTag(detail.getTitle(true));
            holder.buttonGrid.setItems(
                    LayoutRes2.gridButton, captionsX, detail.getIds(), null);
            holder.buttonGrid.setButtonClickListener(ButtonGridFragment.this);
        }

        @Override
        @NonNull
        public ButtonGridFragment.RowAdapter.RowViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int viewType) {
            return new RowViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public int getItemCount() {
            return (keys != null) ? keys.length : 0;
        }

        private class RowViewHolder extends RecyclerView.ViewHolder {

            private final AppCompatTextView titleView;
            private final ButtonGridRecycler buttonGrid;

            private RowViewHolder(LayoutInflater inflater, ViewGroup container) {
                super(inflater.inflate(LayoutRes2.buttonGridRow, container, false));

                itemView.setTag(this);

                titleView = itemView.findViewById(DrawableIds.rowTitle);
                buttonGrid = itemView.findViewById(DrawableIds.rowButtonGrid);
            }
        }
    }

    /**
     * Target position: first is the row, second the button within that row's grid.
     */
    private static class ScrollRestorer extends RecyclerView.OnScrollListener {
        protected UiUtils.IntPair position;

        public ScrollRestorer setTarget(UiUtils.IntPair position) {
            this.position = position;
            return this;
        }
    }

    private static String pendingTag;

    private LinearLayoutManager layoutManager;

    /**
     * One-shot listener: it removes itself on the first scroll callback, then aligns the target
     * button with the top of the list.
     */
    private final ScrollRestorer scrollRestorer = new ScrollRestorer() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            buttonList.removeOnScrollListener(this);
            // Any exception, such as a view not yet laid out or of another type, is swallowed and
            // the list stays where it is.
            try {
                ViewGroup groupHolder = (ViewGroup) buttonList.getItemViewAt(position.first);
                if (groupHolder == null) return;

                // The row's grid is the second child of its first child; the offset sums the
                // holder's y, the grid's y and the button's y, e.g. 0 + 40 + 120 gives -160,
                // placing the row 160 px above the top so the button sits at the top edge.
                ViewGroup holder = (ViewGroup) groupHolder.getChildAt(0);
                float y = holder.getY();
                ButtonGridRecycler btGrid = (ButtonGridRecycler) holder.getChildAt(1);
                y = y + btGrid.getY() + btGrid.getItemViewAt(position.second).getY();
                layoutManager.scrollToPositionWithOffset(position.first, -(int) y);
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Posted from onStart after the adapter is attached; clears the static tag so it applies once.
     */
    private void applyPendingScroll() {
        scrollToTag(pendingTag);
        pendingTag = null;
    }

    public static ButtonGridFragment newInstance() {
        ButtonGridFragment fragment = new ButtonGridFragment();
        Logger.debugStack("hash=%d", fragment.hashCode());
        return fragment;
    }

    /**
     * Returns "row|button" for the first visible row, e.g. "1|5". If that row's grid reports no
     * visible button, the next row is tried. If that fails too, or any view is missing or of
     * another type, savedPosition is returned.
     */
    public String currentPosition() {
        if (adapter == null) return savedPosition;
        int row;
        try {
            row = layoutManager.findFirstVisibleItemPosition();
            ViewGroup buttonHost = (ViewGroup) buttonList.getItemViewAt(row);
            int p = ((ButtonGridRecycler) ((ViewGroup) buttonHost.getChildAt(0)).getChildAt(1)).positionOfVisibleItem(buttonList);
            if (p < 0) {
                row++;
                p = ((ButtonGridRecycler) ((ViewGroup) ((ViewGroup) buttonList.getItemViewAt(row))
                        .getChildAt(0)).getChildAt(1))
                        .positionOfVisibleItem(buttonList);
                if (p < 0) return savedPosition;
            }
            return row + "|" + p;
        } catch (Exception ignored) {
            return savedPosition;
        }
    }

    @Override
    public String getState() { return currentPosition(); }

    @Override
    public void restoreState(String state) { scrollToTag(state); }

    /**
     * A tag that does not parse as "row|button" is ignored. Before onViewCreated there is no
     * layout manager, so the tag waits in pendingTag for onStart.
     */
    public void scrollToTag(String tag) {
        if (tag == null) return;
        if (layoutManager != null) {
            UiUtils.IntPair part = UiUtils.IntPair.parse(tag, '|');
            if (part == null) return;
            scrollRestorer.setTarget(part);
            // A row already laid out gets its offset applied now; otherwise the list scrolls to
            // the row first and the listener sets the exact offset once the scroll reports.
            if (layoutManager.findViewByPosition(part.first) != null)
                scrollRestorer.onScrolled(buttonList, 0, 0);
            else {
                layoutManager.scrollToPosition(part.first);
                buttonList.addOnScrollListener(scrollRestorer);
            }
        } else pendingTag = tag;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        Logger.debugStack();
        super.onAttach(context);
        // Any context that does not implement ButtonPickListener fails fast with a
        // RuntimeException.
        if (context instanceof ButtonPickListener) {
            host = (ButtonPickListener) context;
        } else {
            throw new RuntimeException(
                    context.toString()
                            + " must implement "
                            + ButtonPickListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debugStack();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.debugStack(savedInstanceState);
        return inflater.inflate(LayoutRes2.buttonGridFragment, container, false);
    }

    @Override
    public void onDestroy() {
        Logger.debugStack();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.debugStack("hash=%d", this.hashCode());
        // Drops view references so nothing holds the destroyed view; currentPosition then answers
        // from savedPosition.
        adapter = null;
        layoutManager = null;
        buttonList = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.debugStack();
        super.onDetach();
        host = null;
    }

    @Override
    public void onPause() {
        Logger.debugStack();
        // Captured here, before onStop drops the adapter, while the visible views can still be
        // read.
        savedPosition = currentPosition();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debugStack();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.debugStack();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Logger.debugStack();
        super.onStart();
        active = true;
        // A fresh adapter on every start re-reads the books; the layout state saved by onStop is
        // restored after it is attached.
        adapter = new RowAdapter();
        buttonList.setAdapter(adapter);
        // Posted so the scroll runs only after the new adapter has had a chance to lay out rows.
        if (pendingTag != null) buttonList.post(this::applyPendingScroll);
        if (savedLayoutState != null) {
            layoutManager.onRestoreInstanceState(savedLayoutState);
            savedLayoutState = null;
        }
    }

    @Override
    public void onStop() {
        Logger.debugStack();
        // Saved before the adapter is detached, so it reflects the rows that were showing.
        savedLayoutState = layoutManager.onSaveInstanceState();
        adapter = null;
        buttonList.setAdapter(null);
        active = false;
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Logger.debugStack(savedInstanceState);
        super.onViewCreated(view, savedInstanceState);

        // The inflated root is itself the RecyclerViewX; the layout manager made here is what lets
        // scrollToTag act at once instead of deferring.
        buttonList = (RecyclerViewX) view;
        buttonList.setHasFixedSize(true);
        buttonList.setScrollLocked(true);

        layoutManager = new LinearLayoutManager(getActivity());
        buttonList.setLayoutManager(layoutManager);
    }
}

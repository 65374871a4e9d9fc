package com.obvelia.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Gap between the items of a list or grid, in dp, with optional insets around the whole set.
 * In a grid the gaps and insets are shared so that every column keeps the same width.
 */
public class PlaylistItemDecoration extends RecyclerView.ItemDecoration {
  private static final int DEFAULT_SPACING_DP = 2;

  private final int spacing;
  private final Rect insets = new Rect();

  public PlaylistItemDecoration(Context context) {
    this(context, DEFAULT_SPACING_DP);
  }

  public PlaylistItemDecoration(Context context, int spacingDp) {
    // Rounded to whole pixels: the default 2 dp at density 2.625 gives 5 px.
    spacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density);
  }

  /** Sets the space, in pixels, kept between the items and each edge of the list. */
  public void setInsets(Rect edges) {
    // The edges are copied, so later changes to the caller's Rect do not move the items.
    insets.set(edges);
  }

  @Override
  public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
      @NonNull RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);
    // A view that has no adapter position, such as one being removed, keeps outRect as it was
    // passed.
    if (position == RecyclerView.NO_POSITION) {
      return;
    }
    RecyclerView.LayoutManager manager = parent.getLayoutManager();
    // Any other layout manager counts as one column: column is always 0 and row is the position.
    int spanCount = manager instanceof GridLayoutManager ? ((GridLayoutManager) manager).getSpanCount() : 1;
    int column = position % spanCount;
    int row = position / spanCount;
    // Rows come from the position alone, so every item is taken to fill one span.
    int lastRow = (state.getItemCount() - 1) / spanCount;

    // Every column gives up the same width: the edge insets and the gaps between columns, shared
    // out. With 3 columns, a 6 px gap and 9 px insets, the columns get (9,1), (5,5) and (1,9).
    int total = insets.left + insets.right + (spanCount - 1) * spacing;
    // Integer division can leave a column a pixel off when total does not divide by spanCount.
    outRect.left = insets.left + column * spacing - column * total / spanCount;
    outRect.right = (column + 1) * total / spanCount - insets.left - column * spacing;
    // Each row but the first gets the gap above it. Only the first row gets the top inset and only
    // the last gets the bottom one.
    outRect.top = row == 0 ? insets.top : spacing;
    outRect.bottom = row == lastRow ? insets.bottom : 0;
  }
}

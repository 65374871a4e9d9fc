package com.obvelia.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Gap between the items of a list or grid, in dp, with optional insets around the whole set.
 * In a grid the gap is shared so that every column keeps the same width.
 */
public class PlaylistItemDecoration extends RecyclerView.ItemDecoration {
  private static final int DEFAULT_SPACING_DP = 2;

  private final int spacing;
  private final Rect insets = new Rect();

  public PlaylistItemDecoration(Context context) {
    this(context, DEFAULT_SPACING_DP);
  }

  public PlaylistItemDecoration(Context context, int spacingDp) {
    spacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density);
  }

  /** Sets the space, in pixels, kept between the items and each edge of the list. */
  public void setInsets(Rect edges) {
    insets.set(edges);
  }

  @Override
  public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
      @NonNull RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);
    if (position == RecyclerView.NO_POSITION) {
      return;
    }
    RecyclerView.LayoutManager manager = parent.getLayoutManager();
    int spanCount = manager instanceof GridLayoutManager ? ((GridLayoutManager) manager).getSpanCount() : 1;
    int column = position % spanCount;
    int row = position / spanCount;
    int lastRow = (state.getItemCount() - 1) / spanCount;

    // With 3 columns and a 6 px gap, the columns get (0,4), (2,2) and (4,0): 4 px each.
    outRect.left = column * spacing / spanCount + (column == 0 ? insets.left : 0);
    outRect.right = spacing - (column + 1) * spacing / spanCount + (column == spanCount - 1 ? insets.right : 0);
    outRect.top = row == 0 ? insets.top : spacing;
    outRect.bottom = row == lastRow ? insets.bottom : 0;
  }
}

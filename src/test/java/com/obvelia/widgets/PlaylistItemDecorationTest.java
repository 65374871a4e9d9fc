/*
 * Robolectric test of PlaylistItemDecoration in a three-column grid of five 40 px cells. It
 * applies a 6 px gap and insets of 9 px left and right, 20 px on top and 30 px on the bottom. It
 * then checks each cell's left, top and width, and the bottom space below the last row.
 */
package com.obvelia.widgets;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistItemDecorationTest {
  /** An adapter of {@code count} blank cells 40 px high. */
  static RecyclerView.Adapter<RecyclerView.ViewHolder> cells(Context context, int count) {
    // Binding does nothing, so every cell is a plain View of the same height. RecyclerViewXTest
    // reuses this adapter.
    return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      @NonNull
      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View cell = new View(context);
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
        return new RecyclerView.ViewHolder(cell) { };
      }

      @Override
      public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) { }

      @Override
      public int getItemCount() {
        return count;
      }
    };
  }

  @Test
  public void gridColumnsShareGapsAndInsetsEqually() {
    Context context = RuntimeEnvironment.getApplication();
    RecyclerView grid = new RecyclerView(context);
    grid.setLayoutManager(new GridLayoutManager(context, 3));
    // The 6 here is the gap the expected positions below rely on.
    PlaylistItemDecoration decoration = new PlaylistItemDecoration(context, 6);
    // The Rect arguments are left, top, right and bottom: 9, 20, 9, 30.
    decoration.setInsets(new Rect(9, 20, 9, 30));
    grid.addItemDecoration(decoration);
    grid.setAdapter(cells(context, 5));
    grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
    grid.layout(0, 0, 300, 600);

    // 300 px less 2 insets of 9 and 2 gaps of 6: three cells of 90 px, 6 px apart; rows 6 px apart.
    int[][] expected = {{9, 20, 90}, {105, 20, 90}, {201, 20, 90}, {9, 66, 90}, {105, 66, 90}};
    // The lefts step by 90 + 6 px: 9, 105, 201. The second row starts at 20 + 40 + 6 = 66.
    for (int i = 0; i < 5; i++) {
      View cell = grid.getLayoutManager().findViewByPosition(i);
      assertEquals("left of " + i, expected[i][0], cell.getLeft());
      assertEquals("top of " + i, expected[i][1], cell.getTop());
      assertEquals("width of " + i, expected[i][2], cell.getWidth());
    }
    Rect bounds = new Rect();
    // Cell 3 spans 66 to 106, so 30 px below it shows that the bottom inset is added under the
    // last row.
    grid.getDecoratedBoundsWithMargins(grid.getLayoutManager().findViewByPosition(3), bounds);
    assertEquals(30, bounds.bottom - 106);
  }
}

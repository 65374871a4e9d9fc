/*
 * Robolectric test of ButtonGridRecycler in column-major order. It builds a three-span grid from
 * an attribute set and fills it with four items. After measuring and laying it out at 600 by 600,
 * it reads each cell's button, marking hidden ones with "_".
 */
package com.obvelia.widgets;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import app.core.AppGlobals;
import app.core.BaseActivity;
import app.core.DrawableIds;
import app.core.LayoutRes2;

import com.obvelia.bible.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ButtonGridRecyclerTest {
  @Test
  public void columnMajorGridLeavesTheCellsPastAShortLastColumnEmpty() {
    AppGlobals.init(RuntimeEnvironment.getApplication());
    BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    ButtonGridRecycler grid = new ButtonGridRecycler(activity, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.spanCount, "3").addAttribute(R.attr.columnMajor, "true").build());
    // Four labels with the values 1 to 4; the last argument is null.
    grid.setItems(LayoutRes2.track_tray_button, Arrays.asList("a", "b", "c", "d"), Arrays.asList(1, 2, 3, 4), null);
    grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
    grid.layout(0, 0, 600, 600);
    StringBuilder shown = new StringBuilder();
    // Four items in three spans need two rows, so the adapter holds 6 positions, read row by row.
    // Items fill each column top to bottom, and a cell past the items has a button that is not
    // VISIBLE.
    for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
      Button cell = grid.findViewHolderForAdapterPosition(i).itemView.findViewById(DrawableIds.gridButton);
      shown.append(cell.getVisibility() == View.VISIBLE ? cell.getText() : "_");
    }
    assertEquals("ac_bd_", shown.toString()); // down the columns: a b, c d, then an empty column
  }
}

/*
 * Robolectric test of RecyclerViewX's top-item listener on 100 rows of 40 px each. The listener is
 * cleared before it is ever set, then set twice, then cleared again, with a 500 px scroll after
 * each stage. Only the scroll made while the listener is set may be reported.
 */
package com.obvelia.widgets;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecyclerViewXTest {
  @Test
  public void topItemListenerClearedBeforeItIsSetOrAfterItIsReplacedCallsNothing() {
    Context context = RuntimeEnvironment.getApplication();
    RecyclerViewX list = new RecyclerViewX(context, null);
    list.setLayoutManager(new LinearLayoutManager(context));
    list.setAdapter(PlaylistItemDecorationTest.cells(context, 100));
    list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 300, 400);
    List<Integer> tops = new ArrayList<>();
    // Records only the new top position; the old one is ignored.
    RecyclerViewX.OnTopItemChangedListener listener = (top, old) -> tops.add(top);

    list.setOnTopItemChangedListener(null);
    // This first scroll, 500 px down to row 12, happens with no listener and must record nothing.
    list.scrollBy(0, 500);
    list.setOnTopItemChangedListener(listener);
    // Setting the same listener twice must leave one callback; otherwise 25 would be recorded
    // twice.
    list.setOnTopItemChangedListener(listener);
    list.scrollBy(0, 500); // 1000 px of 40 px rows: row 25 on top
    list.setOnTopItemChangedListener(null);
    // After clearing, the scroll to 1500 px (row 37) must add nothing, leaving only 25.
    list.scrollBy(0, 500);
    assertEquals(Collections.singletonList(25), tops);
  }
}

/*
 * Linear layout manager that reports two events through optional listeners: the end of each layout
 * pass, and scroll requests that move nothing. horizontalScrollListener has no setter and is
 * assigned through its public field.
 */
package com.obvelia.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutManagerX extends LinearLayoutManager {

  public ScrollListener verticalScrollListener, horizontalScrollListener;
  public LayoutCompletedListener layoutCompletedListener;

  public LinearLayoutManagerX(Context context) {
    super(context);
  }

  public LinearLayoutManagerX(
    Context context,
    AttributeSet attrs,
    int defStyleAttr,
    int defStyleRes
  ) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public void setLayoutCompletedListener(LayoutCompletedListener listener) {
    this.layoutCompletedListener = listener;
  }

  public void setVerticalScrollListener(ScrollListener verticalScrollListener) {
    this.verticalScrollListener = verticalScrollListener;
  }

  @Override
  public void onLayoutCompleted(RecyclerView.State state) {
    super.onLayoutCompleted(state);
    // Called after super so the listener sees the finished layout.
    if (layoutCompletedListener != null)
      layoutCompletedListener.onLayoutCompleted();
  }

  @Override
  public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
    int scrolledBy = super.scrollHorizontallyBy(dx, recycler, state);
    // A result of 0 means the list did not move, as at either end or for a dx of 0, so the
    // listener hears of requests that went nowhere rather than of actual scrolls.
    if (scrolledBy == 0 && horizontalScrollListener != null) {
      horizontalScrollListener.onScrolled();
    }
    return scrolledBy;
  }

  @Override
  public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
    int scrolledBy = super.scrollVerticallyBy(dy, recycler, state);
    if (scrolledBy == 0 && verticalScrollListener != null) {
      verticalScrollListener.onScrolled();
    }
    return scrolledBy;
  }

  public interface ScrollListener {

    void onScrolled();
  }

  public interface LayoutCompletedListener {

    void onLayoutCompleted();
  }
}

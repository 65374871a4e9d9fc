/*
 * A RecyclerView that reports when its first visible item changes and can refuse smooth scrolls.
 * setOnTopItemChangedListener attaches a scroll listener that sums vertical movement and checks
 * the top item only after more than 100 px net in one direction or on a zero-dy callback.
 * lastTopPosition is shared with setAdapter, which resets it to -1 so the next check reports a
 * change.
 */
package com.obvelia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewX extends RecyclerView
{
    public interface OnTopItemChangedListener
    {
        void onTopItemChanged(int topPosition, int oldPosition);
    }

    private int scrollAccumulator;
    private int scrollPosition = -1;
    private int lastTopPosition;

	private OnScrollListener scrollListener;

    private LinearLayoutManager linearLayoutManager;
    private OnTopItemChangedListener topItemListener;

    /**
     * The lock affects only smoothScrollBy. Touch scrolling and other scroll calls still go
     * through.
     */
    private boolean scrollLocked;

	public RecyclerViewX(final Context context, @Nullable final AttributeSet attrs)
    {
		super(context, attrs);
    }

    public final int getScrollPosition()
    {
        return scrollPosition;
    }

    public void setScrollLocked(final boolean locked)
    {
        scrollLocked = locked;
    }

	@Nullable
    public final View getItemViewAt(final int position)
    {
        final ViewHolder holder = findViewHolderForAdapterPosition(position);

        return holder != null ? holder.itemView : null;
    }

	@Override
    public void setAdapter(final Adapter adapter)
    {
        // A new adapter invalidates the saved top-item position.

        lastTopPosition = -1;

        super.setAdapter(adapter);
    }

    public void setOnTopItemChangedListener(@Nullable OnTopItemChangedListener listener)
    {
        // Passing null detaches the scroll listener, if there is one.
        if (listener == null)
        {
            removeOnScrollListener(scrollListener);
			scrollListener = null;
            topItemListener = null;
            linearLayoutManager = null;
        }
        else
        {
            topItemListener = listener;
            // The manager is captured once here, so one set later is not seen by the scroll
            // listener.
            linearLayoutManager = (LinearLayoutManager) getLayoutManager();
            lastTopPosition = linearLayoutManager != null ? linearLayoutManager.findFirstVisibleItemPosition()	: -1;
			// Calling this again with a non-null listener replaces the previous scroll listener.
			removeOnScrollListener(scrollListener);
			addOnScrollListener(scrollListener = new OnScrollListener()
			{
				@Override
				public void onScrolled(@NonNull final RecyclerView recyclerView, final int dx, final int dy)
				{
					scrollAccumulator += dy;

					// Example: dy values 40, 40 and 30 total 110, so the third callback checks the
					// top item and resets the sum.
					if (dy == 0 || scrollAccumulator > 100 || scrollAccumulator < -100)
					{
						int topPosition;

						scrollAccumulator = 0;

						if ((topPosition = linearLayoutManager.findFirstVisibleItemPosition()) != lastTopPosition)
						{
							// oldPosition may be -1 after an adapter change or if there was no
							// layout manager at registration.
							topItemListener.onTopItemChanged(topPosition, lastTopPosition);
							lastTopPosition = topPosition;
						}
					}
				}
			});
        }
    }

    @Override
    public void smoothScrollBy(int dx, int dy)
    {
        if (!scrollLocked)
            super.smoothScrollBy(dx, dy);
    }
}

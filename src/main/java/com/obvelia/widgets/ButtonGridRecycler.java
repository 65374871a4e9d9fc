/*
 * A RecyclerView that shows a list of labels as a grid of buttons and forwards every button click
 * to a single listener. Span count, column-major order, spacing and padding come from XML
 * attributes at construction, and setItems computes the row count and installs a new adapter. In
 * column-major mode the adapter reports rowCount × spanCount cells and maps each grid position
 * through toTransposedPosition, so labels fill down columns and cells past the list are bound
 * invisible. Each bound button gets its label, its tag, this view as its click listener and an
 * optional styling callback.
 */
package com.obvelia.widgets;

import app.core.ColorIds;
import app.core.DrawableIds;
import app.util.Logger;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ButtonGridRecycler extends RecyclerView implements View.OnClickListener
{
	public interface OnButtonBoundListener
	{
		void onBindButton(AppCompatButton b, int position);
	}

	public interface ButtonClickListener
	{
		void onButtonClicked(Button b, ButtonGridRecycler r);
	}

	private class ButtonAdapter extends RecyclerView.Adapter<ButtonViewHolder>
	{
		final int layoutRes;
		final List<? extends CharSequence> labels;
		final List<?> tags;
		final OnButtonBoundListener listener; // nullable

		ButtonAdapter(@LayoutRes final int resid, final List<? extends CharSequence> items, final List<?> tagList, @Nullable OnButtonBoundListener listener)
		{
			layoutRes = resid;
			labels = items;
			tags = tagList;
			this.listener = listener;
		}

		@Override
		public void onBindViewHolder(@NonNull final ButtonViewHolder vh, int position)
		{
			if (columnMajor)
				position = toTransposedPosition(position);
			// A short last column leaves the cells past the list empty.
			vh.button.setVisibility(position < labels.size() ? View.VISIBLE : View.INVISIBLE);
			if (position >= labels.size())
				return;

			vh.button.setText(labels.get(position));
			vh.button.setTag(tags.get(position));
			// The recycler's onClick then passes the click to buttonClickListener.
			vh.button.setOnClickListener(ButtonGridRecycler.this);
			if (listener != null)
				listener.onBindButton(vh.button, position);
		}

		@NonNull
		@Override
		public ButtonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			return new ButtonViewHolder(inflater.inflate(layoutRes, parent, false));
		}

		@Override
		public int getItemCount()
		{
			// Column-major filling lays out whole rows, so a short last column takes empty cells.
			return columnMajor ? rowCount * spanCount : labels.size();
		}
	}

	static class ButtonViewHolder extends ViewHolder
	{
		final AppCompatButton button;

		private ButtonViewHolder(final View view)
		{
			super(view);
			// The inflated item layout must contain an AppCompatButton with this id.
			button = view.findViewById(DrawableIds.gridButton);
		}
	}

	/**
	 * spanCount stays 2 without XML attributes. rowCount is 0 until setItems runs.
	 */
	private int spacing, rowCount, spanCount = 2;
	private boolean columnMajor;
	private ButtonClickListener buttonClickListener;
	private LayoutInflater inflater;

	public ButtonGridRecycler(final Context context, @Nullable final AttributeSet attrs)
	{
		super(context, attrs);
		// Attributes are read first, because setup uses spanCount and spacing.
		setup(context, readAttributes(context, attrs));
	}

	private Rect readAttributes(final Context context, final AttributeSet attrs)
	{
		final Rect insets = new Rect();

		if (attrs != null)
		{
			final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, ColorIds.gridStyleable, 0, 0);

			try
			{
				spanCount = ta.getInt(ColorIds.spanCountAttr, spanCount);
				columnMajor = ta.getBoolean(ColorIds.columnMajorAttr, false);
				spacing = ta.getInt(ColorIds.spacingAttr, 0);
				insets.left = ta.getDimensionPixelSize(ColorIds.paddingLeftAttr, 0);
				insets.top = ta.getDimensionPixelSize(ColorIds.paddingTopAttr, 0);
				insets.right = ta.getDimensionPixelSize(ColorIds.paddingRightAttr, 0);
				insets.bottom = ta.getDimensionPixelSize(ColorIds.paddingBottomAttr, 0);
			}
			finally
			{
				// Recycling in finally returns the TypedArray even if a read throws.
				ta.recycle();
			}
		}

		return insets;
	}

	private void setup(final Context context, final Rect insets)
	{
		inflater = LayoutInflater.from(context);
		setHasFixedSize(true);
		setNestedScrollingEnabled(false);
		setLayoutManager(new GridLayoutManager(context, spanCount));

		final PlaylistItemDecoration decor = new PlaylistItemDecoration(context, spacing);

		// readAttributes always returns a Rect, with all values zero when no attributes were
		// given.
		if (insets != null)
			decor.setInsets(insets);

		addItemDecoration(decor);
	}

	/**
	 * Example: spanCount 2, rowCount 3. Position 3 lies at column 1, row 1, giving 1 + 1×3 = 4.
	 * With a short last column an index can go past the list: that cell stays empty.
	 */
	private int toTransposedPosition(final int index)
	{
		// Reads rowCount from setItems, so it must be called only after items are set.
		int row = index / spanCount;
		int column = index % spanCount;

		return row + column * rowCount;
	}

	/**
	 * Walks the adapter positions from 0 and returns the first one whose bound view is at least
	 * partly visible. It returns -1 when there is no adapter or no such view. The result is a grid
	 * position, not a list index.
	 */
	public final int positionOfVisibleItem(final View child)
	{
		final Rect rect = new Rect();
		int itemCount = 0;

		child.getHitRect(rect);

		if (getAdapter() != null)
			itemCount = getAdapter().getItemCount();

		for (int index = 0; index < itemCount; ++index)
		{
			final ViewHolder holder = findViewHolderForAdapterPosition(index);

			if (holder != null && holder.itemView.getLocalVisibleRect(rect))
				return index;
		}

		return -1;
	}

	public void setItems(@LayoutRes final int res, final List<? extends CharSequence> labels, final List<?> tags, @Nullable final OnButtonBoundListener boundListener)
	{
		// Example: 5 labels in 2 spans gives ceil(2.5) = 3 rows, so column-major mode has 6 cells.
		// Grid position 5 maps to index 5, and that cell stays empty.
		rowCount = (int) Math.ceil((double) labels.size() / spanCount);
		// rowCount is set before the adapter because the adapter's getItemCount reads it.
		setAdapter(new ButtonAdapter(res, labels, tags, boundListener));
	}

	@Nullable
	@Override
	public GridLayoutManager getLayoutManager()
	{
		// The cast holds because setup installs a GridLayoutManager, but a different manager set
		// later would throw ClassCastException.
		return (GridLayoutManager) super.getLayoutManager();
	}

	@Nullable
	public final View getItemViewAt(final int position)
	{
		// Returns null when that position is not currently bound and laid out.
		final ViewHolder holder = findViewHolderForAdapterPosition(position);

		return holder != null ? holder.itemView : null;
	}

	@Override
	public void onClick(final View v)
	{
		Logger.debugStack("recycler=%s button=%s", getTag(), v.getTag());
		// A click listener must be set before any button can be clicked, since this call is not
		// null-checked.
		buttonClickListener.onButtonClicked((Button) v, this);
	}

	public void setButtonClickListener(ButtonClickListener listener)
	{
		buttonClickListener = listener;
	}
}

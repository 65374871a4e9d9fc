/*
 * Configures a RecyclerView grid from XML attributes, then shows a fixed number of cells whose
 * span, layout, binding and click handling come from a CellDelegate. The constructor reads the
 * attributes before initCells because the GridLayoutManager is built with spanCount. Positions are
 * split into row and column by columnCount, which can differ from spanCount. setCells swaps the
 * delegate and installs a new adapter, and onClick maps a clicked view back to its position
 * through viewPositions.
 */
package com.obvelia.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import l0.Layouts;
import l0.ResIds;

import u0.CellDefaults;
import u0.SpacingDecoration;

/**
 * Grid of cells whose layouts, span sizes, binding and clicks are supplied by a {@link CellDelegate}
 */
public class TableRecycler extends RecyclerViewX implements View.OnClickListener {

  /**
   * Used until setCells supplies a delegate: binding and clicks do nothing, span sizes come from
   * CellDefaults.cellType and every cell inflates Layouts.DEFAULT_CELL.
   */
  public static final CellDelegate DEFAULT_DELEGATE = new CellDelegate() {

    @Override
    public void onBindCell(CellHolder holder, int index, int row, int col) {
    }

    @Override
    public void onCellClick(View cell, int index, int row, int col, TableRecycler table) {
    }

    @Override
    public int getCellType(int index, int row, int col) {
      return CellDefaults.cellType(this, index, row, col);
    }

    @Override
    public int getSpanSize2(int index, int row, int col) {
      return Layouts.DEFAULT_CELL;
    }
  };
  /**
   * Maps each bound cell view to the position it last showed; a recycled view is overwritten on
   * rebind, so a click resolves to the current position.
   */
  public final Map<View, Integer> viewPositions = new HashMap<>();
  public int spanCount = 2;
  public int columnCount = 2;
  public int itemSpacing;
  public Rect cellMargins;
  public LayoutInflater inflater;
  public CellDelegate cellDelegate = DEFAULT_DELEGATE;

  public TableRecycler(Context context, AttributeSet attrs) {
    super(context, attrs);

    var margins = readAttributes(context, attrs);
    initCells(context, margins);
  }

  /**
   * Returns the span count, not columnCount.
   */
  public int getGridCols() {
    return spanCount;
  }

  public final Rect getCellMargins() {
    return cellMargins;
  }

  @Override
  public GridLayoutManager getLayoutManager() {
    return (GridLayoutManager) super.getLayoutManager();
  }

  /**
   * Reads all of the attributes of this view from the theme, then returns only 'margins'
   */
  public final Rect readAttributes(Context context, AttributeSet attrs) {
    var margins = new Rect();
    // Without attrs the defaults stay: 2 spans, 2 columns, no spacing and an empty margin Rect.
    if (attrs != null) {
      Resources.Theme theme = context.getTheme();
      TypedArray attributes = theme.obtainStyledAttributes(
        attrs, ResIds.TABLE_RECYCLER_STYLEABLE, 0, 0);
      try {
        spanCount = attributes.getInt(ResIds.SPAN_COUNT_ATTR, spanCount);
        columnCount = attributes.getInt(ResIds.COLUMN_COUNT_ATTR, columnCount);
        itemSpacing = attributes.getInt(ResIds.ITEM_SPACING_ATTR, 0);
        margins.left = attributes.getDimensionPixelSize(ResIds.MARGIN_LEFT_ATTR, 0);
        margins.top = attributes.getDimensionPixelSize(ResIds.MARGIN_TOP_ATTR, 0);
        margins.right = attributes.getDimensionPixelSize(ResIds.MARGIN_RIGHT_ATTR, 0);
        margins.bottom = attributes.getDimensionPixelSize(ResIds.MARGIN_BOTTOM_ATTR, 0);
      } finally {
        attributes.recycle();
      }
    }
    return margins;
  }

  public final void initCells(Context context, Rect margins) {
    inflater = LayoutInflater.from(context);
    setHasFixedSize(true);
    setNestedScrollingEnabled(false);

    var layoutMan = new GridLayoutManager(context, spanCount);
    layoutMan.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // populate span size for current position depending on its cell type
        int spanSize = cellDelegate.getCellType(position, position / columnCount, position % columnCount);
        return spanSize;
      }
    });
    setLayoutManager(layoutMan);

    // generate item decorator to introduce gap between cells
    SpacingDecoration itemDecor = new SpacingDecoration(context, itemSpacing);
    // The margins feed both the decoration and getCellMargins; a null argument leaves the
    // decoration's own margins and stores an empty Rect.
    if (margins != null) {
      cellMargins = margins;
      itemDecor.setMargins(margins);
    } else
      cellMargins = new Rect();
    addItemDecoration(itemDecor);
  }

  /**
   * Assigns a delegate and sets an adapter with the given number of cells
   */
  public void setCells(int count, CellDelegate delegate) {
    cellDelegate = delegate;
    setAdapter(new CellAdapter(count));
  }

  @Override
  public void onClick(View v) {
    Integer pos = viewPositions.get(v);
    if (pos != null) {
      // Views not yet bound are absent from the map and ignored.
      int row = pos / columnCount;
      int col = pos % columnCount;
      cellDelegate.onCellClick(v, pos, row, col, this);
    }
  }

  public interface CellDelegate {

    int getSpanSize2(int index, int row, int col);

    void onBindCell(CellHolder holder, int index, int row, int col);

    int getCellType(int index, int row, int col);

    void onCellClick(View cell, int index, int row, int col, TableRecycler table);
  }

  // Cell holder with an enabled flag
  public static class CellHolder extends RecyclerView.ViewHolder {

    public boolean enabled = true;

    public CellHolder(View itemView) {
      super(itemView);
    }

    public boolean getEnabled() {
      return enabled;
    }

    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }
  }

  public class CellAdapter extends RecyclerView.Adapter<CellHolder> {

    public final int itemCount;

    public CellAdapter(int itemCount) {
      this.itemCount = itemCount;
    }

    @Override
    public CellHolder onCreateViewHolder(ViewGroup parent, int pos) {
      // Because getItemViewType returns the position, pos here is the cell's position, so each
      // position has its own view type and layout, and holders are reused only for the same
      // position.
      int layout = cellDelegate.getSpanSize2(pos, pos / columnCount, pos % columnCount);
      View cell = inflater.inflate(layout, parent, false);
      return new CellHolder(cell);
    }

    @Override
    public void onBindViewHolder(CellHolder holder, int pos) {
      View cell = holder.itemView;
      cell.setOnClickListener(TableRecycler.this);
      viewPositions.put(cell, pos);

      cellDelegate.onBindCell(holder, pos, pos / columnCount, pos % columnCount);
    }

    @Override
    public int getItemViewType(int position) {
      return position;
    }

    @Override
    public int getItemCount() {
      return itemCount;
    }
  }
}

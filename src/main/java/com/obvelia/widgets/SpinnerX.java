package com.obvelia.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner that also reports a selection of the item that is already selected, so that a
 * listener waiting for the next selection event always gets one.
 */
public class SpinnerX extends AppCompatSpinner {
  public SpinnerX(Context context) { super(context); }

  public SpinnerX(Context context, AttributeSet attrs) { super(context, attrs); }

  @Override
  public void setSelection(int position) {
    // Read before super.setSelection, which changes the selected position.
    boolean same = position == getSelectedItemPosition();
    super.setSelection(position);
    OnItemSelectedListener listener = getOnItemSelectedListener();
    // AdapterView sends no selection event when the position is unchanged, so this call supplies
    // it.
    if (same && listener != null) listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
  }
}

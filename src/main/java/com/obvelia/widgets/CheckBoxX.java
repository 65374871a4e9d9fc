/*
 * Checkbox that re-tints its button drawable whenever its enabled state flips, using two colors
 * from the app palette.
 */
package com.obvelia.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.core.AppGlobals;
import app.core.ColorIds;

import app.util.UiUtils;

public class CheckBoxX extends AppCompatCheckBox {

  public Drawable buttonDrawable;
  public int checkedTint, uncheckedTint;

  public CheckBoxX(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyTints();
  }

  public final void applyTints() {
    checkedTint = AppGlobals.getColor(ColorIds.CHECKBOX_CHECKED);
    uncheckedTint = AppGlobals.getColor(ColorIds.CHECKBOX_UNCHECKED);
  }

  @Override
  public void setButtonDrawable(Drawable drawable) {
    // Kept so setEnabled can tint the same drawable the superclass shows.
    this.buttonDrawable = drawable;
    super.setButtonDrawable(drawable);
  }

  @Override
  public void setEnabled(boolean enabled) {
    var prev = isEnabled();
    super.setEnabled(enabled);
    // Only a real change tints: enabled uses checkedTint, disabled uses uncheckedTint, and nothing
    // happens before a drawable is set.
    if (buttonDrawable != null && prev != enabled)
      UiUtils.tintDrawable(buttonDrawable, enabled ? checkedTint : uncheckedTint);
  }
}

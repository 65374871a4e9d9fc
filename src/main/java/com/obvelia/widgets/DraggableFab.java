/*
 * Registers itself as its own touch listener: a press records the offset between finger and
 * button, each move places the button inside the parent's bounds minus its margins, and a release
 * near the press point becomes a click.
 */
package com.obvelia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Floating action button that can be dragged around by the user.
 */
public class DraggableFab extends FloatingActionButton implements View.OnTouchListener {
  public float downX, downY, dX, dY;

  public DraggableFab(Context context, AttributeSet attrs) {
    super(context, attrs);
    enableDrag();
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    ViewGroup.MarginLayoutParams
      layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
    switch (event.getAction()) {
      case MotionEvent.ACTION_MOVE:
        int viewWidth = v.getWidth();
        int viewHeight = v.getHeight();
        View viewParent = (View) v.getParent();
        int parentWidth = viewParent.getWidth();
        int parentHeight = viewParent.getHeight();

        // The raw position plus the stored offset keeps the grab point under the finger: a button
        // at x 100 touched at raw 150 gives dX -50, so a move to raw 200 puts it at 150. The min
        // is applied last, so when the parent is narrower than button plus margins the far bound
        // wins.
        float newX = event.getRawX() + dX;
        newX = Math.max(layoutParams.leftMargin, newX);
        newX = Math.min(parentWidth - viewWidth - layoutParams.rightMargin, newX);

        float newY = event.getRawY() + dY;
        newY = Math.max(layoutParams.topMargin, newY);
        newY = Math.min(parentHeight - viewHeight - layoutParams.bottomMargin, newY);

        v.animate()
          .x(newX)
          .y(newY)
          .setDuration(0)
          .start();

        return true;
      case MotionEvent.ACTION_DOWN:
        downX = event.getRawX();
        downY = event.getRawY();
        dX = v.getX() - downX;
        dY = v.getY() - downY;

        return true;
      case MotionEvent.ACTION_UP:
        float upX = event.getRawX();
        float upY = event.getRawY();

        float upDX = upX - downX;
        float upDY = upY - downY;

        // Movement under 10 px on both axes counts as a tap; anything larger ends the drag without
        // a click.
        if (Math.abs(upDX) < 10 && Math.abs(upDY) < 10) { // Click
          return performClick();
        }

        return true;
      default:
        return super.onTouchEvent(event);
    }
  }

  public final void enableDrag() {
    setOnTouchListener(this);
  }
}

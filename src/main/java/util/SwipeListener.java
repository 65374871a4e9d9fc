package util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.GestureDetectorCompat;
import androidx.viewpager.widget.ViewPager;

/**
 * Reports horizontal flings on a pager that the pager itself does not turn into a page change,
 * such as a fling past its first or last page.
 */
public abstract class SwipeListener extends GestureDetector.SimpleOnGestureListener
    implements ViewPager.OnPageChangeListener {
  private final int minDistance, minVelocity;
  /**
   * pagerMoved marks a gesture the pager scrolled with, so its fling belongs to the pager.
   * touching marks a gesture in progress.
   */
  private boolean pagerMoved, touching;

  public SwipeListener(Context context) {
    ViewConfiguration config = ViewConfiguration.get(context);
    // A swipe needs a horizontal travel of at least twice the paging touch slop.
    minDistance = config.getScaledPagingTouchSlop() * 2;
    minVelocity = config.getScaledMinimumFlingVelocity();
  }

  /** A fling from right to left. */
  public abstract void onSwipeLeft();

  /** A fling from left to right. */
  public abstract void onSwipeRight();

  /**
   * Feeds the touches of a view to the detector and leaves them to the view as well. When a child
   * took the down, the first touch the view gets stands for it.
   */
  public View.OnTouchListener touchListener(GestureDetectorCompat detector) {
    return (view, event) -> {
      int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN) pagerMoved = false;
      else if (!touching) {
        // No DOWN reached this view because a child took it, so a DOWN is made at this event's
        // point to give the fling a start.
        pagerMoved = false;
        detector.onTouchEvent(MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_DOWN, event.getX(), event.getY(), 0));
      }
      // After UP or CANCEL, the next event begins a new gesture.
      touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
      detector.onTouchEvent(event);
      // false leaves the event to the view as well.
      return false;
    };
  }

  @Override
  public boolean onDown(MotionEvent e) { return true; }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // Without a start event there is no distance. A fling that moved the pager is a page turn, not
    // a swipe.
    if (e1 == null || pagerMoved) return false;
    float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
    // A fling must be mostly horizontal, at least minDistance long and at least the minimum fling
    // speed.
    if (Math.abs(dx) < minDistance || Math.abs(dx) < Math.abs(dy) || Math.abs(velocityX) < minVelocity) return false;
    // A negative dx means the finger moved left.
    if (dx < 0) onSwipeLeft();
    else onSwipeRight();
    return true;
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // Any nonzero offset means the pager is being dragged between pages.
    if (positionOffset != 0) pagerMoved = true;
  }

  @Override
  public void onPageSelected(int position) { pagerMoved = true; }

  @Override
  public void onPageScrollStateChanged(int state) { }
}

package com.obvelia.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * A ring that picks a whole number between a minimum and a maximum: dragging around the ring
 * sets the value by angle, clockwise from the top. The value is drawn in the centre.
 */
public class SeekRing extends View {
  public interface OnValueChangedListener {
    void onValueChanged(SeekRing ring, float value);
  }

  private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF bounds = new RectF();
  /**
   * The range starts as 0 to 1, and the setters keep minVal at or below maxVal.
   */
  private int minVal, maxVal = 1, value;
  private OnValueChangedListener listener;

  public SeekRing(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    float density = getResources().getDisplayMetrics().density;
    trackPaint.setStyle(Paint.Style.STROKE);
    trackPaint.setStrokeWidth(6 * density);
    trackPaint.setColor(0xFF9E9E9E);
    valuePaint.setStyle(Paint.Style.STROKE);
    valuePaint.setStrokeWidth(6 * density);
    valuePaint.setColor(0xFF3F51B5);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTextSize(18 * density);
    textPaint.setColor(0xFF3F51B5);
  }

  public void setOnValueChangedListener(OnValueChangedListener listener) { this.listener = listener; }

  public int getMinVal() { return minVal; }

  public void setMinVal(int minVal) {
    this.minVal = minVal;
    // The value is raised through initVal, so the listener is not told.
    if (maxVal < minVal) maxVal = minVal;
    if (value < minVal) initVal(minVal);
  }

  public float getMaxVal() { return maxVal; }

  /** Sets the maximum and reports the value, dropped to the maximum when it was above it. */
  public void setMaxVal(int maxVal) {
    this.maxVal = Math.max(maxVal, minVal);
    // The value passed is always in range, so the listener is told even when the value did not
    // change.
    setVal(Math.min(value, this.maxVal));
  }

  public float getValue() { return value; }

  /** Sets the value, kept at or above the minimum, without telling the listener; setMaxVal fits and reports it. */
  public void initVal(int value) {
    this.value = Math.max(minVal, value);
    invalidate();
  }

  /** Sets the value and tells the listener; a value outside the range is refused. */
  public boolean setVal(int value) {
    // A value out of range is refused rather than clamped: it returns false and the listener is
    // not called.
    if (value < minVal || value > maxVal) return false;
    this.value = value;
    invalidate();
    if (listener != null) listener.onValueChanged(this, value);
    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) return false;
    int action = event.getActionMasked();
    // UP is claimed so the ring keeps the gesture. Any other action, such as CANCEL, is left
    // unhandled.
    if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) return action == MotionEvent.ACTION_UP;
    // atan2(dx, -dy) measures from the top, clockwise because screen y grows downwards: the right
    // of the centre is 90° and the bottom is 180°.
    double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
    if (angle < 0) angle += 360;
    // With a range of 0 to 10, a touch at 90° gives 0 + round(2.5) = 3. Near 360° the result
    // rounds to the maximum.
    int picked = minVal + (int) Math.round(angle / 360 * (maxVal - minVal));
    if (picked != value) setVal(Math.min(picked, maxVal));
    return true;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The ring is inset by one stroke width so the stroke, which is centred on the oval, stays
    // inside the view.
    float inset = trackPaint.getStrokeWidth();
    float size = Math.min(getWidth(), getHeight()) - 2 * inset;
    bounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
    canvas.drawOval(bounds, trackPaint);
    // The arc starts at the top, which is -90 on the Canvas. A value of 3 in a range of 0 to 12
    // sweeps 90°. An empty range draws no arc.
    float sweep = maxVal > minVal ? 360f * (value - minVal) / (maxVal - minVal) : 0;
    canvas.drawArc(bounds, -90, sweep, false, valuePaint);
    // Moving the baseline by half of ascent + descent centres the digits vertically. Ascent is
    // negative.
    canvas.drawText(String.valueOf(value), getWidth() / 2f, getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
  }
}

/*
 * Card view that draws a triangular pointer on its bottom edge, aimed at the screen x coordinate
 * in anchorX. loadDimensions sizes the pointer from resources, and onDraw converts anchorX into
 * view coordinates on each draw.
 */
package com.obvelia.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import app.core.AppGlobals;
import app.core.ColorIds;
import app.core.DimenIds;

import app.util.UiUtils;

public class BalloonCard extends CardView {

  public final Paint arrowPaint = new Paint();
  public final Path arrowPath; // To reuse
  public final int[] screenLocation = new int[2]; // To reuse

  public int anchorX;
  public int arrowHalfWidth;
  public int arrowSize;
  public int arrowMargin;

  public BalloonCard(Context context, AttributeSet attrs) {
    super(context, attrs);
    arrowPaint.setStrokeWidth(0);
    arrowPaint.setColor(AppGlobals.getColor(ColorIds.BALLOON_COLOR));
    arrowPath = new Path();
    loadDimensions(context);
  }

  public final void loadDimensions(Context context) {
    Resources res = context.getResources();
    arrowSize = (int) res.getDimension(DimenIds.BALLOON_ARROW_SIZE);
    arrowHalfWidth = arrowSize / 2 + UiUtils.dpToPx(context, 2);
    // Example: arrowSize 16 px with 2 dp at 4 px gives half width 8 + 4 = 12, and arrowMargin 12 +
    // 1 plus the margin dimension, keeping the base inside the card.
    arrowMargin = arrowHalfWidth + 1 + (int) res.getDimension(DimenIds.BALLOON_ARROW_MARGIN);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (anchorX == 0)
      return;

    int height = getHeight();
    int width = getWidth();
    getLocationOnScreen(screenLocation);

    int x = anchorX - screenLocation[0];
    // The base is clamped to [arrowMargin, width - arrowMargin] but the tip stays at x: with width
    // 300, arrowMargin 20 and x 5, the base centers on 20 and the tip leans left to 5.
    int arrowX = Math.min(Math.max(x, arrowMargin), width - arrowMargin);

    arrowPath.reset();
    arrowPath.moveTo(arrowX - arrowHalfWidth, height - arrowSize);
    arrowPath.lineTo(arrowX + arrowHalfWidth, height - arrowSize);
    arrowPath.lineTo(x, height);
    arrowPath.lineTo(arrowX - arrowHalfWidth, height - arrowSize);

    canvas.drawPath(arrowPath, arrowPaint);
  }
}

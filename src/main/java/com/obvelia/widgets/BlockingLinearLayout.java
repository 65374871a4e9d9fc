/*
 * A LinearLayout that can swallow all touches. While blocking is on, it intercepts every event
 * before its children see it, and its own touch listener consumes the event. setBlocking switches
 * both together.
 */
package com.obvelia.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class BlockingLinearLayout extends LinearLayout
{
	private boolean blocking;

	@SuppressLint("ClickableViewAccessibility")
	private final OnTouchListener touchBlocker = (view, event) -> true;

	public BlockingLinearLayout(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev)
	{
		return blocking || super.onInterceptTouchEvent(ev);
	}

	public void setBlocking(final boolean doBlock)
	{
		blocking = doBlock;
		// Turning blocking off also clears any other touch listener set on this view.
		setOnTouchListener(doBlock ? touchBlocker : null);
	}
}

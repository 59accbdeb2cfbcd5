/*
 * A seek bar shown rotated so it runs from bottom to top. Measuring swaps the width and height
 * specs and results, and size changes reach the superclass with width and height exchanged.
 * Touches map the y position to progress, and dragging is true only while that setProgress call
 * runs, so code reacting to a progress change can tell a touch from other changes.
 */
package com.sybevia.earth101;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {
	
	private boolean dragging = false;
	
	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public boolean isDragging() {
		return dragging;
	}

	@Override
	protected void onDraw(Canvas c) {
		// Rotating by -90 and shifting by the height draws the horizontal bar upward inside the
		// view.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
	
		super.onDraw(c);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			dragging = true;
			// The top gives max and the bottom 0, e.g. max 100, height 400, y 100 gives 100 - 25 =
			// 75.
			setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
			dragging = false;
			break;
		}
		return true;
	}
	
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Re-runs the swapped size handling at the current size after every progress change.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}

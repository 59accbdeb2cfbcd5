/*
 * Tracks two fingers from raw touch events and reports how far the line between them turned since
 * the previous move event. ACTION_DOWN records the first finger's id, and ACTION_POINTER_DOWN
 * records the second finger's id along with both starting positions. Each ACTION_MOVE computes the
 * angle change, stores the new positions as the baseline and calls the listener, so getRotation is
 * a per-event increment that callers add up. Up and cancel events clear the ids, which stops
 * reports until a new pair is captured.
 */
package com.sybevia.earth101;

import android.view.MotionEvent;

public class RotationGestureDetector {

	private RotationListener listener;
	private int pointerId1;
	private int pointerId2;
	private float rotation;
	private float firstX;
	private float secondY;
	private float secondX;
	private float firstY;

	public interface RotationListener {
		void onRotate(RotationGestureDetector detector);
	}

	RotationGestureDetector(RotationListener _listener) {
		listener = _listener;
		pointerId1 = MotionEvent.INVALID_POINTER_ID;
		pointerId2 = MotionEvent.INVALID_POINTER_ID;
	}

	/**
	 * Subtracts the new direction of the first-to-second finger line from the old one, converts
	 * the result to degrees and wraps it into -180 to 180. Example: an old direction of 170
	 * degrees and a new one of -170 give 340, which becomes -20, so a small turn across the atan2
	 * seam stays small.
	 */
	private float angleBetween(float focusX, float focusY, float sx, float sy, float nsx, float nsy, float nfx, float nfy) {
		float diff = (float)Math.toDegrees((float)Math.atan2(focusY - sy, focusX - sx) - (float)Math.atan2(nsy - nfy, nsx - nfx)) % 360;
		if (diff < -180.0f) {
			diff += 360.0f;
		}
		if (diff > 180.0f) {
			diff -= 360.0f;
		}
		return diff;
	}

	public float getRotation() {
		return (rotation);
	}

	/**
	 * The midpoint of the positions stored at the last pointer-down or move event.
	 */
	public float getCenterX() {
		return (firstX + secondX) / 2.0f;
	}

	public float getCenterY() {
		return (firstY + secondY) / 2.0f;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_DOWN:
				// Got a second finger. Capture pointerId and starting location.
				if (pointerId1 != MotionEvent.INVALID_POINTER_ID) {
					// Have first finger
					pointerId2 = event.getPointerId(event.getActionIndex());
					int pointerIndex;

					// A third finger also arrives here and replaces the second tracked id,
					// restarting the baseline from the current positions.
					pointerIndex = event.findPointerIndex(pointerId1);
					if ((pointerIndex >= 0) && (pointerIndex < event.getPointerCount())) {
						firstX = event.getX(pointerIndex);
						firstY = event.getY(pointerIndex);
					} else {
						pointerId1 = MotionEvent.INVALID_POINTER_ID;
						break;
					}
					pointerIndex = event.findPointerIndex(pointerId2);
					if ((pointerIndex >= 0) && (pointerIndex < event.getPointerCount())) {
						secondX = event.getX(pointerIndex);
						secondY = event.getY(pointerIndex);
					} else {
						pointerId2 = MotionEvent.INVALID_POINTER_ID;
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if ((pointerId1 == MotionEvent.INVALID_POINTER_ID) || (pointerId2 == MotionEvent.INVALID_POINTER_ID)) {
					break;
				}

				int pointerIndex1 = event.findPointerIndex(pointerId1);
				int pointerIndex2 = event.findPointerIndex(pointerId2);

				// findPointerIndex returns -1 for an id that is not in this event; clearing that
				// id stops reports until the fingers are captured again.
				if ((pointerIndex1 < 0) || (pointerIndex1 >= event.getPointerCount())) {
					pointerId1 = MotionEvent.INVALID_POINTER_ID;
					break;
				}
				if ((pointerIndex2 < 0) || (pointerIndex2 >= event.getPointerCount())) {
					pointerId2 = MotionEvent.INVALID_POINTER_ID;
					break;
				}

				// Find the current location of the pointers
				float fx = event.getX(pointerIndex1);
				float fy = event.getY(pointerIndex1);
				float sx = event.getX(pointerIndex2);
				float sy = event.getY(pointerIndex2);

				// The old positions go in as the first four arguments and the new ones as the last
				// four, with the second finger before the first in each pair.
				rotation = angleBetween(secondX, secondY, firstX, firstY, sx, sy, fx, fy);

				// Update the starting locations to avoid pointer location jump.
				secondX = sx;
				secondY = sy;
				firstX = fx;
				firstY = fy;

				if (listener != null) {
					listener.onRotate(this);
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				pointerId1 = MotionEvent.INVALID_POINTER_ID;
				pointerId2 = MotionEvent.INVALID_POINTER_ID;
				break;

			case MotionEvent.ACTION_UP:
				pointerId1 = MotionEvent.INVALID_POINTER_ID;
				break;

			// Any non-final finger lifting clears the second id, so reports stop even if it was
			// the first finger that lifted. The first id is kept until ACTION_UP or cancel.
			case MotionEvent.ACTION_POINTER_UP:
				pointerId2 = MotionEvent.INVALID_POINTER_ID;
				break;

			case MotionEvent.ACTION_DOWN:
				// Got the first finger. Capture its pointerId.
				pointerId1 = event.getPointerId(event.getActionIndex());
				break;
		}

		// Returns true for every event, whether or not it was used.
		return (true);
	}
}

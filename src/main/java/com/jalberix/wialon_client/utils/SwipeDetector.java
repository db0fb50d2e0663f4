/*
 * Turns touch events on a view into left or right swipe callbacks. onTouch records where a press
 * starts. During movement it fires at most one callback per press, once the horizontal distance
 * passes the touch slop and the direction is within 15 degrees of horizontal. getAction keeps the
 * detected direction until the next press.
 */
package com.jalberix.wialon_client.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Detects left and right swipes across a view.
 */
public class SwipeDetector implements View.OnTouchListener {

	public static enum Action {
		LR, // Left to right
		RL, // Right to left
		TB, // Top to bottom
		BT, // Bottom to top
		None // when no action was detected
	}

	private static final int DEFAULT_SLOP_PX = 30;

	private ViewConfiguration mViewConfiguration;
	private float mDownX, mDownY;
	private Action mSwipeDetected = Action.None;
	/**
	 * This is the minimum movement in pixels before a gesture counts. It comes from the device's
	 * scaled touch slop, or falls back to 30 if that lookup throws.
	 */
	private int mSlop;

	public SwipeDetector(SwipeDetectorListener swipeDetectorListener,
			Context context) {
		mSwipeDetectorListener = swipeDetectorListener;
		try {
			mViewConfiguration = ViewConfiguration.get(context);
			mSlop = mViewConfiguration.getScaledTouchSlop();
		} catch (Exception e) {
			mSlop = DEFAULT_SLOP_PX;
		}
	}

	private SwipeDetectorListener mSwipeDetectorListener;
	
	public interface SwipeDetectorListener {
		public void onSwipeRight(View v);
		public void onSwipeLeft(View v);
	}

	public boolean isSwipeDetected() {
		return mSwipeDetected != Action.None;
	}

	public Action getAction() {
		return mSwipeDetected;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			mDownX = event.getX();
			mDownY = event.getY();
			mSwipeDetected = Action.None;
			return false;
		}
		case MotionEvent.ACTION_MOVE: {
			// Only one swipe is reported per press, and later moves pass through unconsumed.
			if (mSwipeDetected != Action.None)
				return false;

			float deltaX = event.getX() - mDownX;
			float deltaY = event.getY() - mDownY;

			if (Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
				double deltaAlpha = Math.toDegrees(Math.atan2(deltaY, deltaX));

				// For example, moving 40 px right and 5 px down gives about 7 degrees, which
				// counts as left to right. Moving 40 px right and 15 px down gives about 21
				// degrees, so nothing fires.
				if ((deltaAlpha >= -15 && deltaAlpha <= 15)
						|| (deltaAlpha <= -165 && deltaAlpha >= -180)
						|| (deltaAlpha >= 165 && deltaAlpha <= 180)) {

					if (deltaX >= 0) {
						mSwipeDetected = Action.LR;
						// The listener receives the View stored in the touched view's tag rather
						// than the view itself, so that tag must hold a View.
						mSwipeDetectorListener.onSwipeRight((View)v.getTag());
						return true;
					} else {
						mSwipeDetected = Action.RL;
						mSwipeDetectorListener.onSwipeLeft((View)v.getTag());
						return true;
					}
				}
				return false;
			} else if (Math.abs(deltaY) > mSlop) {
				return false;
			}
			return true;
		}
		}
		return false;
	}
}

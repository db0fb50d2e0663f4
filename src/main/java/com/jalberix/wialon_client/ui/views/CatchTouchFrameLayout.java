/*
 * Frame layout that hands each touch event reaching its intercept step to a single registered
 * listener, without ever claiming the gesture.
 */
package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class CatchTouchFrameLayout extends FrameLayout {
    private CatchTouchFrameLayoutListener mCatchTouchFrameLayoutListener;

    public interface CatchTouchFrameLayoutListener {
        void onTouch(MotionEvent motionEvent);
    }

    public CatchTouchFrameLayout(Context context) {
        super(context);
    }

    public CatchTouchFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CatchTouchFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void registerMapFrameLayoutListener(CatchTouchFrameLayoutListener catchTouchFrameLayoutListener) {
        // Replaces any earlier listener; passing null stops the reports.
        mCatchTouchFrameLayoutListener = catchTouchFrameLayoutListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mCatchTouchFrameLayoutListener != null) {
            mCatchTouchFrameLayoutListener.onTouch(ev);
        }
        // Returning false leaves the events to the children, so the listener only observes them.
        return false;
    }
}

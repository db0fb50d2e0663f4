/*
 * Slides its child panel sideways by its leftMargin, between 0 (closed) and minus the right view's
 * width (open), uncovering that width on the right. toggle moves the panel to one end, either at
 * once or animated over 100 ms with a Handler loop, and ignores calls while an animation is
 * running. isOpen reads the margin back.
 */
package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.jalberix.wialon_client.R;

public class SwipingLeftLayout extends FrameLayout {

    private View mDragLayout;
    private LayoutParams mDragLayoutLayoutParams;

    /**
     * Distance in pixels the panel travels, from a dimension resource.
     */
    private int mRightViewWidth;
    /**
     * True while an animated toggle is under way; it blocks new toggles until the margin reaches
     * its target.
     */
    private boolean mSwipingInProgress;

    public SwipingLeftLayout(Context context) {
        super(context);
    }

    public SwipingLeftLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipingLeftLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mDragLayout = findViewById(R.id.sliding_left_panel);
        mDragLayoutLayoutParams = (LayoutParams) mDragLayout.getLayoutParams();
        mRightViewWidth = getResources().getDimensionPixelSize(R.dimen.secondary_menu_header_right_view_width);
    }

    public void toggle(final boolean open, boolean withAnimation) {
        // Any nonzero margin counts as open, here and in isOpen.
        boolean closed = mDragLayoutLayoutParams.leftMargin == 0;

        // Nothing to do if already in the requested position or animating
        if ((open && !closed) || (!open && closed) || mSwipingInProgress) {
            return;
        }

        mSwipingInProgress = true;

        if (withAnimation) {
            final long start = SystemClock.uptimeMillis();

            final Interpolator interpolator = new AccelerateInterpolator();
            final float duration = 100f; //ms

            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    float input = elapsed / duration;
                    float output = interpolator.getInterpolation(input);

                    // The animation always starts from the opposite end, not from the current
                    // margin: opening with a width of 120 runs from 0 to -120, and at 50 ms the
                    // squared fraction 0.25 gives -30.
                    int left = open ? 0 : -mRightViewWidth;
                    int margin = open ? -mRightViewWidth : 0;

                    int value = (int) (left + (margin - left) * output);

                    if (elapsed < duration) {
                        handler.postDelayed(this, 16);
                    } else {
                        // The final frame is pinned to the target, since a fraction past 1 would
                        // overshoot.
                        value = margin;
                    }

                    mDragLayoutLayoutParams.leftMargin = value;
                    mDragLayout.setLayoutParams(mDragLayoutLayoutParams);

                    // Unblocks toggle only once the final value is in place.
                    if (mDragLayoutLayoutParams.leftMargin == margin) {
                        mSwipingInProgress = false;
                    }
                }
            });

        } else {
            // Without animation the end position is set and the flag cleared in the same call.
            mDragLayoutLayoutParams.leftMargin = open ? -mRightViewWidth : 0;
            mDragLayout.setLayoutParams(mDragLayoutLayoutParams);
            mSwipingInProgress = false;
        }
    }

    public boolean isOpen() {
        return mDragLayoutLayoutParams.leftMargin != 0;
    }
}

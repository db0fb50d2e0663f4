/*
 * Frame layout that paints a shadow strip along the top edge of its child with id
 * above_sliding_view, and can animate that child's bottom margin to a new value. onFinishInflate
 * loads the shadow drawable, converts its height to pixels and finds the child, so it must have
 * run before draw or moveToAnchor, which both use that child. moveToAnchor changes the margin
 * frame by frame, and each frame invalidates the layout so draw places the shadow at the child's
 * new top.
 */
package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.jalberix.wialon_client.R;

public class AboveSlidingLayout extends FrameLayout {

    private View mSlidingView;
    private Drawable mShadowDrawableBelow;
    private int mShadowHeight;

    private static final int DEFAULT_SHADOW_HEIGHT = 3;

    public AboveSlidingLayout(Context context) {
        super(context);
    }

    public AboveSlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AboveSlidingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // ViewGroups skip their own drawing by default; clearing the flag makes the draw override
        // below run.
        setWillNotDraw(false);

        Resources resources = getResources();
        mShadowDrawableBelow = resources.getDrawable(R.drawable.shadow_horizontal_below);
        float density = getContext().getResources().getDisplayMetrics().density;

        // Converts 3 dp to whole pixels with rounding: density 2 gives 6.5, truncated to 6, and
        // density 1.5 gives 5.
        mShadowHeight = (int) (DEFAULT_SHADOW_HEIGHT * density + 0.5f);

        mSlidingView = findViewById(R.id.above_sliding_view);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int right = mSlidingView.getRight();
        // The shadow spans mShadowHeight pixels ending at the child's top edge, and is painted
        // after super.draw so it lies over the children.
        int top = mSlidingView.getTop() - mShadowHeight;
        int bottom = mSlidingView.getTop();
        int left = mSlidingView.getLeft();

        mShadowDrawableBelow.setBounds(left, top, right, bottom);
        mShadowDrawableBelow.draw(canvas);
    }

    public void moveToAnchor(final int toBottomMargin) {
        final int fromBottomMargin = ((LayoutParams) mSlidingView.getLayoutParams()).bottomMargin;
        final long start = SystemClock.uptimeMillis();
        final int duration = 150;
        final Interpolator interpolator = new AccelerateInterpolator();

        final Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // With the default accelerate curve t is the square of the elapsed fraction:
                // moving from 0 to 100 over 150 ms, at 75 ms t is 0.25 and the margin is 25.
                float t = interpolator.getInterpolation(elapsed / (float) duration);

                int deltaBottomMargin = (int) (fromBottomMargin + (toBottomMargin - fromBottomMargin) * t);
                if (elapsed < duration) {
                    handler.postDelayed(this, 16L);
                } else {
                    // The last frame sets the exact target, because a late tick gives t above 1
                    // and would overshoot.
                    deltaBottomMargin = toBottomMargin;
                }

                ((LayoutParams) mSlidingView.getLayoutParams()).bottomMargin = deltaBottomMargin;
                mSlidingView.setLayoutParams(mSlidingView.getLayoutParams());
                invalidate();
            }
        });
    }
}

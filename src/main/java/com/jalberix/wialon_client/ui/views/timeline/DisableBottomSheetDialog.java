/*
 * Swaps the bottom sheet's behavior after the dialog has wrapped the content. setContentView
 * copies the peek height, hideability and skip-collapsed setting from the stock behavior into a
 * DisableBottomSheetBehavior. Callers reach it through getDisableBottomSheetBehavior to turn sheet
 * dragging off and on.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * BottomSheetDialog whose sheet dragging can be switched off, e.g. while the list inside is not
 * scrolled to its top, so the list scrolls instead of the sheet moving.
 */
public class DisableBottomSheetDialog extends BottomSheetDialog {
    /**
     * Null until setContentView has run.
     */
    private DisableBottomSheetBehavior<FrameLayout> mBehavior;

    public DisableBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * The standard wrapping stays; the sheet's behavior is replaced by one that keeps its peek
     * height and hideability and can be disabled.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // The content's parent is the sheet view inside the dialog's CoordinatorLayout, and its
        // layout params carry the behavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
        BottomSheetBehavior old = (BottomSheetBehavior) params.getBehavior();
        mBehavior = new DisableBottomSheetBehavior<>();
        // Settings are copied because a freshly created behavior starts with its own defaults
        // rather than the stock behavior's values.
        mBehavior.setPeekHeight(old.getPeekHeight());
        mBehavior.setHideable(old.isHideable());
        mBehavior.setSkipCollapsed(old.getSkipCollapsed());
        params.setBehavior(mBehavior);
    }

    public DisableBottomSheetBehavior<FrameLayout> getDisableBottomSheetBehavior() {
        return mBehavior;
    }

    public static class DisableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
        /**
         * Enabled by default, so the sheet acts as a normal one until setEnabled(false).
         */
        private boolean mEnabled = true;

        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }

        @Override
        public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
            // While disabled, the behavior neither intercepts, handles nor starts nested scrolls,
            // so all touches stay with the sheet's content.
            return mEnabled && super.onInterceptTouchEvent(parent, child, event);
        }

        @Override
        public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
            return mEnabled && super.onTouchEvent(parent, child, event);
        }

        @Override
        public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
            return mEnabled && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
        }
    }
}

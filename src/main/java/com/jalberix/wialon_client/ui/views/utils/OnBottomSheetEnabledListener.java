/*
 * Ties a list's scroll position to a DisableBottomSheetDialog behavior. Each onScroll callback
 * enables sheet dragging only when the first row is fully in view, so a downward drag scrolls the
 * list until the list reaches its top.
 */
package com.jalberix.wialon_client.ui.views.utils;

import android.widget.AbsListView;

import com.jalberix.wialon_client.ui.views.timeline.DisableBottomSheetDialog;

/**
 * List scroll listener that lets the bottom sheet be dragged only while the list is at its top.
 */
public class OnBottomSheetEnabledListener implements AbsListView.OnScrollListener {
    private final DisableBottomSheetDialog.DisableBottomSheetBehavior mBehavior;

    public OnBottomSheetEnabledListener(DisableBottomSheetDialog.DisableBottomSheetBehavior behavior) {
        mBehavior = behavior;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An empty list counts as at the top; otherwise row 0 must be visible with its top edge at
        // or below the top padding.
        boolean atTop = view.getChildCount() == 0
                || (firstVisibleItem == 0 && view.getChildAt(0).getTop() >= view.getPaddingTop());
        mBehavior.setEnabled(atTop);
    }
}

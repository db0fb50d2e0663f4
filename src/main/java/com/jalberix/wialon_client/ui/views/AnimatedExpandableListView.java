/*
 * Adds fade animations to an ExpandableListView through one field shared with its adapter.
 * expandGroupWithAnimation marks the group in mAnimatingGroup, so getChildView fades in the rows
 * built for it during the next 200 ms, after which the mark is cleared. collapseGroupWithAnimation
 * fades out the group's rows already on screen, then collapses the group after the same delay.
 * setAdapter must be given an AnimatedExpandableListAdapter, or the cast throws.
 */
package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose groups open with their child rows fading in and close after they fade
 * out. Its adapter must extend AnimatedExpandableListAdapter.
 */
public class AnimatedExpandableListView extends ExpandableListView {
    private static final int ANIMATION_DURATION = 200;

    /**
     * The same adapter passed to super; this list writes its mAnimatingGroup directly.
     */
    private AnimatedExpandableListAdapter mAdapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        mAdapter = (AnimatedExpandableListAdapter) adapter;
    }

    public boolean expandGroupWithAnimation(final int groupPos) {
        // Set before expandGroup, so the rows created by the expansion already see the mark.
        mAdapter.mAnimatingGroup = groupPos;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared only if no later expansion marked another group meanwhile; e.g.
                // expanding group 2 and then group 5 within 200 ms leaves 5 marked when group 2's
                // timer fires.
                if (mAdapter.mAnimatingGroup == groupPos) {
                    mAdapter.mAnimatingGroup = -1;
                }
            }
        }, ANIMATION_DURATION);
        return expandGroup(groupPos);
    }

    public boolean collapseGroupWithAnimation(final int groupPos) {
        // The visible child rows of the group fade out, then the group collapses.
        for (int i = 0; i < getChildCount(); i++) {
            // View index i is first turned into the flat list position (first visible + i), then
            // into a packed group/child position.
            long packed = getExpandableListPosition(getFirstVisiblePosition() + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD && getPackedPositionGroup(packed) == groupPos) {
                getChildAt(i).animate().alpha(0).setDuration(ANIMATION_DURATION);
            }
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                collapseGroup(groupPos);
            }
        }, ANIMATION_DURATION);
        // Always true, because the collapse itself happens later on the posted runnable.
        return true;
    }

    /**
     * Subclasses give their child rows through getRealChildView and getRealChildrenCount.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
        /**
         * -1 means no group is animating; only AnimatedExpandableListView sets it.
         */
        private int mAnimatingGroup = -1;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            // Recycled rows may still be fading, so any running animation is cancelled and the
            // alpha is set explicitly; otherwise a reused row could stay transparent.
            view.animate().cancel();
            if (groupPosition == mAnimatingGroup) {
                view.setAlpha(0);
                view.animate().alpha(1).setDuration(ANIMATION_DURATION);
            } else {
                view.setAlpha(1);
            }
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}

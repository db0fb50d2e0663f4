/*
 * Detects horizontal swipes on ListView rows from the list's touch stream and animates their
 * dismissal. ACTION_DOWN finds the touched row and asks canDismiss, and ACTION_MOVE starts a swipe
 * once the drag passes touch slop and runs mostly sideways. ACTION_UP decides from distance or
 * fling velocity whether to slide the row out or back. A row that slides out goes either straight
 * to performDismiss or, with pre-dismiss enabled, to onPreDismiss, which blocks new swipes until
 * its DismissRequest is answered. performDismiss collapses rows and, once every running collapse
 * has ended, reports all their positions in one onDismiss call.
 */
package com.jalberix.wialon_client.ui.views.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Swipe a ListView row sideways to dismiss it. The row (or its child with the swipe view id) slides
 * out; with pre-dismiss enabled it then waits until the DismissRequest is dismissed (the row
 * collapses and onDismiss is called) or cancelled (the row slides back).
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    /**
     * Starts at 1 and is read from the list on each touch until the list reports a width of at
     * least 2, so the distance thresholds follow the measured width.
     */
    private int mViewWidth = 1;
    private boolean mAlphaEnabled = true;
    private boolean mRightSwipeEnabled = true;
    private int mSwipeViewId;

    /**
     * Rows whose collapse has started; they are drained and reported together when
     * mDismissAnimationRefCount drops back to 0.
     */
    private final List<PendingDismiss> mPendingDismisses = new ArrayList<>();
    private int mDismissAnimationRefCount = 0;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition = ListView.INVALID_POSITION;
    private View mDownView;
    /**
     * The view that translates and fades: mDownView itself, or its child found by mSwipeViewId.
     */
    private View mSwipeView;
    private boolean mPaused;
    // A pre-dismiss request is open: no new swipe starts until it is answered.
    private boolean mWaiting;

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);

        void onPreDismiss(DismissRequest dismissRequest, int position);

        boolean isPreDismissEnabled();
    }

    /** A swiped-out row waiting for the decision; only the first of dismiss() and cancel() acts. */
    public class DismissRequest {
        private final View mRow;
        private final View mSwiped;
        private final int mPosition;
        private boolean mDone;

        DismissRequest(View row, View swiped, int position) {
            mRow = row;
            mSwiped = swiped;
            mPosition = position;
        }

        public void dismiss() {
            if (finish())
                performDismiss(mRow, mSwiped, mPosition);
        }

        public void cancel() {
            if (finish())
                animateBack(mSwiped);
        }

        /**
         * Clears mWaiting on the first answer, so a new swipe can start with the next ACTION_DOWN.
         */
        private boolean finish() {
            if (mDone)
                return false;
            mDone = true;
            mWaiting = false;
            return true;
        }
    }

    private static class PendingDismiss {
        final int position;
        final View row;
        final View swiped;
        final int height;

        PendingDismiss(int position, View row, View swiped, int height) {
            this.position = position;
            this.row = row;
            this.swiped = swiped;
            this.height = height;
        }
    }

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // The system minimum is multiplied by 16, so only a fast fling dismisses a row that was
        // dragged less than half its width.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    public void setAlphaEnabled(boolean alphaEnabled) {
        mAlphaEnabled = alphaEnabled;
    }

    public void setRightSwipeEnabled(boolean rightSwipeEnabled) {
        mRightSwipeEnabled = rightSwipeEnabled;
    }

    /** Id of the row's child that slides; 0 or a missing child slides the whole row. */
    public void setSwipeViewId(int swipeViewId) {
        mSwipeViewId = swipeViewId;
    }

    /** Pauses swiping while the list is being scrolled by touch. */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only touch scrolling pauses swiping; a fling after the finger lifts sets mPaused
                // back to false.
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mViewWidth < 2)
            mViewWidth = mListView.getWidth();

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // While the list is touch-scrolling or a pre-dismiss request is open, no row is
                // picked and no tracker is made, so every later event of the gesture is ignored.
                if (mPaused || mWaiting)
                    return false;
                Rect rect = new Rect();
                // Hit test in list coordinates against each visible child; the first child
                // containing the touch point becomes mDownView.
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    View child = mListView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                        mDownView = child;
                        break;
                    }
                }
                if (mDownView != null) {
                    // Raw screen coordinates are kept so the deltas stay valid while the row moves
                    // under the finger.
                    mDownX = motionEvent.getRawX();
                    mDownY = motionEvent.getRawY();
                    mDownPosition = mListView.getPositionForView(mDownView);
                    // A row that cannot be dismissed clears mDownView and gets no velocity
                    // tracker, so the rest of this gesture does nothing.
                    if (mDownPosition != ListView.INVALID_POSITION && mCallbacks.canDismiss(mDownPosition)) {
                        View swipeView = mSwipeViewId != 0 ? mDownView.findViewById(mSwipeViewId) : null;
                        mSwipeView = swipeView != null ? swipeView : mDownView;
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(motionEvent);
                    } else {
                        mDownView = null;
                    }
                }
                // Returning false lets the ListView handle the down event too, so presses and
                // clicks still work until a swipe starts.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null)
                    break;
                // A cancelled swipe slides the row back.
                if (mSwiping)
                    animateBack(mSwipeView);
                reset();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null)
                    break;
                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                // Velocity is computed in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Example: with mViewWidth 400, a drag of more than 200 px either way dismisses
                // regardless of speed.
                if (mSwiping && Math.abs(deltaX) > mViewWidth / 2) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mSwiping && mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX) {
                    // A fling counts only in the direction of the drag.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }
                // Rightward dismissals are refused when right swipe is disabled, whether they come
                // from distance or from a fling.
                if (dismissRight && !mRightSwipeEnabled)
                    dismiss = false;

                // The row, swipe view and position are copied to finals because reset() below
                // clears the fields before the animation ends.
                if (dismiss && mDownPosition != ListView.INVALID_POSITION) {
                    final View row = mDownView;
                    final View swiped = mSwipeView;
                    final int position = mDownPosition;
                    // Set before the slide starts, so a new ACTION_DOWN is refused even while the
                    // row is still animating out.
                    mWaiting = mCallbacks.isPreDismissEnabled();
                    swiped.animate()
                            .translationX(dismissRight ? mViewWidth : -mViewWidth)
                            .alpha(mAlphaEnabled ? 0 : 1)
                            .setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The listener is removed so later animations on this recycled
                                    // view do not call it again.
                                    swiped.animate().setListener(null);
                                    if (mCallbacks.isPreDismissEnabled())
                                        mCallbacks.onPreDismiss(new DismissRequest(row, swiped, position), position);
                                    else
                                        performDismiss(row, swiped, position);
                                }
                            });
                } else if (mSwiping) {
                    animateBack(mSwipeView);
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused)
                    break;
                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                // With right swipe disabled, rightward movement counts as zero, so it neither
                // starts a swipe nor moves the row.
                if (!mRightSwipeEnabled)
                    deltaX = Math.min(deltaX, 0);
                // Example: with slop 8, a move with deltaX 20 and deltaY 9 starts a swipe because
                // 9 < 10; with deltaY 11 it does not, and the gesture is left to list scrolling.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    // The slop is subtracted from the translation below so the row starts moving
                    // from 0 instead of jumping by the slop.
                    mSwipingSlop = deltaX > 0 ? mSlop : -mSlop;
                    // Stops the list's parents from intercepting the rest of the gesture.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // Cancel the list's own press / click handling for this gesture.
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    float translation = deltaX - mSwipingSlop;
                    if (!mRightSwipeEnabled)
                        translation = Math.min(translation, 0);
                    mSwipeView.setTranslationX(translation);
                    if (mAlphaEnabled)
                        mSwipeView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    // Returning true consumes the move, so the list does not scroll while the row
                    // slides.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Ends the current gesture only; mWaiting and the pending dismisses are left untouched.
     */
    private void reset() {
        if (mVelocityTracker != null)
            mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mSwipeView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }

    private void animateBack(View swiped) {
        // setListener(null) drops any dismiss listener still attached to the view's property
        // animator.
        swiped.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
    }

    /** Collapses the row, then reports every pending position at once, highest first. */
    private void performDismiss(final View row, View swiped, int position) {
        final ViewGroup.LayoutParams lp = row.getLayoutParams();
        // The original layout height is saved so the recycled row can be restored after onDismiss.
        mPendingDismisses.add(new PendingDismiss(position, row, swiped, lp.height));
        // Counts collapses in flight, so several quick dismissals share one onDismiss call.
        mDismissAnimationRefCount++;

        ValueAnimator animator = ValueAnimator.ofInt(row.getHeight(), 1).setDuration(mAnimationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (Integer) animation.getAnimatedValue();
                row.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the last collapse to end reports; the earlier ones just decrement the
                // count.
                if (--mDismissAnimationRefCount > 0)
                    return;
                // A copy is taken and the list cleared before the callback runs, so the callback
                // sees a fixed set.
                List<PendingDismiss> pending = new ArrayList<>(mPendingDismisses);
                mPendingDismisses.clear();
                int[] positions = new int[pending.size()];
                for (int i = 0; i < positions.length; i++)
                    positions[i] = pending.get(i).position;
                // Sorted and then reversed, so pending positions 2, 7 and 4 are reported as 7, 4,
                // 2. The callback can then remove items from the highest down without shifting the
                // remaining indices.
                Arrays.sort(positions);
                int[] reverseSorted = new int[positions.length];
                for (int i = 0; i < positions.length; i++)
                    reverseSorted[i] = positions[positions.length - 1 - i];
                mCallbacks.onDismiss(mListView, reverseSorted);

                // Rows are recycled: put them back as they were.
                for (PendingDismiss dismiss : pending) {
                    dismiss.swiped.setAlpha(1f);
                    dismiss.swiped.setTranslationX(0);
                    ViewGroup.LayoutParams params = dismiss.row.getLayoutParams();
                    params.height = dismiss.height;
                    dismiss.row.setLayoutParams(params);
                }
                long time = SystemClock.uptimeMillis();
                // A synthetic cancel sent through the list makes it drop any touch state it still
                // holds from the gesture.
                MotionEvent cancelEvent = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                mListView.dispatchTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }
        });
        animator.start();
    }
}

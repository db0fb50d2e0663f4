package com.jalberix.wialon_client.ui.views.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swipe a ListView row sideways to dismiss it: the row's swipe view (setSwipeViewId, or the row)
 * follows the finger; past half its width or on a fling it slides out, the row folds up and the
 * callbacks are told. Set it as the list's OnTouchListener and makeScrollListener() as its
 * OnScrollListener.
 */
public class NotificationsSwipeToDismissListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private int mSwipeViewId;
    private boolean mRightSwipeEnabled = true;
    private boolean mPaused;
    private boolean mDismissing;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private View mDownView;
    private View mSwipeView;
    private int mDownPosition;
    private VelocityTracker mVelocityTracker;

    public NotificationsSwipeToDismissListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    /**
     * The id of the view inside each row that moves with the finger.
     */
    public void setSwipeViewId(int swipeViewId) {
        mSwipeViewId = swipeViewId;
    }

    public void setRightSwipeEnabled(boolean enabled) {
        mRightSwipeEnabled = enabled;
    }

    /**
     * Swipes are ignored while the list scrolls.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mPaused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused || mDismissing) {
                    return false;
                }
                reset();
                Rect rect = new Rect();
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    View child = mListView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) event.getX(), (int) event.getY())) {
                        mDownView = child;
                        break;
                    }
                }
                if (mDownView != null) {
                    mDownPosition = mListView.getPositionForView(mDownView);
                    if (mDownPosition != ListView.INVALID_POSITION && mCallbacks.canDismiss(mDownPosition)) {
                        View swipeView = mSwipeViewId != 0 ? mDownView.findViewById(mSwipeViewId) : null;
                        mSwipeView = swipeView != null ? swipeView : mDownView;
                        mDownX = event.getRawX();
                        mDownY = event.getRawY();
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(event);
                    } else {
                        mDownView = null;
                    }
                }
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2
                        && (mRightSwipeEnabled || deltaX < 0)) {
                    mSwiping = true;
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // The list cancels its own press and long press on the row.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    mSwipeView.setTranslationX(mRightSwipeEnabled ? deltaX : Math.min(deltaX, 0));
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                float deltaX = event.getRawX() - mDownX;
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                if (Math.abs(deltaX) > mSwipeView.getWidth() / 2) {
                    dismiss = true;
                } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX && mSwiping) {
                    // A fling counts only in the direction of the drag.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                }
                if (!mRightSwipeEnabled && deltaX > 0) {
                    dismiss = false;
                }
                if (mSwiping && dismiss) {
                    final View downView = mDownView;
                    final View swipeView = mSwipeView;
                    final int position = mDownPosition;
                    mDismissing = true;
                    swipeView.animate().translationX(deltaX > 0 ? swipeView.getWidth() : -swipeView.getWidth())
                            .setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    swipeView.animate().setListener(null);
                                    performDismiss(downView, swipeView, position);
                                }
                            });
                } else if (mSwiping) {
                    mSwipeView.animate().translationX(0).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                if (mSwiping) {
                    mSwipeView.animate().translationX(0).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                break;
            }
        }
        return false;
    }

    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mSwipeView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }

    /**
     * Folds the row to nothing, tells the callbacks, then puts the (recycled) row view back.
     */
    private void performDismiss(final View row, final View swipeView, final int position) {
        final ViewGroup.LayoutParams lp = row.getLayoutParams();
        final int originalHeight = row.getHeight();
        final int originalLpHeight = lp.height;
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);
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
                mCallbacks.onDismiss(mListView, new int[]{position});
                swipeView.setTranslationX(0);
                lp.height = originalLpHeight;
                row.setLayoutParams(lp);
                mDismissing = false;
            }
        });
        animator.start();
    }
}

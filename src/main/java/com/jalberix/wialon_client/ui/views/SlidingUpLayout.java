/*
 * Lets a user drag a panel up and down over this layout by its header, and snaps it to one of
 * three resting top margins: fully open, 40% down, or with only the header showing at the bottom.
 * One listener on the header tracks every touch. Horizontal gestures are passed to the header as a
 * swipe left or right, and vertical ones change the panel's topMargin directly. On release, or on
 * setState, moveToAnchor animates the margin with a Handler loop and, when it lands, records the
 * new state and the one before it, which decides what a tap does next and is kept across
 * instance-state save and restore.
 */
package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.jalberix.wialon_client.R;

/**
 * ViewGroup that allows sliding its panel up and down
 * to show it fully or partially.
 */
public class SlidingUpLayout extends FrameLayout {

    /**
     * Marks that no pointer is being followed; MotionEvent pointer ids are never negative.
     */
    private static final int INVALID_POINTER_ID = -1;

    /**
     * The dragged panel; its topMargin is its position, 0 when fully open.
     */
    private View mDragLayout;
    /**
     * Child whose touches drive the drag; it is cast to SwipingLeftLayout wherever a horizontal
     * toggle is made, so it must be one.
     */
    private View mDragHeader;
    /**
     * Kept from inflation and changed in place; every position change writes topMargin here and
     * reapplies it with setLayoutParams.
     */
    private LayoutParams mDragLayoutLayoutParams;

    /**
     * Touch slop in pixels; travel smaller than this from the down point neither drags nor swipes.
     */
    private int mSlop;
    /**
     * Y of the followed pointer in the header's own coordinates at the last event, used for
     * per-event deltas.
     */
    private float mLastTouchY;
    /**
     * Raw screen Y and X at ACTION_DOWN; they are set only there, so distances measured against
     * them cover the whole gesture.
     */
    private float mLastRawY;
    private float mLastRawX;
    /**
     * Sum of the header-relative deltas since ACTION_DOWN.
     */
    private float mPosY;
    /**
     * Set once a gesture has been taken as a horizontal swipe; cleared on UP or CANCEL.
     */
    private boolean mIsSwiping;
    private VelocityTracker mVelocityTracker;

    private int mActivePointerId = INVALID_POINTER_ID;

    /**
     * The first call to draw does nothing and only clears this flag.
     */
    private boolean mFirstOnDraw = true;
    private Drawable mShadowDrawableAbove;
    private Drawable mShadowDrawableBelow;
    private int mShadowHeight;
    private ViewConfiguration mViewConfiguration;

    public enum State {
        Closed,
        Opened,
        FullyOpened
    }

    /**
     * Current resting position, updated only when an animation lands; mPrevState is the one before
     * it and decides where a tap on an Opened panel goes.
     */
    private State mState;
    private State mPrevState;

    private static final int DEFAULT_SHADOW_HEIGHT = 3; // dp

    public SlidingUpLayout(Context context) {
        super(context);
    }

    public SlidingUpLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingUpLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Looks up both children by id once inflation is done; the layout must contain them, and the
     * panel's params must be this FrameLayout's LayoutParams.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mDragLayout = findViewById(R.id.sliding_up_panel);
        mDragHeader = findViewById(R.id.sliding_up_panel_header);
        mDragLayoutLayoutParams = (LayoutParams) mDragLayout.getLayoutParams();

        // ViewGroups skip their own draw pass by default; clearing this makes draw run so the
        // shadows get painted.
        setWillNotDraw(false);
        mShadowDrawableBelow = getResources().getDrawable(R.drawable.shadow_horizontal_below);
        mShadowDrawableAbove = getResources().getDrawable(R.drawable.shadow_horizontal_above);

        float density = getContext().getResources().getDisplayMetrics().density;
        // Rounded to the nearest pixel: 3 dp at density 1.5 gives 4.5, plus 0.5 truncates to 5.
        mShadowHeight = (int) (DEFAULT_SHADOW_HEIGHT * density + 0.5f);
        mViewConfiguration = ViewConfiguration.get(getContext());
        mSlop = mViewConfiguration.getScaledTouchSlop();

        // A freshly inflated panel counts as Closed until setInitialState or an animation changes
        // it.
        mState = State.Closed;
        mPrevState = State.Closed;

        addTouchListener();
    }

    /**
     * Maps a state to the panel's topMargin from the current height: with height 1000 and a 56 px
     * header, FullyOpened is 0, Opened 400 and Closed 944. Any other value, such as null, gives
     * -1, which the release code treats as no target.
     */
    private int getAnchor(State state) {
        return state == State.FullyOpened ? 0 :
                state == State.Opened ? (int) (getHeight() * 0.4) :
                        state == State.Closed ? getHeight() - getResources().getDimensionPixelSize(R.dimen.secondary_menu_header_height) : -1;
    }

    /**
     * Installs the header listener that turns its touches into panel drags, header swipes or snaps
     * to an anchor.
     */
    private void addTouchListener() {
        mDragHeader.setOnTouchListener(new OnTouchListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                final int action = ev.getAction();

                // Masking drops the pointer-index bits so multi-touch actions match their base
                // constants.
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        // One tracker is reused across gestures; it is obtained lazily and cleared
                        // on each new touch.
                        if (mVelocityTracker == null) {
                            mVelocityTracker = VelocityTracker.obtain();
                        } else {
                            mVelocityTracker.clear();
                        }

                        mVelocityTracker.addMovement(ev);

                        final float y = ev.getY();
                        mLastRawY = ev.getRawY();
                        mLastRawX = ev.getRawX();
                        mLastTouchY = y;
                        // Resets the accumulated offset so a new gesture starts from the panel's
                        // current margin.
                        mPosY = 0;
                        // Follows the first finger; ACTION_POINTER_UP hands this over if that
                        // finger lifts.
                        mActivePointerId = ev.getPointerId(0);
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        // Once a horizontal swipe has fired, the rest of the gesture is ignored
                        // until UP or CANCEL.
                        if (mIsSwiping) {
                            break;
                        }

                        mVelocityTracker.addMovement(ev);
                        // A finger's index can change between events, so it is looked up by id
                        // each time.
                        final int pointerIndex = ev.findPointerIndex(mActivePointerId);

                        final float y = ev.getY(pointerIndex);
                        // The header moves with the panel, so the sum of these moves in its own
                        // coordinates is how far the finger is ahead of the panel in this gesture.
                        final float dy = y - mLastTouchY;
                        mPosY += dy;
                        mLastTouchY = y;

                        // Raw distances from the down point; unlike the header-relative Y, they do
                        // not shift as the panel moves.
                        final float dyUp = ev.getRawY() - mLastRawY;
                        final float dxLeft = ev.getRawX() - mLastRawX;

                        // Nothing happens until the finger leaves a slop-sized square around the
                        // down point; until then mPosY just keeps accumulating.
                        if (Math.abs(dyUp) > mSlop || Math.abs(dxLeft) > mSlop) {
                            // Angle of the whole gesture in screen coordinates, where Y grows
                            // downward: 0 is rightward, ±180 leftward, -90 up and 90 down. For dx
                            // 30 and dy -40 it is about -53, so the gesture is a vertical drag.
                            double angle = Math.toDegrees(Math.atan2(dyUp, dxLeft));

                            // Swipe to right
                            if (angle >= -45 && angle <= 45) {
                                ((SwipingLeftLayout) mDragHeader).toggle(false, true);
                                // Blocks the rest of this gesture so one swipe toggles the header
                                // only once.
                                mIsSwiping = true;

                            // Swipe to left
                            } else if ((angle <= -135 && angle >= -180) || (angle >= 135 && angle <= 180)) {
                                ((SwipingLeftLayout) mDragHeader).toggle(true, true);
                                mIsSwiping = true;

                            // Everything else - dragging vertically
                            } else {
                                // Adds the whole accumulated offset, not just this event's delta;
                                // a margin of 400 with mPosY -20 becomes 380.
                                mDragLayoutLayoutParams.topMargin = (int) (mDragLayoutLayoutParams.topMargin + mPosY);

                                // Clamped between the fully open and closed anchors so the panel
                                // stays within the layout with its header showing.
                                if (mDragLayoutLayoutParams.topMargin < getAnchor(State.FullyOpened)) {
                                    mDragLayoutLayoutParams.topMargin = getAnchor(State.FullyOpened);
                                }

                                if (mDragLayoutLayoutParams.topMargin > getAnchor(State.Closed)) {
                                    mDragLayoutLayoutParams.topMargin = getAnchor(State.Closed);
                                }
                                mDragLayout.setLayoutParams(mDragLayoutLayoutParams);
                            }
                        }

                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        if (mIsSwiping) {
                            mIsSwiping = false;
                            break;
                        }

                        mActivePointerId = INVALID_POINTER_ID;
                        int anchor = -1;
                        // Net vertical travel of the whole gesture; negative means the finger
                        // ended higher than it started.
                        float diff = ev.getRawY() - mLastRawY;

                        // If moving - check if we need to change anchor
                        if (Math.abs(diff) > mSlop) {

                            // If pulled far enough - move to the closest anchor
                            if (Math.abs(diff) > getHeight() * 3 / 4) {
                                // A pull longer than three quarters of the height (750 px at
                                // height 1000) snaps by position instead of stepping one state.
                                anchor = getClosestAnchor();

                            } else if (mState == State.Closed && diff < 0) {
                                // Otherwise each release steps one state in the direction of
                                // travel; moving away from the end the panel is already at leaves
                                // anchor at -1, so no snap starts.
                                anchor = getAnchor(State.Opened);

                            } else if (mState == State.Opened) {
                                if (diff < 0) {
                                    anchor = getAnchor(State.FullyOpened);
                                } else {
                                    anchor = getAnchor(State.Closed);
                                }

                            } else if (mState == State.FullyOpened && diff > 0) {
                                anchor = getAnchor(State.Opened);
                            }

                        // If just one tap - check prev state and set corresponding anchor
                        } else if (diff == 0) {
                            // Only an exact zero counts as a tap. Closed goes to Opened, and
                            // Opened keeps going the way it came, so repeated taps cycle Closed,
                            // Opened, FullyOpened, Opened, Closed.
                            if (mState == State.Closed) {
                                anchor = getAnchor(State.Opened);

                            } else if (mState == State.Opened) {
                                if (mPrevState == State.Closed) {
                                    anchor = getAnchor(State.FullyOpened);
                                } else if (mPrevState == State.FullyOpened) {
                                    anchor = getAnchor(State.Closed);
                                }

                            } else if (mState == State.FullyOpened && diff >= 0) {
                                anchor = getAnchor(State.Opened);
                            }

                        // just move to closest anchor
                        } else {
                            // Travel that is nonzero but within the slop settles at the anchor of
                            // the nearest band.
                            anchor = getClosestAnchor();
                        }

                        // -1 means no snap was chosen, so the panel stays where the drag left it.
                        if (anchor != -1) {
                            moveToAnchor(mDragLayoutLayoutParams.topMargin, anchor);
                        }

                        break;
                    }

                    case MotionEvent.ACTION_CANCEL: {
                        mActivePointerId = INVALID_POINTER_ID;
                        // Cancel clears the swipe flag without snapping the panel.
                        mIsSwiping = false;
                        break;
                    }

                    case MotionEvent.ACTION_POINTER_UP: {
                        // Index of the finger that lifted, taken from the action's index bits.
                        final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        final int pointerId = ev.getPointerId(pointerIndex);

                        if (pointerId == mActivePointerId) {
                            // With two fingers down, the other one is index 0 or 1; its Y becomes
                            // the new baseline so the next delta does not jump.
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            mLastTouchY = ev.getY(newPointerIndex);
                            mActivePointerId = ev.getPointerId(newPointerIndex);
                        }
                        break;
                    }
                }

                // Consuming every event, DOWN included, keeps the rest of the gesture coming to
                // this listener.
                return true;
            }
        });
    }

    /**
     * After the first frame, draws the children and then two shadows: a strip just above the
     * panel's top edge, and one along this layout's top edge whose height shrinks to the panel's
     * top when that is less than a strip, reaching 0 when fully open.
     */
    @Override
    public void draw(Canvas canvas) {
        if (!mFirstOnDraw) {
            super.draw(canvas);
            final int right = mDragLayout.getRight();
            final int top = mDragLayout.getTop() - mShadowHeight;
            final int bottom = mDragLayout.getTop();
            final int left = mDragLayout.getLeft();

            mShadowDrawableBelow.setBounds(left, top, right, bottom);
            mShadowDrawableBelow.draw(canvas);

            int height = mDragLayout.getTop() > mShadowHeight ? mShadowHeight : mDragLayout.getTop();
            mShadowDrawableAbove.setBounds(0, 0, getWidth(), height);
            mShadowDrawableAbove.draw(canvas);

        } else {
            // The first frame is skipped entirely, children included.
            mFirstOnDraw = false;
        }
    }

    /**
     * Uses quarter-height bands around the anchors. With height 1000 and a 56 px header, a margin
     * below 150 goes FullyOpened, from 150 to 693 goes Opened, and the rest goes Closed.
     */
    private int getClosestAnchor() {
        int quarterHeight = getHeight() / 4;
        int anchor;

        if (mDragLayoutLayoutParams.topMargin < (getAnchor(State.Opened) - quarterHeight)) {
            anchor = getAnchor(State.FullyOpened);
        } else if (mDragLayoutLayoutParams.topMargin >= (getAnchor(State.Opened) - quarterHeight) &&
                mDragLayoutLayoutParams.topMargin < (getAnchor(State.Closed) - quarterHeight)) {
            anchor = getAnchor(State.Opened);
        } else {
            anchor = getAnchor(State.Closed);
        }

        return anchor;
    }

    public State getState() {
        return mState;
    }

    /**
     * Animates toward the state's anchor; mState itself changes only when the animation lands. A
     * null state leaves anchor at 0, which is the fully open position.
     */
    public void setState(State state) {
        int anchor = 0;

        if (state == State.Closed) {
            anchor = getAnchor(State.Closed);
        } else if (state == State.Opened) {
            anchor = getAnchor(State.Opened);
        } else if (state == State.FullyOpened) {
            anchor = getAnchor(State.FullyOpened);
        }

        moveToAnchor(mDragLayoutLayoutParams.topMargin, anchor);
    }

    /**
     * Places the panel at once, without animation, and sets mPrevState so the next tap carries on:
     * Opened gets Closed as its previous state, so a tap moves on to FullyOpened. Anchors come
     * from the height, so this needs a laid-out view.
     */
    public void setInitialState(State state) {
        int anchor = 0;

        if (state == State.Closed) {
            anchor = getAnchor(State.Closed);
            mPrevState = State.Opened;
            mState = State.Closed;
        } else if (state == State.Opened) {
            anchor = getAnchor(State.Opened);
            mPrevState = State.Closed;
            mState = State.Opened;
        } else if (state == State.FullyOpened) {
            anchor = getAnchor(State.FullyOpened);
            mPrevState = State.Opened;
            mState = State.FullyOpened;
        }

        mDragLayoutLayoutParams.topMargin = anchor;
        mDragLayout.setLayoutParams(mDragLayoutLayoutParams);
    }

    /**
     * Closes the header's swipe first, then moves topMargin from fromMargin to anchor over 150 ms,
     * one step every 16 ms, on a Handler bound to the calling thread's looper.
     * AccelerateInterpolator's default squares the time fraction: from 944 to 400, at 75 ms the
     * fraction 0.5 gives 0.25 and a margin of 944 - 136 = 808.
     */
    private void moveToAnchor(final int fromMargin, final int anchor) {
        ((SwipingLeftLayout) mDragHeader).toggle(false, true);
        final long start = SystemClock.uptimeMillis();

        final Interpolator interpolator = new AccelerateInterpolator();
        final float duration = 150f; //ms

        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float input = elapsed / duration;
                float output = interpolator.getInterpolation(input);

                int value = (int) (fromMargin + (anchor - fromMargin) * output);

                // On the last frame elapsed is past the duration and the squared fraction exceeds
                // 1, so the value is pinned to the anchor instead of overshooting.
                if (elapsed < duration) {
                    handler.postDelayed(this, 16);
                } else {
                    value = anchor;
                }

                mDragLayoutLayoutParams.topMargin = value;
                mDragLayout.setLayoutParams(mDragLayoutLayoutParams);

                // State changes only when the margin has landed on an anchor other than the
                // current state's; the anchor is mapped back to its state and the old state
                // becomes mPrevState.
                if (value == anchor && getAnchor(mState) != anchor) {
                    mPrevState = mState;
                    if (anchor == getAnchor(State.FullyOpened)) {
                        mState = State.FullyOpened;
                    } else if (anchor == getAnchor(State.Opened)) {
                        mState = State.Opened;
                    } else if (anchor == getAnchor(State.Closed)) {
                        mState = State.Closed;
                    }
                }
            }
        });
    }

    // Save/Restore state

    @Override
    protected Parcelable onSaveInstanceState() {
        // Stores both states so tap behaviour survives recreation of the view.
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.state = mState;
        savedState.prevState = mPrevState;

        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the SavedState built by onSaveInstanceState.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        mState = savedState.state;
        mPrevState = savedState.prevState;
    }

    /**
     * Carries the two states through a Parcel as their enum names.
     */
    static class SavedState extends BaseSavedState {
        State state;
        State prevState;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Writes state, then prevState; the Parcel constructor reads them back in the same
            // order.
            out.writeString(state.toString());
            out.writeString(prevState.toString());
        }

        private SavedState(Parcel in) {
            super(in);

            // A name that is not a State constant sets both states to Closed.
            try {
                state = Enum.valueOf(State.class, in.readString());
                prevState = Enum.valueOf(State.class, in.readString());
            } catch (IllegalArgumentException ex) {
                state = State.Closed;
                prevState = State.Closed;
            }
        }

        /**
         * Required by Parcelable to rebuild a SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}

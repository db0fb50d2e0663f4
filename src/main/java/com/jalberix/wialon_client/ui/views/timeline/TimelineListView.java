/*
 * A ListView of TimelineView rows that turns pinch gestures into a shared zoom. Each scale step
 * writes the new scale and stretch factors into TimelineView's static state, asks every visible
 * row to re-layout, and scrolls so the content under the pinch focus stays in place. Crossing a
 * whole level also notifies OnScaleChangeListener with the new level and time step. isScaling is
 * true between the start and end of a pinch.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ListView;

public class TimelineListView extends ListView {

    private ScaleHelper scaleHelper = new ScaleHelper();
    private ScaleListener scaleListener = new ScaleListener();
    private ScaleGestureDetector scaleGestureDetector;
    private boolean isScalable = true;
    private boolean isScaling;
    private OnScaleChangeListener onScaleChangeListener;

    public TimelineListView(Context context) {
        super(context);
        init(context);
    }

    public TimelineListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimelineListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public TimelineListView(Context context,
                            AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context, scaleListener);
    }

    public boolean isScaling() {
        return isScaling;
    }

    public void setOnScaleChangeListener(OnScaleChangeListener onScaleChangeListener) {
        this.onScaleChangeListener = onScaleChangeListener;
    }

    public long getTimeStep() {
        // Time step in ms for the current shared scale, e.g. scale 3.4 → 10 min → 600000.
        return scaleHelper.convert(TimelineView.getScaleFactor());
    }

    public void setScalable(boolean isScalable) {
        this.isScalable = isScalable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With scaling on, && short-circuits, so the detector sees an event only when the list's
        // own handling returns true.
        return isScalable ? super.onTouchEvent(ev) && scaleGestureDetector.onTouchEvent(ev) : super.onTouchEvent(ev);
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        int pos;
        private double scaleFactor = 1.f;
        private double prevScale = 1.f;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Each pinch starts from the current shared scale, and onScale multiplies the
            // gesture's factor onto this start value.
            scaleFactor = TimelineView.scaleFactor;
            pos = pointToPosition(0, (int) detector.getFocusY());
            TimelineListView.this.isScaling = true;
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            TimelineListView.this.isScaling = false;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            double scale = scaleFactor * detector.getScaleFactor();
            // Clamped to 1..6, the range ScaleHelper has levels for.
            return scale((int) detector.getFocusY(), Math.max(1f, Math.min(scale, 6f)));
        }

        private boolean scale(int anchorY, double scale){
            // Records where the focus sits as a fraction of total content height: focus 200 with
            // offset 800 in 10 rows of 500 px gives 1000/5000 = 0.2.
            int prevY = anchorY + getScrollOffset();
            double prevHeight = getChildHeight(1d) * getAdapterItemsCount();
            double ratio = prevY / prevHeight;

            double maxMultFactor = scaleHelper.getMaxMultFactor(scale);
            double multFactor = scaleHelper.getCurrentMultFactor(scale, maxMultFactor);

            TimelineView.setScaleFactor(scale);
            TimelineView.setMultFactor(multFactor);

            // Rows re-layout so they pick up the new static factors.
            notifyChilds();

            double hackFactor = 1d;
            // prevScale holds the last whole level. When the level changes, hackFactor is the old
            // step over the new one, e.g. level 2 to 3 gives 15/10 = 1.5, and it is applied to the
            // row height read below.
            if (prevScale != Math.floor(scale)) {
                hackFactor = (double) scaleHelper.convert(prevScale) / scaleHelper.convert(scale);
                prevScale = Math.floor(scale);
                if (onScaleChangeListener != null) {
                    onScaleChangeListener.onScaleLevelChanged(Math.floor(scale), scaleHelper.convert(scale));
                }
            }
            double newHeight = getChildHeight(hackFactor) * getAdapterItemsCount();
            double newY = newHeight * ratio;
            // Places the same fraction under the focus: with newHeight 7500 and ratio 0.2, newY is
            // 1500 and val is 1300, so item 0 sits 1300 px above the top.
            int val = (int) newY - anchorY;
            setSelectionFromTop(0, -val);
            // Returning false keeps the detector accumulating, so getScaleFactor stays relative to
            // the gesture start rather than the previous event.
            return false;
        }

        private int getAdapterItemsCount() {
            return getAdapter() == null ? 0 : getAdapter().getCount();
        }

        private double getChildHeight(double val) {
            TimelineView timelineView = (TimelineView) getChildAt(0);
            // The first visible row serves as the height template for every row; the height is 0
            // when nothing is laid out.
            return timelineView == null ? 0d : timelineView.getCalcHeight(val);
        }

        /**
         * Assumes every row has child 0's height. With no row laid out, for example while the first
         * day loads, the offset is 0.
         */
        private int getScrollOffset() {
            View c = getChildAt(0);
            // Rows above the first visible one count at full height, plus how far that row is
            // scrolled past the top.
            return c == null ? 0 : -c.getTop() + getFirstVisiblePosition() * c.getHeight();
        }

        private void notifyChilds() {
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                // Only the rows currently attached get a layout request.
                view.requestLayout();
            }
        }

    }

    public interface OnScaleChangeListener {
        /**
         * scaleLevel is the whole level 1..6, and timeStep is the matching step in ms.
         */
        void onScaleLevelChanged(double scaleLevel, long timeStep);
    }
}

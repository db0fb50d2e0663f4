/*
 * Draws a one-day vertical timeline with a time label and a line for each row and a date badge at
 * the top, and places event views in four columns at heights that match their start and end times.
 * onMeasure derives the step length from the static scaleFactor (through ScaleHelper) and the row
 * height from the static multFactor, computes the column x positions, then measures the children;
 * onLayout positions them from the same time-to-pixel mapping. Tapping an event opens a
 * PopupWindow filled by the TimelineItemCallback. The popup is held in a static field, so every
 * instance sees it, and only one can be open at a time. A touch listener records where the finger
 * landed before the click arrives, and the popup uses that point.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.wialon.util.DateTime;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimelineView extends ViewGroup {

    /**
     * Number of columns. LayoutParams.position indexes eventXPoint, and onLayout throws for any
     * position of 4 or more.
     */
    static final int MAX_COLUMN_COUNT = 4;
    /**
     * One day in milliseconds (86,400,000). onMeasure divides it by the step to get the row count,
     * and findTimelineKeyByTime rejects offsets outside 0..MAX_TIME.
     */
    private static final long MAX_TIME = 24*60*60*1000;
    private static final long MIN_TIME = 0;
    /**
     * Defaults used until the first onMeasure: 48 steps of 30 minutes span exactly one day.
     */
    private static final long TIME_STEP = 30*60*1000;
    private static final long TIME_STEP_COUNT = 48;
    private static final long HOUR = 60*60*1000;
    private static final int BACKGROUND_COLOR = Color.parseColor("#f9f9f9");
    private static final int GRAY_TEXT_COLOR = Color.parseColor("#8d8d8d");
    private static final int LINE_COLOR = Color.parseColor("#c6c7c9");
    /**
     * Shared by all instances. It turns scaleFactor into a step length in milliseconds on each
     * measure.
     */
    private static final ScaleHelper scaleHelper = new ScaleHelper();

    private static final int DEFAULT_ROW_HEIGHT = (int) UIUtils.dpToPx(32);
    private static final int BOTTOM_HEIGHT = (int) UIUtils.dpToPx(7.75f);
    private static final int TOP_HEIGHT = (int) UIUtils.dpToPx(24.25f);

    private static final Paint LINE_PAINT = new Paint();
    private static final Paint ROUNDED_RECT_PAINT = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private static final TextPaint LARGE_TIME_PAINT = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private static final TextPaint SMALL_TIME_PAINT = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private static final TextPaint DATE_PAINT = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private static final float LR_PADDING = (int) UIUtils.dpToPx(16);
    private static final float ROUNDED_CORNER = (int)UIUtils.dpToPx(8);
    /**
     * Static, so a change affects every TimelineView, but only from its next onMeasure; setting it
     * does not request a layout.
     */
    public static double scaleFactor = 1;
    /**
     * Multiplies DEFAULT_ROW_HEIGHT to give the pixel height of one row.
     */
    private static double multFactor = 1;

    /**
     * The four badge values below are fixed once in the static block, sized from the bounds of a
     * sample date string.
     */
    private static final float ROUNDED_RECT_WIDTH;
    private static final float ROUNDED_RECT_HEIGHT;
    private static final float ROUNDED_RECT_TOP;
    private static final float DATE_TEXT_Y;

    private DateFormat mDateFormat;
    private long timeStep;
    private long timeStepCount;
    private int eventColumnWidth;
    /**
     * Left x of each column, rebuilt on every measure. It is null after reset() until the next
     * onMeasure.
     */
    private int[] eventXPoint;
    private double rowHeight;
    private TimelineFragment.TimelineAdapter timelineAdapter;

    static {
        LINE_PAINT.setColor(LINE_COLOR);
        LINE_PAINT.setStrokeWidth(UIUtils.dpToPx(0.5f));

        LARGE_TIME_PAINT.setColor(Color.BLACK);
        LARGE_TIME_PAINT.setTextSize(UIUtils.textSize(16));
        LARGE_TIME_PAINT.setTypeface(
                Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        SMALL_TIME_PAINT.setColor(GRAY_TEXT_COLOR);
        SMALL_TIME_PAINT.setTextSize(UIUtils.textSize(14));
        SMALL_TIME_PAINT.setTypeface(
                Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        DATE_PAINT.setColor(GRAY_TEXT_COLOR);
        DATE_PAINT.setTextSize(UIUtils.textSize(12));
        DATE_PAINT.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        ROUNDED_RECT_PAINT.setColor(LINE_COLOR);
        ROUNDED_RECT_PAINT.setStyle(Paint.Style.STROKE);

        Rect dateRect = new Rect();
        DATE_PAINT.getTextBounds("00.00.0000", 0, "00.00.0000".length(), dateRect);
        float tbPadding = UIUtils.dpToPx(4);
        // Badge width is the sample text width plus LR_PADDING on both sides. Its height is the
        // text height plus 4dp above and below, and the baseline sits 4dp below the text height,
        // so the text falls inside the frame.
        ROUNDED_RECT_WIDTH = dateRect.width() + LR_PADDING * 2;
        ROUNDED_RECT_HEIGHT = dateRect.height() + tbPadding * 2;
        ROUNDED_RECT_TOP = 0;
        DATE_TEXT_Y = ROUNDED_RECT_TOP + dateRect.height() + tbPadding;
    }

    private TimelineItemCallback callback;
    /**
     * Static, so a popup opened from any instance blocks new popups in all of them until it is
     * dismissed.
     */
    private static PopupWindow popupWindow;

    private final View.OnClickListener clickListener = new ItemClickListener();
    private final View.OnTouchListener touchListener = new EventViewTouchListener();
    /**
     * Y of the last touch inside a child, relative to that child. The click handler adds it to the
     * child's screen top.
     */
    private int childYTouch = 0;

    /**
     * Carries each event's absolute start and end times in milliseconds and its column.
     * sourceHeight keeps the height computed from the times before any minimum height is applied,
     * and drawCircle marks children that were enlarged.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        final long timeStart;
        final long timeEnd;
        final boolean hasNextDay;
        public final int position;
        public int sourceHeight;
        public boolean drawCircle;

        /**
         * Constructors other than the public one yield zero times and column 0.
         */
        private LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            this.timeStart = 0;
            this.timeEnd = 0;
            this.hasNextDay = false;
            this.position = 0;
        }

        private LayoutParams(int width, int height) {
            super(width, height);
            this.timeStart = 0;
            this.timeEnd = 0;
            this.hasNextDay = false;
            this.position = 0;
        }

        private LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            this.timeStart = 0;
            this.timeEnd = 0;
            this.hasNextDay = false;
            this.position = 0;
        }

        /**
         * Width and height stay 0 until determineChildsSize assigns them during onMeasure.
         */
        public LayoutParams(long timeStart, long timeEnd, boolean hasNextDay, int position) {
            super(0, 0);
            this.timeStart = timeStart;
            this.timeEnd = timeEnd;
            this.position = position;
            this.hasNextDay = hasNextDay;
        }
    }

    public interface TimelineItemCallback {
        ListView getPopupListView(TimelineView timelineView, int pairOrder, int tabPosition);
    }

    public TimelineView(Context context) {
        super(context);
        init(context);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TimelineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * ViewGroup skips onDraw by default, so setWillNotDraw(false) is what lets drawGrid run. The
     * formatter uses UTC because grid labels are formatted from raw offsets (i * timeStep) treated
     * as epoch times. For example, i = 2 with 30-minute steps gives 3,600,000 ms, which shows as
     * one o'clock in any device zone.
     */
    private void init(Context context) {
        setWillNotDraw(false);

        mDateFormat = TimeUtils.getDeviceDefaultTimeFormat(context);
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        rowHeight = DEFAULT_ROW_HEIGHT;
        timeStepCount = TIME_STEP_COUNT;
        timeStep = TIME_STEP;
        setBackgroundColor(BACKGROUND_COLOR);
    }

    public static void setScaleFactor(double factor){
        scaleFactor = factor;
    }

    public static double getScaleFactor (){
        return scaleFactor;
    }

    public static void setMultFactor(double factor) { multFactor = factor; }

    public void setAdapter(TimelineFragment.TimelineAdapter adapter) {
        this.timelineAdapter = adapter;
    }

    /**
     * The column is tabPosition. hasNextDay is true when the last event's end, given in seconds
     * and multiplied by 1000, lies after pair.end. The Tag lets the click handler report which
     * pair and column were tapped.
     */
    public void add(PairTime pair, int pairOrder, int tabPosition) {
        EventView view = new EventView(getContext(), pair.events.size());
        LayoutParams lp = new LayoutParams(pair.start, pair.end,
                pair.events.get(pair.events.size() - 1).to.t * 1000L > pair.end, tabPosition);
        view.setLayoutParams(lp);

        view.setOnClickListener(clickListener);
        view.setOnTouchListener(touchListener);
        view.setColors(TimelineUtils.getColumnColor(tabPosition), TimelineUtils.getSelectedColumnColor(tabPosition));
        view.setTag(new Tag(pairOrder, tabPosition));
        addView(view);
    }

    private String currentDayAsString = "";

    public void setDate(String date) {
        currentDayAsString = date;
    }

    public void setTimelineItemCallback(TimelineItemCallback callback) {
        this.callback = callback;
    }

    /**
     * Drops the children and the column geometry; the requested layout rebuilds the geometry in
     * onMeasure.
     */
    public void reset() {
        this.eventXPoint = null;
        eventColumnWidth = 0;
        removeAllViews();
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /* Measure height */
        timeStep = scaleHelper.convert(scaleFactor).intValue();
        // Integer division, e.g. a 15-minute step gives 96 rows and a 30-minute step gives 48.
        timeStepCount = (int)(MAX_TIME / timeStep);
        rowHeight = DEFAULT_ROW_HEIGHT * multFactor;

        /* Measure width */
        int width = resolveSizeAndState(getPaddingLeft() + getPaddingRight() + getMeasuredWidth(),
                widthMeasureSpec, 1);
        // MeasureSpec.getSize strips the state bits that resolveSizeAndState may add. With a width
        // of 1080 px each column is 270 px.
        eventColumnWidth = getColumnWidth(MeasureSpec.getSize(width));
        calculateColumnStartXPoints();

        // Height ignores heightMeasureSpec: it is all rows plus padding plus the top badge strip
        // and the bottom strip. For example, 48 rows of 64 px give 3072 px before padding and
        // strips.
        int height = TimelineView.this.calculateHeight() + getPaddingBottom() + getPaddingTop() + TOP_HEIGHT + BOTTOM_HEIGHT;
        // Runs after the column width is known, because each child is given exactly
        // eventColumnWidth.
        determineChildsSize();
        setMeasuredDimension(width, height);
    }

    private int getColumnWidth(int width) {
        return width / MAX_COLUMN_COUNT;
    }

    private void calculateColumnStartXPoints() {
        eventXPoint = new int[MAX_COLUMN_COUNT];
        int left = 0;
        for (int i = 0; i < MAX_COLUMN_COUNT; i++) {
            eventXPoint[i] = left;
            left += eventColumnWidth;
        }
    }

    private int calculateHeight() {
        return (int) (DEFAULT_ROW_HEIGHT * timeStepCount * multFactor);
    }

    private void determineChildsSize() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            TimelineView.LayoutParams lp = (TimelineView.LayoutParams) child.getLayoutParams();
            final int height;
            // Children whose start or end falls outside the day get -1 and are neither sized nor
            // measured.
            if ((height = calculateChildHeight(lp.timeStart, lp.timeEnd, lp.hasNextDay)) != -1) {
                lp.width = eventColumnWidth;
                lp.height = height;
                // The time-based height is saved before any enlargement, so onLayout can re-center
                // the child.
                lp.sourceHeight = lp.height;

                lp.drawCircle = false;
                // Events shorter than three quarters of a default row are raised to a full default
                // row and flagged for a circle. For example, with a 64 px row, a 30 px event
                // becomes 64 px.
                if (lp.height < (DEFAULT_ROW_HEIGHT * 3.0f) / 4.0f) {
                    lp.height = DEFAULT_ROW_HEIGHT;
                    lp.drawCircle = true;
                }

                int widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
                child.measure(widthSpec, heightSpec);
                // Redraws the child so it picks up the drawCircle flag that was just set.
                if (lp.drawCircle)
                    child.invalidate();
            }
        }
    }

    /**
     * Height is the pixel distance between end and start, where each offset maps to (offset /
     * timeStep) * rowHeight. Example with a 30-minute step and 64 px rows: 09:00 maps to 18 rows,
     * which is 1152 px, and 10:15 maps to 20.5 rows, which is 1312 px, so the height is 160 px.
     * The result is -1 if either time is out of range.
     */
    private int calculateChildHeight(long timeStart, long timeEnd, boolean hasNextDay) {
        long startKey = findTimelineKeyByTime(timeStart);
        double top = rowHeight * ((double)startKey / timeStep);

        long endKey = findTimelineKeyByTime(timeEnd);
        double bottom = rowHeight * ((double)endKey / timeStep);

        if (startKey == -1 || endKey == -1)
            return -1;
        return (int) (bottom - top);
    }

    /**
     * Returns the milliseconds since the start of the day in DateTime's zone, or -1 if the offset
     * is outside 0..MAX_TIME. The millisecond field is not cleared, so the sub-second part cancels
     * out: 09:00:00.750 gives 32,400,000.
     */
    private long findTimelineKeyByTime(long time) {
        Calendar calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        long diff = time - calendar.getTimeInMillis();

        if (diff < MIN_TIME || diff > MAX_TIME) {
            Log.e(TimelineView.class.getSimpleName(), String.format("time must be " +
                    "between %d and %d. [time = %d]", MIN_TIME, MAX_TIME, diff));
            diff = -1;
        }
        return diff;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGrid(canvas);
    }

    /**
     * True when the row's offset is a whole number of hours. With 30-minute steps that is every
     * even row, which gets the larger black label.
     */
    private boolean isFullHour(int i) {
        return i * timeStep % HOUR == 0;
    }

    private void drawGrid(Canvas c) {
        Date date = new Date();

        // Four floats per row (x0, y0, x1, y1), so all row lines go out in a single drawLines
        // call.
        float[] pts = new float[(int) timeStepCount * 4];
        int width = getWidth();
        getHeight();

        LINE_PAINT.setStrokeWidth(0);

        final float startTimeLeftPadding = UIUtils.dpToPx(8);
        final float rightPadding = UIUtils.dpToPx(4);

        for (int i = 0; i < timeStepCount; i++) {
            long time = i * timeStep;
            // Recomputed here from multFactor, so drawing matches the factor even if it changed
            // after the last measure.
            rowHeight = DEFAULT_ROW_HEIGHT * multFactor;
            // Row i's line sits TOP_HEIGHT below the top, which leaves room for the date badge.
            float y = (float) (rowHeight * i + TOP_HEIGHT);
            date.setTime(time);
            String text = mDateFormat.format(date);
            float textWidth;
            final Rect r = new Rect();
            Paint paint = isFullHour(i) ? LARGE_TIME_PAINT : SMALL_TIME_PAINT;
            paint.getTextBounds(text, 0, text.length(), r);
            textWidth = r.width();

            // The line starts 4dp to the right of the label, so the label is not struck through.
            setupPoints(pts, i, startTimeLeftPadding + textWidth + rightPadding, y, width);
            // Shifting the baseline down by half the text height roughly centers the label on its
            // line.
            c.drawText(text, startTimeLeftPadding , y + (r.height() / 2), paint);
        }
        c.drawLines(pts, LINE_PAINT);
        final float bottomY = (float) (rowHeight * timeStepCount + TOP_HEIGHT);
        c.drawLine(0, bottomY, width, bottomY, LINE_PAINT);

        // The badge is centered horizontally and sits at the very top of the view.
        final float roundedRectX = (width - ROUNDED_RECT_WIDTH) / 2.0f;
        drawRect(c, roundedRectX, ROUNDED_RECT_TOP, ROUNDED_RECT_WIDTH, ROUNDED_RECT_HEIGHT, ROUNDED_CORNER);
        c.drawText(currentDayAsString, roundedRectX + LR_PADDING, DATE_TEXT_Y, DATE_PAINT);
    }

    private void drawRect(Canvas canvas, float left, float top, float w, float h, float roundCorner) {
        // Canvas.drawRoundRect with float edges exists only from API 21, so older devices draw an
        // equivalent Path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Path preL = TimelineUtils.drawPreLollipopRoundRect(left, top, left + w, top + h, roundCorner,
                    roundCorner, false);
            canvas.drawPath(preL, ROUNDED_RECT_PAINT);
        } else {
            canvas.drawRoundRect(left, top, left + w, top + h, roundCorner, roundCorner, ROUNDED_RECT_PAINT);
        }
    }

    /**
     * Fills line i's slot: from startX to the full view width at height y.
     */
    private void setupPoints(float[] pts, int i, float startX, float y, int width) {
        pts[i * 4 + 1] = y;
        pts[i * 4 + 2] = width;
        pts[i * 4 + 3] = y;
        pts[i * 4 + 0] = startX;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof TimelineView.LayoutParams;
    }

    @Override
    protected TimelineView.LayoutParams generateDefaultLayoutParams() {
        return new TimelineView.LayoutParams(0, 0);
    }

    @Override
    public TimelineView.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new TimelineView.LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return generateDefaultLayoutParams();
    }

    @Override
     protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childsCount = getChildCount();

        for (int i = 0; i < childsCount; i++) {
            View v = getChildAt(i);
            TimelineView.LayoutParams lp = (TimelineView.LayoutParams) v.getLayoutParams();
            // Note that children skipped by determineChildsSize keep height 0, not -1, so they are
            // still laid out here.
            if (lp.height != -1) {
                if (lp.position >= MAX_COLUMN_COUNT) {
                    throw new IllegalArgumentException(String.format(
                            "LayoutParams.position must be less than MAX_COLUMN_COUNT. " +
                                    "[position = %d; MAX_COLUMN_COUNT = %d]", lp.position, MAX_COLUMN_COUNT));
                }

                int left = eventXPoint[lp.position];
                long time = findTimelineKeyByTime(lp.timeStart);
                // Same time-to-pixel mapping as calculateChildHeight, rounded to the nearest
                // pixel.
                int top = (int) Math.round(rowHeight * ((double)time / timeStep));

                int childWidth = v.getMeasuredWidth();
                int childHeight = v.getMeasuredHeight();

                // Half the extra height added to short events. Moving the child up by it keeps the
                // enlarged view centered on the real span. For example, a source height of 30 px
                // raised to 64 px gives 17 px.
                int topMargin = ((lp.height - lp.sourceHeight) / 2);
                v.layout(left, top + TOP_HEIGHT - topMargin, left + childWidth, top + childHeight + TOP_HEIGHT - topMargin);
            }
        }
    }

    /**
     * Full content height as computed in onMeasure, without padding, scaled by itemHeight.
     */
    public double getCalcHeight(double itemHeight) {
        return (DEFAULT_ROW_HEIGHT * multFactor * timeStepCount + TOP_HEIGHT + BOTTOM_HEIGHT) * itemHeight;
    }

    private class EventViewTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            childYTouch = (int) event.getY();
            // Returning false lets the event continue, so the view's click listener still fires.
            return false;
        }
    }

    private class ItemClickListener implements OnClickListener {
        @Override
        public void onClick(final View v) {
            if (callback != null) {
                // Ignores taps while any popup is open, since popupWindow is shared through the
                // static field.
                if (popupWindow != null && popupWindow.isShowing()) {
                    return;
                }

                // Publishes the selected item and highlights it; both are undone in onDismiss.
                TimelineFragment.eventViewTag = (Tag) v.getTag();
                ((EventView) v).check(true);

                View popupView = UIUtils.inflate(getContext(), R.layout.view_timeline_popup);
                Tag tag = (Tag) v.getTag();
                ListView listView = callback.getPopupListView(TimelineView.this, tag.pairOrder, tag.tabPosition);
                listView.setVerticalScrollBarEnabled(false);
                TypedArray typedArray = getResources().obtainTypedArray(R.array.timeline_popups);
                // The strip color comes from the typed array at index tabPosition. The array must
                // be recycled after the lookup.
                popupView.findViewById(R.id.left).setBackgroundResource(
                        typedArray.getResourceId(tag.tabPosition, 0));
                typedArray.recycle();

                int listViewHeight = TimelineUtils.getListViewHeight(listView.getAdapter().getCount());

                FrameLayout.LayoutParams listViewLp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, listViewHeight);

                ViewGroup container = (ViewGroup) popupView.findViewById(R.id.contentContainer);
                container.addView(listView, listViewLp);

                int popupWidth = getResources().getDimensionPixelSize(R.dimen.timeline_popup_container_width);
                // Popup height is 32dp of frame plus the list height derived from the item count.
                popupWindow = new PopupWindow(popupView, popupWidth,
                        (int) UIUtils.dpToPx(32) + listViewHeight, true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(true);
                // A non-null background, together with outside-touchable and focusable, lets a tap
                // outside the popup dismiss it.
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                int[] location = new int[2];
                v.getLocationOnScreen(location);
                // The vertical position is the child's top on screen plus the recorded touch
                // offset, so the popup opens at the tapped point.
                popupWindow.showAtLocation(TimelineView.this, Gravity.NO_GRAVITY,  location[0] / 2,
                        location[1] + childYTouch);

                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Clearing the static field re-enables clicks on every instance.
                        // notifyDataSetChanged lets the adapter refresh after the highlight is
                        // removed.
                        popupWindow = null;
                        TimelineFragment.eventViewTag = null;
                        ((EventView) v).check(false);
                        if (timelineAdapter != null) {
                            timelineAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    /**
     * Identifies an event by pair order and column. Two tags are equal when both numbers match.
     */
    public class Tag {
        private final int pairOrder;
        private final int tabPosition;

        Tag(int pairOrder, int tabPosition) {
            this.pairOrder = pairOrder;
            this.tabPosition = tabPosition;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Tag)) return false;

            Tag tag = (Tag) o;

            if (pairOrder != tag.pairOrder) return false;
            return tabPosition == tag.tabPosition;

        }

        @Override
        public int hashCode() {
            // Combines both fields with the usual multiplier 31, keeping the hash consistent with
            // equals.
            int result = pairOrder;
            result = 31 * result + tabPosition;
            return result;
        }
    }
}

/*
 * Draws one timeline event as a colored bar, optionally with a centered circle and a white count
 * of merged events on top. Colors come from setColors, and selection from check or from a tag
 * equal to TimelineFragment.eventViewTag. Bar geometry comes from the TimelineView.LayoutParams
 * the parent assigns, and drawing is skipped entirely while that height is -1.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.jalberix.wialon_client.utils.UIUtils;

public class EventView extends View {

    private boolean isSelected;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int eventsNumber;
    private int normalColor;
    private int selectedColor;
    private Rect textBounds;
    private static final float LIMIT_HEIGHT = UIUtils.dpToPx(32f) * 2f / 3f;

    public EventView(Context context) {
        super(context);
        init(context);
    }

    public EventView(Context context, int eventsNumber) {
        super(context);
        // Counts above 99 are capped at 99, so the label stays at most two digits. The other
        // constructors leave the count at 0, which keeps the label hidden.
        this.eventsNumber = eventsNumber > 99 ? 99 : eventsNumber;
        init(context);
    }

    public EventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EventView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public EventView(Context context,
                     AttributeSet attrs, int defStyleAttr,
                     int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        circlePaint.setColor(Color.WHITE);
        textBounds = new Rect();
        // Text bounds are measured once here from the count known at construction; onDraw uses
        // their height to center the digits, and the count has no setter.
        String numberAsString = String.valueOf(eventsNumber);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.getTextBounds(numberAsString, 0, numberAsString.length(), textBounds);
    }


    public void setColors(int normalColor, int selectedColor) {
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        // This sets the View's own selected state, which is separate from the isSelected field
        // that onDraw uses to pick the bar color.
        setSelected(true);
    }

    /**
     * Updates the flag onDraw reads and schedules a redraw.
     */
    public void check(boolean isSelected) {
        this.isSelected = isSelected;
        invalidate();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TimelineView.LayoutParams params = (TimelineView.LayoutParams) getLayoutParams();
        // A layout height of -1 skips all drawing, including the super call.
        if (params.height == -1) {
            return;
        }
        super.onDraw(canvas);
        // A view whose tag equals the fragment-wide tag is latched as selected here; only
        // check(false) can clear it again.
        if (!isSelected && TimelineFragment.eventViewTag != null && TimelineFragment.eventViewTag.equals(getTag())) {
            isSelected = true;
        }
        linePaint.setColor(isSelected ? selectedColor : normalColor);
        int h = getHeight();
        int w = getWidth();
        int height = h, top = 0;
        // With a circle, a 16dp-radius circle is drawn at the center and the bar shrinks to
        // sourceHeight, centered vertically: for h=100 and sourceHeight=40, top=30, so the bar
        // spans 30..70.
        if(params.drawCircle) {
            canvas.drawCircle(w / 2, h / 2, UIUtils.dpToPx(16), linePaint);
            height = params.sourceHeight;
            top = (h-height)/2;
        }
        canvas.drawRect(0, top, w, top+height, linePaint);
        // The baseline is offset by half the measured text height so the digits sit vertically
        // centered; a single event shows no number.
        if (eventsNumber > 1)
            canvas.drawText(String.valueOf(eventsNumber), w / 2, h / 2 + textBounds.height() / 2, textPaint);
    }
}

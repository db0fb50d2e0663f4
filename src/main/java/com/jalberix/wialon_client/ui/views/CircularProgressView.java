/*
 * Draws an indeterminate progress arc and keeps no state besides its paint and bounds. Each onDraw
 * derives the arc's start angle and sweep from the uptime clock and asks for another frame, so the
 * motion comes from redrawing, not from an animator.
 */
package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.jalberix.wialon_client.R;

/**
 * Indeterminate spinner: an arc that turns and grows and shrinks while the view is shown. From XML
 * it uses @color/circle_progress.
 */
public class CircularProgressView extends View {
    private static final long TURN_MILLIS = 1000;
    private static final long SWEEP_MILLIS = 1500;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    public CircularProgressView(Context context, int color) {
        super(context);
        init(color);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(getResources().getColor(R.color.circle_progress));
    }

    private void init(int color) {
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arc fits the largest square inside the padding; a zero or negative square draws
        // nothing and schedules no further frame.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        // The stroke is a tenth of the square, and the bounds are inset by half a stroke so the
        // stroke stays inside; e.g. a 100 px square gives a 10 px stroke and a 90 px arc box
        // starting 5 px in.
        float stroke = size / 10f;
        mPaint.setStrokeWidth(stroke);
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f + stroke / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f + stroke / 2f;
        mBounds.set(left, top, left + size - stroke, top + size - stroke);

        long now = SystemClock.uptimeMillis();
        // The start angle makes one full turn per TURN_MILLIS; e.g. 250 ms into a turn gives 90
        // degrees.
        float start = 360f * (now % TURN_MILLIS) / TURN_MILLIS;
        // The sweep goes 20 -> 280 -> 20 degrees over each cycle.
        float phase = (float) (now % SWEEP_MILLIS) / SWEEP_MILLIS;
        // Example: phase 0.25 gives 20 + 260 * 0.5 = 150 degrees, and phase 0.75 gives the same on
        // the way back.
        float sweep = 20f + 260f * (phase < 0.5f ? phase * 2 : (1 - phase) * 2);
        canvas.drawArc(mBounds, start, sweep, false, mPaint);
        // Drawing only happens while shown, so the animation stops by itself when hidden.
        postInvalidateOnAnimation();
    }
}

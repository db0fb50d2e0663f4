/*
 * Draws a map scale bar with a metric tick and an imperial tick sharing one horizontal line, sized
 * from the current projection of a GoogleMap passed to registerMap. Until a map is registered, or
 * while it has no projection, onDraw draws nothing. drawScaleLine converts the view's inset
 * horizontal span to two map coordinates and measures the ground distance between them, then the
 * two step helpers pick round lengths in meters and feet. Each length is doubled until its label
 * fits its bar, the format helpers turn lengths into labels, and everything is right-aligned with
 * feet above the line and meters below.
 */
package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.R;

public class ScaleLine extends View {

    private static final int KM_METERS = 1000;
    /**
     * Feet per meter, used to turn the measured span into feet.
     */
    private static final double METER_FOOTS = 3.28084;
    /**
     * Feet per mile; foot lengths that are whole multiples of it are labelled in miles.
     */
    private static final int MILE_FOOTS = 5280;

    /**
     * Pixel sizes derived from density in init: bar thickness, label text size, horizontal inset
     * on both sides and vertical inset for the tick ends.
     */
    private float mLineWidth;
    private float mTextSize;
    private float mXOffset;
    private float mYOffset;
    private String mKm;
    private String mMeters;
    private String mMiles;
    private String mFoots;

    private Paint mLinePaint;
    private Paint mTextPaint;

    private GoogleMap mMap;

    public ScaleLine(Context context) {
        super(context);

        init();
    }

    public ScaleLine(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ScaleLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Resources resource = getResources();

        mLineWidth = 1.6f * displayMetrics.density;
        mTextSize = 12 * displayMetrics.density;
        mXOffset = 2 * displayMetrics.density;
        mYOffset = 8 * displayMetrics.density;

        mKm = resource.getString(R.string.km);
        mMeters = resource.getString(R.string.m);
        mMiles = resource.getString(R.string.mi);
        mFoots = resource.getString(R.string.ft);

        mLinePaint = new Paint();
        mLinePaint.setColor(Color.parseColor("#424242"));
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(mLineWidth);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.parseColor("#424242"));
        // The grey text gets a white shadow of radius 3, offset 3 px right and down.
        mTextPaint.setShadowLayer(3, 3, 3, Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mTextSize);
    }

    public void registerMap(GoogleMap map) {
        // Only stores the map; no redraw is requested here, so the bar reflects the camera only
        // from the next draw.
        mMap = map;
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (mMap != null) {
            Projection projection = mMap.getProjection();
            if (projection != null) {
                drawScaleLine(canvas, projection);
            }
        }
    }

    private void drawScaleLine(Canvas canvas, Projection projection) {

        // Both sample points lie at mid-height, mXOffset in from each side, so they measure the
        // same span the bar is aligned to.
        Point pixelsPositionStart = new Point((int) mXOffset, getHeight() / 2);
        Point pixelsPositionEnd = new Point((int) (getWidth() - mXOffset), getHeight() / 2);

        LatLng mapPositionStart = projection.fromScreenLocation(pixelsPositionStart);
        LatLng mapPositionEnd = projection.fromScreenLocation(pixelsPositionEnd);

        Location locationStart = new Location("");
        locationStart.setLatitude(mapPositionStart.latitude);
        locationStart.setLongitude(mapPositionStart.longitude);

        Location locationEnd = new Location("");
        locationEnd.setLatitude(mapPositionEnd.latitude);
        locationEnd.setLongitude(mapPositionEnd.longitude);

        // Both y values are equal, so this is the width minus twice mXOffset: width 300 at density
        // 2 gives 292 px.
        double maxPxScaleLineLength = Math.sqrt(Math.pow(pixelsPositionStart.x - pixelsPositionEnd.x, 2) + Math.pow(pixelsPositionStart.y - pixelsPositionEnd.y, 2));
        double metersScaleLineLength = Math.round(locationStart.distanceTo(locationEnd));
        double footsScaleLineLength = metersScaleLineLength * METER_FOOTS;
        // Continuing the example, 292 px spanning 1460 m gives 0.2 px per meter, and 1460 m is
        // about 4790 ft, giving about 0.061 px per foot.
        double pxOnMeter = maxPxScaleLineLength / metersScaleLineLength;
        double pxOnFoot = maxPxScaleLineLength / footsScaleLineLength;
        // The helpers return a round step no longer than the span: 1000 m gives a 200 px bar and
        // 2000 ft about 122 px.
        int metersScaleLineValue = getScaleLineValueMeters(metersScaleLineLength);
        int footsScaleLineValue = getScaleLineValueFoots(footsScaleLineLength);
        double pxScaleLineLengthMeters = pxOnMeter * metersScaleLineValue;
        double pxScaleLineLengthFoots = pxOnFoot * footsScaleLineValue;
        double pxScaleLineLength;

        // The horizontal line takes the longer of the two bars so both end ticks touch it; in the
        // example, the 200 px meter bar.
        if (pxScaleLineLengthMeters > pxScaleLineLengthFoots) {
            pxScaleLineLength = pxScaleLineLengthMeters;
        } else {
            pxScaleLineLength = pxScaleLineLengthFoots;
        }

        String footsText = scaleLineTextMilesFoots(footsScaleLineValue);
        Rect footsTextBounds = new Rect();
        mTextPaint.getTextBounds(footsText, 0, footsText.length(), footsTextBounds);

        // Doubles the foot length until the label width plus 10% fits the bar; the line length is
        // recomputed each round because the foot bar may become the longer one. A doubled value
        // such as 4000 ft is not a whole mile and stays in feet.
        while (footsTextBounds.width() * 1.1 > pxScaleLineLengthFoots) {
            footsScaleLineValue = footsScaleLineValue * 2;
            pxScaleLineLengthFoots = pxOnFoot * footsScaleLineValue;

            if (pxScaleLineLengthMeters > pxScaleLineLengthFoots) {
                pxScaleLineLength = pxScaleLineLengthMeters;
            } else {
                pxScaleLineLength = pxScaleLineLengthFoots;
            }
            footsText = scaleLineTextMilesFoots(footsScaleLineValue);
            footsTextBounds = new Rect();
            mTextPaint.getTextBounds(footsText, 0, footsText.length(), footsTextBounds);
        }

        // The foot label is right-aligned at the inset, with its baseline one eighth of the view
        // height above the line.
        canvas.drawText(footsText, getWidth() - mXOffset - footsTextBounds.width(), getHeight() / 2 - getHeight() / 8, mTextPaint);

        String metersText = scaleLineTextKmMeters(metersScaleLineValue);
        Rect metersTextBounds = new Rect();
        mTextPaint.getTextBounds(metersText, 0, metersText.length(), metersTextBounds);

        // Same fitting for the meter label: if its label is too wide for 200 px, 1000 m becomes
        // 2000 m and 400 px.
        while (metersTextBounds.width() * 1.1 > pxScaleLineLengthMeters) {
            metersScaleLineValue = metersScaleLineValue * 2;
            pxScaleLineLengthMeters = pxOnMeter * metersScaleLineValue;

            if (pxScaleLineLengthMeters > pxScaleLineLengthFoots) {
                pxScaleLineLength = pxScaleLineLengthMeters;
            } else {
                pxScaleLineLength = pxScaleLineLengthFoots;
            }
            metersText = scaleLineTextKmMeters(metersScaleLineValue);
            metersTextBounds = new Rect();
            mTextPaint.getTextBounds(metersText, 0, metersText.length(), metersTextBounds);
        }

        // The meter label baseline sits a third of the view height below the line, under the meter
        // tick.
        canvas.drawText(metersText, getWidth() - mXOffset - metersTextBounds.width(), getHeight() / 2 + getHeight() / 3, mTextPaint);

        // Horizontal line of thickness mLineWidth centred on mid-height, running left from the
        // right inset by the longer bar.
        canvas.drawRect((int) (getWidth() - mXOffset - pxScaleLineLength), getHeight() / 2 - mLineWidth / 2, getWidth() - mXOffset, getHeight() / 2 + mLineWidth / 2, mLinePaint);
        // Foot tick: a vertical stroke at the foot bar's left end, from mYOffset down to the line.
        canvas.drawRect((int) (getWidth() - mXOffset - pxScaleLineLengthFoots), mYOffset, (int) (getWidth() - mXOffset - pxScaleLineLengthFoots) + mLineWidth, getHeight() / 2, mLinePaint);
        // Meter tick: a vertical stroke at the meter bar's left end, from the line down to
        // mYOffset above the bottom.
        canvas.drawRect((int) (getWidth() - mXOffset - pxScaleLineLengthMeters), getHeight() / 2, (int) (getWidth() - mXOffset - pxScaleLineLengthMeters) + mLineWidth, getHeight() - mYOffset, mLinePaint);

    }

    /**
     * Whole kilometres are shown in kilometres: 5000 gives "5 km", while 500 gives "500 m" and a
     * doubled 1600 stays "1600 m", so the label matches its bar.
     */
    private String scaleLineTextKmMeters(float value) {
        String scaleLineText;
        if (value >= KM_METERS && value % KM_METERS == 0) {
            // The number is formatted with the default locale, so its digits follow the device
            // settings.
            scaleLineText = String.format("%.0f ", value / KM_METERS) + mKm;
        } else {
            scaleLineText = String.format("%.0f ", value) + mMeters;
        }
        return scaleLineText;
    }

    /**
     * Whole miles are shown in miles: 10560 gives "2 mi", while 2000 gives "2000 ft" and a doubled
     * 8000 stays "8000 ft".
     */
    private String scaleLineTextMilesFoots(float value) {
        String scaleLineText;
        if (value >= MILE_FOOTS && value % MILE_FOOTS == 0) {
            scaleLineText = String.format("%.0f ", value / MILE_FOOTS) + mMiles;

        } else {
            // Formatted with the default locale like the metric label.
            scaleLineText = String.format("%.0f ", value) + mFoots;
        }

        return scaleLineText;
    }

    /**
     * Steps through the 1-2-5 sequence and returns the largest step not above the span, for
     * example 1460 m gives 1000 and 7 m gives 5. Spans of 5 m or less return 2, which can exceed
     * the span, because the first test is inclusive; spans from 1,000,000 m up are capped at
     * 1,000,000.
     */
    private int getScaleLineValueMeters(double lengthMeter) {
        int lengthScaleLine;

        if (lengthMeter <= 5) {
            lengthScaleLine = 2;
        } else if (lengthMeter < 10) {
            lengthScaleLine = 5;
        } else if (lengthMeter < 20) {
            lengthScaleLine = 10;
        } else if (lengthMeter < 50) {
            lengthScaleLine = 20;
        } else if (lengthMeter < 100) {
            lengthScaleLine = 50;
        } else if (lengthMeter < 200) {
            lengthScaleLine = 100;
        } else if (lengthMeter < 500) {
            lengthScaleLine = 200;
        } else if (lengthMeter < 1000) {
            lengthScaleLine = 500;
        } else if (lengthMeter < 2000) {
            lengthScaleLine = 1000;
        } else if (lengthMeter < 5000) {
            lengthScaleLine = 2000;
        } else if (lengthMeter < 10000) {
            lengthScaleLine = 5000;
        } else if (lengthMeter < 20000) {
            lengthScaleLine = 10000;
        } else if (lengthMeter < 50000) {
            lengthScaleLine = 20000;
        } else if (lengthMeter < 100000) {
            lengthScaleLine = 50000;
        } else if (lengthMeter < 200000) {
            lengthScaleLine = 100000;
        } else if (lengthMeter < 500000) {
            lengthScaleLine = 200000;
        } else if (lengthMeter < 1000000) {
            lengthScaleLine = 500000;
        } else {
            lengthScaleLine = 1000000;
        }
        return lengthScaleLine;
    }

    /**
     * Same 1-2-5 stepping in feet up to 2000 ft; spans between 2000 ft and one mile still give
     * 2000, and from one mile on the steps are whole miles on the 1-2-5 sequence, for example
     * 12000 ft gives 10560, two miles, capped at 10000 miles.
     */
    private int getScaleLineValueFoots(double lengthFoot) {
        int lengthScaleLine;

        // Exactly 5 ft gives 2 because this first test is inclusive.
        if (lengthFoot <= 5) {
            lengthScaleLine = 2;
        } else if (lengthFoot < 10) {
            lengthScaleLine = 5;
        } else if (lengthFoot < 20) {
            lengthScaleLine = 10;
        } else if (lengthFoot < 50) {
            lengthScaleLine = 20;
        } else if (lengthFoot < 100) {
            lengthScaleLine = 50;
        } else if (lengthFoot < 200) {
            lengthScaleLine = 100;
        } else if (lengthFoot < 500) {
            lengthScaleLine = 200;
        } else if (lengthFoot < 1000) {
            lengthScaleLine = 500;
        } else if (lengthFoot < 2000) {
            lengthScaleLine = 1000;
        } else if (lengthFoot < MILE_FOOTS) {
            lengthScaleLine = 2000;
        } else if (lengthFoot < MILE_FOOTS * 2) {
            lengthScaleLine = MILE_FOOTS;
        } else if (lengthFoot < MILE_FOOTS * 5) {
            lengthScaleLine = MILE_FOOTS * 2;
        } else if (lengthFoot < MILE_FOOTS * 10) {
            lengthScaleLine = MILE_FOOTS * 5;
        } else if (lengthFoot < MILE_FOOTS * 20) {
            lengthScaleLine = MILE_FOOTS * 10;
        } else if (lengthFoot < MILE_FOOTS * 50) {
            lengthScaleLine = MILE_FOOTS * 20;
        } else if (lengthFoot < MILE_FOOTS * 100) {
            lengthScaleLine = MILE_FOOTS * 50;
        } else if (lengthFoot < MILE_FOOTS * 200) {
            lengthScaleLine = MILE_FOOTS * 100;
        } else if (lengthFoot < MILE_FOOTS * 500) {
            lengthScaleLine = MILE_FOOTS * 200;
        } else if (lengthFoot < MILE_FOOTS * 1000) {
            lengthScaleLine = MILE_FOOTS * 500;
        } else if (lengthFoot < MILE_FOOTS * 2000) {
            lengthScaleLine = MILE_FOOTS * 1000;
        } else if (lengthFoot < MILE_FOOTS * 5000) {
            lengthScaleLine = MILE_FOOTS * 2000;
        } else if (lengthFoot < MILE_FOOTS * 10000) {
            lengthScaleLine = MILE_FOOTS * 5000;
        } else {
            lengthScaleLine = MILE_FOOTS * 10000;
        }

        return lengthScaleLine;
    }
}

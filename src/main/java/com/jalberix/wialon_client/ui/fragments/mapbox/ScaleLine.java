/*
 * Draws a two-unit map scale bar whose imperial bar sits above a horizontal line and metric bar
 * below it, both ending at the view's right inset. On each draw it converts the two ends of the
 * view's horizontal middle to map coordinates and measures the ground distance between them. For
 * each unit it picks a round 1-2-5 step and scales it to pixels. Each step is doubled until its
 * label fits its bar, and the line spans the longer of the two bars. Nothing is drawn until
 * registerMap supplies a map with a projection.
 */
package com.jalberix.wialon_client.ui.fragments.mapbox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.jalberix.wialon_client.R;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;

public class ScaleLine extends View {

    private Paint mLinePaint;
    private Paint mTextPaint;
    /**
     * Null until registerMap is called; onDraw skips all drawing while it is null or while the map
     * has no projection.
     */
    private MapboxMap mMap;

    private float mLineWidth;
    private float mTextSize;

    /**
     * Gap kept between the bars and the left and right view edges; mYOffset is the gap at the top
     * and bottom where the tick marks stop.
     */
    private float mXOffset;
    private float mYOffset;

    private String mKm;
    private String mMeters;

    private String mMiles;
    private String mFoots;

    /**
     * Conversion factors: meters per kilometer, feet per meter and feet per mile.
     */
    private static final int KM_METERS = 1000;
    private static final double METER_FOOTS = 3.28084;
    private static final int MILE_FOOTS = 5280;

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

    /**
     * All three constructors end here, so each instance gets the same density-scaled sizes; e.g.
     * at density 2.0 the line is 3.2 px thick and the text 24 px.
     */
    private void init() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Resources resource = getResources();
        mLineWidth = 1.6f * metrics.density;
        mTextSize = 12.0f * metrics.density;
        mXOffset = 2.0f * metrics.density;
        mYOffset = 8.0f * metrics.density;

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
        // A white shadow, shifted 3 px right and down with blur radius 3, sits behind the gray
        // text.
        mTextPaint.setShadowLayer(3.0f, 3.0f, 3.0f, Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mTextSize);
    }

    /**
     * Only the reference is kept; the projection is read again on every onDraw.
     */
    public void registerMap(MapboxMap map) {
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
        // Both probe points lie on the vertical middle, inset by mXOffset, so the measured ground
        // span matches the pixel width the bar may use.
        PointF point1 = new PointF(mXOffset, getHeight() / 2.0f);
        PointF point2 = new PointF(this.getWidth() - mXOffset, getHeight() / 2.0f);

        LatLng geoPoint1 = projection.fromScreenLocation(point1);
        LatLng geoPoint2 = projection.fromScreenLocation(point2);

        Location location1 = new Location("");
        location1.setLatitude(geoPoint1.getLatitude());
        location1.setLongitude(geoPoint1.getLongitude());
        Location location2 = new Location("");
        location2.setLatitude(geoPoint2.getLatitude());
        location2.setLongitude(geoPoint2.getLongitude());

        // Both points share a y, so this is the horizontal pixel span, the view width minus 2 *
        // mXOffset.
        double maxLineWidth = Math.sqrt(Math.pow(point1.x - point2.x, 2) + Math.pow(point1.y - point2.y, 2));

        double meters = Math.round(location1.distanceTo(location2));
        double foots = meters * METER_FOOTS;

        // E.g. a 352 px span covering 730 m gives about 0.482 px per meter and, at about 2395 ft,
        // about 0.147 px per foot.
        double meterInPixels = maxLineWidth / meters;
        double footInPixels = maxLineWidth / foots;

        // Continuing the example, 730 m picks 500 m (about 241 px) and 2395 ft picks 2000 ft
        // (about 294 px), so the line is 294 px long.
        int valueMeters = getScaleLineValueMeters(meters);
        int valueFoots = getScaleLineValueFoots(foots);

        double widthMeters = meterInPixels * valueMeters;
        double widthFoots = footInPixels * valueFoots;
        double linePixels = (widthMeters > widthFoots) ? widthMeters : widthFoots;

        String milesFootsString = scaleLineTextMilesFoots(valueFoots);
        Rect rect = new Rect();
        mTextPaint.getTextBounds(milesFootsString, 0, milesFootsString.length(), rect);

        // Doubles the feet value until the label width times 1.1 fits within its bar; linePixels
        // is recomputed because the feet bar may become the longer one, and doubling can push a
        // bar past the measured span.
        while (rect.width() * 1.1 > widthFoots) {
            valueFoots *= 2;
            widthFoots = footInPixels * valueFoots;
            linePixels = (widthMeters > widthFoots) ? widthMeters : widthFoots;
            milesFootsString = scaleLineTextMilesFoots(valueFoots);
            rect = new Rect();
            mTextPaint.getTextBounds(milesFootsString, 0, milesFootsString.length(), rect);
        }

        // Right-aligns the label to the bar's right end; its baseline at h/2 - h/8 (integer
        // division) puts it above the line.
        canvas.drawText(milesFootsString, this.getWidth() - mXOffset - rect.width(),
                this.getHeight() / 2 - this.getHeight() / 8, mTextPaint);

        String kmMetersString = scaleLineTextKmMeters(valueMeters);
        Rect rectMK = new Rect();
        mTextPaint.getTextBounds(kmMetersString, 0, kmMetersString.length(), rectMK);

        // Same fitting loop for the metric label; widthFoots is already final here, so linePixels
        // ends as the longer of both fitted bars.
        while (rectMK.width() * 1.1 > widthMeters) {
            valueMeters *= 2;
            widthMeters = meterInPixels * valueMeters;
            linePixels = (widthMeters > widthFoots) ? widthMeters : widthFoots;
            kmMetersString = scaleLineTextKmMeters(valueMeters);
            rectMK = new Rect();
            mTextPaint.getTextBounds(kmMetersString, 0, kmMetersString.length(), rectMK);
        }

        // A metric baseline at h/2 + h/3 puts this label below the line.
        canvas.drawText(kmMetersString, this.getWidth() - mXOffset - rectMK.width(),
                this.getHeight() / 2 + this.getHeight() / 3, mTextPaint);

        // Horizontal line, mLineWidth thick, centered on the vertical middle and reaching left
        // from the right inset by the longer bar.
        canvas.drawRect((int) (this.getWidth() - mXOffset - linePixels),
                (this.getHeight() / 2) - (mLineWidth / 2),
                this.getWidth() - mXOffset,
                (this.getHeight() / 2) + (mLineWidth / 2),
                mLinePaint);

        // Feet tick: a vertical stroke at the feet bar's left end, from mYOffset down to the
        // middle, marking the upper half as imperial.
        canvas.drawRect((int) (this.getWidth() - mXOffset - widthFoots),
                mYOffset,
                (int) (this.getWidth() - mXOffset - widthFoots) + mLineWidth,
                this.getHeight() / 2, mLinePaint);

        // Meters tick at the metric bar's left end, from the middle down to mYOffset above the
        // bottom.
        canvas.drawRect((int) (this.getWidth() - mXOffset - widthMeters),
                this.getHeight() / 2,
                (int) (this.getWidth() - mXOffset - widthMeters) + mLineWidth,
                this.getHeight() - mYOffset,
                mLinePaint);
    }

    /**
     * Table values from 1000 up are multiples of 1000 and doubling keeps them so, so they show as
     * whole km, e.g. 2000 gives "2 km"; a 500 doubled once becomes "1 km", while 500 itself shows
     * as "500 m".
     */
    private String scaleLineTextKmMeters(float distance) {
        return distance >= KM_METERS && distance % KM_METERS == 0 ? String.format("%.0f ", distance / KM_METERS) + mKm :
                String.format("%.0f ", distance) + mMeters;
    }

    /**
     * Only whole miles are shown in miles. A doubled value that is not, such as 8000 ft (about 1.5
     * miles), stays in feet so the label matches its bar.
     */
    private String scaleLineTextMilesFoots(float distance) {
        // Table mile values are multiples of 5280, so e.g. 10560 shows as "2 mi"; a space
        // separates the number from the unit text.
        return distance >= MILE_FOOTS && distance % MILE_FOOTS == 0 ? String.format("%.0f ", distance / MILE_FOOTS) + mMiles :
                String.format("%.0f ", distance) + mFoots;
    }

    /**
     * For inputs of 2 or more, returns the largest 1-2-5 step not above the distance, so the bar
     * fits the span; e.g. 730 gives 500 and 1999 gives 1000. Anything at or under 5 gives 2, and
     * anything from 1,000,000 up gives 1,000,000.
     */
    private int getScaleLineValueMeters(double meters) {
        int value;
        if (meters <= 5) { value = 2; } else
        if (meters < 10) { value = 5; } else
        if (meters < 20) { value = 10; } else
        if (meters < 50) { value = 20; } else
        if (meters < 100) { value = 50; } else
        if (meters < 200) { value = 100; } else
        if (meters < 500) { value = 200; } else
        if (meters < 1000) { value = 500; } else
        if (meters < 2000) { value = 1000; } else
        if (meters < 5000) { value = 2000; } else
        if (meters < 10000) { value = 5000; } else
        if (meters < 20000) { value = 10000; } else
        if (meters < 50000) { value = 20000; } else
        if (meters < 100000) { value = 50000; } else
        if (meters < 200000) { value = 100000; } else
        if (meters < 500000) { value = 200000; } else
        if (meters < 1000000) { value = 500000; } else {
            value = 1000000;
        }
        return value;
    }

    /**
     * Feet steps follow 1-2-5 up to 2000 ft, then switch to multiples of 5280 so the label reads
     * in whole miles; e.g. 2395 gives 2000, 6000 gives 5280 (1 mi), 12000 gives 10560 (2 mi). The
     * largest step, 52,800,000 ft, still fits an int.
     */
    private int getScaleLineValueFoots(double foots) {
        int value;
        if (foots <= 5) { value = 2; } else
        if (foots < 10) { value = 5; } else
        if (foots < 20) { value = 10; } else
        if (foots < 50) { value = 20; } else
        if (foots < 100) { value = 50; } else
        if (foots < 200) { value = 100; } else
        if (foots < 500) { value = 200; } else
        if (foots < 1000) { value = 500; } else
        if (foots < 2000) { value = 1000; } else
        if (foots < MILE_FOOTS) { value = 2000; } else
        if (foots < MILE_FOOTS * 2) { value = MILE_FOOTS; } else
        if (foots < MILE_FOOTS * 5) { value = MILE_FOOTS * 2; } else
        if (foots < MILE_FOOTS * 10) { value = MILE_FOOTS * 5; } else
        if (foots < MILE_FOOTS * 20) { value = MILE_FOOTS * 10; } else
        if (foots < MILE_FOOTS * 50) { value = MILE_FOOTS * 20; } else
        if (foots < MILE_FOOTS * 100) { value = MILE_FOOTS * 50; } else
        if (foots < MILE_FOOTS * 200) { value = MILE_FOOTS * 100; } else
        if (foots < MILE_FOOTS * 500) { value = MILE_FOOTS * 200; } else
        if (foots < MILE_FOOTS * 1000) { value = MILE_FOOTS * 500; } else
        if (foots < MILE_FOOTS * 2000) { value = MILE_FOOTS * 1000; } else
        if (foots < MILE_FOOTS * 5000) { value = MILE_FOOTS * 2000; } else
        if (foots < MILE_FOOTS * 10000) { value = MILE_FOOTS * 5000; } else {
            value = MILE_FOOTS * 10000;
        }
        return value;
    }
}

/*
 * Static Android bitmap helpers that draw map and list graphics. They decode resources at a
 * reduced sample size, crop images into circles, compose a unit marker with a rotated direction
 * arrow, render outlined text and cluster count labels, and stamp a speed reading onto a trip
 * icon. The methods do not call each other, and each returns a newly created bitmap, except where
 * getSpeedBitmap falls back to its input. Several methods keep their Paint objects in static
 * fields that are created on first use and reused, so settings fixed at creation, such as some
 * text sizes, carry over to later calls.
 */
package com.jalberix.wialon_client.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

public class BitmapUtils {

    /**
     * Decodes in two passes. The first pass only reads the image dimensions into options, the
     * sample size is derived from them, and the second pass decodes pixels at that reduced size,
     * so the full-size image is never allocated.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                                                         int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, decodeResource fills outWidth and outHeight without allocating
        // pixels; it must be cleared again before the real decode, or no bitmap is returned.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Picks the smaller of the rounded height and width ratios, so neither side falls much below
     * the requested size. For a 2000x1000 image and a 200x200 request, widthRatio is 10 and
     * heightRatio is 5, giving 5. Returns 1 when the image already fits.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Crops to a circle whose diameter is the shorter side, first squeezing the whole source into
     * that square, so a 200x100 image becomes 100x100 with its width halved. The circle is filled
     * with bgColor before the shader circle is drawn, so transparent source pixels show bgColor.
     */
    public static Bitmap getCircularBitmapViaShader(Bitmap bitmap, int bgColor) {
        int d = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);

        //scale source bitmap if needed
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, d, d, true);

        BitmapShader shader = new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Canvas canvas = new Canvas(output);
        float r = d / 2f;

        paint.setColor(bgColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(r, r, r, paint);

        // The same Paint keeps its fill style but now takes its pixels from the shader; CLAMP only
        // affects the edges, since the scaled bitmap exactly covers the canvas.
        paint.setShader(shader);
        canvas.drawCircle(r, r, r, paint);

        return output;
    }

    /**
     * Same square crop as getCircularBitmapViaShader, but it masks with a transfer mode and leaves
     * the area outside the circle transparent, with no background fill.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true); // rescale
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        final Rect rect = new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
        float r = size / 2;
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        // This opaque circle acts as the mask. Only its alpha matters, because SRC_IN keeps bitmap
        // pixels only where the destination is already painted.
        canvas.drawCircle(r, r, r, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaledBitmap, rect, new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * Fits sourceBmp into a px-by-px square, keeping its aspect ratio. When showDirection is true,
     * it places that square in a larger canvas with directionBtm on a ring around it, rotated to
     * angle degrees. directionBtm is only read when showDirection is true.
     */
    public static Bitmap drawMarkerBitmapWithDirection(Bitmap sourceBmp, Bitmap directionBtm,
                                                       int angle, boolean showDirection, int px) {
        Bitmap resultBitmap = null;
        int realSizeW;
        int realSizeH;
        int width = sourceBmp.getWidth();
        int height = sourceBmp.getHeight();
        // The longer side becomes px and the other side scales in proportion: a 100x50 source with
        // px 40 gives 40x20, which is later drawn at (0, 10) to center it.
        if (width >= height){
            realSizeW = px;
            realSizeH = px * height / width;
        } else{
            realSizeW = px * width / height;
            realSizeH = px;
        }
        Bitmap scaledMarkerSource = Bitmap.createScaledBitmap(sourceBmp, realSizeW, realSizeH, false);
        Bitmap scaledMarker = Bitmap.createBitmap(px, px, scaledMarkerSource.getConfig());
        Canvas scaledMarkerCanvas = new Canvas(scaledMarker);
        scaledMarkerCanvas.drawColor(Color.TRANSPARENT);
        scaledMarkerCanvas.drawBitmap(scaledMarkerSource, (px/2) - (realSizeW/2), (px/2) - (realSizeH/2), null);

        Bitmap markerFinal;
        if (showDirection){
            // The padding on each edge is the arrow's larger side plus an eighth of its height.
            // With px 40 and a 16x16 arrow, offset is 2 and the canvas is 40 + 2*18 = 76 pixels
            // square.
            int offset = directionBtm.getHeight()/8;

            int markerSize;
            if (scaledMarker.getHeight() > scaledMarker.getWidth()){
                markerSize = scaledMarker.getHeight();
            } else {
                markerSize = scaledMarker.getWidth();
            }

            int markerDirectionBtmSize;
            if (directionBtm.getHeight() > directionBtm.getWidth()) {
                markerDirectionBtmSize = directionBtm.getHeight();
            } else {
                markerDirectionBtmSize = directionBtm.getWidth();
            }

            resultBitmap = Bitmap.createBitmap(markerSize + ((markerDirectionBtmSize + offset) * 2),
                    markerSize + ((markerDirectionBtmSize + offset) * 2),
                    scaledMarker.getConfig());
            Canvas finalMarkerCanvas = new Canvas(resultBitmap);

            int center_x = finalMarkerCanvas.getWidth()/2;
            int center_y = finalMarkerCanvas.getHeight()/2;
            finalMarkerCanvas.drawBitmap(scaledMarker, center_x - (markerSize/2), center_y - (markerSize/2), null);

            // R puts the arrow center near the outer edge: on that 76-pixel canvas, R = 38 - 8 + 1
            // = 31. Subtracting 90 degrees makes angle 0 point up, because canvas y grows
            // downward, so angle 0 places the arrow at (38, 7) and larger angles move it
            // clockwise.
            int R = finalMarkerCanvas.getHeight()/2 - (markerDirectionBtmSize /2) + offset/2;
            int direction = angle -90;
            float x = (float) (center_x + R * Math.cos(direction * Math.PI / 180));
            float y = (float) (center_y + R * Math.sin(direction * Math.PI / 180));

            // The rotation is applied after the marker is drawn, so only the arrow turns, around
            // its own center.
            finalMarkerCanvas.rotate(angle, x, y);
            finalMarkerCanvas.drawBitmap(directionBtm, x - (markerDirectionBtmSize /2) , y - (markerDirectionBtmSize /2), null);
            markerFinal = resultBitmap;
        } else{
            markerFinal = scaledMarker;
        }
        return markerFinal;
    }

    private static Paint mTextAsBitmapPaint;
    private static Paint mTextAsBitmapPaintStroke;
    /**
     * Renders bold text with a 4-pixel white outline: the stroke paint is drawn first and the
     * colored fill on top. Size is 15 times density, and size and color are reset on the shared
     * paints each call. The bitmap is 8 pixels wider and taller than the measured text.
     */
    public static Bitmap textAsBitmap(String text, float density, int color) {
        if (mTextAsBitmapPaint == null) {
            mTextAsBitmapPaint = new Paint();
            mTextAsBitmapPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            mTextAsBitmapPaint.setAntiAlias(true);
            mTextAsBitmapPaint.setTextAlign(Paint.Align.LEFT);
        }

        if (mTextAsBitmapPaintStroke == null) {
            mTextAsBitmapPaintStroke = new Paint();
            mTextAsBitmapPaintStroke.setStyle(Paint.Style.STROKE);
            mTextAsBitmapPaintStroke.setStrokeWidth(4f);
            mTextAsBitmapPaintStroke.setColor(Color.WHITE);
            mTextAsBitmapPaintStroke.setAntiAlias(true);
            mTextAsBitmapPaintStroke.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            mTextAsBitmapPaintStroke.setTextAlign(Paint.Align.LEFT);
        }
        mTextAsBitmapPaint.setTextSize((int) (15 * density));
        mTextAsBitmapPaint.setColor(color);
        mTextAsBitmapPaintStroke.setTextSize((int) (15 * density));

        // Both layers are measured with the stroke paint. Ascent is negative, so its negation is
        // the distance from the top of the bitmap to the baseline.
        int baseline = (int) (-mTextAsBitmapPaintStroke.ascent() + 0.5f); // round
        int height = (int) (baseline + mTextAsBitmapPaintStroke.descent() + 8 + 0.5f);

        int width = (int) (8 + mTextAsBitmapPaintStroke.measureText(text) + 0.5f); // round

        if (width == 0) {
            width = 1;
        }
        if (height == 0) {
            height = 1;
        }

        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(image);

        canvas.drawText(text, 0, baseline, mTextAsBitmapPaintStroke);
        canvas.drawText(text, 0, baseline, mTextAsBitmapPaint);

        return image;
    }

    private static Paint mClusterRectBorderPaint;
    private static Paint mClusterRectBackgroundPaint;
    private static Paint mClusterTextPaint;

    /**
     * Builds a rounded pill label showing text and appends it to the cluster icon, starting at 85%
     * of the icon's width so the two overlap. The text paint's size is set from density only when
     * the paint is first created, while the background color is reset each call.
     */
    public static Bitmap markerClusterBitmap(Bitmap originMarkerClusterBtm, String text, float density, int color) {
        if (mClusterRectBorderPaint == null) {
            mClusterRectBorderPaint = new Paint();
            mClusterRectBorderPaint.setAntiAlias(true);
            mClusterRectBorderPaint.setColor(Color.WHITE);
        }

        if (mClusterRectBackgroundPaint == null) {
            mClusterRectBackgroundPaint = new Paint();
            mClusterRectBackgroundPaint.setAntiAlias(true);
        }
        mClusterRectBackgroundPaint.setColor(color);

        if (mClusterTextPaint == null) {
            mClusterTextPaint = new Paint();
            mClusterTextPaint.setAntiAlias(true);
            mClusterTextPaint.setTextSize((int) (14 * density));
            mClusterTextPaint.setColor(Color.WHITE);
            mClusterTextPaint.setTextAlign(Paint.Align.CENTER);
        }

        int baseline = (int) (-mClusterTextPaint.ascent() + 0.5f); // round
        int height = (int) (baseline + mClusterTextPaint.descent() + 0.5f);

        int width = (int) (mClusterTextPaint.measureText(text) + 0.5f); // round

        // The pill is at least twice the text height wide, and longer text widens it to 1.4 times
        // the text width. With height 20, a text width of 30 gives 40, while a text width of 50
        // (55 > 40) gives 70.
        int w = 2*height;
        if (width*1.1 > 2*height) {
            w = (int)(width*1.4);
        }
        int h = height*1;

        Bitmap originRect = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(originRect);

        // A corner radius of half the height makes the ends semicircular. The background is inset
        // by a fifteenth of the height so the white first layer shows as a border.
        int round = originRect.getHeight()/2;
        int borderSize = originRect.getHeight()/15;

        RectF bgBorder = new RectF(0, 0, originRect.getWidth(), originRect.getHeight());
        canvas.drawRoundRect(bgBorder, round, round, mClusterRectBorderPaint);

        RectF bg = new RectF(borderSize, borderSize, originRect.getWidth() - borderSize, originRect.getHeight() - borderSize);
        canvas.drawRoundRect(bg, round, round, mClusterRectBackgroundPaint);

        canvas.drawText(text, originRect.getWidth()/2, baseline, mClusterTextPaint);

        // The result takes its height from the icon alone, and the label sits at the top edge.
        Bitmap finalBmp = Bitmap.createBitmap((int) (originRect.getWidth() + originMarkerClusterBtm.getWidth()*0.85),
                originMarkerClusterBtm.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas finalCanvas = new Canvas(finalBmp);
        finalCanvas.drawBitmap(originMarkerClusterBtm, 0, 0, null);
        finalCanvas.drawBitmap(originRect, (int) (originMarkerClusterBtm.getWidth()*0.85), 0, null);

        return finalBmp;
    }

    private static Paint mSpeedValueTextPaint;
    private static Paint mSpeedMetricTextPaint;
    /**
     * Draws a speed string such as "54 km/h" onto a copy of tripBitmap: the first space-separated
     * part as a large bold number and the second part below it, both centered. Any exception,
     * including a null string or one without a space, returns tripBitmap unchanged.
     */
    public static Bitmap getSpeedBitmap(Bitmap tripBitmap, String speed) {
        Bitmap resultBitmap;
        try {
            resultBitmap = Bitmap.createBitmap(tripBitmap.getWidth(), tripBitmap.getHeight(), Bitmap.Config.ARGB_8888);

            String[] parts = speed.split(" ");
            String value = parts[0];
            String metric = parts[1];

            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(tripBitmap, 0, 0, null);

            // Text sizes come from the canvas height on the first call and stay fixed afterwards,
            // because these paints are created only once.
            if (mSpeedValueTextPaint == null) {
                mSpeedValueTextPaint = new Paint();
                mSpeedValueTextPaint.setColor(Color.parseColor("#17A339"));
                mSpeedValueTextPaint.setAntiAlias(true);
                mSpeedValueTextPaint.setTextSize(canvas.getHeight() / 2.2f);
                mSpeedValueTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                mSpeedValueTextPaint.setTextAlign(Paint.Align.CENTER);
            }

            if (mSpeedMetricTextPaint == null) {
                mSpeedMetricTextPaint = new Paint();
                mSpeedMetricTextPaint.setColor(Color.parseColor("#17A339"));
                mSpeedMetricTextPaint.setTextSize(canvas.getHeight() / 3.7f);
                mSpeedMetricTextPaint.setTextAlign(Paint.Align.CENTER);
                mSpeedMetricTextPaint.setAntiAlias(true);
            }

            // Baselines sit at 1/1.8 and 1/1.3 of the height: for a 100-pixel icon, the value is
            // at about 56 and the unit at about 77.
            canvas.drawText(value, canvas.getWidth() / 2, canvas.getHeight() / 1.8f, mSpeedValueTextPaint);
            canvas.drawText(metric, canvas.getWidth() / 2, canvas.getHeight() / 1.3f, mSpeedMetricTextPaint);
        } catch (Exception e){
            resultBitmap = tripBitmap;
        }

        return resultBitmap;
    }
}

/*
 * Builds marker bitmaps for the map and compares lists of unit marker clusters. getMarkerDrawable
 * renders one icon-font glyph, optionally over a white outline, into a bitmap just larger than the
 * glyph. getTimelineMarkerBitmap draws a drawable with a white bold label through one static
 * Paint, which is created on first use and reused by later calls. clustersAreEqual sorts both
 * lists in place by the first unit marker of each cluster, then compares the clusters pairwise.
 */
package com.jalberix.wialon_client.ui.fragments.googlemap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.model.map.UnitMarkerCluster;
import com.jalberix.wialon_client.utils.UIUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GooglemapUtils {

    private static Paint textMarkerPaint;

    /**
     * icon is a string resource holding the glyph; the font is loaded from the assets on each
     * call, twice when withBorder is set.
     */
    public static BitmapDrawable getMarkerDrawable(Activity activity, int iconSymbolSize, int icon, int color, boolean withBorder) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(UIUtils.dpToPx(iconSymbolSize));
        paint.setTypeface(Typeface.createFromAsset(activity.getAssets(), Constants.WIALON_ICONS_FONT_PATH));
        paint.setTextAlign(Paint.Align.CENTER);

        String iconSymbol = activity.getString(icon);
        Rect textRect = new Rect();
        paint.getTextBounds(iconSymbol, 0, iconSymbol.length(), textRect);

        // The bitmap is 10% larger than the glyph bounds each way, so bounds of 40 by 30 px give a
        // 44 by 33 px bitmap.
        Bitmap bm = Bitmap.createBitmap((int)(textRect.width()*1.1f), (int)(textRect.height()*1.1f), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bm);
        if (withBorder) {
            Paint paintBorder = new Paint();
            paintBorder.setTextSize(UIUtils.dpToPx(iconSymbolSize));
            paintBorder.setStyle(Paint.Style.STROKE);
            paintBorder.setStrokeWidth(4f);
            paintBorder.setColor(Color.WHITE);
            paintBorder.setAntiAlias(true);
            paintBorder.setTypeface(Typeface.createFromAsset(activity.getAssets(), Constants.WIALON_ICONS_FONT_PATH));
            paintBorder.setTextAlign(Paint.Align.CENTER);
            // The outline is drawn first so the filled glyph covers its inner half. The baseline
            // leaves half the spare height below the glyph and lifts it by the fill paint's
            // descent: a 33 px bitmap and 30 px glyph give 33 - 1 - descent, the 1 coming from
            // integer division.
            canvas.drawText(iconSymbol, bm.getWidth() / 2, bm.getHeight() - (bm.getHeight() - textRect.height()) / 2 - paint.descent(), paintBorder);
        }
        canvas.drawText(iconSymbol, bm.getWidth() / 2, bm.getHeight() - (bm.getHeight() - textRect.height()) / 2 - paint.descent(), paint);
        return new BitmapDrawable(activity.getResources(), bm);
    }

    public static Bitmap getTimelineMarkerBitmap(Drawable drawable, String text, float scale) {
        Bitmap bitmap = null;
        try {
            // scale divides the intrinsic size, so 1 keeps it and 2 halves each side.
            int width = (int) (drawable.getIntrinsicWidth() / scale);
            int height = (int) (drawable.getIntrinsicHeight() / scale);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);

            if (textMarkerPaint == null) {
                textMarkerPaint = new Paint();
                textMarkerPaint.setColor(Color.parseColor("#ffffff"));
                textMarkerPaint.setAntiAlias(true);
                textMarkerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                textMarkerPaint.setTextAlign(Paint.Align.CENTER);
            }
            // Size and baseline follow the bitmap height: a 44 px tall bitmap gets 20 px text with
            // its baseline near y 25.9, just below the middle.
            textMarkerPaint.setTextSize(canvas.getHeight() / 2.2f);
            canvas.drawText(text, canvas.getWidth() / 2, canvas.getHeight() / 1.7f, textMarkerPaint);
        } catch (Exception e) {
            // the bitmap drawn so far (or null) is returned
        }
        return bitmap;
    }

    /**
     * Null lists or lists of different size give false, and two empty lists give true. Both caller
     * lists are reordered. Each cluster must hold at least one unit marker, or the comparator
     * throws; matching unit marker lists must also be in the same order.
     */
    public static boolean clustersAreEqual(List<UnitMarkerCluster> oldClusters, List<UnitMarkerCluster> newClusters) {
        ClustersComparator comparator = new ClustersComparator();
        if (oldClusters == null || newClusters == null || oldClusters.size() != newClusters.size()) {
            return false;
        } else {
            Collections.sort(oldClusters, comparator);
            Collections.sort(newClusters, comparator);
            for (int i = 0; i < oldClusters.size(); i++) {
                if (!oldClusters.get(i).getUnitMarkers().equals(newClusters.get(i).getUnitMarkers())) {
                    return false;
                }
            }
            return true;
        }

    }

    private static class ClustersComparator implements Comparator<UnitMarkerCluster> {

        @Override
        public int compare(UnitMarkerCluster lhs, UnitMarkerCluster rhs) {
            return String.CASE_INSENSITIVE_ORDER.compare(lhs.getUnitMarkers().get(0).toString(), (rhs.getUnitMarkers().get(0).toString()));
        }
    }
}

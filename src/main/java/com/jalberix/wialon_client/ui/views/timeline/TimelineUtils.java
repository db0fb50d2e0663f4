/*
 * Holds the palette, icon map and size helpers the timeline code draws with. Column colors are
 * looked up by tab index in TIMELINE_COLORS, as a translucent variant for normal bars and the full
 * color for a selected one. drawPreLollipopRoundRect builds a Path whose bottom corners can be
 * left square. getListViewHeight sizes the popup list from POPUP_ROW_HEIGHT and a four-row cap.
 * The class holds only constants and static helpers and cannot be instantiated.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.graphics.Color;
import android.graphics.Path;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.UIUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Colors and sizes shared by the timeline views, the filter sheet and the events basket.
 */
public class TimelineUtils {

    /**
     * One color per filter tab / timeline column, 0 to 3; the same as @color/timeline_tab_0..3
     * and the @array/timeline_popups drawables.
     */
    public static final List<Integer> TIMELINE_COLORS = Arrays.asList(
            Color.parseColor("#1e88e5"),
            Color.parseColor("#43a047"),
            Color.parseColor("#fb8c00"),
            Color.parseColor("#8e24aa"));

    /**
     * Metric type of a ShortEvent to the drawable shown beside an event's value in the basket.
     */
    public static final Map<String, Integer> TYPE_TO_DRAWABLE = new HashMap<String, Integer>() {{
        // Only these two types have an icon; a lookup for any other type returns null.
        put("fuel_up", R.drawable.up_arrow);
        put("fuel_down", R.drawable.down_arrow);
    }};

    /**
     * Height of one row of the event list shown in the timeline popup.
     */
    static final int POPUP_ROW_HEIGHT = (int) UIUtils.dpToPx(48);
    private static final int POPUP_MAX_ROWS = 4;

    /**
     * Bars are drawn half transparent and in full color while selected.
     */
    public static int getColumnColor(int tab) {
        // Keeps the RGB bits and replaces alpha with 0x99 (153 of 255), so 0xff1e88e5 becomes
        // 0x991e88e5. A tab outside 0 to 3 throws from List.get.
        return (TIMELINE_COLORS.get(tab) & 0x00ffffff) | 0x99000000;
    }

    public static int getSelectedColumnColor(int tab) {
        return TIMELINE_COLORS.get(tab);
    }

    /**
     * A rounded rectangle path for releases without Canvas.drawRoundRect(float...). With
     * squareBottom the two bottom corners stay square.
     */
    public static Path drawPreLollipopRoundRect(float left, float top, float right, float bottom, float rx, float ry,
                                                boolean squareBottom) {
        // Radii are capped at half the side, so opposite corners cannot overlap: a 10 px wide bar
        // with rx 8 uses rx 5.
        rx = Math.min(rx, (right - left) / 2);
        ry = Math.min(ry, (bottom - top) / 2);
        Path path = new Path();
        path.moveTo(left + rx, top);
        path.lineTo(right - rx, top);
        // Each corner is a quadratic curve with the corner point as control, approximating an
        // elliptical arc.
        path.quadTo(right, top, right, top + ry);
        if (squareBottom) {
            path.lineTo(right, bottom);
            path.lineTo(left, bottom);
        } else {
            path.lineTo(right, bottom - ry);
            path.quadTo(right, bottom, right - rx, bottom);
            path.lineTo(left + rx, bottom);
            path.quadTo(left, bottom, left, bottom - ry);
        }
        path.lineTo(left, top + ry);
        path.quadTo(left, top, left + rx, top);
        path.close();
        return path;
    }

    /**
     * Pixel height of the popup list: one row per event, at most four rows (the rest scrolls).
     */
    public static int getListViewHeight(int itemCount) {
        // Example: 6 events give 4 rows of 48 dp, and 0 events give height 0.
        return Math.min(itemCount, POPUP_MAX_ROWS) * POPUP_ROW_HEIGHT;
    }

    private TimelineUtils() {
    }
}

/*
 * Cuts a polyline to a rectangle segment by segment: clipBounds feeds each pair of neighbouring
 * points to clip, which trims the segment using the outcodes from code, and then stitches the
 * trimmed segments into runs. A run grows while the line stays inside and closes where a segment's
 * end had to be moved onto the edge, or where a segment misses the box entirely.
 */
package com.jalberix.wialon_client.utils.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Cohen-Sutherland clipping of a polyline to a latitude/longitude rectangle (longitude as x,
 * latitude as y, no wrapping at 180).
 */
public class CohenSutherlandClipper {
    /**
     * Outcode bits; a point can carry one horizontal and one vertical bit at once, e.g. LEFT | TOP
     * = 9 for a point beyond the top-left corner.
     */
    private static final int INSIDE = 0, LEFT = 1, RIGHT = 2, BOTTOM = 4, TOP = 8;

    /**
     * Returns the parts of the line inside the bounds, one list per run; a run ends where the line
     * leaves the bounds. Every part holds at least one point.
     */
    public static List<List<LatLng>> clipBounds(LatLngBounds bounds, List<LatLng> points) {
        List<List<LatLng>> parts = new ArrayList<>();
        // A lone point has no segment for the loop below, so it is handled here; outside the
        // bounds, or with an empty list, the result is empty.
        if (points.size() == 1 && bounds.contains(points.get(0))) {
            List<LatLng> single = new ArrayList<>();
            single.add(points.get(0));
            parts.add(single);
        }
        List<LatLng> current = null;
        for (int i = 0; i + 1 < points.size(); i++) {
            LatLng a = points.get(i), b = points.get(i + 1);
            // With bounds longitude 0..10 and latitude 0..10, the segment from (5, 5) to (15, 5)
            // comes back as {5, 5, 10, 5}: the start is unchanged and the end is moved to the
            // right edge.
            double[] c = clip(bounds, a.longitude, a.latitude, b.longitude, b.latitude);
            if (c == null) {
                // A segment that misses the box breaks the run, so the next inside segment starts
                // a new part.
                current = null;
                continue;
            }
            // Exact double comparison holds here because clip returns an endpoint's own values
            // when it did not have to move it.
            boolean startMoved = c[0] != a.longitude || c[1] != a.latitude;
            boolean endMoved = c[2] != b.longitude || c[3] != b.latitude;
            // A new part starts when no run is open or when the segment enters from outside;
            // otherwise the segment continues the run, whose last point is already a.
            if (current == null || startMoved) {
                current = new ArrayList<>();
                parts.add(current);
                current.add(startMoved ? new LatLng(c[1], c[0]) : a);
            }
            current.add(endMoved ? new LatLng(c[3], c[2]) : b);
            // A moved end means the line leaves the box here, so the run is closed.
            if (endMoved) {
                current = null;
            }
        }
        return parts;
    }

    /** Returns {x0, y0, x1, y1} of the part of the segment inside the bounds, or null. */
    private static double[] clip(LatLngBounds bounds, double x0, double y0, double x1, double y1) {
        double xMin = bounds.southwest.longitude, yMin = bounds.southwest.latitude;
        double xMax = bounds.northeast.longitude, yMax = bounds.northeast.latitude;
        int code0 = code(x0, y0, xMin, yMin, xMax, yMax), code1 = code(x1, y1, xMin, yMin, xMax, yMax);
        while (true) {
            // Both ends inside: the segment is accepted as it is.
            if ((code0 | code1) == INSIDE) {
                return new double[]{x0, y0, x1, y1};
            }
            // Both ends beyond the same side: the segment cannot cross the box.
            if ((code0 & code1) != 0) {
                return null;
            }
            // Moves one outside endpoint onto the edge it lies beyond and loops, since a point
            // beyond a corner may need a second move before both codes settle.
            int out = code0 != INSIDE ? code0 : code1;
            double x, y;
            if ((out & TOP) != 0) {
                // The intersection with y = yMax; y1 differs from y0 here, because a flat segment
                // beyond the top was already rejected above.
                x = x0 + (x1 - x0) * (yMax - y0) / (y1 - y0);
                y = yMax;
            } else if ((out & BOTTOM) != 0) {
                x = x0 + (x1 - x0) * (yMin - y0) / (y1 - y0);
                y = yMin;
            } else if ((out & RIGHT) != 0) {
                y = y0 + (y1 - y0) * (xMax - x0) / (x1 - x0);
                x = xMax;
            } else {
                y = y0 + (y1 - y0) * (xMin - x0) / (x1 - x0);
                x = xMin;
            }
            if (out == code0) {
                x0 = x;
                y0 = y;
                code0 = code(x0, y0, xMin, yMin, xMax, yMax);
            } else {
                x1 = x;
                y1 = y;
                code1 = code(x1, y1, xMin, yMin, xMax, yMax);
            }
        }
    }

    /**
     * Strict comparisons, so points on an edge count as inside.
     */
    private static int code(double x, double y, double xMin, double yMin, double xMax, double yMax) {
        int code = INSIDE;
        if (x < xMin) {
            code |= LEFT;
        } else if (x > xMax) {
            code |= RIGHT;
        }
        if (y < yMin) {
            code |= BOTTOM;
        } else if (y > yMax) {
            code |= TOP;
        }
        return code;
    }
}

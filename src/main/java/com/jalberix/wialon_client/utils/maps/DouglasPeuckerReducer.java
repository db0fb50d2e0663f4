/*
 * Thins a track: simplify marks the points to keep in a boolean array, working through index
 * ranges on a stack, and distanceToSegment measures each inner point against the current range's
 * end points. The kept points are copied out in index order at the end, so the order ranges are
 * processed in does not affect the result.
 */
package com.jalberix.wialon_client.utils.maps;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Douglas-Peucker line simplification on plain latitude/longitude, tolerance in degrees. Uses an
 * explicit stack, so long tracks do not overflow the call stack.
 */
public class DouglasPeuckerReducer {

    /**
     * Keeps the first and last points and every point farther than tolerance from the segment
     * joining the kept points around it, in the original order.
     */
    public static List<LatLng> simplify(List<LatLng> points, double tolerance) {
        int n = points.size();
        // Fewer than three points have nothing to drop; a copy is returned either way.
        if (n < 3) {
            return new ArrayList<>(points);
        }
        boolean[] keep = new boolean[n];
        keep[0] = keep[n - 1] = true;
        Deque<int[]> ranges = new ArrayDeque<>();
        ranges.push(new int[]{0, n - 1});
        while (!ranges.isEmpty()) {
            int[] range = ranges.pop();
            int farthest = -1;
            // Starting at the tolerance means only a strictly larger distance marks a point; a
            // point exactly at the tolerance is dropped.
            double maxDistance = tolerance;
            for (int i = range[0] + 1; i < range[1]; i++) {
                double distance = distanceToSegment(points.get(i), points.get(range[0]), points.get(range[1]));
                if (distance > maxDistance) {
                    maxDistance = distance;
                    farthest = i;
                }
            }
            // Splitting at the farthest point makes it an end of both halves; ranges with no inner
            // points fall through.
            if (farthest != -1) {
                keep[farthest] = true;
                ranges.push(new int[]{range[0], farthest});
                ranges.push(new int[]{farthest, range[1]});
            }
        }
        List<LatLng> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (keep[i]) {
                result.add(points.get(i));
            }
        }
        return result;
    }

    private static double distanceToSegment(LatLng p, LatLng a, LatLng b) {
        double dx = b.longitude - a.longitude, dy = b.latitude - a.latitude;
        double lengthSquared = dx * dx + dy * dy;
        // t is the projection of p onto the line through a and b, clamped to [0, 1] so the
        // distance is to the segment. For a = (lat 0, lon 0), b = (lat 0, lon 2), p = (lat 0.5,
        // lon 1): t = 2 / 4 = 0.5 and the distance is 0.5. When a and b coincide, t is 0 and the
        // distance is to a.
        double t = lengthSquared == 0 ? 0
                : Math.max(0, Math.min(1, ((p.longitude - a.longitude) * dx + (p.latitude - a.latitude) * dy) / lengthSquared));
        // Degrees of latitude and longitude are mixed unscaled, so the result is a plain planar
        // distance.
        return Math.hypot(p.longitude - (a.longitude + t * dx), p.latitude - (a.latitude + t * dy));
    }
}

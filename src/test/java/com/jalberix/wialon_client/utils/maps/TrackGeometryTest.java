/*
 * Checks the two steps applied to a trip's track: CohenSutherlandClipper.clipBounds cuts the track
 * into the runs that lie inside the bounds, and DouglasPeuckerReducer.simplify drops points that
 * deviate less than the tolerance from the line between the points kept.
 */
package com.jalberix.wialon_client.utils.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** How a trip's track is drawn: clipped to the visible area, then simplified. */
public class TrackGeometryTest {

    @Test
    public void aTrackLeavingAndReenteringTheBoundsIsCutIntoTheRunsInside() {
        LatLngBounds bounds = new LatLngBounds(new LatLng(0, 0), new LatLng(10, 10));
        List<LatLng> track = Arrays.asList(new LatLng(5, 2), new LatLng(5, 8), new LatLng(5, 14),
                new LatLng(15, 14), new LatLng(5, 6), new LatLng(2, 6));  // back in across the corner (10, 10)
        // (5,8)→(5,14) leaves through longitude 10 at (5,10), ending the first run; (15,14)→(5,6)
        // changes by (−10,−8), so half-way it passes (10,10) and the second run starts there.
        List<List<LatLng>> parts = CohenSutherlandClipper.clipBounds(bounds, track);
        assertEquals(2, parts.size());
        assertEquals(Arrays.asList(new LatLng(5, 2), new LatLng(5, 8), new LatLng(5, 10)), parts.get(0));
        assertEquals(Arrays.asList(new LatLng(10, 10), new LatLng(5, 6), new LatLng(2, 6)), parts.get(1));
        // A track lying wholly outside the bounds gives no runs.
        assertEquals(0, CohenSutherlandClipper.clipBounds(bounds, Arrays.asList(new LatLng(20, 20), new LatLng(30, 30))).size());
    }

    @Test
    public void simplifyingKeepsCornersAndDropsPointsWithinTheTolerance() {
        List<LatLng> track = Arrays.asList(new LatLng(0, 0), new LatLng(0.001, 1), new LatLng(0, 2),
                new LatLng(1, 2), new LatLng(2, 2.001), new LatLng(3, 2));
        // (0.001,1) and (2,2.001) lie only 0.001 off the lines from (0,0) to (0,2) and from (0,2)
        // to (3,2), below 0.01, and (1,2) lies on the latter line, so only the ends and the corner
        // (0,2) remain.
        assertEquals(Arrays.asList(new LatLng(0, 0), new LatLng(0, 2), new LatLng(3, 2)),
                DouglasPeuckerReducer.simplify(track, 0.01));
        // At 0.0001, each 0.001 offset exceeds the tolerance, so every point stays.
        assertEquals(track, DouglasPeuckerReducer.simplify(track, 0.0001));
    }
}

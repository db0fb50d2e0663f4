/*
 * Adapts the shared polyline helpers, which work on Google Maps coordinates, for Mapbox callers.
 * Each public method copies the input points into Google LatLng objects and runs the shared
 * routine. It then copies every resulting point back into a new Mapbox list, so callers never see
 * Google types.
 */
package com.jalberix.wialon_client.ui.fragments.mapbox;

import com.jalberix.wialon_client.utils.maps.CohenSutherlandClipper;
import com.jalberix.wialon_client.utils.maps.DouglasPeuckerReducer;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Mapbox twins of DouglasPeuckerReducer and CohenSutherlandClipper: the points are converted and
 * the same algorithms run on them.
 */
class Algorithms {

    static List<LatLng> simplify(List<LatLng> points, double tolerance) {
        return toMapbox(DouglasPeuckerReducer.simplify(toGoogle(points), tolerance));
    }

    static List<List<LatLng>> clipBounds(LatLngBounds bounds, List<LatLng> points) {
        // Mapbox bounds expose four separate edges, while Google bounds are built from the
        // south-west and north-east corners, so the clip box stays the same.
        com.google.android.gms.maps.model.LatLngBounds googleBounds = new com.google.android.gms.maps.model.LatLngBounds(
                new com.google.android.gms.maps.model.LatLng(bounds.getLatSouth(), bounds.getLonWest()),
                new com.google.android.gms.maps.model.LatLng(bounds.getLatNorth(), bounds.getLonEast()));
        List<List<LatLng>> parts = new ArrayList<>();
        // Each clipped piece is converted on its own, so the result keeps the clipper's split of
        // the line into separate runs, with one list per run.
        for (List<com.google.android.gms.maps.model.LatLng> part : CohenSutherlandClipper.clipBounds(googleBounds, toGoogle(points))) {
            parts.add(toMapbox(part));
        }
        return parts;
    }

    /**
     * Both converters only read their input and return a fresh list presized to it; an empty input
     * gives an empty list.
     */
    private static List<com.google.android.gms.maps.model.LatLng> toGoogle(List<LatLng> points) {
        List<com.google.android.gms.maps.model.LatLng> list = new ArrayList<>(points.size());
        for (LatLng point : points) {
            list.add(new com.google.android.gms.maps.model.LatLng(point.getLatitude(), point.getLongitude()));
        }
        return list;
    }

    private static List<LatLng> toMapbox(List<com.google.android.gms.maps.model.LatLng> points) {
        List<LatLng> list = new ArrayList<>(points.size());
        for (com.google.android.gms.maps.model.LatLng point : points) {
            list.add(new LatLng(point.latitude, point.longitude));
        }
        return list;
    }
}

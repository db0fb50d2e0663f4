/*
 * Collects track points one at a time, widening the bounding box on each add, and converts them on
 * demand to either map SDK's LatLng type.
 */
package com.jalberix.wialon_client.utils.maps;

import java.util.ArrayList;
import java.util.List;

/**
 * Track points for both map SDKs, kept in order, together with their bounding box. The min and
 * max getters are meaningful only when size() > 0.
 */
public class LatLngComp {
    private final List<double[]> points = new ArrayList<>();
    /**
     * Start at the extremes so the first add sets all four bounds; the max side uses
     * -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive value.
     */
    private double minLat = Double.MAX_VALUE, minLon = Double.MAX_VALUE;
    private double maxLat = -Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;

    public void add(double lat, double lon) {
        // Stored as {lat, lon}, the order both converters read.
        points.add(new double[]{lat, lon});
        minLat = Math.min(minLat, lat);
        minLon = Math.min(minLon, lon);
        maxLat = Math.max(maxLat, lat);
        maxLon = Math.max(maxLon, lon);
    }

    public int size() {
        return points.size();
    }

    public double getMinLat() {
        return minLat;
    }

    public double getMinLon() {
        return minLon;
    }

    public double getMaxLat() {
        return maxLat;
    }

    public double getMaxLon() {
        return maxLon;
    }

    /**
     * Each call builds a fresh list, so callers may change it without affecting the stored points.
     */
    public List<com.google.android.gms.maps.model.LatLng> getGoogleList() {
        List<com.google.android.gms.maps.model.LatLng> list = new ArrayList<>(points.size());
        for (double[] p : points) {
            list.add(new com.google.android.gms.maps.model.LatLng(p[0], p[1]));
        }
        return list;
    }

    public List<com.mapbox.mapboxsdk.geometry.LatLng> getMapboxList() {
        List<com.mapbox.mapboxsdk.geometry.LatLng> list = new ArrayList<>(points.size());
        for (double[] p : points) {
            list.add(new com.mapbox.mapboxsdk.geometry.LatLng(p[0], p[1]));
        }
        return list;
    }
}

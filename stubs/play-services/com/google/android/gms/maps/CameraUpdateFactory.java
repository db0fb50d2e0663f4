// Stand-in for Google Play services (a host program on a device; the map is a renderer, absent here): called members only.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, int[] padding, float tileSize) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, int[] padding, float tileSize) {
                return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return newCameraPosition(CameraPosition.fromLatLngZoom(target, zoom));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, int[] padding, float tileSize) {
                return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
            }
        };
    }

    /** Moves the camera by x, y screen px. */
    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, int[] padding, float tileSize) {
                // This projection ignores tilt and bearing, so the move follows north-up screen
                // axes, while on the device a rotated map scrolls along its rotated axes.
                Projection projection = new Projection(current, width, height, padding, tileSize);
                Point centre = projection.toScreenLocation(current.target);
                LatLng target = projection.fromScreenLocation(new Point(Math.round(centre.x + xPixel), Math.round(centre.y + yPixel)));
                return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
            }
        };
    }

    /** Fits the bounds into the map's padded area less padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, int[] mapPadding, float tileSize) {
                return fit(bounds, width - mapPadding[0] - mapPadding[2] - 2 * padding,
                        height - mapPadding[1] - mapPadding[3] - 2 * padding, tileSize);
            }
        };
    }

    /** Fits the bounds into a width x height box less padding, so it works before the map is laid out. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, int[] mapPadding, float tileSize) {
                return fit(bounds, width - 2 * padding, height - 2 * padding, tileSize);
            }
        };
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, float tileSize) {
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
        double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
        double zoom = Math.min(log2(width / ((east - west) * tileSize)), log2(height / ((south - north) * tileSize)));
        LatLng centre = new LatLng(Projection.lat((north + south) / 2), Projection.lon((west + east) / 2));
        return CameraPosition.fromLatLngZoom(centre, (float) Math.min(zoom, GoogleMap.MAX_ZOOM));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}

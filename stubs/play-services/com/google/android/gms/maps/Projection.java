// Stand-in for Google Play services (a host program on a device; the map is a renderer, absent here): called members only.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Plain Web Mercator for one camera: the world is tileSize * 2^zoom px wide and the camera target
 * sits at the centre of the padded area.
 */
public final class Projection {
    private final double worldSize, targetX, targetY, centreX, centreY;
    private final int left, top, right, bottom;

    Projection(CameraPosition camera, int width, int height, int[] padding, float tileSize) {
        worldSize = tileSize * Math.pow(2, camera.zoom);
        targetX = x(camera.target.longitude) * worldSize;
        targetY = y(camera.target.latitude) * worldSize;
        left = padding[0];
        top = padding[1];
        right = width - padding[2];
        bottom = height - padding[3];
        centreX = (left + right) / 2.0;
        centreY = (top + bottom) / 2.0;
    }

    /** Longitude as a fraction of the world width, 0 at -180. */
    static double x(double lon) {
        return (lon + 180) / 360;
    }

    /** Latitude as a fraction of the world height, 0 at the north edge (85.05). */
    static double y(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double lon(double x) {
        return x * 360 - 180;
    }

    static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh((0.5 - y) * 2 * Math.PI)));
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(centreX + x(location.longitude) * worldSize - targetX),
                (int) Math.round(centreY + y(location.latitude) * worldSize - targetY));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(lat((targetY + point.y - centreY) / worldSize), lon((targetX + point.x - centreX) / worldSize));
    }

    /** The padded area. */
    public VisibleRegion getVisibleRegion() {
        // Tilt and bearing are ignored in this stub, so the region is the north-up padded
        // rectangle.
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(left, bottom)), fromScreenLocation(new Point(right, top))));
    }
}

// Stand-in for Google Play services (a host program on a device; the map is a renderer, absent here): called members only.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final List<LatLng> points;
    private float zIndex;
    private boolean visible = true;

    /** Stand-in: made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.owner = owner;
        // Width and color from the options are dropped here, unlike Google Maps, which draws the
        // line with them.
        points = new ArrayList<>(options.points);
        zIndex = options.zIndex;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        owner.remove(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }
}

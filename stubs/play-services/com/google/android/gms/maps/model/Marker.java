// Stand-in for Google Play services (a host program on a device; the map is a renderer, absent here): called members only.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker kept in its map's list; remove() takes it out. */
public final class Marker {
    private static final int DEFAULT_ICON_PX = 48;
    private final List<Marker> owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU, anchorV, rotation, zIndex;
    private boolean visible = true;

    /** Stand-in: made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        zIndex = options.zIndex;
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    /**
     * Only stored in this stub, and isHit ignores it, while the library draws the icon rotated.
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Stand-in: whether a tap dx, dy px from the marker's screen point falls on its icon. */
    public boolean isHit(float dx, float dy) {
        int w = icon != null && icon.bitmap != null ? icon.bitmap.getWidth() : DEFAULT_ICON_PX;
        int h = icon != null && icon.bitmap != null ? icon.bitmap.getHeight() : DEFAULT_ICON_PX;
        float left = -anchorU * w, top = -anchorV * h;
        return visible && dx >= left && dx <= left + w && dy >= top && dy <= top + h;
    }
}

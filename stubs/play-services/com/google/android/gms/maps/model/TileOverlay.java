// Stand-in for Google Play services (a host program on a device; the map is a renderer, absent here): called members only.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<TileOverlay> owner;
    private boolean visible = true;

    /** Stand-in: made by GoogleMap.addTileOverlay. */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The body is empty here, unlike Google Maps, which drops its cached tiles so that they are
     * fetched again.
     */
    public void clearTileCache() {
    }
}

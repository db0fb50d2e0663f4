// Stand-in for Google Play services (a host program on a device; the map is a renderer, absent here): called members only.
package com.google.android.gms.maps.model;

import java.net.URL;

/** Gives the URL of each tile; the stand-in map fetches none. */
public abstract class UrlTileProvider implements TileProvider {
    /**
     * Tile width and height are ignored here, unlike Google Maps.
     */
    public UrlTileProvider(int width, int height) {
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}

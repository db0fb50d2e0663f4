// Stand-in for Google Play services (a host program on a device; the map is a renderer, absent here): called members only.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera change, worked out against the map's size and padding when applied. */
public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition current, int width, int height, int[] padding, float tileSize);
}

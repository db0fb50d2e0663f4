/*
 * Gives the Mapbox map the same timeline marker bitmap as the Google map by passing every argument
 * straight to GooglemapUtils, so both map flavours draw identical markers.
 */
package com.jalberix.wialon_client.ui.fragments.mapbox;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.jalberix.wialon_client.ui.fragments.googlemap.GooglemapUtils;

/**
 * Bitmap helpers for the Mapbox map. The timeline marker is drawn the same way as on the Google
 * map, and PopupEventsView uses it in either flavour.
 */
public class MapboxUtils {

    /**
     * The drawable at its intrinsic size divided by scale, with text centred on it; null if
     * drawing fails.
     */
    public static Bitmap getTimelineMarkerBitmap(Drawable drawable, String text, float scale) {
        // Delegates unchanged, so marker drawing is changed in GooglemapUtils for both maps.
        return GooglemapUtils.getTimelineMarkerBitmap(drawable, text, scale);
    }
}

/*
 * Groups UnitMarker objects into one map marker. With exactly one member, the options, marker and
 * position all come from that member. Otherwise it builds a centred icon from the raw cluster
 * bitmap, labelled with the member count, and keeps the resulting map marker itself. Callers take
 * getMarkerOptions, add it to the map, then hand the created MarkerView to setClusterMarker so
 * that getMarker can return it later; remove clears both the cluster marker and every member's
 * marker.
 */
package com.jalberix.wialon_client.ui.fragments.mapbox;

import android.content.Context;
import android.graphics.Bitmap;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.BitmapUtils;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class UnitMarkerCluster {

    /**
     * Members in insertion order. The first one supplies the cluster position, and a size of
     * exactly 1 switches every accessor to single-member mode.
     */
    private List<UnitMarker> mMarkersInsideCluster = new ArrayList<>();
    private Bitmap mRawClusterBitmap;
    private float mDensity;

    /**
     * Set only while the member count is not one; a single member keeps its own marker instead.
     */
    private Marker mClusterMarker;

    public UnitMarkerCluster(Bitmap rawClusterBitmap, float density) {
        mRawClusterBitmap = rawClusterBitmap;
        mDensity = density;
    }

    public UnitMarkerCluster(UnitMarker mapMarker, Bitmap rawClusterBitmap, float density) {
        this(rawClusterBitmap, density);
        mMarkersInsideCluster.add(mapMarker);
    }

    public boolean isSingle() {
        return mMarkersInsideCluster != null && mMarkersInsideCluster.size() == 1;
    }

    public void addMarkerInsideCluster(UnitMarker unitMarker) {
        mMarkersInsideCluster.add(unitMarker);
    }

    public void removeMarkerFromCluster(UnitMarker unitMarker) {
        mMarkersInsideCluster.remove(unitMarker);
    }

    public MarkerViewOptions getMarkerOptions(Context context) {
        // For example, three members give an icon labelled "3", centred on the first member's
        // position. An empty cluster is not single, so getLatLng throws IndexOutOfBoundsException.
        return isSingle()
                ? mMarkersInsideCluster.get(0).getMarkerOptions(context)
                : new MarkerViewOptions()
                .position(getLatLng())
                .anchor(0.5F, 0.5F)
                .icon(IconFactory.getInstance(context)
                        .fromBitmap(BitmapUtils.markerClusterBitmap(
                                mRawClusterBitmap,
                                String.valueOf(mMarkersInsideCluster.size()),
                                mDensity,
                                context.getResources().getColor(R.color.map_units_group_count_bg))));
    }

    /**
     * Position of the first member only, not an average of the members.
     */
    public LatLng getLatLng() {
        return mMarkersInsideCluster.get(0).getLatLng();
    }

    /**
     * getMarker reads from the same place only while the member count stays on the same side of
     * one as it was here.
     */
    public void setClusterMarker(MarkerView marker) {
        if (isSingle()) {
            mMarkersInsideCluster.get(0).setMarker(marker);
        } else {
            mClusterMarker = marker;
        }
    }

    public UnitMarker getUnitMarker() {
        return isSingle()
                ? mMarkersInsideCluster.get(0)
                : null;
    }

    public List<UnitMarker> getUnitMarkers() {
        return mMarkersInsideCluster;
    }

    public Marker getMarker() {
        return isSingle()
                ? mMarkersInsideCluster.get(0).getMarker()
                : mClusterMarker;
    }

    /**
     * The field is nulled, so a second call does not remove the cluster marker again; members stay
     * in the list.
     */
    public void remove() {
        if (mClusterMarker != null) {
            mClusterMarker.remove();
            mClusterMarker = null;
        }

        for (UnitMarker unitMarker : mMarkersInsideCluster) {
            unitMarker.remove();
        }
    }
}

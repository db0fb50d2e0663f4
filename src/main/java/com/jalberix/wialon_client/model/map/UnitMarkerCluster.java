/*
 * Groups UnitMarkers that share one map marker. With exactly one member the cluster delegates
 * options, marker and position to that UnitMarker. With more members it builds a marker showing
 * the member count on the cluster bitmap and keeps that marker itself. Position always comes from
 * the first member, so the list must not be empty when options or position are requested.
 */
package com.jalberix.wialon_client.model.map;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class UnitMarkerCluster {
    private List<UnitMarker> mMarkersInsideCluster;
    private Marker mClusterMarker;
    private Bitmap mRawClusterBitmap;
    private float mDensity;

    public UnitMarkerCluster(Bitmap bitmap, float density) {
        mMarkersInsideCluster = new ArrayList<>();
        mRawClusterBitmap = bitmap;
        mDensity = density;
    }

    public UnitMarkerCluster(UnitMarker unitMarker, Bitmap bitmap, float density) {
        this(bitmap, density);
        mMarkersInsideCluster.add(unitMarker);
    }

    public boolean isSingle() {
        // An empty cluster is not single, so it takes the multi-marker path.
        return mMarkersInsideCluster != null && mMarkersInsideCluster.size() == 1;
    }

    public void addMarkerInsideCluster(UnitMarker marker) {
        mMarkersInsideCluster.add(marker);
    }

    public void removeMarkerFromCluster(UnitMarker marker) {
        mMarkersInsideCluster.remove(marker);
    }

    /**
     * For three members, the icon is the raw cluster bitmap labelled "3" on the group count
     * colour, anchored at its centre.
     */
    public MarkerOptions getMarkerOptions(Context context) {
        return isSingle() ? mMarkersInsideCluster.get(0).getMarkerOptions(context) :
                new MarkerOptions()
                        .position(getLatLng())
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.markerClusterBitmap(mRawClusterBitmap,
                                String.valueOf(mMarkersInsideCluster.size()),
                                mDensity,
                                context.getResources().getColor(R.color.map_units_group_count_bg))));
    }

    public LatLng getLatLng() {
        return mMarkersInsideCluster.get(0).getLatLng();
    }

    /**
     * Where the marker goes depends on the member count at call time; for a single member,
     * setMarker also refreshes that unit's icon and position.
     */
    public void setClusterMarker(Marker marker) {
        if (isSingle()) {
            mMarkersInsideCluster.get(0).setMarker(marker);
        } else {
            mClusterMarker = marker;
        }
    }

    public UnitMarker getUnitMarker() {
        return isSingle() ? mMarkersInsideCluster.get(0) : null;
    }

    public List<UnitMarker> getUnitMarkers() {
        return mMarkersInsideCluster;
    }

    public Marker getMarker() {
        return isSingle() ? mMarkersInsideCluster.get(0).getMarker() : mClusterMarker;
    }

    /**
     * Removes the group marker and every member's unit and name markers; the member list itself is
     * kept.
     */
    public void remove() {
        if (mClusterMarker != null) {
            mClusterMarker.remove();
            mClusterMarker = null;
        }
        for (UnitMarker mapMarker : mMarkersInsideCluster) {
            mapMarker.remove();
        }
    }
}

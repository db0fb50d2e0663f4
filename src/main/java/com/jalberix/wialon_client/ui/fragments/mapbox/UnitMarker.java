/*
 * Keeps one unit's marker and its name label in step on a Mapbox map. It holds the options used to
 * create them, the views once attached, and the last position, rotation and direction state, so
 * values set before the MarkerView exists are applied when setMarker calls refresh. As a Picasso
 * Target it receives the unit icon and combines it with the direction bitmap through BitmapUtils
 * into the marker icon. setPosition moves the marker and its label together.
 */
package com.jalberix.wialon_client.ui.fragments.mapbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.BitmapUtils;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class UnitMarker implements Target {

    private MarkerViewOptions mMarkerOptions;
    private MarkerViewOptions mNameMarkerOptions;
    private MarkerView mMarker;
    private MarkerView mNameMarker;
    private Bitmap mIconBitmap;
    private Bitmap mIconWithDirectionBitmap;
    private Bitmap mDirectionBitmap;
    private LatLng mMarkerPosition;
    private Context context;
    /**
     * 64 is kept only with the first constructor; the second one reads the size from
     * dimen.map_marker_size.
     */
    private int markerSize = 64;

    /**
     * -1 means no course has been given yet.
     */
    private int mCourse = -1;
    private boolean mShowDirection = false;
    private int mMarkerRotation = 0;

    public UnitMarker(MarkerViewOptions markerOptions, Bitmap directionBitmap, MarkerViewOptions nameMarkerOptions) {
        mMarkerOptions = markerOptions;
        mDirectionBitmap = directionBitmap;
        mNameMarkerOptions = nameMarkerOptions;
    }

    public UnitMarker(Context context, MarkerViewOptions markerOptions, Bitmap directionBitmap, MarkerViewOptions nameMarkerOptions) {
        this(markerOptions, directionBitmap, nameMarkerOptions);
        markerSize = context.getResources().getDimensionPixelSize(R.dimen.map_marker_size);
        this.context = context;
    }

    public MarkerViewOptions getMarkerOptions(Context context) {
        return mMarkerOptions;
    }

    public MarkerViewOptions getNameMarkerOptions() {
        return mNameMarkerOptions;
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
        refresh();
    }

    public void setNameMarkerOptions(MarkerViewOptions nameMarkerOptions) {
        mNameMarkerOptions = nameMarkerOptions;
    }

    /**
     * Any previous label is taken off the map first, and the new one is placed at the last
     * position set, if there is one.
     */
    public void setNameMarker(MarkerView nameMarker) {
        removeName();
        mNameMarker = nameMarker;
        if (mMarkerPosition != null) {
            mNameMarker.setPosition(mMarkerPosition);
        }
    }

    public Marker getMarker() {
        return mMarker;
    }

    public Marker getNameMarker() {
        return mNameMarker;
    }

    public LatLng getLatLng() {
        // Falls back to the options' position until setPosition is first called.
        return mMarkerPosition != null ? mMarkerPosition : mMarkerOptions.getPosition();
    }

    public void remove() {
        if (mMarker != null) {
            mMarker.remove();
            mMarker = null;
        }
        if (mNameMarker != null) {
            mNameMarker.remove();
            mNameMarker = null;
        }
    }

    public void removeName() {
        if (mNameMarker != null) {
            mNameMarker.remove();
            mNameMarker = null;
        }
    }

    /**
     * Only the cached bitmaps are cleared, so the marker keeps its current icon and a later
     * refresh skips setIcon.
     */
    public void removeIcon() {
        mIconBitmap = null;
        mIconWithDirectionBitmap = null;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        mIconBitmap = bitmap;
        if (mCourse != -1 && mShowDirection) {
            updateDirectionAndVisibility(mCourse, true);
        } else {
            updateDirectionAndVisibility(0, false);
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {

    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }

    /**
     * The course and flag are stored even when a bitmap is missing, so a later onBitmapLoaded uses
     * them. The combined icon is built only when both bitmaps exist and is set only on an attached
     * marker; a failure is logged and the old icon stays.
     */
    public void updateDirectionAndVisibility(int course, boolean show) {
        try {
            mCourse = course;
            mShowDirection = show;
            if (mIconBitmap != null && mDirectionBitmap != null) {
                mIconWithDirectionBitmap = BitmapUtils.drawMarkerBitmapWithDirection(mIconBitmap, mDirectionBitmap, course, show, markerSize);
                if(mMarker != null) {
                    mMarker.setIcon(IconFactory.getInstance(context).fromBitmap(mIconWithDirectionBitmap));
                    mMarker.setAnchor(0.5f, 0.5f);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPosition(LatLng position) {
        mMarkerPosition = position;
        if (mMarker != null) {
            mMarker.setPosition(position);
        }
        if (mNameMarker != null) {
            mNameMarker.setPosition(position);
        }
    }

    /**
     * Stored so that refresh reapplies it to a marker attached later.
     */
    public void setRotation(int rotation) {
        mMarkerRotation = rotation;
        if (mMarker != null){
            mMarker.setRotation(mMarkerRotation);
        }
    }

    /**
     * Applies the cached icon, rotation and position to a newly attached marker; the label is
     * moved only when a position has been set.
     */
    private void refresh() {
        if (mMarker != null) {
            if (mIconWithDirectionBitmap != null) {
                mMarker.setIcon(IconFactory.getInstance(context).fromBitmap(mIconWithDirectionBitmap));
                mMarker.setAnchor(0.5f, 0.5f);
            }
            mMarker.setRotation(mMarkerRotation);
            if (mMarkerPosition != null) {
                mMarker.setPosition(mMarkerPosition);
                if (mNameMarker != null) {
                    mNameMarker.setPosition(mMarkerPosition);
                }
            }

        }
    }
}

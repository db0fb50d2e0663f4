/*
 * Keeps the state of one unit's map marker and its companion name marker, caching icon, course,
 * rotation and position so they can be applied whenever a Google Maps Marker is attached. It acts
 * as a Picasso Target: when the icon bitmap arrives, onBitmapLoaded combines it with the direction
 * bitmap through updateDirectionAndVisibility and pushes the result to the marker if one exists.
 * setMarker runs refresh, which replays the cached icon, rotation and position onto a newly
 * attached marker, so those setters may be called before or after the marker exists.
 */
package com.jalberix.wialon_client.model.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.BitmapUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class UnitMarker implements Target {
    private MarkerOptions mMarkerOptions;
    private MarkerOptions mNameMarkerOptions;
    private Bitmap mDirectionBitmap;
    private Bitmap mIconBitmap;
    private Bitmap mIconWithDirectionBitmap;
    private LatLng mMarkerPosition;
    private int mMarkerRotation;
    private Marker mMarker;
    private Marker mNameMarker;
    /**
     * Pixel size handed to the icon composer; it stays 64 unless the Context constructor reads the
     * dimension resource.
     */
    private int markerSize = 64;
    /**
     * -1 means no course has been received yet; onBitmapLoaded then draws the icon without
     * direction.
     */
    private int mCourse = -1;
    private boolean mShowDirection = false;

    public UnitMarker(Context context, MarkerOptions markerOptions, Bitmap directionBitmap, MarkerOptions nameMarkerOptions) {
        this(markerOptions, directionBitmap, nameMarkerOptions);
        markerSize = context.getResources().getDimensionPixelSize(R.dimen.map_marker_size);
    }

    public UnitMarker(MarkerOptions markerOptions, Bitmap directionBitmap, MarkerOptions nameMarkerOptions) {
        mMarkerRotation = 0;
        mMarkerOptions = markerOptions;
        mDirectionBitmap = directionBitmap;
        mNameMarkerOptions = nameMarkerOptions;
    }

    public MarkerOptions getMarkerOptions(final Context context) {
        return mMarkerOptions;
    }

    public MarkerOptions getNameMarkerOptions() {
        return mNameMarkerOptions;
    }

    public void setMarker(Marker marker) {
        this.mMarker = marker;
        refresh();
    }

    public void setNameMarkerOptions(MarkerOptions nameMarkerOptions) {
        mNameMarkerOptions = nameMarkerOptions;
    }

    /**
     * Removes any previous name marker from the map first, then moves the new one to the cached
     * position when one is known.
     */
    public void setNameMarker(Marker nameMarker) {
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

    /**
     * Falls back to the options' initial position until setPosition has been called.
     */
    public LatLng getLatLng() {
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
     * Drops the cached bitmaps only; the attached marker keeps its current icon, but a later
     * refresh will not reapply it.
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
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {

    }

    /**
     * Course and flag are stored even before the icon has loaded, so the bitmap callback can
     * reapply them; composition happens only when both bitmaps exist. The 0.5 anchor centres the
     * composed icon on the position. Any exception is printed and swallowed, which leaves the
     * previous icon in place.
     */
    public void updateDirectionAndVisibility(int course, boolean showDirection) {
        try {
            mCourse = course;
            mShowDirection = showDirection;
            if (mIconBitmap != null && mDirectionBitmap != null) {
                mIconWithDirectionBitmap = BitmapUtils.drawMarkerBitmapWithDirection(mIconBitmap, mDirectionBitmap, course, showDirection, markerSize);

                if (mMarker != null) {
                    mMarker.setIcon(BitmapDescriptorFactory.fromBitmap(mIconWithDirectionBitmap));
                    mMarker.setAnchor(.5f, .5f);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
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

    public void setRotation(int rotation) {
        mMarkerRotation = rotation;
        if (mMarker != null) {
            mMarker.setRotation(mMarkerRotation);
        }
    }

    /**
     * The name marker is repositioned only while a main marker is attached and a position is
     * cached.
     */
    private void refresh() {
        if (mMarker != null) {
            if (mIconWithDirectionBitmap != null) {
                mMarker.setIcon(BitmapDescriptorFactory.fromBitmap(mIconWithDirectionBitmap));
                mMarker.setAnchor(.5f, .5f);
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

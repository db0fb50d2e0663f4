/*
 * Draws timeline events on a Google map and keeps the drawn objects so they can be shown, hidden,
 * raised or removed. addTimelineEvent waits 300 ms, then draws a point event as one numbered,
 * tinted pin marker, or a trip as polylines with a start and a finish circle. Trip points are
 * simplified, and clipped when long, in an AsyncTask whose result is added to the map in
 * onPostExecute. Drawn objects are stored by key in a static map shared by every instance, and the
 * bounds of each drawn item are collected so showMapItems can fit the camera to them all.
 */
package com.jalberix.wialon_client.ui.fragments.googlemap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.ui.views.timeline.OnAttachEventListener;
import com.jalberix.wialon_client.ui.views.timeline.PopupEventEntity;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.maps.CohenSutherlandClipper;
import com.jalberix.wialon_client.utils.maps.DouglasPeuckerReducer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimelineMapHelper {

    /**
     * Static, so every helper instance sees and removes the same objects. Values are only Markers
     * for points or PolyMarkers for trips, and the loops below cast anything that is not a Marker
     * to PolyMarker.
     */
    private static final ConcurrentHashMap<Integer, Object> MAP_OBJECTS = new ConcurrentHashMap<>();
    private final GoogleMap map;
    private final GoogleMapFragment fragment;
    private final Activity activity;
    private final PaddingsGetter paddingsGetter;
    /**
     * Collects the bounds of every point and trip added since the last reset; it is reset only
     * when clear or removeTimelineEvent run with changeCamera. build throws when nothing was
     * included, which showMapItems catches.
     */
    private LatLngBounds.Builder totalBoundsBuilder = new LatLngBounds.Builder();

    private OnAttachEventListener attachEventListener;
    /**
     * Z-index baseline, equal to the 101 given to new trip polylines and circles; centerOnEvent
     * raises it and removeTimelineEvent sets it back.
     */
    private float maxZIndex = 101f;


    public TimelineMapHelper(GoogleMapFragment fragment, GoogleMap map, PaddingsGetter paddingsGetter) {
        this.map = map;
        this.fragment = fragment;
        activity = fragment.getActivity();
        this.paddingsGetter = paddingsGetter;

    }

    public int getSize() {
        return MAP_OBJECTS.size();
    }

    /**
     * Resets the z-index counter. With isRemovedAll, everything is cleared first, so the key
     * lookup below then finds nothing. A missing key leaves the camera bounds untouched.
     */
    public void removeTimelineEvent(boolean isRemovedAll, int key, boolean changeCamera) {
        maxZIndex = 101f;

        if (isRemovedAll) {
            clear(changeCamera);
        }
        // The bounds are rebuilt only when the key was found and changeCamera is set, and only
        // from the objects that remain.
        if (MAP_OBJECTS.containsKey(key)) {
            Object object = MAP_OBJECTS.remove(key);
            if (object instanceof Marker) {
                Marker marker = (Marker) object;
                marker.remove();
            } else {
                PolyMarker polyMarker = (PolyMarker) object;
                polyMarker.remove();
            }
            if (changeCamera) {
                totalBoundsBuilder = new LatLngBounds.Builder();
                if (!isRemovedAll) {
                    for (Map.Entry<Integer, Object> entry : MAP_OBJECTS.entrySet()) {
                        Object storedObject = entry.getValue();
                        if (storedObject instanceof Marker) {
                            Marker marker = (Marker) storedObject;
                            // Each remaining object goes back to the 101 baseline, so raises made
                            // by centerOnEvent are dropped.
                            marker.setZIndex(maxZIndex);
                            totalBoundsBuilder.include(marker.getPosition());
                        } else {
                            PolyMarker polyMarker = (PolyMarker) storedObject;
                            polyMarker.setZIndex(maxZIndex);
                            totalBoundsBuilder.include(polyMarker.start.getPosition());
                            totalBoundsBuilder.include(polyMarker.end.getPosition());
                        }
                    }
                }
            }
        }
    }

    /**
     * The listener is kept in a field that later completions read, so a new call replaces the
     * listener that earlier, still pending events will notify. new Handler() binds to the calling
     * thread's Looper, so this must be called on a thread that has one.
     */
    public void addTimelineEvent(final PopupEventEntity entity, final int key, final OnAttachEventListener listener) {
        attachEventListener = listener;
        final Event event = entity.getEvent();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // states -2 and -3 are single points, drawn as markers
                if (event.timelineState != -2 && event.timelineState != -3) {
                    // A non-point state with no track points falls back to a marker at event.from,
                    // just like states -2 and -3.
                    if (event.trackCoordinates != null && event.trackCoordinates.size() > 0) {
                        addTimelineTrip(event, entity.getToneColor(), key);
                        return;
                    }
                }
                addTimelineMarker(event, entity.getColor(), entity.getMarkerIndex(), key);
            }
        }, 300);
    }

    private void addTimelineTrip(Event event, int toneColor, int key) {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        // The trip's bounds are its two corners, built from the track's minimum and maximum
        // latitude and longitude, and added both to this trip's bounds and to the running total.
        LatLng minCoord = new LatLng(event.trackCoordinates.getMinLat(), event.trackCoordinates.getMinLon());
        boundsBuilder.include(minCoord);
        totalBoundsBuilder.include(minCoord);
        LatLng maxCoord = new LatLng(event.trackCoordinates.getMaxLat(), event.trackCoordinates.getMaxLon());
        boundsBuilder.include(maxCoord);
        totalBoundsBuilder.include(maxCoord);
        boundsBuilder.build();

        // This overload takes the screen size, so it works before the map has been laid out; 100
        // is the padding in pixels. The update is kept on the event.
        event.cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels, 100);
        fragment.changeCameraWithMaxZoom((CameraUpdate) event.cameraUpdate, true);
        // The camera is changed before drawTimelineTrip reads the visible region used for
        // clipping.
        drawTimelineTrip(event, toneColor, key);
    }

    private void addTimelineMarker(Event event, int color, int orderPosition, int key) {
        // Event coordinates hold latitude in y and longitude in x.
        LatLng position = new LatLng(event.from.y, event.from.x);
        totalBoundsBuilder.include(position);
        event.cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, 16f);
        fragment.changeCamera((CameraUpdate) event.cameraUpdate, true);
        GooglemapUtils.getMarkerDrawable(activity, 35, R.string.icon_map_pin, color, false);

        // The vector pin is wrapped so DrawableCompat can tint it in the entity color, then drawn
        // at intrinsic size with orderPosition as its label.
        Drawable drawable = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_timeline_marker, null);
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, color);
        Bitmap bitmap = GooglemapUtils.getTimelineMarkerBitmap(drawable, String.valueOf(orderPosition), 1);
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);

        MarkerOptions markerOptions = new MarkerOptions()
                .position(position)
                .icon(icon);
        Marker timelineMarker = map.addMarker(markerOptions);
        // A point marker is stored and reported at once, with no background work.
        MAP_OBJECTS.put(key, timelineMarker);
        if (attachEventListener != null) {
            attachEventListener.onEventAttached(true);
        }
    }

    private void drawTimelineTrip(Event event, int color, int key) {
        List<LatLng> latLngList = event.trackCoordinates.getGoogleList();
        double tolerance = fragment.getTolerance();
        // Padding is cleared so the visible region covers the whole map view, then restored in
        // setPadding order left, top, right, bottom, so getPaddings must return at least four
        // values.
        map.setPadding(0, 0, 0, 0);
        LatLngBounds visibleRegionBounds = map.getProjection().getVisibleRegion().latLngBounds;
        int[] paddings = paddingsGetter.getPaddings();
        map.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
        Math.round(map.getCameraPosition().zoom);

        PolylineDrawerTask polylineDrawerTask = new PolylineDrawerTask(latLngList, visibleRegionBounds, tolerance, color, key, event.timelineState);
        // AsyncTask.execute must be called on the main thread; onPostExecute later adds the
        // polylines there.
        polylineDrawerTask.execute();
    }


    /**
     * Removes every object from the map and from the shared store. Without changeCamera the
     * collected bounds remain, so showMapItems still fits the cleared items.
     */
    public void clear(boolean changeCamera) {
        for (Map.Entry<Integer, Object> entry : MAP_OBJECTS.entrySet()) {
            Object object = entry.getValue();
            if (object instanceof Marker) {
                ((Marker) object).remove();
            } else {
                ((PolyMarker) object).remove();
            }
        }
        MAP_OBJECTS.clear();

        if (changeCamera) {
            totalBoundsBuilder = new LatLngBounds.Builder();
        }
    }

    public void showMapItems() {
        for (Map.Entry<Integer, Object> entry : MAP_OBJECTS.entrySet()) {
            Object object = entry.getValue();
            if (object instanceof Marker) {
                ((Marker) object).setVisible(true);
            } else {
                PolyMarker polyMarker = ((PolyMarker) object);
                polyMarker.setVisible(true);
            }
        }
        try {
            // This overload needs the map laid out. With no bounds collected, build throws and the
            // camera stays where it is.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(totalBoundsBuilder.build(), 100);
            fragment.changeCameraWithMaxZoomTest(cameraUpdate, true);
        } catch (Exception e) {
            //ignored
        }
    }

    private List<Polyline> addPolylines(List<PolylineOptions> polylineOptionsList) {
        // Keeps the order of the parts, so the first and last polylines give the trip's start and
        // finish.
        List<Polyline> polylines = new ArrayList<>();
        for (PolylineOptions polylineOptions : polylineOptionsList) {
            Polyline polyline = map.addPolyline(polylineOptions);
            polylines.add(polyline);
        }
        return polylines;
    }

    /**
     * Each call raises the counter by one, so the most recently centred event draws above the
     * others. Point states zoom to 16. Trips fit their bounds with 100 px padding. An event not
     * drawn yet, or whose drawing failed, has nothing to raise and is only centred on.
     */
    public void centerOnEvent(final PopupEventEntity entity) {
        maxZIndex += 1f;
        // Looks the object up by the event's getHashCode(), so it is found only when the event was
        // added under that same key.
        Object object = MAP_OBJECTS.get(entity.getEvent().getHashCode());
        if (object instanceof Marker) {
            Marker marker = (Marker) object;
            marker.setZIndex(maxZIndex);
        } else if (object != null) {
            PolyMarker polyMarker = (PolyMarker) object;
            polyMarker.setZIndex(maxZIndex);
        }
        try {
            Event event = entity.getEvent();
            if (event.timelineState == -3 || event.timelineState == -2) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(event.from.y, event.from.x), 16f);
                fragment.changeCamera(cameraUpdate, true);
            } else if (event.trackCoordinates != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                        new LatLngBounds.Builder()
                                .include(new LatLng(event.trackCoordinates.getMinLat(), event.trackCoordinates.getMinLon()))
                                .include(new LatLng(event.trackCoordinates.getMaxLat(), event.trackCoordinates.getMaxLon()))
                                .build(), 100);
                fragment.changeCameraWithMaxZoomTest(cameraUpdate, true);
            }
        } catch (Exception e) {
            // Camera failures are printed and not rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Hides without removing, so the objects and the collected bounds stay for showMapItems.
     */
    public void hideMapItems() {
        for (Map.Entry<Integer, Object> entry : MAP_OBJECTS.entrySet()) {
            Object object = entry.getValue();
            if (object instanceof Marker) {
                ((Marker) object).setVisible(false);
            } else {
                PolyMarker polyMarker = ((PolyMarker) object);
                polyMarker.setVisible(false);
            }
        }
    }

    /**
     * Draws the drawable at its intrinsic size; createBitmap throws when that size is not
     * positive.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Simplifies and splits a trip's points off the main thread, then adds the polylines and the
     * two end circles on it. All inputs are taken at construction, on the main thread.
     */
    private class PolylineDrawerTask extends AsyncTask<Void, Void, List<PolylineOptions>> {

        private final List<LatLng> coordinates;
        private final LatLngBounds visibleRegionBounds;
        private final double tolerance;
        private final int color;
        private final float lineWidth;
        private final int identifier;
        private final int timelineType;

        PolylineDrawerTask(List<LatLng> coordinates, LatLngBounds visibleRegionBounds, double tolerance, int color, int identifier, int timelineType) {
            this.coordinates = coordinates;
            this.visibleRegionBounds = visibleRegionBounds;
            this.tolerance = tolerance;
            this.color = color;
            this.identifier = identifier;
            this.timelineType = timelineType;
            this.lineWidth = UIUtils.dpToPx(2);
        }


        @Override
        protected List<PolylineOptions> doInBackground(Void... params) {
            try {
                // Simplification with the fragment's tolerance runs first. At most 2000 remaining
                // points stay as one part, a copy of the list, so 1500 points give one polyline
                // and 2500 give the clipped parts.
                final List<LatLng> drawPoints = DouglasPeuckerReducer.simplify(coordinates, tolerance);
                // long tracks are clipped to the visible region
                List<List<LatLng>> routeParts = drawPoints.size() > 2000 ? CohenSutherlandClipper.clipBounds(visibleRegionBounds, drawPoints) : new ArrayList<List<LatLng>>() {
                    {
                        add(new ArrayList<>(drawPoints));
                    }
                };
                List<PolylineOptions> polylineOptions = new ArrayList<>();
                for (List<LatLng> routePart : routeParts) {
                    PolylineOptions polylineOption = new PolylineOptions()
                            .width(lineWidth)
                            .color(color)
                            .addAll(routePart)
                            .zIndex(101f);
                    polylineOptions.add(polylineOption);
                }
                return polylineOptions;
            } catch (Exception | StackOverflowError e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<PolylineOptions> polylineOptList) {
            // An empty list counts as a failure like null: the error is shown, the listener hears
            // false and nothing is stored.
            if (polylineOptList == null || polylineOptList.isEmpty()) {
                UIUtils.showError(activity, activity.getString(R.string.error_drawing_event));
                if (attachEventListener != null) {
                    attachEventListener.onEventAttached(false);
                }
            } else {
                List<Polyline> polylines = addPolylines(polylineOptList);

                // Start is the first point of the first part and finish the last point of the last
                // part.
                LatLng start = polylines.get(0).getPoints().get(0);
                Polyline lastPolyline = polylines.get(polylines.size() - 1);
                LatLng finish = lastPolyline.getPoints().get(lastPolyline.getPoints().size() - 1);

                GradientDrawable startCircle = (GradientDrawable) activity.getResources().getDrawable(R.drawable.timeline_map_circle);
                GradientDrawable finishCircle = (GradientDrawable) activity.getResources().getDrawable(R.drawable.timeline_map_circle);
                // Both circles get a 2 dp ring in the trip color; the start is filled white and
                // the finish with the trip color.
                startCircle.setStroke((int) UIUtils.dpToPx(2), color);
                startCircle.setColor(Color.WHITE);
                finishCircle.setStroke((int) UIUtils.dpToPx(2), color);
                finishCircle.setColor(color);

                // Anchor 0.5, 0.5 centres each circle on its point.
                MarkerOptions startMarkerOptions = new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .position(start)
                        .icon(getMarkerIconFromDrawable(startCircle))
                        .zIndex(101f);

                MarkerOptions finishMarkerOptions = new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .position(finish)
                        .icon(getMarkerIconFromDrawable(finishCircle))
                        .zIndex(101f);

                Marker startMarker = map.addMarker(startMarkerOptions);
                Marker finishMarker = map.addMarker(finishMarkerOptions);
                // The trip is stored only now, after drawing succeeded, so removing its key before
                // this finds nothing.
                MAP_OBJECTS.put(identifier, new PolyMarker(polylines, startMarker, finishMarker));
                if (attachEventListener != null) {
                    attachEventListener.onEventAttached(true);
                }
            }
        }
    }

    /**
     * Supplies the map paddings, read in setPadding order left, top, right, bottom.
     */
    public interface PaddingsGetter {
        int[] getPaddings();
    }

    /**
     * Groups a trip's polylines with its start and finish markers so they are removed, shown,
     * hidden and raised together.
     */
    private class PolyMarker {

        private final List<Polyline> polylines;
        private final Marker start, end;

        PolyMarker(List<Polyline> polylines, Marker start, Marker end) {
            this.polylines = polylines;
            this.start = start;
            this.end = end;
        }

        void remove() {
            start.remove();
            end.remove();
            for (Polyline polyline : polylines) {
                polyline.remove();
            }
        }

        void setVisible(boolean visible) {
            start.setVisible(visible);
            end.setVisible(visible);
            for (Polyline polyline : polylines) {
                polyline.setVisible(visible);
            }
        }

        void setZIndex(float zIndex) {
            start.setZIndex(zIndex);
            end.setZIndex(zIndex);
            for (Polyline polyline : polylines) {
                polyline.setZIndex(zIndex);
            }
        }
    }
}

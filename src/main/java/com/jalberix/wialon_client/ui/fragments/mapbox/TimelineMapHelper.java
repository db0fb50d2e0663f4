/*
 * Draws timeline events on a Mapbox map, either as a tinted numbered pin or as a simplified track
 * polyline with start and finish circles. It keeps them in two static maps keyed by event
 * identifier: MAP_SOURCE_OBJECTS holds the options needed to redraw an event, and MAP_OBJECTS
 * holds what is currently on the map. addTimelineEvent draws after a 300 ms delay and moves the
 * camera. Tracks are built off the main thread by PolylineDrawerTask, which fills both maps in
 * onPostExecute. hideMapItems removes drawn objects but keeps sources, so showMapItems and
 * centerOnEvent can redraw them from the options, and showMapItems refits the camera to
 * totalBoundsBuilder.
 */
package com.jalberix.wialon_client.ui.fragments.mapbox;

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

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.ui.views.timeline.OnAttachEventListener;
import com.jalberix.wialon_client.ui.views.timeline.PopupEventEntity;
import com.jalberix.wialon_client.utils.UIUtils;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimelineMapHelper {

    /**
     * Static, so every helper instance shares it. Each value is either a Marker (pin) or a
     * PolyMarker (track), and clear and removeTimelineEvent branch on exactly these two types.
     */
    private static final ConcurrentHashMap<Integer, Object> MAP_OBJECTS = new ConcurrentHashMap<>();
    /**
     * Holds either MarkerOptions or a SourcePolyMarker per identifier. getSize counts these
     * entries, so hidden events still count.
     */
    private static final ConcurrentHashMap<Integer, Object> MAP_SOURCE_OBJECTS = new ConcurrentHashMap<>();
    private final MapboxMap map;
    private final Activity activity;
    private final PaddingsGetter paddingsGetter;
    private final MapboxFragment fragment;
    /**
     * Collects the extent of every drawn event for showMapItems. A builder cannot drop points, so
     * removing a source replaces it and re-includes the remaining sources.
     */
    private LatLngBounds.Builder totalBoundsBuilder = new LatLngBounds.Builder();
    private OnAttachEventListener attachEventListener;

    public TimelineMapHelper(MapboxFragment fragment, MapboxMap map, PaddingsGetter paddingsGetter) {
        this.map = map;
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        this.paddingsGetter = paddingsGetter;
    }

    public int getSize() {
        return MAP_SOURCE_OBJECTS.size();
    }

    /**
     * With isRemovedAll, clear() empties MAP_OBJECTS first, so the identifier lookup below finds
     * nothing and callers pass -1. Without removeSources the event's source stays and can be
     * redrawn later; with it the source goes even while the event is hidden and not drawn.
     */
    public void removeTimelineEvent(boolean isRemovedAll, final int identifier, boolean removeSources) {
        if (isRemovedAll) {
            clear(removeSources);
        }

        // Both maps are checked so that an event that is hidden but still stored can have its
        // source dropped.
        if (MAP_OBJECTS.containsKey(identifier) || MAP_SOURCE_OBJECTS.containsKey(identifier)) {

            // remove returns null for a hidden event, and then only the source step below runs.
            Object mapObject = MAP_OBJECTS.remove(identifier);
            if(mapObject instanceof Marker) {
                ((Marker)mapObject).remove();
            } else if (mapObject != null) {
                ((PolyMarker)mapObject).remove();
            }

            if (removeSources) {
                MAP_SOURCE_OBJECTS.remove(identifier);

                // The rebuilt bounds take a pin's position and, for a track, only its start and
                // finish marker positions, not the min/max box that addTimelineTrip included.
                totalBoundsBuilder = new LatLngBounds.Builder();
                if (!isRemovedAll) {
                    for (Map.Entry<Integer, Object> entry : MAP_SOURCE_OBJECTS.entrySet()) {
                        Object sourceObj = entry.getValue();
                        if(sourceObj instanceof MarkerOptions) {
                            MarkerOptions markerOptions = (MarkerOptions) sourceObj;
                            totalBoundsBuilder.include(markerOptions.getPosition());
                        } else {
                            SourcePolyMarker sourcePolyMarker = (SourcePolyMarker) sourceObj;
                            totalBoundsBuilder.include(sourcePolyMarker.start.getPosition());
                            totalBoundsBuilder.include(sourcePolyMarker.end.getPosition());
                        }
                    }
                }
            }
        }
    }

    public void addTimelineEvent(final PopupEventEntity entity, final int identifier, OnAttachEventListener listener) {
        // The listener goes into one shared field that callbacks read when they fire, so a second
        // call before the first draw completes makes the first event report to the new listener.
        this.attachEventListener = listener;
        final Event event = entity.getEvent();
        // Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // States -2 and -3, a null track and an empty track all take the pin path with the
                // entity's color and index. Every other event is drawn as a track in the tone
                // color.
                if (event.timelineState == -2 || event.timelineState == -3 ||
                        event.trackCoordinates == null || event.trackCoordinates.size() <= 0) {
                    addTimelineMarker(event, entity.getColor(), entity.getMarkerIndex(), identifier);
                } else {
                    addTimelineTrip(event, entity.getToneColor(), identifier);
                }
            }
        }, 300);
    }

    /**
     * Builds a box from the track's min and max corners and adds both corners to the total bounds.
     * The camera centres on the box at the zoom the fragment computes for it, capped at 16: a
     * computed 18.3 becomes 16, while 12.5 stays 12.5.
     */
    private void addTimelineTrip(Event tripEvent, int color, int identifier) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng corner = new LatLng(tripEvent.trackCoordinates.getMinLat(), tripEvent.trackCoordinates.getMinLon());
        builder.include(corner);
        totalBoundsBuilder.include(corner);
        corner= new LatLng(tripEvent.trackCoordinates.getMaxLat(), tripEvent.trackCoordinates.getMaxLon());
        builder.include(corner);
        totalBoundsBuilder.include(corner);
        LatLngBounds bounds = builder.build();
        float zoom = (float) fragment.getBoundsZoomLevel(bounds);
        if (zoom > 16) zoom = 16;
        // The update is kept on the event as well as applied now.
        tripEvent.cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), zoom);
        fragment.changeCameraWithMaxZoom((CameraUpdate) tripEvent.cameraUpdate, true);
        drawTimelineTrip(tripEvent, color, identifier);
    }

    private void addTimelineMarker(Event event, int color, int index, int identifier) {
        // y is used as latitude and x as longitude. The pin zooms to a fixed 16 and is drawn at
        // once, so both maps are filled and the listener is told of success within this call.
        LatLng latLng = new LatLng(event.from.y, event.from.x);
        totalBoundsBuilder.include(latLng);
        event.cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16);
        fragment.changeCamera((CameraUpdate) event.cameraUpdate, true);
        Drawable drawable = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_timeline_marker, null);
        // Wrapped so that DrawableCompat.setTint can tint it.
        drawable = DrawableCompat.wrap(drawable);

        DrawableCompat.setTint(drawable, color);
        Bitmap bmp = MapboxUtils.getTimelineMarkerBitmap(drawable, String.valueOf(index), 1f);
        Icon icon = IconFactory.getInstance(activity).fromBitmap(bmp);
        MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(icon);
        Marker marker = map.addMarker(markerOptions);

        MAP_OBJECTS.put(identifier, marker);
        MAP_SOURCE_OBJECTS.put(identifier, markerOptions);
        if (attachEventListener != null) {
            attachEventListener.onEventAttached(true);
        }
    }

    private void drawTimelineTrip(Event event, int color, int identifier) {
        List<LatLng> coordinates = event.trackCoordinates.getMapboxList();
        double tolerance = fragment.getTolerance();

        // Read the visible region without paddings, then restore them
        map.setPadding(0, 0, 0, 0);
        LatLngBounds visibleRegionBounds = map.getProjection().getVisibleRegion().latLngBounds;
        // The result is used as left, top, right and bottom, in that order, so it needs at least
        // four entries.
        int[] paddings = paddingsGetter.getPaddings();
        map.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
        Math.round((float) map.getCameraPosition().zoom);
        // The visible bounds and tolerance are fixed now, so a camera move before the task runs
        // does not change the clip region.
        PolylineDrawerTask polylineDrawerTask = new PolylineDrawerTask(coordinates, visibleRegionBounds, tolerance,
                color, identifier, event.timelineState);
        polylineDrawerTask.execute();
    }

    /**
     * Every drawn object is taken off the map. Without removeSources, sources and bounds stay so
     * showMapItems can redraw them.
     */
    public void clear(boolean removeSources) {
        for (Map.Entry<Integer, Object> entry : MAP_OBJECTS.entrySet()) {
            Object mapObject = entry.getValue();
            if(mapObject instanceof Marker) {
                ((Marker)mapObject).remove();
            } else {
                ((PolyMarker)mapObject).remove();
            }
        }
        MAP_OBJECTS.clear();
        if (removeSources) {
            MAP_SOURCE_OBJECTS.clear();
            totalBoundsBuilder = new LatLngBounds.Builder();
        }
    }

    /**
     * Redraws every stored source into MAP_OBJECTS, then fits the camera to the total bounds.
     */
    public void showMapItems() {
        for (Map.Entry<Integer, Object> entry : MAP_SOURCE_OBJECTS.entrySet()) {
            addMapObject(entry);
        }

        try {
            LatLngBounds bounds = totalBoundsBuilder.build();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), (float) fragment.getBoundsZoomLevel(bounds));
            fragment.changeCameraWithMaxZoom(cameraUpdate, true);
        } catch (InvalidLatLngBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes everything off the map, then redraws the stored sources with the selected event added
     * after all others.
     */
    public void centerOnEvent(PopupEventEntity entity) {
        removeTimelineEvent(true, -1, false);
        Map.Entry<Integer, Object> drawLastEntry = null;
        for (Map.Entry<Integer, Object> entry : MAP_SOURCE_OBJECTS.entrySet()) {
            // The key is compared with getHashCode, so the identifier given to addTimelineEvent
            // must be that value for the event to be drawn last.
            if(entry.getKey() == entity.getEvent().getHashCode()) {
                drawLastEntry = entry;
                continue;
            }
            addMapObject(entry);
        }
        if(drawLastEntry != null) {
            addMapObject(drawLastEntry);
        }

        try {
            Event event = entity.getEvent();
            // Pin states zoom to 16 on the from point and tracks fit their min/max box; a non-pin
            // event with null coordinates leaves the camera unchanged.
            if (event.timelineState == -3 || event.timelineState == -2) {
                fragment.changeCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(event.from.y, event.from.x), 16), true);
            } else if (event.trackCoordinates != null) {
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(new LatLng(event.trackCoordinates.getMinLat(), event.trackCoordinates.getMinLon()))
                        .include(new LatLng(event.trackCoordinates.getMaxLat(), event.trackCoordinates.getMaxLon()))
                        .build();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), (float) fragment.getBoundsZoomLevel(bounds));
                fragment.changeCameraWithMaxZoom(cameraUpdate, true);
            }
        } catch (InvalidLatLngBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recreates live objects from stored options. Any value that is not MarkerOptions is cast to
     * SourcePolyMarker.
     */
    private void addMapObject(Map.Entry<Integer, Object> mapSourceObjectEntry) {
        Object sourceObj = mapSourceObjectEntry.getValue();
        if(sourceObj instanceof MarkerOptions) {
            Marker marker = map.addMarker((MarkerOptions) sourceObj);
            MAP_OBJECTS.put(mapSourceObjectEntry.getKey(), marker);
        } else {
            SourcePolyMarker sourcePolyMarker = (SourcePolyMarker) sourceObj;
            List<Polyline> polylines = map.addPolylines(sourcePolyMarker.polylineOptions);
            Marker start = map.addMarker(sourcePolyMarker.start);
            Marker end = map.addMarker(sourcePolyMarker.end);
            MAP_OBJECTS.put(mapSourceObjectEntry.getKey(), new PolyMarker(polylines, start, end));
        }
    }

    public void hideMapItems() {
        // Sources are kept, so getSize and showMapItems still see hidden events.
        removeTimelineEvent(true, -1, false);
    }

    /**
     * What is needed to redraw one track: the polyline pieces from the task plus the start and
     * finish circle options.
     */
    private class SourcePolyMarker {
        private final List<PolylineOptions> polylineOptions;
        private final MarkerViewOptions start;
        private final MarkerViewOptions end;

        SourcePolyMarker(List<PolylineOptions> polylineOptions, MarkerViewOptions start, MarkerViewOptions end){
            this.polylineOptions = polylineOptions;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * The live objects of one drawn track, removed together.
     */
    private class PolyMarker {
        private final List<Polyline> polylines;
        private final Marker start;
        private final Marker end;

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
    }

    /**
     * doInBackground simplifies and possibly clips the track; onPostExecute adds the result to the
     * map on the UI thread and records it in both maps.
     */
    private class PolylineDrawerTask extends AsyncTask<Void, Void, List<PolylineOptions>> {

        private final List<LatLng> coordinates;
        private final LatLngBounds visibleRegionBounds;
        private final double tolerance;
        private final int color;
        private final int identifier;
        private final float lineWidth;
        private final int timelineType;

        PolylineDrawerTask(List<LatLng> coordinates, LatLngBounds visibleRegionBounds, double tolerance, int color,
                           int identifier, int timelineType) {
            this.coordinates = coordinates;
            this.visibleRegionBounds = visibleRegionBounds;
            this.tolerance = tolerance;
            this.color = color;
            this.identifier = identifier;
            this.timelineType = timelineType;
            // The line is 2 dp wide, converted to pixels once per task.
            lineWidth = UIUtils.dpToPx(2);
        }


        @Override
        protected List<PolylineOptions> doInBackground(Void... aVoid) {
            List<PolylineOptions> list;
            try {
                List<LatLng> drawPoints = Algorithms.simplify(coordinates, tolerance);
                // Large tracks are clipped to the visible region
                @SuppressWarnings("serial")
                List<List<LatLng>> drawPiecesPoints = (drawPoints.size() > 20 * 100)
                        ? Algorithms.clipBounds(visibleRegionBounds, drawPoints) : new ArrayList<List<LatLng>>() {{
                    add(new ArrayList<>(drawPoints));
                }};

                list = new ArrayList<>();
                for (List<LatLng> tripPart : drawPiecesPoints) {
                    list.add(new PolylineOptions()
                            .width(lineWidth)
                            .color(color)
                            .addAll(tripPart));
                }

            } catch (Exception | StackOverflowError e) {
                list = null;
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<PolylineOptions> polylineOptList) {
            // An empty list also counts as a failure.
            if (polylineOptList != null && !polylineOptList.isEmpty()) {
                List<Polyline> polylines = map.addPolylines(polylineOptList);
                // The start is the first point of the first piece and the finish is the last point
                // of the last piece, so with clipping these are the ends of the clipped pieces.
                LatLng startPoint = polylines.get(0).getPoints().get(0);
                Polyline lastPolyline = polylines.get(polylines.size() - 1);
                LatLng finishPoint = lastPolyline.getPoints().get(lastPolyline.getPoints().size() - 1);


                GradientDrawable startCircle = (GradientDrawable) activity.getResources().getDrawable(R.drawable.timeline_map_circle);
                GradientDrawable finishCircle = (GradientDrawable) activity.getResources().getDrawable(R.drawable.timeline_map_circle);
                // Both circles get a 2 dp stroke in the track color; the start is filled white and
                // the finish is filled with the track color.
                startCircle.setStroke((int) UIUtils.dpToPx(2), color);
                startCircle.setColor(Color.WHITE);
                finishCircle.setStroke((int) UIUtils.dpToPx(2), color);
                finishCircle.setColor(color);

                Icon start = IconFactory.getInstance(activity).fromBitmap(getMarkerIconFromDrawable(startCircle));
                Icon end = IconFactory.getInstance(activity).fromBitmap(getMarkerIconFromDrawable(finishCircle));

                MarkerViewOptions startOpt = new MarkerViewOptions().anchor(0.5f, 0.5f).position(startPoint).icon(start);
                Marker startPointMarker = map.addMarker(startOpt);
                MarkerViewOptions endOpt = new MarkerViewOptions().anchor(0.5f, 0.5f).position(finishPoint).icon(end);
                Marker finishPointMarker = map.addMarker(endOpt);

                // Sources are stored only on success, so a failed track leaves its identifier in
                // neither map.
                MAP_SOURCE_OBJECTS.put(identifier, new SourcePolyMarker(polylineOptList, startOpt, endOpt));
                MAP_OBJECTS.put(identifier, new PolyMarker(polylines, startPointMarker, finishPointMarker));

                if (attachEventListener != null) {
                    attachEventListener.onEventAttached(true);
                }
            } else {
                UIUtils.showError(activity, activity.getString(R.string.error_drawing_event));
                if (attachEventListener != null) {
                    attachEventListener.onEventAttached(false);
                }
            }
        }

        /**
         * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap for use as a marker
         * icon.
         */
        private Bitmap getMarkerIconFromDrawable(Drawable drawable) {
            Canvas canvas = new Canvas();
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }

    /**
     * Called right after the zero-padding visible-region query to restore the map's real paddings.
     */
    public interface PaddingsGetter {
        int[] getPaddings();
    }
}

/*
 * Shows the session's units on a Mapbox map behind the same BaseMapFragment calls that the Google
 * map answers. setContent creates the MapView, and once onMapReady delivers the map, setUpMap
 * applies the user's display settings, subscribes to session updates and builds the unit markers.
 * Unit and session events reach onEvent, which moves markers or resyncs them and then regroups
 * them through drawClusters on the UI thread; camera idling regroups only after a zoom change. All
 * handlers share mUnitMarkers, mClusters, the paddings and the active-unit mode, and most methods
 * return early while mMap is null. clearMap releases listeners and markers before the view is
 * destroyed or a new session is set up.
 */
package com.jalberix.wialon_client.ui.fragments.mapbox;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalberix.mapbox.MapBoxStyleServer;
import com.jalberix.wialon_client.BuildConfig;
import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.FrontMapFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.jalberix.wialon_client.ui.fragments.googlemap.GoogleMapFragment;
import com.jalberix.wialon_client.ui.fragments.googlemap.GooglemapUtils;
import com.jalberix.wialon_client.ui.views.timeline.OnAttachEventListener;
import com.jalberix.wialon_client.ui.views.timeline.PopupEventEntity;
import com.jalberix.wialon_client.utils.BitmapUtils;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Projection;
import com.squareup.picasso.Picasso;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.messages.UnitData;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Mapbox map, used when BuildConfig.MAPS_API is "Mapbox": the same units, clusters, timeline
 * and camera modes as GoogleMapFragment. Its style comes from the local MapBoxStyleServer, which
 * also adds the session's geofences (avl_render) layer to it.
 */
public class MapboxFragment extends BaseMapFragment implements OnMapReadyCallback, EventHandler,
        MapboxMap.OnCameraIdleListener {
    private static final String STYLE_SERVER_URL = "http://127.0.0.1:4247";
    /**
     * Zoom used when focusing one unit or an event. It is also the ceiling that
     * changeCameraWithMaxZoom enforces after fitting bounds.
     */
    private static final double UNIT_ZOOM = 16;
    /**
     * Pixel margin applied to all four sides in getBoundsZoomLevel.
     */
    private static final int BOUNDS_PADDING = 100;
    /**
     * Static, so one server instance serves every fragment for the life of the process;
     * checkExternalServiceUri creates it lazily.
     */
    private static MapBoxStyleServer sStyleServer;

    private MapView mMapView;
    private MapboxMap mMap;
    private ScaleLine mScaleLine;
    private TimelineMapHelper mTimelineHelper;
    /**
     * Keyed by unit id. Insertion order is kept, so drawClusters visits units in a stable order
     * and its cluster lists can be compared between passes.
     */
    private final Map<Long, UnitMarker> mUnitMarkers = new LinkedHashMap<>();
    private List<UnitMarkerCluster> mClusters = new ArrayList<>();
    /**
     * Camera zoom at the last clustering pass; -1 means no pass has run yet.
     */
    private double mClustersZoom = -1;
    private Marker mEventMarker;
    private Bitmap mPinBitmap;
    private Bitmap mDirectionBitmap;
    /**
     * Map padding in left, top, right, bottom order. It is stored here so it can be applied when
     * the map arrives, and so setMapPadding can keep any side passed as -1.
     */
    private final int[] mPaddings = new int[4];
    /**
     * -1 together with mCenterOnAllUnits set to true means no unit is focused.
     */
    private long mActiveUnitId = -1;
    private boolean mCenterOnAllUnits = true;
    private boolean mIconsHidden, mNamesHidden, mGeofencesHidden, mTimelineEnabled;
    private boolean mGroupUnits = true;

    /**
     * Makes sure the style service the Mapbox map reads its styles from is running: in the
     * Mapbox flavour the local MapBoxStyleServer is started once (if the port is taken, another
     * instance already serves it). The Google flavour needs nothing.
     */
    public static synchronized void checkExternalServiceUri() {
        // synchronized keeps two callers from both constructing the server.
        if (!"Mapbox".equals(BuildConfig.MAPS_API) || sStyleServer != null) {
            return;
        }
        try {
            sStyleServer = new MapBoxStyleServer();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected HeaderType getHeaderType() {
        String type = getArguments() != null ? getArguments().getString(KEY_HEADER_TYPE) : null;
        // The argument holds an enum constant name; Enum.valueOf throws on a name that HeaderType
        // does not declare.
        return type != null ? HeaderType.valueOf(type) : HeaderType.MENU_TITLE_MAP;
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        FrameLayout root = new FrameLayout(getActivity());
        mMapView = new MapView(getActivity());
        root.addView(mMapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        float density = getResources().getDisplayMetrics().density;
        mScaleLine = new ScaleLine(getActivity());
        // Scale bar of 100×40 dp, converted to pixels by screen density and pinned to the
        // bottom-left corner over the map.
        root.addView(mScaleLine, new FrameLayout.LayoutParams((int) (100 * density), (int) (40 * density), Gravity.BOTTOM | Gravity.LEFT));
        // The MapView lifecycle is driven by hand: it is created and started here, resumed and
        // paused in onResume and onPause, and stopped and destroyed in onDestroyView. Passing null
        // restores no saved state.
        mMapView.onCreate(null);
        mMapView.onStart();
        mMapView.getMapAsync(this);
        return root;
    }

    @Override
    public void onMapReady(MapboxMap map) {
        // The async callback can arrive after the fragment is detached or after onDestroyView has
        // nulled mMapView; nothing is set up then.
        if (!isAdded() || mMapView == null) {
            return;
        }
        mMap = map;
        int color = getResources().getColor(R.color.primary_color);
        // One pin bitmap serves hidden-icon units, clusters and the event marker; it is built once
        // per map.
        mPinBitmap = GooglemapUtils.getMarkerDrawable(getActivity(), 35, R.string.icon_map_pin, color, true).getBitmap();
        mDirectionBitmap = GoogleMapFragment.createDirectionBitmap(getResources().getDisplayMetrics().density, color);
        map.getMarkerViewManager().setOnMarkerViewClickListener(new MapboxMap.OnMarkerViewClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, View view, MapboxMap.MarkerViewAdapter adapter) {
                return onUnitMarkerClick(marker);
            }
        });
        map.setOnCameraIdleListener(this);
        map.getUiSettings().setZoomControlsEnabled(LocalSettings.isVisibleZoomControls(getActivity()));
        // Applies paddings that were stored before the map existed.
        map.setPadding(mPaddings[0], mPaddings[1], mPaddings[2], mPaddings[3]);
        mScaleLine.registerMap(map);
        // The helper receives a copy on every call, so it cannot change the fragment's padding
        // array.
        mTimelineHelper = new TimelineMapHelper(this, map, new TimelineMapHelper.PaddingsGetter() {
            @Override
            public int[] getPaddings() {
                return mPaddings.clone();
            }
        });
        // Runs last because the settings calls and updateUnits need mMap and the bitmaps built
        // above.
        setUpMap();
    }

    private void setUpMap() {
        User user = Session.getInstance().getCurrUser();
        if (user != null) {
            // Each property defaults to "1" when absent. Each setter redraws, so the markers are
            // built with the user's choices. Grouping is inverted: "0" turns grouping off.
            changeUnitIconsVisibilityOnMap("0".equals(user.getCustomProperty(Constants.MOBILE_MAP_UNIT_ICONS_KEY, "1")));
            changeUnitNamesVisibilityOnMap("0".equals(user.getCustomProperty(Constants.MOBILE_MAP_UNIT_NAMES_KEY, "1")));
            groupUnitsOnMap(!"0".equals(user.getCustomProperty(Constants.MOBILE_MAP_GROUP_UNITS_KEY, "1")));
            changeGeofencesVisibility("0".equals(user.getCustomProperty(Constants.MOBILE_MAP_GEOFENCES_KEY, "1")));
        } else {
            // Without a user, only the base style is loaded and geofences are left out.
            initMapLayer(0);
        }
        // Each setUpMap call registers once, and clearMap unregisters first, so onNewSession's
        // clear-then-setup does not stack listeners.
        Session.getInstance().addListener(this, Session.events.serverUpdated);
        updateUnits();
        // A unit focused before the map was ready gets the camera now.
        if (!mCenterOnAllUnits) {
            centerOnUnit(mActiveUnitId);
        }
    }

    @Override
    public void onEvent(Enum event, final Object sender, Object oldData, Object newData) {
        // Events may arrive on other threads, but the map is touched only on the UI thread. The
        // null check inside covers a map destroyed in between.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMap == null) {
                    return;
                }
                // A known unit that reports a position moves only its own marker. Anything else,
                // such as a server update or an unknown sender, triggers a full resync in
                // updateUnits.
                UnitMarker unitMarker = sender instanceof Unit ? mUnitMarkers.get(((Unit) sender).getId()) : null;
                if (unitMarker != null && ((Unit) sender).getPosition() != null) {
                    updatePosition(unitMarker, ((Unit) sender).getPosition());
                    // In follow mode, the camera tracks the active unit as it moves.
                    if (((Unit) sender).getId() == mActiveUnitId) {
                        updateActiveUnit();
                    }
                    drawClusters(false);
                } else {
                    updateUnits();
                }
            }
        });
    }

    private void updateUnits() {
        if (mMap == null) {
            return;
        }
        // Captured so the camera fits all units only when markers first appear, not on every
        // update.
        boolean wasEmpty = mUnitMarkers.isEmpty();
        Set<Long> present = new HashSet<>();
        List<Unit> units = Session.getInstance().getItems(Unit.class);
        if (units != null) {
            // Holds the list's own monitor while iterating.
            synchronized (units) {
                for (Unit unit : units) {
                    // Units without a position get no marker and do not count as present, so an
                    // existing marker for such a unit is removed below.
                    if (unit.getPosition() == null) {
                        continue;
                    }
                    present.add(unit.getId());
                    UnitMarker unitMarker = mUnitMarkers.get(unit.getId());
                    if (unitMarker == null) {
                        mUnitMarkers.put(unit.getId(), createUnitMarker(unit));
                        // The position listener is added only when the marker is created; clearMap
                        // removes it by unit id.
                        unit.addListener(this, Unit.events.changePosition);
                    } else {
                        updatePosition(unitMarker, unit.getPosition());
                    }
                }
            }
        }
        // Second pass: removes markers of units that are gone or have lost their position.
        // Removing through the iterator avoids a ConcurrentModificationException.
        for (Iterator<Map.Entry<Long, UnitMarker>> it = mUnitMarkers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, UnitMarker> entry = it.next();
            if (!present.contains(entry.getKey())) {
                entry.getValue().remove();
                it.remove();
            }
        }
        drawClusters(false);
        // Example: the first call with three positioned units has wasEmpty true and a map of size
        // 3, so all three are fitted; later updates leave the camera alone.
        if (wasEmpty && !mUnitMarkers.isEmpty() && mCenterOnAllUnits) {
            centerOnAllUnits();
        }
    }

    private UnitMarker createUnitMarker(Unit unit) {
        float density = getResources().getDisplayMetrics().density;
        int markerSize = getResources().getDimensionPixelSize(R.dimen.map_marker_size);
        LatLng position = new LatLng(unit.getPosition().getLatitude(), unit.getPosition().getLongitude());
        // The unit icon is centred on the position. With icons hidden, the pin is anchored at its
        // bottom centre so its tip marks the point.
        MarkerViewOptions options = new MarkerViewOptions().position(position).anchor(.5f, .5f);
        if (mIconsHidden) {
            options.icon(IconFactory.getInstance(getActivity()).fromBitmap(mPinBitmap)).anchor(.5f, 1f);
        }
        Bitmap name = BitmapUtils.textAsBitmap(unit.getName(), density, Color.BLACK);
        MarkerViewOptions nameOptions = new MarkerViewOptions().position(position)
                .icon(IconFactory.getInstance(getActivity()).fromBitmap(name))
                .anchor(.5f, -markerSize / 2f / name.getHeight());
        UnitMarker unitMarker = new UnitMarker(getActivity(), options, mDirectionBitmap, nameOptions);
        updatePosition(unitMarker, unit.getPosition());
        if (!mIconsHidden) {
            // UnitMarker is the Picasso target, so the icon arrives asynchronously after the
            // marker exists.
            Picasso.with(getActivity()).load(unit.getIconUrl(markerSize)).into(unitMarker);
        }
        return unitMarker;
    }

    private void updatePosition(UnitMarker unitMarker, UnitData.Position position) {
        unitMarker.setPosition(new LatLng(position.getLatitude(), position.getLongitude()));
        // Passes the course and whether the unit is moving (speed above zero).
        unitMarker.updateDirectionAndVisibility(position.getCourse(), position.getSpeed() > 0);
    }

    /**
     * As GoogleMapFragment: groups overlapping units, redraws when the groups change or force.
     */
    private void drawClusters(boolean force) {
        if (mMap == null) {
            return;
        }
        // Recorded so onCameraIdle regroups only after a zoom change; panning alone keeps the
        // groups.
        mClustersZoom = mMap.getCameraPosition().zoom;
        Projection projection = mMap.getProjection();
        int distance = getResources().getDimensionPixelSize(R.dimen.map_marker_size);
        List<UnitMarkerCluster> clusters = new ArrayList<>();
        List<PointF> centres = new ArrayList<>();
        for (Map.Entry<Long, UnitMarker> entry : mUnitMarkers.entrySet()) {
            // In timeline mode only the active unit is drawn.
            if (mTimelineEnabled && entry.getKey() != mActiveUnitId) {
                continue;
            }
            PointF point = projection.toScreenLocation(entry.getValue().getLatLng());
            UnitMarkerCluster cluster = null;
            // Greedy grouping: a unit joins the first cluster whose seed point (its first member's
            // screen position) lies within one marker size on both axes. Example: with distance 48
            // and a seed at (100,100), a unit at (130,140) joins, but one at (160,100) starts a
            // new cluster. Seeds are never recomputed. With grouping off, the loop never runs and
            // each unit gets its own cluster.
            for (int i = 0; mGroupUnits && cluster == null && i < clusters.size(); i++) {
                if (Math.abs(centres.get(i).x - point.x) < distance && Math.abs(centres.get(i).y - point.y) < distance) {
                    cluster = clusters.get(i);
                }
            }
            if (cluster != null) {
                cluster.addMarkerInsideCluster(entry.getValue());
            } else {
                clusters.add(new UnitMarkerCluster(entry.getValue(), mPinBitmap, getResources().getDisplayMetrics().density));
                centres.add(point);
            }
        }
        // Without force, clusters with the same count and the same member lists in the same order
        // skip the redraw. Callers force a redraw when a setting changes how clusters look.
        boolean same = !force && clusters.size() == mClusters.size();
        for (int i = 0; same && i < clusters.size(); i++) {
            same = clusters.get(i).getUnitMarkers().equals(mClusters.get(i).getUnitMarkers());
        }
        if (same) {
            return;
        }
        // Old cluster markers are removed before the new ones are added, so nothing is drawn
        // twice.
        for (UnitMarkerCluster cluster : mClusters) {
            cluster.remove();
        }
        mClusters = clusters;
        for (UnitMarkerCluster cluster : clusters) {
            cluster.setClusterMarker(mMap.addMarker(cluster.getMarkerOptions(getActivity())));
            // A non-null single unit means a one-unit cluster; only such clusters get a name
            // label.
            UnitMarker single = cluster.getUnitMarker();
            if (single != null && !mNamesHidden) {
                single.setNameMarker(mMap.addMarker(single.getNameMarkerOptions()));
            }
        }
    }

    /**
     * Reverse lookup by identity, linear in the number of units; returns -1 for a marker that is
     * not in the map.
     */
    private long getUnitId(UnitMarker unitMarker) {
        for (Map.Entry<Long, UnitMarker> entry : mUnitMarkers.entrySet()) {
            if (entry.getValue() == unitMarker) {
                return entry.getKey();
            }
        }
        return -1;
    }

    private boolean onUnitMarkerClick(Marker marker) {
        for (UnitMarkerCluster cluster : mClusters) {
            UnitMarker single = cluster.getUnitMarker();
            // Matches the tapped marker against each cluster's marker or a single unit's name
            // label. Returning true consumes the tap, and false lets the map handle it.
            if (marker == cluster.getMarker() || single != null && marker == single.getNameMarker()) {
                if (single != null) {
                    getAnalytics().onDidTapUnitOnMapEvent();
                    // In all-units mode a tap switches to that unit; when a unit is already
                    // followed, the focus is moved to the tapped one.
                    if (mCenterOnAllUnits) {
                        ((MainActivity) getActivity()).switchToUnitAtMapAndSecondaryMenu(getUnitId(single), HeaderType.MENU_TITLE_MAP);
                    } else {
                        ((MainActivity) getActivity()).updateUnitAtMapAndSecondaryMenu(getUnitId(single));
                    }
                } else {
                    // For a multi-unit cluster, every FrontMapFragment is asked to open a menu
                    // listing the ids, at the cluster centre converted to Google coordinates.
                    List<Long> ids = new ArrayList<>();
                    for (UnitMarker unitMarker : cluster.getUnitMarkers()) {
                        ids.add(getUnitId(unitMarker));
                    }
                    LatLng centre = cluster.getLatLng();
                    for (Fragment fragment : getFragmentManager().getFragments()) {
                        if (fragment instanceof FrontMapFragment) {
                            ((FrontMapFragment) fragment).openClusterMenu(new com.google.android.gms.maps.model.LatLng(
                                    centre.getLatitude(), centre.getLongitude()), ids);
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCameraIdle() {
        mScaleLine.invalidate();
        // Always refreshes the scale bar; clusters are rebuilt only after a zoom change.
        if (mMap.getCameraPosition().zoom != mClustersZoom) {
            drawClusters(false);
        }
    }

    private void centerOnAllUnits() {
        if (mMap == null || mUnitMarkers.isEmpty()) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (UnitMarker unitMarker : mUnitMarkers.values()) {
            builder.include(unitMarker.getLatLng());
        }
        // A single point has no area to fit, so the fixed unit zoom is used instead.
        if (mUnitMarkers.size() == 1) {
            changeCamera(CameraUpdateFactory.newLatLngZoom(mUnitMarkers.values().iterator().next().getLatLng(), UNIT_ZOOM), true);
        } else {
            LatLngBounds bounds = builder.build();
            // The max-zoom clamp keeps units that lie close together from zooming in past
            // UNIT_ZOOM.
            changeCameraWithMaxZoom(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), getBoundsZoomLevel(bounds)), true);
        }
    }

    /**
     * The zoom that fits the bounds with 100 px around them.
     */
    double getBoundsZoomLevel(LatLngBounds bounds) {
        CameraPosition position = mMap.getCameraForLatLngBounds(bounds,
                new int[]{BOUNDS_PADDING, BOUNDS_PADDING, BOUNDS_PADDING, BOUNDS_PADDING});
        // Falls back to the current zoom when the map returns no camera for the bounds.
        return position != null ? position.zoom : mMap.getCameraPosition().zoom;
    }

    void changeCamera(CameraUpdate cameraUpdate, boolean animate) {
        if (animate) {
            mMap.animateCamera(cameraUpdate);
        } else {
            mMap.moveCamera(cameraUpdate);
        }
    }

    void changeCameraWithMaxZoom(CameraUpdate cameraUpdate, boolean animate) {
        // Clamps the zoom to UNIT_ZOOM once the move ends; a cancelled animation is not clamped.
        // The non-animated path moves first and then clamps at once.
        MapboxMap.CancelableCallback limit = new MapboxMap.CancelableCallback() {
            @Override
            public void onFinish() {
                if (mMap != null && mMap.getCameraPosition().zoom > UNIT_ZOOM) {
                    mMap.moveCamera(CameraUpdateFactory.zoomTo(UNIT_ZOOM));
                }
            }

            @Override
            public void onCancel() {
            }
        };
        if (animate) {
            mMap.animateCamera(cameraUpdate, limit);
        } else {
            mMap.moveCamera(cameraUpdate);
            limit.onFinish();
        }
    }

    /**
     * Douglas-Peucker tolerance in degrees: about one screen point at the current zoom.
     */
    double getTolerance() {
        // Returns 0 without a map. Example: zoom 0 gives 360/512 ≈ 0.70°; each zoom step halves
        // it, so zoom 10 gives 360/524288 ≈ 0.00069°.
        return mMap == null ? 0 : 360.0 / (512 * Math.pow(2, mMap.getCameraPosition().zoom));
    }

    private void loadGeofences() {
        // The layer is created on the server first, and the style is reloaded on the UI thread
        // only after success, so its URL then carries the geofence parameters.
        UnitUtils.createGeofencesLayer(new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initMapLayer(0);
                    }
                });
            }
        });
    }

    private void clearMap() {
        Session session = Session.getInstance();
        session.removeListener(this, Session.events.serverUpdated);
        // Listeners are detached through the session by unit id; ids the session no longer knows
        // are skipped.
        for (Long id : mUnitMarkers.keySet()) {
            Item item = session.getItem(id);
            if (item != null) {
                item.removeListener(this, Unit.events.changePosition);
            }
        }
        // The timeline helper is null before the map is ready.
        if (mTimelineHelper != null) {
            mTimelineHelper.clear(true);
        }
        for (UnitMarkerCluster cluster : mClusters) {
            cluster.remove();
        }
        mClusters = new ArrayList<>();
        for (UnitMarker unitMarker : mUnitMarkers.values()) {
            unitMarker.remove();
        }
        mUnitMarkers.clear();
        if (mEventMarker != null) {
            mEventMarker.remove();
            mEventMarker = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Clears the markers and listeners while the map still exists, before the MapView is
        // destroyed.
        clearMap();
        if (mMapView != null) {
            mMapView.onStop();
            mMapView.onDestroy();
        }
        mMapView = null;
        // Nulled so that late callbacks such as onEvent and drawClusters return early.
        mMap = null;
        mTimelineHelper = null;
        super.onDestroyView();
    }

    @Override
    public void onNewSession() {
        clearMap();
        // Without a map, onMapReady will run setUpMap later.
        if (mMap != null) {
            setUpMap();
        }
    }

    @Override
    public void drawEvent(Event event) {
        if (mMap == null) {
            return;
        }
        // Only one event marker is kept at a time.
        if (mEventMarker != null) {
            mEventMarker.remove();
        }
        // Event coordinates store longitude in x and latitude in y.
        LatLng position = new LatLng(event.from.y, event.from.x);
        mEventMarker = mMap.addMarker(new MarkerViewOptions().position(position).anchor(.5f, 1f)
                .icon(IconFactory.getInstance(getActivity()).fromBitmap(mPinBitmap)));
        changeCamera(CameraUpdateFactory.newLatLngZoom(position, UNIT_ZOOM), true);
    }

    @Override
    public void updateActiveUnit() {
        UnitMarker unitMarker = mUnitMarkers.get(mActiveUnitId);
        // Moves the camera only in follow mode and only when the unit has a marker.
        if (mMap != null && !mCenterOnAllUnits && unitMarker != null) {
            changeCamera(CameraUpdateFactory.newLatLng(unitMarker.getLatLng()), true);
        }
    }

    @Override
    public void centerOnUnit(long unitID) {
        Item item = Session.getInstance().getItem(unitID);
        Unit unit = item instanceof Unit ? (Unit) item : null;
        // State is updated even before the map is ready, so setUpMap can apply it later. An id
        // that does not resolve to a Unit, such as -1, switches to all-units mode.
        mActiveUnitId = unitID;
        mCenterOnAllUnits = unit == null;
        // The timeline shows only the active unit, so the clusters are rebuilt for the new id.
        if (mTimelineEnabled) {
            drawClusters(true);
        }
        if (mMap == null) {
            return;
        }
        if (unit == null) {
            centerOnAllUnits();
        } else if (unit.getPosition() != null) {
            changeCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(unit.getPosition().getLatitude(),
                    unit.getPosition().getLongitude()), UNIT_ZOOM), true);
        }
    }

    @Override
    public void centerOnUnit(com.google.android.gms.maps.model.LatLng latLng, boolean animate) {
        if (mMap != null) {
            changeCamera(CameraUpdateFactory.newLatLng(new LatLng(latLng.latitude, latLng.longitude)), animate);
        }
    }

    @Override
    public void centerOnEvent(PopupEventEntity event) {
        if (mTimelineHelper != null) {
            mTimelineHelper.centerOnEvent(event);
        }
    }

    @Override
    public void groupUnitsOnMap(boolean group) {
        mGroupUnits = group;
        // Forced, because a change in grouping does not always change cluster membership.
        drawClusters(true);
    }

    @Override
    public void addTimelineEvent(PopupEventEntity event, int type, OnAttachEventListener listener) {
        if (mTimelineHelper != null) {
            mTimelineHelper.addTimelineEvent(event, event.getEvent().getHashCode(), listener);
        }
    }

    @Override
    public void removeTimelineEvent(boolean removeAll, int key) {
        if (mTimelineHelper != null) {
            mTimelineHelper.removeTimelineEvent(removeAll, key, true);
        }
    }

    @Override
    public void showTimelineEvent() {
        if (mTimelineHelper != null) {
            mTimelineHelper.showMapItems();
        }
    }

    @Override
    public void hideTimelineEvent() {
        if (mTimelineHelper != null) {
            mTimelineHelper.hideMapItems();
        }
    }

    @Override
    public void changeTimelineVisibilityStatus(boolean isTimelineEnabled) {
        mTimelineEnabled = isTimelineEnabled;
        drawClusters(true);
    }

    @Override
    public void clearMapResources() {
        clearMap();
        // Besides clearing the map, returns to all-units mode with no active unit.
        mActiveUnitId = -1;
        mCenterOnAllUnits = true;
    }

    @Override
    public void changeUnitIconsVisibilityOnMap(boolean isIconsHidden) {
        // The icon choice is baked into marker options at creation, so every marker and cluster is
        // discarded and rebuilt. Because mUnitMarkers becomes empty, updateUnits may refit all
        // units in all-units mode.
        mIconsHidden = isIconsHidden;
        for (UnitMarkerCluster cluster : mClusters) {
            cluster.remove();
        }
        mClusters = new ArrayList<>();
        for (UnitMarker unitMarker : mUnitMarkers.values()) {
            unitMarker.remove();
        }
        mUnitMarkers.clear();
        updateUnits();
    }

    @Override
    public void changeUnitNamesVisibilityOnMap(boolean isNamesHidden) {
        mNamesHidden = isNamesHidden;
        drawClusters(true);
    }

    @Override
    public void changeGeofencesVisibility(boolean isGeofencesHidden) {
        mGeofencesHidden = isGeofencesHidden;
        // Hiding reloads the plain style at once. Showing first creates the layer, and the style
        // reloads when that succeeds.
        if (mGeofencesHidden) {
            initMapLayer(0);
        } else {
            loadGeofences();
        }
    }

    @Override
    public void setMenuButtonVisibility(boolean isShow) {
        // Nothing happens when the view or the button is absent.
        View button = getView() != null ? getView().findViewById(R.id.menu_button_container) : null;
        if (button != null) {
            button.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void centerMap(double lat, double lon) {
        if (mMap != null) {
            changeCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)), true);
        }
    }

    @Override
    public void centerMapWithMarkerPadding(double lat, double lon) {
        // Adds one marker height to the bottom padding. Example: with zero paddings and a 48 px
        // marker, the scroll works out to (0, 24).
        centerMapWithCustomPadding(lat, lon, mPaddings[0], mPaddings[1], mPaddings[2],
                mPaddings[3] + getResources().getDimensionPixelSize(R.dimen.map_marker_size));
    }

    @Override
    public void centerMapWithCustomPadding(double lat, double lon, int left, int top, int right, int bottom) {
        if (mMap == null) {
            return;
        }
        // Jumps to the point, then animates by half the difference between the map's padding and
        // the requested padding. Example: map padding (0,200,0,0) with a request of (0,0,0,100)
        // scrolls by (0, (200−0−0+100)/2 = 150).
        mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
        changeCamera(CameraUpdateFactory.scrollBy((mPaddings[0] - mPaddings[2] - left + right) / 2f,
                (mPaddings[1] - mPaddings[3] - top + bottom) / 2f), true);
    }

    @Override
    public void setMapPadding(int left, int top, int right, int bottom, boolean isAnimated) {
        int[] sides = {left, top, right, bottom};
        for (int i = 0; i < 4; i++) {
            // -1 keeps that side unchanged. For example, (-1, 50, -1, -1) changes only the top.
            if (sides[i] != -1) {
                mPaddings[i] = sides[i];
            }
        }
        // The value is stored even without a map, and onMapReady applies it later.
        if (mMap != null) {
            mMap.setPadding(mPaddings[0], mPaddings[1], mPaddings[2], mPaddings[3]);
        }
    }

    @Override
    public boolean isCenterOnAllUnitsMode() {
        return mCenterOnAllUnits;
    }

    @Override
    public void clearEventsOnMap() {
        // Removes the event marker and the timeline items but leaves the unit markers in place.
        if (mEventMarker != null) {
            mEventMarker.remove();
            mEventMarker = null;
        }
        if (mTimelineHelper != null) {
            mTimelineHelper.clear(true);
        }
    }

    /**
     * The OpenStreetMap style from the style server, with the session's geofences layer unless it
     * is hidden; nightThreshold is not used.
     */
    @Override
    public void initMapLayer(int nightThreshold) {
        if (mMap == null) {
            return;
        }
        Session session = Session.getInstance();
        String url = STYLE_SERVER_URL + "/osm";
        // Geofence parameters are added only when geofences are shown and the session has both a
        // base URL and an id; both values are URI-encoded.
        if (!mGeofencesHidden && session.getBaseUrl() != null && session.getId() != null) {
            url += "?avl_render&bu=" + Uri.encode(session.getBaseUrl()) + "&sid=" + Uri.encode(session.getId());
        }
        mMap.setStyleUrl(url);
    }
}

/*
 * Shows the session's units as markers on a Google map, merged into clusters when their icons
 * overlap on screen, plus timeline items, one event pin and a geofence tile overlay. setContent
 * builds the MapView, onMapReady stores the map and runs setUpMap, which applies the user's
 * settings, subscribes to session updates and draws the units; onEvent then brings position,
 * renderer and server updates onto the UI thread. mUnitMarkers holds one marker per unit and
 * drawClusters rebuilds what is drawn from it, while mActiveUnitId and mCenterOnAllUnits hold the
 * camera mode. clearMap undoes the drawing and listeners, and onDestroyView calls it before
 * dropping the map.
 */
package com.jalberix.wialon_client.ui.fragments.googlemap;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.model.map.UnitMarker;
import com.jalberix.wialon_client.model.map.UnitMarkerCluster;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.FrontMapFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.jalberix.wialon_client.ui.views.ScaleLine;
import com.jalberix.wialon_client.ui.views.timeline.OnAttachEventListener;
import com.jalberix.wialon_client.ui.views.timeline.PopupEventEntity;
import com.jalberix.wialon_client.utils.BitmapUtils;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.squareup.picasso.Picasso;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.messages.UnitData;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.render.Renderer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Google map: the session's units as markers (grouped into clusters when they overlap),
 * timeline events, a notification point and the geofences layer. The camera either shows all
 * units or follows one active unit; centerOnUnit(id) picks the unit, an id that is not a unit
 * in the session (e.g. -1) shows all units.
 */
public class GoogleMapFragment extends BaseMapFragment implements OnMapReadyCallback, EventHandler,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraIdleListener {
    /**
     * Zoom for a single unit or point, and the most a fitted camera zooms in.
     */
    private static final float UNIT_ZOOM = 16f;
    /**
     * Pixels kept between the fitted units and the map edge when centerOnAllUnits builds a bounds
     * update.
     */
    private static final int BOUNDS_PADDING = 100;

    private MapView mMapView;
    private GoogleMap mMap;
    private ScaleLine mScaleLine;
    /**
     * Exists only while the map does (made in onMapReady, dropped in onDestroyView), so every
     * timeline call checks it for null.
     */
    private TimelineMapHelper mTimelineHelper;
    /**
     * Unit id to marker; the map holds Picasso's targets only weakly, so they are kept here.
     */
    private final Map<Long, UnitMarker> mUnitMarkers = new LinkedHashMap<>();
    /**
     * The groups currently drawn; drawClusters compares a freshly computed list with this one and
     * swaps it in only when they differ or a redraw is forced.
     */
    private List<UnitMarkerCluster> mClusters = new ArrayList<>();
    /**
     * Zoom at which clusters were last computed, -1 before the first time; onCameraIdle regroups
     * only when the zoom differs from it.
     */
    private float mClustersZoom = -1;
    private Marker mEventMarker;
    private TileOverlay mGeofencesOverlay;
    /**
     * Both bitmaps are built in onMapReady and stay null before it, so markers are only made after
     * that.
     */
    private Bitmap mDirectionBitmap;
    private Bitmap mPinBitmap;
    /**
     * Left, top, right, bottom in pixels, as passed to GoogleMap.setPadding; kept here so
     * setMapPadding works before the map exists and onMapReady applies them later.
     */
    private final int[] mPaddings = new int[4];
    /**
     * -1 with mCenterOnAllUnits true is the all-units mode; centerOnUnit always sets both
     * together.
     */
    private long mActiveUnitId = -1;
    private boolean mCenterOnAllUnits = true;
    private boolean mIconsHidden, mNamesHidden, mGeofencesHidden, mTimelineEnabled;
    private boolean mGroupUnits = true;

    @Override
    protected HeaderType getHeaderType() {
        // The argument must be a HeaderType constant name, since valueOf throws
        // IllegalArgumentException on any other string.
        String type = getArguments() != null ? getArguments().getString(KEY_HEADER_TYPE) : null;
        return type != null ? HeaderType.valueOf(type) : HeaderType.MENU_TITLE_MAP;
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        FrameLayout root = new FrameLayout(getActivity());
        mMapView = new MapView(getActivity());
        root.addView(mMapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        float density = getResources().getDisplayMetrics().density;
        mScaleLine = new ScaleLine(getActivity());
        // The scale bar is 100 by 40 dp at the bottom left; with density 2 that is 200 by 80 px.
        root.addView(mScaleLine, new FrameLayout.LayoutParams((int) (100 * density), (int) (40 * density), Gravity.BOTTOM | Gravity.LEFT));
        // The MapView's lifecycle starts here with no saved state, so no earlier camera is
        // restored; the map itself arrives later in onMapReady.
        mMapView.onCreate(null);
        mMapView.getMapAsync(this);
        return root;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The callback can come after the fragment was detached or its view destroyed
        // (onDestroyView nulls mMapView); such a map is ignored.
        if (!isAdded() || mMapView == null) {
            return;
        }
        mMap = map;
        int color = getResources().getColor(R.color.primary_color);
        mPinBitmap = GooglemapUtils.getMarkerDrawable(getActivity(), 35, R.string.icon_map_pin, color, true).getBitmap();
        mDirectionBitmap = createDirectionBitmap(getResources().getDisplayMetrics().density, color);
        map.setOnMarkerClickListener(this);
        map.setOnCameraIdleListener(this);
        map.getUiSettings().setZoomControlsEnabled(LocalSettings.isVisibleZoomControls(getActivity()));
        // Applies paddings that setMapPadding stored before the map was ready.
        map.setPadding(mPaddings[0], mPaddings[1], mPaddings[2], mPaddings[3]);
        mScaleLine.registerMap(map);
        mTimelineHelper = new TimelineMapHelper(this, map, new TimelineMapHelper.PaddingsGetter() {
            @Override
            public int[] getPaddings() {
                // A copy, so the helper cannot change the fragment's own paddings.
                return mPaddings.clone();
            }
        });
        // Runs last because createUnitMarker and drawClusters use mPinBitmap and mDirectionBitmap
        // made above.
        setUpMap();
    }

    /**
     * Reads the user's map settings, listens to the session and draws its units and geofences.
     */
    private void setUpMap() {
        User user = Session.getInstance().getCurrUser();
        if (user != null) {
            // Custom properties are strings: icons, names and geofences are hidden only on "0"
            // (default "1"), grouping is on unless "0", and traffic is on only for "1".
            changeUnitIconsVisibilityOnMap("0".equals(user.getCustomProperty(Constants.MOBILE_MAP_UNIT_ICONS_KEY, "1")));
            changeUnitNamesVisibilityOnMap("0".equals(user.getCustomProperty(Constants.MOBILE_MAP_UNIT_NAMES_KEY, "1")));
            groupUnitsOnMap(!"0".equals(user.getCustomProperty(Constants.MOBILE_MAP_GROUP_UNITS_KEY, "1")));
            changeGeofencesVisibility("0".equals(user.getCustomProperty(Constants.MOBILE_MAP_GEOFENCES_KEY, "1")));
            mMap.setTrafficEnabled("1".equals(user.getCustomProperty(Constants.MOBILE_MAP_TRAFFIC, "0")));
        }
        initMapLayer(0);
        // Later serverUpdated events reach onEvent's last branch and rerun updateUnits.
        Session.getInstance().addListener(this, Session.events.serverUpdated);
        updateUnits();
        // If a unit was chosen before the map was ready, centerOnUnit returned early then; this
        // moves the camera to it now.
        if (!mCenterOnAllUnits) {
            centerOnUnit(mActiveUnitId);
        }
    }

    /**
     * Session and unit events arrive on the SDK thread.
     */
    @Override
    public void onEvent(Enum event, final Object sender, Object oldData, Object newData) {
        // Map calls must run on the UI thread; mMap is checked again inside because the view may
        // be destroyed before the Runnable runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMap == null) {
                    return;
                }
                // The sender tells the source: a Unit comes from the changePosition listener added
                // in updateUnits, a Renderer from changeVersion added in showGeofences, anything
                // else from the session's serverUpdated.
                if (sender instanceof Unit) {
                    onUnitMoved((Unit) sender);
                } else if (sender instanceof Renderer) {
                    if (mGeofencesOverlay != null) {
                        // Dropping cached tiles makes the overlay fetch them again from the
                        // renderer's new URLs.
                        mGeofencesOverlay.clearTileCache();
                    }
                } else {
                    updateUnits();
                }
            }
        });
    }

    /**
     * Adds markers for units that have a position, drops those of units gone from the session,
     * then regroups. The first units to appear in all-units mode are fitted on screen.
     */
    private void updateUnits() {
        if (mMap == null) {
            return;
        }
        // Taken before any marker is added, so the automatic fit happens only on the change from
        // no markers to some.
        boolean wasEmpty = mUnitMarkers.isEmpty();
        Set<Long> present = new HashSet<>();
        List<Unit> units = Session.getInstance().getItems(Unit.class);
        if (units != null) {
            // Iterates while holding the list's monitor, so code that changes the list under the
            // same lock cannot interleave.
            synchronized (units) {
                for (Unit unit : units) {
                    // A unit without a position gets no marker and is left out of present, so a
                    // marker it already had is removed below.
                    if (unit.getPosition() == null) {
                        continue;
                    }
                    present.add(unit.getId());
                    UnitMarker unitMarker = mUnitMarkers.get(unit.getId());
                    if (unitMarker == null) {
                        mUnitMarkers.put(unit.getId(), createUnitMarker(unit));
                        // The listener is added once, when the marker is first created; clearMap
                        // removes it.
                        unit.addListener(this, Unit.events.changePosition);
                    } else {
                        updatePosition(unitMarker, unit.getPosition());
                    }
                }
            }
        }
        // Removes through the iterator so entries can be dropped during the loop without a
        // ConcurrentModificationException.
        for (Iterator<Map.Entry<Long, UnitMarker>> it = mUnitMarkers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, UnitMarker> entry = it.next();
            if (!present.contains(entry.getKey())) {
                entry.getValue().remove();
                it.remove();
            }
        }
        // Not forced: markers are redrawn only when the grouping actually changed.
        drawClusters(false);
        if (wasEmpty && !mUnitMarkers.isEmpty() && mCenterOnAllUnits) {
            centerOnAllUnits();
        }
    }

    private UnitMarker createUnitMarker(Unit unit) {
        float density = getResources().getDisplayMetrics().density;
        int markerSize = getResources().getDimensionPixelSize(R.dimen.map_marker_size);
        LatLng position = new LatLng(unit.getPosition().getLatitude(), unit.getPosition().getLongitude());
        // The icon is centred on the position; the pin used when icons are hidden is anchored at
        // its bottom tip instead.
        MarkerOptions options = new MarkerOptions().position(position).anchor(.5f, .5f);
        if (mIconsHidden) {
            options.icon(BitmapDescriptorFactory.fromBitmap(mPinBitmap)).anchor(.5f, 1f);
        }
        // The name label hangs below the icon.
        Bitmap name = BitmapUtils.textAsBitmap(unit.getName(), density, Color.BLACK);
        MarkerOptions nameOptions = new MarkerOptions().position(position)
                .icon(BitmapDescriptorFactory.fromBitmap(name))
                .anchor(.5f, -markerSize / 2f / name.getHeight());
        UnitMarker unitMarker = new UnitMarker(getActivity(), options, mDirectionBitmap, nameOptions);
        updatePosition(unitMarker, unit.getPosition());
        if (!mIconsHidden) {
            // The unit's icon at markerSize pixels is loaded asynchronously with the UnitMarker as
            // Picasso's target; with icons hidden the pin set above stays.
            Picasso.with(getActivity()).load(unit.getIconUrl(markerSize)).into(unitMarker);
        }
        return unitMarker;
    }

    /**
     * The direction arrow shows while the unit moves.
     */
    private void updatePosition(UnitMarker unitMarker, UnitData.Position position) {
        unitMarker.setPosition(new LatLng(position.getLatitude(), position.getLongitude()));
        // Any speed above zero counts as moving.
        unitMarker.updateDirectionAndVisibility(position.getCourse(), position.getSpeed() > 0);
    }

    private void onUnitMoved(Unit unit) {
        UnitMarker unitMarker = mUnitMarkers.get(unit.getId());
        // An unknown marker or a lost position needs the full pass, which adds or removes the
        // marker.
        if (unitMarker == null || unit.getPosition() == null) {
            updateUnits();
            return;
        }
        updatePosition(unitMarker, unit.getPosition());
        if (unit.getId() == mActiveUnitId) {
            // The camera follows the active unit as it moves.
            updateActiveUnit();
        }
        drawClusters(false);
    }

    /**
     * Groups units whose markers overlap on screen (when grouping is on) and redraws the markers
     * if the groups changed or force is set. In timeline mode only the active unit is shown.
     */
    private void drawClusters(boolean force) {
        if (mMap == null) {
            return;
        }
        // Recorded first, so onCameraIdle knows these clusters already fit this zoom.
        mClustersZoom = mMap.getCameraPosition().zoom;
        Projection projection = mMap.getProjection();
        // Two markers group when their screen points are closer than one marker size on both axes:
        // with 48 px, points (100,100) and (130,140) join, while (100,100) and (160,100) do not.
        int distance = getResources().getDimensionPixelSize(R.dimen.map_marker_size);
        float density = getResources().getDisplayMetrics().density;
        List<UnitMarkerCluster> clusters = new ArrayList<>();
        List<Point> centres = new ArrayList<>();
        for (Map.Entry<Long, UnitMarker> entry : mUnitMarkers.entrySet()) {
            if (mTimelineEnabled && entry.getKey() != mActiveUnitId) {
                continue;
            }
            Point point = projection.toScreenLocation(entry.getValue().getLatLng());
            UnitMarkerCluster cluster = null;
            // Each unit is compared with the point of the marker that started each cluster, not a
            // mean, and joins the first match; with grouping off the loop never runs, so every
            // unit gets its own cluster.
            for (int i = 0; mGroupUnits && cluster == null && i < clusters.size(); i++) {
                if (Math.abs(centres.get(i).x - point.x) < distance && Math.abs(centres.get(i).y - point.y) < distance) {
                    cluster = clusters.get(i);
                }
            }
            if (cluster != null) {
                cluster.addMarkerInsideCluster(entry.getValue());
            } else {
                clusters.add(new UnitMarkerCluster(entry.getValue(), mPinBitmap, density));
                centres.add(point);
            }
        }
        if (!force && GooglemapUtils.clustersAreEqual(mClusters, clusters)) {
            return;
        }
        // Old cluster markers are taken off the map before the new ones are added.
        for (UnitMarkerCluster cluster : mClusters) {
            cluster.remove();
        }
        mClusters = clusters;
        for (UnitMarkerCluster cluster : clusters) {
            cluster.setClusterMarker(mMap.addMarker(cluster.getMarkerOptions(getActivity())));
            UnitMarker single = cluster.getUnitMarker();
            // Where getUnitMarker returns a marker the cluster stands for that one unit, and only
            // then is a name label added.
            if (single != null && !mNamesHidden) {
                single.setNameMarker(mMap.addMarker(single.getNameMarkerOptions()));
            }
        }
    }

    /**
     * Linear search by identity; returns -1 when the marker is not in mUnitMarkers.
     */
    private long getUnitId(UnitMarker unitMarker) {
        for (Map.Entry<Long, UnitMarker> entry : mUnitMarkers.entrySet()) {
            if (entry.getValue() == unitMarker) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * A unit (or its name) opens it on the map and in the secondary menu; a group opens the
     * cluster list.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        for (UnitMarkerCluster cluster : mClusters) {
            UnitMarker single = cluster.getUnitMarker();
            // Matches either the cluster's own marker or the single unit's name label.
            if (marker.equals(cluster.getMarker()) || single != null && marker.equals(single.getNameMarker())) {
                if (single != null) {
                    getAnalytics().onDidTapUnitOnMapEvent();
                    // In all-units mode the tap switches to that unit; when a unit is already
                    // followed, the shown unit is replaced.
                    if (mCenterOnAllUnits) {
                        ((MainActivity) getActivity()).switchToUnitAtMapAndSecondaryMenu(getUnitId(single), HeaderType.MENU_TITLE_MAP);
                    } else {
                        ((MainActivity) getActivity()).updateUnitAtMapAndSecondaryMenu(getUnitId(single));
                    }
                } else {
                    List<Long> ids = new ArrayList<>();
                    for (UnitMarker unitMarker : cluster.getUnitMarkers()) {
                        ids.add(getUnitId(unitMarker));
                    }
                    // Every FrontMapFragment in the fragment manager gets the cluster's position
                    // and unit ids.
                    for (Fragment fragment : getFragmentManager().getFragments()) {
                        if (fragment instanceof FrontMapFragment) {
                            ((FrontMapFragment) fragment).openClusterMenu(cluster.getLatLng(), ids);
                        }
                    }
                }
                // Returning true consumes the click, so the map skips its default marker
                // behaviour.
                return true;
            }
        }
        // Other markers, such as the event pin, fall through to the map's default handling.
        return false;
    }

    @Override
    public void onCameraIdle() {
        mScaleLine.invalidate();
        // Only a zoom change alters screen distances between markers; panning keeps them, so it
        // does not regroup.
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
        try {
            // Capped at UNIT_ZOOM because the bounds of one unit are a single point, which would
            // otherwise zoom all the way in.
            changeCameraWithMaxZoomTest(CameraUpdateFactory.newLatLngBounds(builder.build(), BOUNDS_PADDING), true);
        } catch (IllegalStateException e) {
            // not laid out yet: fit into the screen size
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Uses the full screen size in pixels as the map's size.
            changeCameraWithMaxZoomTest(CameraUpdateFactory.newLatLngBounds(builder.build(),
                    metrics.widthPixels, metrics.heightPixels, BOUNDS_PADDING), true);
        }
    }

    void changeCamera(CameraUpdate cameraUpdate, boolean animate) {
        if (animate) {
            mMap.animateCamera(cameraUpdate);
        } else {
            mMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * As changeCamera, then zooms out to UNIT_ZOOM if the update went closer.
     */
    void changeCameraWithMaxZoom(CameraUpdate cameraUpdate, boolean animate) {
        // Only a finished animation is capped; a cancelled one keeps whatever zoom it reached.
        GoogleMap.CancelableCallback limit = new GoogleMap.CancelableCallback() {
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
            // Without an animation the cap is applied at once.
            limit.onFinish();
        }
    }

    /**
     * Tries the update first to learn where it leads (a bounds update may zoom in too far), then
     * goes there from the old camera with the zoom limited to UNIT_ZOOM.
     */
    void changeCameraWithMaxZoomTest(CameraUpdate cameraUpdate, boolean animate) {
        CameraPosition old = mMap.getCameraPosition();
        // Moves to the update, reads the resulting position, then moves back; these moves are
        // synchronous, so the user sees only the final change. Units on one street may give zoom
        // 19, which becomes 16.
        mMap.moveCamera(cameraUpdate);
        CameraPosition target = mMap.getCameraPosition();
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(old));
        // fromLatLngZoom sets tilt and bearing to 0.
        changeCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(target.target,
                Math.min(target.zoom, UNIT_ZOOM))), animate);
    }

    /**
     * Douglas-Peucker tolerance in degrees: about one screen pixel at the current zoom.
     */
    double getTolerance() {
        // At zoom 0 a 256 px tile spans 360 degrees and each level halves that: zoom 10 gives 360
        // / (256 * 1024), about 0.00137 degrees; without a map it is 0.
        return mMap == null ? 0 : 360.0 / (256 * Math.pow(2, mMap.getCameraPosition().zoom));
    }

    /**
     * The arrow drawn around a moving unit's icon, pointing up (course 0).
     */
    public static Bitmap createDirectionBitmap(float density, int color) {
        // A square of 10 dp (30 px at density 3) holding a triangle with its apex at the top
        // middle and its base along the bottom.
        int size = (int) (10 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Path arrow = new Path();
        arrow.moveTo(size / 2f, 0);
        arrow.lineTo(size, size);
        arrow.lineTo(0, size);
        arrow.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        new Canvas(bitmap).drawPath(arrow, paint);
        return bitmap;
    }

    private void loadGeofences() {
        // The layer is created first; on success it is shown on the UI thread, and no other
        // outcome is handled here.
        UnitUtils.createGeofencesLayer(new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showGeofences();
                    }
                });
            }
        });
    }

    /**
     * The renderer's tiles as an overlay; a new renderer version refreshes them.
     */
    private void showGeofences() {
        final Renderer renderer = Session.getInstance().getRenderer();
        if (mMap == null || renderer == null) {
            return;
        }
        if (mGeofencesOverlay == null) {
            // Tiles are 256 px squares whose URLs come from the renderer per x, y and zoom; a null
            // URL means no tile is drawn there.
            mGeofencesOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new UrlTileProvider(256, 256) {
                @Override
                public URL getTileUrl(int x, int y, int zoom) {
                    try {
                        return new URL(renderer.getTileUrl(x, y, zoom));
                    } catch (MalformedURLException e) {
                        return null;
                    }
                }
            }));
            // Added once, with the overlay; changeVersion events then reach onEvent, which clears
            // the tile cache.
            renderer.addListener(this, Renderer.events.changeVersion);
        } else {
            mGeofencesOverlay.clearTileCache();
        }
        // Visibility follows the flag at the time the tiles arrive.
        mGeofencesOverlay.setVisible(!mGeofencesHidden);
    }

    /**
     * Removes every marker, line and overlay and stops listening; the camera mode is kept.
     */
    private void clearMap() {
        Session session = Session.getInstance();
        // Stops the listeners that setUpMap, showGeofences and updateUnits registered.
        session.removeListener(this, Session.events.serverUpdated);
        if (session.getRenderer() != null) {
            session.getRenderer().removeListener(this, Renderer.events.changeVersion);
        }
        for (Long id : mUnitMarkers.keySet()) {
            // Units are looked up by id; an item already gone from the session is skipped.
            Item item = session.getItem(id);
            if (item != null) {
                item.removeListener(this, Unit.events.changePosition);
            }
        }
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
        if (mGeofencesOverlay != null) {
            mGeofencesOverlay.remove();
            mGeofencesOverlay = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mMapView is null after onDestroyView, so lifecycle calls are forwarded only while the
        // view exists.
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
        // Clears markers and listeners while the map is still alive, before the MapView is
        // destroyed.
        clearMap();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        mMapView = null;
        mMap = null;
        mTimelineHelper = null;
        super.onDestroyView();
    }

    @Override
    public void onNewSession() {
        // Listeners were on the old session's objects; if the map is not ready yet, onMapReady
        // runs setUpMap later.
        clearMap();
        if (mMap != null) {
            setUpMap();
        }
    }

    @Override
    public void drawEvent(Event event) {
        if (mMap == null) {
            return;
        }
        if (mEventMarker != null) {
            mEventMarker.remove();
        }
        // from.x is the longitude and from.y the latitude.
        LatLng position = new LatLng(event.from.y, event.from.x);
        // One event pin at a time, drawn above the other markers by its z-index.
        mEventMarker = mMap.addMarker(new MarkerOptions().position(position).anchor(.5f, 1f)
                .icon(BitmapDescriptorFactory.fromBitmap(mPinBitmap)).zIndex(200f));
        changeCamera(CameraUpdateFactory.newLatLngZoom(position, UNIT_ZOOM), true);
    }

    /**
     * Follows the active unit, if any.
     */
    @Override
    public void updateActiveUnit() {
        UnitMarker unitMarker = mUnitMarkers.get(mActiveUnitId);
        if (mMap != null && !mCenterOnAllUnits && unitMarker != null) {
            // Keeps the current zoom and moves only the target.
            changeCamera(CameraUpdateFactory.newLatLng(unitMarker.getLatLng()), true);
        }
    }

    @Override
    public void centerOnUnit(long unitID) {
        // Any id that is not a Unit in the session, missing or of another kind, switches to
        // all-units mode.
        Item item = Session.getInstance().getItem(unitID);
        Unit unit = item instanceof Unit ? (Unit) item : null;
        mActiveUnitId = unitID;
        mCenterOnAllUnits = unit == null;
        // In timeline mode the shown marker depends on the active id, so markers are redrawn even
        // before the map check.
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
    public void centerOnUnit(LatLng latLng, boolean animate) {
        if (mMap != null) {
            changeCamera(CameraUpdateFactory.newLatLng(latLng), animate);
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
        // Forced, so markers are redrawn at once with the new grouping rule.
        drawClusters(true);
    }

    /**
     * The event is keyed by its hash code, as centerOnEvent looks it up; type is not used.
     */
    @Override
    public void addTimelineEvent(PopupEventEntity event, int type, OnAttachEventListener listener) {
        if (mTimelineHelper != null) {
            mTimelineHelper.addTimelineEvent(event, event.getEvent().getHashCode(), listener);
        }
    }

    /**
     * Removes all timeline events when removeAll is set, else the one under key.
     */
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

    /**
     * While the timeline is on, only the active unit's marker is shown.
     */
    @Override
    public void changeTimelineVisibilityStatus(boolean isTimelineEnabled) {
        mTimelineEnabled = isTimelineEnabled;
        // Forced, so the shown set changes at once between the active unit and all units.
        drawClusters(true);
    }

    /**
     * Removes everything from the map and goes back to showing all units.
     */
    @Override
    public void clearMapResources() {
        clearMap();
        // Back to all-units mode for whatever is drawn next.
        mActiveUnitId = -1;
        mCenterOnAllUnits = true;
    }

    /**
     * Hidden icons show every unit as a pin; the markers are rebuilt.
     */
    @Override
    public void changeUnitIconsVisibilityOnMap(boolean isIconsHidden) {
        // The icon is chosen in createUnitMarker, so every marker is dropped and rebuilt; with the
        // markers emptied, updateUnits fits all units again in all-units mode.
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
        // Name labels are added only in drawClusters, so a forced redraw applies the flag.
        drawClusters(true);
    }

    @Override
    public void changeGeofencesVisibility(boolean isGeofencesHidden) {
        mGeofencesHidden = isGeofencesHidden;
        // An existing overlay is only toggled; otherwise it is loaded only when shown with the map
        // ready, so hiding before loading loads nothing.
        if (mGeofencesOverlay != null) {
            mGeofencesOverlay.setVisible(!mGeofencesHidden);
        } else if (!mGeofencesHidden && mMap != null) {
            loadGeofences();
        }
    }

    @Override
    public void setMenuButtonVisibility(boolean isShow) {
        View button = getView() != null ? getView().findViewById(R.id.menu_button_container) : null;
        if (button != null) {
            button.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void centerMap(double lat, double lon) {
        centerOnUnit(new LatLng(lat, lon), true);
    }

    /**
     * Keeps room for the unit's name label below the point.
     */
    @Override
    public void centerMapWithMarkerPadding(double lat, double lon) {
        // The bottom padding grows by one marker size.
        centerMapWithCustomPadding(lat, lon, mPaddings[0], mPaddings[1], mPaddings[2],
                mPaddings[3] + getResources().getDimensionPixelSize(R.dimen.map_marker_size));
    }

    /**
     * Puts the point in the middle of the area left by these paddings; the map's own paddings
     * stay.
     */
    @Override
    public void centerMapWithCustomPadding(double lat, double lon, int left, int top, int right, int bottom) {
        if (mMap == null) {
            return;
        }
        mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
        // The point is first centred at once, then scrolled by pixels; the paddings count from the
        // whole view. With no map paddings and bottom 200, y = 100: the camera scrolls down 100 px
        // and the point ends 100 px above centre, mid-way in the area above the bottom 200 px.
        changeCamera(CameraUpdateFactory.scrollBy((mPaddings[0] - mPaddings[2] - left + right) / 2f,
                (mPaddings[1] - mPaddings[3] - top + bottom) / 2f), true);
    }

    /**
     * -1 keeps that side's padding.
     */
    @Override
    public void setMapPadding(int left, int top, int right, int bottom, boolean isAnimated) {
        // -1 keeps that side's padding.
        int[] sides = {left, top, right, bottom};
        for (int i = 0; i < 4; i++) {
            if (sides[i] != -1) {
                mPaddings[i] = sides[i];
            }
        }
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
        if (mEventMarker != null) {
            mEventMarker.remove();
            mEventMarker = null;
        }
        if (mTimelineHelper != null) {
            mTimelineHelper.clear(true);
        }
    }

    /**
     * The user's layer (Constants.MOBILE_MAP_LAYER_KEY) as a Google map type, normal when it is not
     * one; the Google map has no night layer, so nightThreshold is not used.
     */
    @Override
    public void initMapLayer(int nightThreshold) {
        User user = Session.getInstance().getCurrUser();
        if (mMap == null || user == null) {
            return;
        }
        String layer = user.getCustomProperty(Constants.MOBILE_MAP_LAYER_KEY, "");
        // A single digit 1 to 4 is taken as a Google map type constant (e.g. "2" is satellite);
        // "0", "5" or an empty string give the normal map.
        mMap.setMapType(layer.matches("[1-4]") ? Integer.parseInt(layer) : GoogleMap.MAP_TYPE_NORMAL);
    }
}

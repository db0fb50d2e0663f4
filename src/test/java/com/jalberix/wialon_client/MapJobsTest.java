/*
 * Robolectric tests of MainActivity's map, run against a GoogleMap obtained through map, which
 * idles once so getMapAsync's callback can hand the map over. openMap switches to the all-units
 * map and waits for unit icons. unitIcons, iconAt and markers read the map's marker list by
 * reflection and match icons to unit positions within 1e-3 degrees. tap projects a map point to
 * screen pixels, and touch dispatches the gesture to a view, so the map's touch handling, the
 * cluster list panel and its fling all run as they would for a finger. The screen size set with
 * @Config decides whether nearby units are grouped into one cluster bubble.
 */
package com.jalberix.wialon_client;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalberix.wialon_client.ui.MainActivity;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Google map's unit markers, clusters and the cluster list. */
public class MapJobsTest extends AppTestBase {

    /** On a common phone's screen the all-units map spreads the units apart (no grouping needed). */
    @Test
    @Config(qualifiers = "w411dp-h731dp-xxhdpi")
    public void mapShowsAMarkerPerUnitAndMovesIt() throws Exception {
        MainActivity main = logIn();
        final GoogleMap map = openMap(main);
        final List<Unit> units = Session.getInstance().getItems(Unit.class);
        screenshot(main, "map-units");
        List<Marker> icons = unitIcons(map);
        // Exactly one icon per unit means no two units were grouped on this screen.
        assertEquals(units.size(), icons.size());
        // Each unit also has a name label marker, so the map holds twice as many markers as units.
        assertEquals("an icon and a name label each", 2 * units.size(), markers(map).size());
        for (Unit unit : units) {
            assertTrue(unit.getName(), iconAt(icons, unit.getPosition()) != null);
        }
        // Truck 01 drives: the server moves it on the next event poll.
        final Unit truck = unit("Truck 01");
        // The icon is found before the truck moves; start keeps its first position to compare
        // against.
        final Marker truckIcon = iconAt(icons, truck.getPosition());
        final LatLng start = truckIcon.getPosition();
        // The condition needs the truck to have moved off start and its icon to sit exactly on the
        // new position.
        waitFor("the truck's icon to follow it", new Callable<Boolean>() {
            public Boolean call() {
                UnitData.Position now = truck.getPosition();
                return now.getLatitude() != start.latitude && now.getLatitude() == truckIcon.getPosition().latitude
                        && now.getLongitude() == truckIcon.getPosition().longitude;
            }
        });
        // Moving the icon did not add a marker: still one icon per unit.
        assertEquals(units.size(), unitIcons(map).size());
    }

    @Test
    public void nearbyUnitsFormAClusterThatListsThemAndOpensOne() throws Exception {
        MainActivity main = logIn();
        GoogleMap map = openMap(main);
        Unit truck = unit("Truck 01"), van = unit("Van 02");
        // On this small screen the truck and the van, 700 m apart, overlap: one bubble for both.
        List<Marker> icons = unitIcons(map);
        // With no @Config, the default screen is smaller, so two units share one bubble and there
        // is one icon fewer than units.
        assertEquals(Session.getInstance().getItems(Unit.class).size() - 1, icons.size());
        Marker cluster = iconAt(icons, truck.getPosition());
        // The bubble sits at the truck's position, and no separate icon is at the van's.
        assertTrue(cluster != null && iconAt(icons, van.getPosition()) == null);

        tap(main, map, cluster.getPosition());
        ListView list = (ListView) main.findViewById(R.id.above_sliding_view_list);
        idle(300);
        screenshot(main, "map-cluster-list");
        // The list names the bubble's two members, truck first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Truck 01", rowText(list, 0));
        assertEquals("Van 02", rowText(list, 1));

        // Clicking the van's row should centre the map on it and put its name in the map's title.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        idle(500);
        waitCentredOn(map, van);
        assertEquals("Van 02", text(main.findViewById(R.id.map_container), R.id.title));
    }

    @Test
    public void clusterListClosesOnATouchAboveItOrAFlingDown() throws Exception {
        MainActivity main = logIn();
        GoogleMap map = openMap(main);
        Marker cluster = iconAt(unitIcons(map), unit("Truck 01").getPosition());
        View panel = main.findViewById(R.id.above_sliding_view);
        View frontMap = main.findViewById(R.id.above_sliding_layout);

        tap(main, map, cluster.getPosition());
        idle(300);
        // The panel's top above the front map's bottom edge means the cluster list has slid into
        // view.
        assertTrue(panel.getTop() < frontMap.getHeight());
        // The camera moves before the touch, so the check below shows the list closing brings the
        // camera back to the cluster.
        map.moveCamera(CameraUpdateFactory.scrollBy(0, 100)); // the user pans a little
        // A tap at (100, 100) on the decor view lies above the panel and closes it.
        touch(main.getWindow().getDecorView(), 100, 100, 100);
        idle(300);
        assertTrue(panel.getTop() >= frontMap.getHeight());
        // back on the cluster (the truck, its first member, may have driven a step since)
        assertEquals(cluster.getPosition().latitude, map.getCameraPosition().target.latitude, 1e-3);

        tap(main, map, cluster.getPosition());
        idle(300);
        assertTrue(panel.getTop() < frontMap.getHeight());
        View list = main.findViewById(R.id.above_sliding_view_list);
        // A drag in the list from y 10 to y 250, passing 130 at 25 ms, covers 240 px in 50 ms:
        // fast enough to count as a fling down.
        touch(list, 50, 10, 250);
        idle(300);
        assertTrue(panel.getTop() >= frontMap.getHeight());
    }

    @Test
    public void tappingAUnitInTheListShowsTheMapOnIt() throws Exception {
        MainActivity main = logIn();
        GoogleMap map = map(main);
        Unit bus = unit("Bus 04");
        ListView list = (ListView) main.findViewById(R.id.list);
        int row = 0;
        // Steps through the units list until the row whose unit is Bus 04.
        while (!"Bus 04".equals(((Unit) list.getItemAtPosition(row)).getName())) {
            row++;
        }
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        idle(500);
        screenshot(main, "map-unit");
        // The map container is shown and the content fragment is hidden behind it.
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_container).getVisibility());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_content_container).isHidden());
        waitCentredOn(map, bus);
        assertEquals("Bus 04", text(main.findViewById(R.id.map_container), R.id.title));
    }

    /** The camera on the unit, following it as it drives. */
    private static void waitCentredOn(final GoogleMap map, final Unit unit) throws Exception {
        waitFor("the map centred on " + unit.getName(), new Callable<Boolean>() {
            public Boolean call() {
                LatLng target = map.getCameraPosition().target;
                // 1e-6 degrees is about a tenth of a metre of latitude, so the camera must sit on
                // the unit's current position, not near it.
                return Math.abs(target.latitude - unit.getPosition().getLatitude()) < 1e-6
                        && Math.abs(target.longitude - unit.getPosition().getLongitude()) < 1e-6;
            }
        });
    }

    private static Unit unit(String name) {
        for (Unit unit : Session.getInstance().getItems(Unit.class)) {
            if (unit.getName().equals(name)) {
                return unit;
            }
        }
        // null when no unit has the name; the callers then fail on the returned unit.
        return null;
    }

    /** The map toggle in the units list's header: the map with all units, once its markers are drawn. */
    private static GoogleMap openMap(MainActivity main) throws Exception {
        // The map is fetched before the toggle so the wait below can read its markers.
        final GoogleMap map = map(main);
        main.findViewById(R.id.main_content_container).findViewById(R.id.map_toggle).performClick();
        waitFor("the unit markers", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !unitIcons(map).isEmpty();
            }
        });
        return map;
    }

    /** A tap on the screen where the map shows this point. */
    private static void tap(MainActivity main, GoogleMap map, LatLng latLng) {
        // The projection gives the point's pixel position inside the map view. Adding the
        // MapView's place in the window turns it into decor-view coordinates.
        Point point = map.getProjection().toScreenLocation(latLng);
        int[] at = new int[2];
        find(main.getWindow().getDecorView(), MapView.class).getLocationInWindow(at);
        // toY equal to y makes this a plain tap with no move event.
        touch(main.getWindow().getDecorView(), at[0] + point.x, at[1] + point.y, at[1] + point.y);
    }

    /** A finger down at x, y and up at x, toY 50 ms later: a tap, or a fling when toY is far. */
    private static void touch(View view, int x, int y, int toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // A move at the midpoint, 25 ms in, gives the gesture a speed when the finger travels.
        if (toY != y) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 25, MotionEvent.ACTION_MOVE, x, (y + toY) / 2, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, toY, 0));
        // Idle once so the reactions to the gesture run before the caller looks.
        idle();
    }

    private static String rowText(ListView list, int row) {
        // Reads the first TextView that find gives back in the row.
        return find(list.getChildAt(row), TextView.class).getText().toString();
    }

    /** Unit icons and cluster bubbles: the markers that cover their own point (name labels hang below theirs). */
    private static List<Marker> unitIcons(GoogleMap map) throws Exception {
        List<Marker> icons = new ArrayList<>();
        for (Marker marker : markers(map)) {
            // Markers where isHit(0, 0) holds are kept as icons or bubbles; name labels fail it
            // and are left out.
            if (marker.isHit(0, 0)) {
                icons.add(marker);
            }
        }
        return icons;
    }

    private static Marker iconAt(List<Marker> icons, UnitData.Position position) {
        for (Marker marker : icons) {
            // within 100 m: the units are further apart, and one may have moved a step since
            if (Math.abs(marker.getPosition().latitude - position.getLatitude()) < 1e-3
                    && Math.abs(marker.getPosition().longitude - position.getLongitude()) < 1e-3) {
                return marker;
            }
        }
        return null;
    }

    /** The activity's map, as its MapView hands it out. */
    private static GoogleMap map(MainActivity main) {
        // A one-element array lets the anonymous callback store the map in a final local.
        final GoogleMap[] map = new GoogleMap[1];
        find(main.getWindow().getDecorView(), MapView.class).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The callback runs on the main looper, so idling lets it fire; without that, null would
        // come back.
        idle();
        return map[0];
    }

    /** The markers the map keeps (the stand-in has no accessor for them). */
    private static List<Marker> markers(GoogleMap map) throws Exception {
        // The map's markers field is read by reflection, through AppTestBase's readField.
        List<Marker> markers = readField(map, "markers");
        // A copy, so callers can keep the list while the map adds or moves markers for driving
        // units.
        return new ArrayList<>(markers);
    }
}

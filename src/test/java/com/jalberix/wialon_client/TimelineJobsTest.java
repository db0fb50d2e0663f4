/*
 * Tests a unit's Timeline tab. openTimeline logs in, picks a unit, opens its panel and the tab,
 * waits for today's TimelineView, and keeps the activity in main for the other helpers. bars()
 * splits that view's EventView children into columns by x and sorts them by y, so times are
 * checked from pixel positions against an hour height measured between two known trips. pinch()
 * and touch() build two-finger events to test the scale clamps. Other tests cover the filter
 * sheet, saved per unit in LocalSettings, and the events basket, whose polylines and markers are
 * read from the map by reflection.
 */
package com.jalberix.wialon_client;

import android.app.Dialog;
import android.app.Fragment;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.jalberix.wialon_client.ui.views.timeline.EventView;
import com.jalberix.wialon_client.ui.views.timeline.TimelineListView;
import com.jalberix.wialon_client.ui.views.timeline.TimelineView;
import com.jalberix.wialon_client.utils.LocalSettings;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Timeline tab of a unit, its filter sheet and the events basket drawn on the map. */
public class TimelineJobsTest extends AppTestBase {
    /**
     * Set by openTimeline and read by tapUnit, waitForDay, day and mapFragment, so each test calls
     * openTimeline first.
     */
    private MainActivity main;

    /**
     * Counts today's bars per column and maps their positions back to clock times. It then pinches
     * the grid past both scale clamps, and finally pinches the list of a unit whose days never
     * load.
     */
    @Test
    public void timelineShowsTodaysEventsInTheirColumnsAndPinchZooms() throws Exception {
        TimelineView today = openTimeline(201);
        screenshot(main, "timeline");
        // Default filter: trips, fuel fillings, fuel thefts in columns 0-2; times from data.json.
        assertEquals(3, bars(today, 0).size());
        assertEquals(1, bars(today, 1).size());
        assertEquals(1, bars(today, 2).size());
        assertEquals(0, bars(today, 3).size());
        List<EventView> trips = bars(today, 0);
        // Pixels per hour: the first two trips start at 07:00 and 12:00, five hours apart, so the
        // difference of their tops is divided by 5.
        double hour = (trips.get(1).getTop() - trips.get(0).getTop()) / 5.0;  // 07:00 and 12:00
        // The first trip's top, turned into hours from the view's top, lies between 7 and 8.
        assertEquals(7, Math.floor(trips.get(0).getTop() / hour), 0);  // below the date strip
        // Times are read as 7 plus the distance, in hours, from the first trip's top to a bar's
        // middle. The 16:00-16:20 trip's middle is 16:10, which is 16.167 hours, and 0.05 allows 3
        // minutes either way.
        assertEquals(16 + 10 / 60.0, 7 + middle(trips.get(2), trips.get(0)) / hour, 0.05);  // 16:00-16:20
        assertEquals(8 + 15 / 60.0, 7 + middle(bars(today, 1).get(0), trips.get(0)) / hour, 0.05);  // 08:10-08:20
        assertEquals(14 + 2.5 / 60, 7 + middle(bars(today, 2).get(0), trips.get(0)) / hour, 0.05);  // 14:00-14:05

        // The grid sits in a TimelineListView, and that list takes the pinch.
        TimelineListView list = (TimelineListView) today.getParent();
        // The height at scale 1, before any zoom.
        int height = today.getHeight();
        pinch(list, 200, 2000);  // 10x: clamped to 6 (1 min rows)
        assertEquals(6, TimelineView.getScaleFactor(), 0);
        // At factor 6 the rows stand for one minute instead of thirty, so the grid grows many
        // times over. day() is read again after the zoom.
        assertTrue(day().getHeight() > 25 * height);
        pinch(list, 1400, 180);  // down to 0.77: clamped to 1 (30 min rows)
        assertEquals(1, TimelineView.getScaleFactor(), 0);
        // Back at scale 1, the grid has exactly its first height again.
        assertEquals(height, day().getHeight());

        // Without the server another unit's days never come: a pinch on its empty list only scales.
        server.stop();
        // The finally block starts the server again even when an assertion fails, so later tests
        // find it running.
        try {
            // Goes back to the units list and opens the other unit. Its days never load, so the
            // list has no rows, yet a pinch from 200 to 400 px still raises the scale.
            main.onBackPressed();
            idle(1000);
            tapUnit(202);
            assertEquals(0, list.getChildCount());
            pinch(list, 200, 400);
            assertTrue(TimelineView.getScaleFactor() > 1);
        } finally {
            server.start();
        }
    }

    /**
     * Tab 3 starts with no event chosen. The sheet refuses trips, which tab 0 holds, and assigns
     * parkings to tab 3. The choice is stored for unit 201 alone and comes back when that unit is
     * opened again.
     */
    @Test
    public void filterSheetAssignsAnEventToATabAndKeepsItForTheUnit() throws Exception {
        openTimeline(201);
        View tabs = main.findViewById(R.id.tab_timeline_container);
        // A tap on the fourth tab, tagged 3, opens the filter bottom sheet, found in the support
        // fragment manager.
        tabs.findViewWithTag("3").performClick();
        idle(1000);
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FilterBottomSheetFragment");
        Dialog dialog = sheet.getDialog();
        ListView events = (ListView) dialog.findViewById(R.id.filterListView);
        View sheetTab3 = dialog.findViewById(R.id.tabsContainer).findViewWithTag("3");
        // Trips belong to tab 0: their row is disabled here and a tap is ignored.
        View trips = events.getChildAt(0);
        assertFalse(trips.isEnabled());
        events.performItemClick(trips, 0, 0);
        assertEquals(main.getString(R.string.timeline_filter_not_chosen), text(sheetTab3, R.id.name));
        // Row 3 is enabled, and choosing it names the sheet's own tab 3 as parkings.
        events.performItemClick(events.getChildAt(3), 3, 3);
        assertEquals(main.getString(R.string.timeline_parkings), text(sheetTab3, R.id.name));
        screenshot(dialog.getWindow().getDecorView(), "timeline-filter");
        // Closing the sheet with back applies the choice to the panel's tabs.
        dialog.onBackPressed();
        idle(1000);

        assertEquals(main.getString(R.string.timeline_parkings), text(tabs.findViewWithTag("3"), R.id.name));
        // The whole stored string for unit id 201 is compared exactly as written.
        assertEquals("-1|-2|-3|0 0|1|2|3", LocalSettings.getCustomProperty(main, 201L));
        // The grid reloads with the new filter and shows one parking bar in column 3.
        TimelineView today = waitForDay();
        assertEquals(1, bars(today, 3).size());  // the parking, 07:45-12:00
        screenshot(main, "timeline-parkings");

        // Another unit keeps the default; back on this one the choice is there again.
        main.onBackPressed();
        idle(1000);
        // Unit 202 shows tab 3 unchosen, and reopening 201 restores parkings together with their
        // bar.
        tapUnit(202);
        assertEquals(main.getString(R.string.timeline_filter_not_chosen), text(tabs.findViewWithTag("3"), R.id.name));
        main.onBackPressed();
        idle(1000);
        tapUnit(201);
        assertEquals(main.getString(R.string.timeline_parkings), text(tabs.findViewWithTag("3"), R.id.name));
        assertEquals(1, bars(waitForDay(), 3).size());
    }

    /** On a common phone's screen: the small default one leaves no room to fit the events under the panel. */
    @Test
    @Config(qualifiers = "w411dp-h731dp-xxhdpi")
    public void tappedEventsGoToTheBasketAndOnTheMap() throws Exception {
        // A trip and a filling picked from the grid go into the basket and onto the map. Removing
        // the trip leaves only the filling's marker, the camera then centres on it, and removing
        // all hides the basket.
        TimelineView today = openTimeline(201);
        // The map and its lists of polylines and markers are read by reflection. The lists are the
        // map's own objects, so the waits below see them change.
        GoogleMap map = readField(mapFragment(), "mMap");
        final List<Polyline> polylines = readField(map, "polylines");
        final List<Marker> markers = readField(map, "markers");
        // Start and corner share a latitude, and corner and end share a longitude: these are the
        // trip's two straight legs.
        LatLng start = new LatLng(60.172, 24.935), corner = new LatLng(60.172, 24.9497), end = new LatLng(60.1841, 24.9497);

        // Truck 01 starts where this trip starts; its own marker is off that point once it drives on.
        final com.wialon.item.Unit truck = (com.wialon.item.Unit) com.wialon.core.Session.getInstance().getItem(201L);
        // Until the unit's own marker leaves the start point, a count of markers there would
        // include it.
        waitFor("Truck 01 to drive on", () -> truck.getPosition().getLatitude() != start.latitude
                || truck.getPosition().getLongitude() != start.longitude);
        idle(1000);
        pickEvent(bars(today, 0).get(0));  // the 07:00 trip: 9 track points along two straight legs
        idle(1000);
        waitFor("the trip drawn", () -> polylines.size() == 1);
        // The drawn line holds only the three points where the legs start, turn and end, and one
        // marker sits at each end.
        assertEquals(Arrays.asList(start, corner, end), polylines.get(0).getPoints());
        assertEquals(1, markersAt(markers, start));
        assertEquals(1, markersAt(markers, end));

        // The filling is at the trip's end, so a second marker appears at that point.
        pickEvent(bars(day(), 1).get(0));  // the fuel filling, where the trip ended: marker 1
        ListView basket = (ListView) main.findViewById(R.id.eventsListView);
        basket.getChildAt(1).performClick();  // centred while it is still being drawn
        idle(1000);
        waitFor("the filling marker", () -> markersAt(markers, end) == 2);
        assertEquals(2, basket.getCount());
        screenshot(main, "timeline-basket");

        // Removing the trip takes away its line and its start marker, while the end keeps the
        // filling's marker.
        basket.getChildAt(0).findViewById(R.id.removeButton).performClick();  // the trip
        idle(1000);
        assertEquals(1, basket.getCount());
        assertEquals(0, polylines.size());
        assertEquals(0, markersAt(markers, start));
        assertEquals(1, markersAt(markers, end));
        // Leaving and reshowing the Timeline tab fits the camera to what is left, so its target is
        // the end point within 1e-6 degrees.
        main.findViewById(R.id.tab_info).performClick();
        main.findViewById(R.id.tab_timeline).performClick();  // shown again: the camera fits the filling alone
        LatLng at = map.getCameraPosition().target;
        assertEquals(end.latitude, at.latitude, 1e-6);
        assertEquals(end.longitude, at.longitude, 1e-6);
        // After the remove-all tap no marker is left at the end, and the basket's container, two
        // levels up from its list, is gone.
        main.findViewById(R.id.removeAllView).performClick();
        idle(1000);
        assertEquals(0, markersAt(markers, end));
        assertEquals(View.GONE, ((View) basket.getParent().getParent()).getVisibility());
    }

    private static long markersAt(List<Marker> markers, LatLng position) {
        // Counts markers whose position equals the point exactly, since LatLng compares its two
        // doubles.
        return markers.stream().filter(m -> m.getPosition().equals(position)).count();
    }

    /** Logs in, taps the unit in the units list, opens its panel and the Timeline tab: today's grid once loaded. */
    private TimelineView openTimeline(long unitId) throws Exception {
        main = logIn();
        final ListView units = (ListView) main.findViewById(R.id.list);
        waitFor("the units list", () -> units.getCount() > 0);
        tapUnit(unitId);
        screenshot(main, "timeline-unit");  // a drawn frame: the panel's show starts with it
        tap(main.findViewById(R.id.sliding_up_panel_header));
        main.findViewById(R.id.tab_timeline).performClick();
        return waitForDay();
    }

    /**
     * Finds the position whose item id is the unit id, then clicks the child at that position less
     * the first visible one, because the list has children only for rows on screen. The unit's row
     * must therefore be visible.
     */
    private void tapUnit(long unitId) {
        ListView units = (ListView) main.findViewById(R.id.list);
        int position = 0;
        while (units.getItemIdAtPosition(position) != unitId) {
            position++;
        }
        units.performItemClick(units.getChildAt(position - units.getFirstVisiblePosition()), position, unitId);
        idle(1000);
    }

    private TimelineView waitForDay() throws Exception {
        // Waits for today's grid to hold bars, lets the layout settle, then answers the grid
        // fetched again.
        waitFor("today's events", () -> day() != null && day().getChildCount() > 0);
        idle(1000);
        return day();
    }

    /** Today's grid, the first row of the Timeline tab's list. */
    private TimelineView day() {
        // find() searches the Timeline tab's container, and child 0 is the list's top row on
        // screen.
        return (TimelineView) find(main.findViewById(R.id.tab_timeline_container), TimelineListView.class).getChildAt(0);
    }

    /** The bars of one column, top to bottom. */
    private static List<EventView> bars(TimelineView day, int column) {
        List<EventView> bars = new ArrayList<>();
        for (int i = 0; i < day.getChildCount(); i++) {
            View bar = day.getChildAt(i);
            // A bar's column is its left edge divided by its own width, with integer division.
            // This holds while all bars share one width and the columns touch: left 300 and width
            // 150 give column 2.
            if (bar.getLeft() / bar.getWidth() == column) {
                bars.add((EventView) bar);
            }
        }
        // Sorted by top, so index 0 is the column's earliest event.
        bars.sort((a, b) -> a.getTop() - b.getTop());
        return bars;
    }

    /** Pixels from the top of the first bar to the middle of this one (short bars are drawn taller, centred). */
    private static double middle(View bar, View first) {
        // Example: a bar with top 700 and height 20, with the first bar's top at 300, gives 410.
        return bar.getTop() + bar.getHeight() / 2.0 - first.getTop();
    }

    /** Taps a bar, then the first event of its popup. */
    private void pickEvent(EventView bar) {
        bar.performClick();
        idle(1000);
        // The bar's popup is the latest one the shadow application recorded. Its first event is
        // picked, and then the popup is closed by hand.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ListView events = find(popup.getContentView(), ListView.class);
        events.performItemClick(events.getChildAt(0), 0, 0);
        popup.dismiss();
        idle(100);
    }

    private BaseMapFragment mapFragment() {
        // Answers the first BaseMapFragment among the activity's framework fragments, and fails
        // the test when there is none.
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof BaseMapFragment) {
                return (BaseMapFragment) fragment;
            }
        }
        throw new AssertionError("no map");
    }

    /** Two fingers on one row of the grid, from a span of `from` px apart to `to` px apart. */
    private static void pinch(View view, int from, int to) {
        // All six events share down time t. Pointer 0 stays at (10, 10) while pointer 1 moves
        // along the same row.
        long t = SystemClock.uptimeMillis();
        int x = 10, y = 10;
        touch(view, t, MotionEvent.ACTION_DOWN, x, y, x);
        // Pointer index 1 is shifted into the action, so the second finger goes down from px to
        // the right of the first: at x 210 for a span of 200.
        touch(view, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + from);
        // The first move goes 40 px beyond the start span in the pinch's direction, then the
        // fingers take the final span. For 200 to 2000, the second finger goes 210, 250, 2010.
        touch(view, t, MotionEvent.ACTION_MOVE, x, y, x + from + (to > from ? 40 : -40));
        touch(view, t, MotionEvent.ACTION_MOVE, x, y, x + to);
        // The second finger lifts first, then the first finger with a one-pointer UP.
        touch(view, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + to);
        touch(view, t, MotionEvent.ACTION_UP, x, y, x);
        idle(1000);
    }

    private static void touch(View view, long down, int action, int x, int y, int x2) {
        // The action is masked to drop the pointer index. DOWN and UP carry one pointer and every
        // other action carries two, so the pointer count matches the fingers that are down.
        boolean two = (action & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN && (action & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_UP;
        int count = two ? 2 : 1;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits at x and pointer 1 at x2, both at y with full pressure.
            coords[i].x = i == 0 ? x : x2;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The remaining arguments give no meta or button state, precision 1 on both axes, and zero
        // for the device, edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }
}

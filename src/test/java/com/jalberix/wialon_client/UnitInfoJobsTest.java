/*
 * Tests the unit info panel. openUnit taps a unit, taps the panel's header twice and waits for its
 * expandable list. Only rows on screen have views, so shown, tapGroup and waitForRow reach each
 * flat position through scrollTo and read it with visibleText as title: summary, giving strings
 * such as Plate: ABC-101. Other tests drag the header through the window's decor view, watch live
 * values change, open a unit without counters, recreate the activity, and resolve addresses with
 * and without the zone lookup.
 */
package com.jalberix.wialon_client;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.views.AnimatedExpandableListView;
import com.jalberix.wialon_client.ui.views.CircularProgressView;
import com.jalberix.wialon_client.utils.AddressUtils;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UnitInfoJobsTest extends AppTestBase {

    /**
     * The groups appear in a fixed order, with the address summary filled in. Expanding the seven
     * groups shows their rows, and a long press on a row copies its value and shows the copied
     * toast.
     */
    @Test
    public void choosingAUnitShowsItsInfoSections() throws Exception {
        MainActivity main = logIn();
        final ExpandableListView info = openUnit(main, "Truck 01");
        // Row 7 is the address group, whose summary arrives after the list appears, so it is
        // waited for before the groups are read.
        waitForRow(info, 7, "Depot road 1, Helsinki, Finland");
        List<String> groups = shown(info);
        assertEquals(Arrays.asList("Custom fields: ", "Sensors: ", "Connectivity settings: ", "Counters: ", "Message parameters: ",
                "Trailers: ", "Drivers: ", "Address: Depot road 1, Helsinki, Finland"), groups.subList(0, 8));
        // The age of the last message changes each second, so it is matched by pattern.
        assertTrue(groups.get(8), groups.get(8).matches("Last message: \\d+ s ago"));
        assertEquals(Arrays.asList("Satellites: 11", "Altitude: 15 m"), groups.subList(9, 11));

        for (String group : new String[]{"Custom fields", "Sensors", "Connectivity settings", "Counters", "Message parameters", "Trailers", "Drivers"})
            tapGroup(info, group);
        List<String> rows = shown(info);
        for (String row : new String[]{"Plate: ABC-101", "Model: Volvo FH", "Contract: C-2024-01", "Ignition: On", "Fuel level: 210 l",
                "Device type: Teltonika FMB920", "Unique ID: 356307042441013", "Phone number: +358401110001", "Second phone number: +358401110002",
                "Mileage: 12500 km", "Engine hours: 830 h", "gsm: 4", "I/O: 1/0", "Trailer A: ", "John Smith: +358401234567"})
            assertTrue(row + " in " + rows, rows.contains(row));
        screenshot(main, "unit-info");
        screenshot(main, "unit-info"); // Robolectric's first drawing of the window leaves the panel out

        // rows was read with every group open, so its index for the unique id row is the flat
        // position to scroll to and press.
        longPress(info, scrollTo(info, rows.indexOf("Unique ID: 356307042441013")));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the value after the colon is copied, without the title.
        assertEquals("356307042441013", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    /** The panel's header dragged by a finger through the window, each move laid out as a frame is. */
    @Test
    @Config(qualifiers = "w411dp-h731dp-xxhdpi")
    public void thePanelFollowsTheFingerAcrossGestures() throws Exception {
        MainActivity main = logIn();
        ListView units = (ListView) main.findViewById(R.id.list);
        waitFor("the units list", () -> units.getChildCount() > 0);
        units.performItemClick(units.getChildAt(0), 0, units.getItemIdAtPosition(0));
        idle(1000);
        View panel = main.findViewById(R.id.sliding_up_panel);
        // h is the parent's height, and the opened position is 40% of it: on a 2000 px parent,
        // opened is 800.
        int h = ((View) panel.getParent()).getHeight(), opened = (int) (h * 0.4);
        // A horizontal drag ended by CANCEL comes first, so the vertical drags below begin after a
        // cancelled gesture.
        drag(main, -300, 0, MotionEvent.ACTION_CANCEL);  // a swipe that opens the actions, then cancelled
        // Moves the panel so its top would end h/4 above the opened position, which is 300 px for
        // h 2000. On release the panel settles exactly at opened.
        drag(main, 0, opened - h / 4 - panel.getTop(), MotionEvent.ACTION_UP);  // far, to the opened band's edge
        assertEquals(opened, panel.getTop());
        // From opened, a drag of opened plus 200 px up would pass the top by 200, and the panel
        // ends fully open at 0.
        drag(main, 0, -opened - 200, MotionEvent.ACTION_UP);  // past the top: fully opened
        assertEquals(0, panel.getTop());
        // Ending with MOVE keeps the finger down, so the top follows the 400 px drag from 0
        // directly.
        drag(main, 0, 400, MotionEvent.ACTION_MOVE);  // the next gesture starts from the finger alone
        assertEquals(400, panel.getTop());
    }

    /**
     * With Sensors and Message parameters open, the voltage row and the pwr_ext row each wait for
     * the other of the two values they alternate between.
     */
    @Test
    public void openSectionsShowLiveValues() throws Exception {
        MainActivity main = logIn();
        final ExpandableListView info = openUnit(main, "Truck 01");
        tapGroup(info, "Sensors");
        tapGroup(info, "Message parameters");
        List<String> rows = shown(info);
        // Positions are taken once from the expanded list and reused by waitForRow.
        int voltage = indexOf(rows, "Board voltage: "), param = indexOf(rows, "pwr_ext: ");
        // The truck's board voltage alternates between 12.6 and 12.7 V every 5 s of the server's clock.
        waitForRow(info, voltage, rows.get(voltage).contains("12.60") ? "12.70 V" : "12.60 V");
        waitForRow(info, param, rows.get(param).endsWith("12.6") ? "12.7" : "12.6");
    }

    /**
     * Van 02 has no Counters group. With only Sensors open, its three sensor rows follow that
     * group's row directly, and the last one shows the unknown string.
     */
    @Test
    public void noCountersGroupAndAnUnknownReading() throws Exception {
        MainActivity main = logIn();
        ExpandableListView info = openUnit(main, "Van 02");
        tapGroup(info, "Sensors");
        List<String> rows = shown(info);
        assertFalse(rows.toString(), rows.contains("Counters: "));
        int sensors = rows.indexOf("Sensors: ");
        assertEquals("Ignition: Off", rows.get(sensors + 1));
        // This voltage alternates too, so either value matches.
        assertTrue(rows.get(sensors + 2), rows.get(sensors + 2).matches("Board voltage: 12\\.[12]0 V"));
        assertEquals("Cargo temperature: " + main.getString(R.string.unknown), rows.get(sensors + 3));
    }

    @Test
    public void aRecreatedScreenShowsTheLoadedInfoWithoutTheSpinner() throws Exception {
        ActivityController<MainActivity> controller = logInKeepingController();
        openUnit(controller.get(), "Truck 01");
        // The controller destroys and rebuilds the activity, and the panel is then read from the
        // new instance.
        controller.recreate();
        idle();
        View panel = controller.get().getSecondaryMenuFragment().getView();
        assertEquals(View.GONE, find(panel, CircularProgressView.class).getVisibility());
        assertTrue(find(panel, AnimatedExpandableListView.class).getChildCount() > 0);
    }

    /**
     * The address for Truck 01's position comes with its zone name. After the session is logged
     * out on the server, the zone lookup fails and the plain street address arrives instead.
     */
    @Test
    public void addressesComeWithZonesAndWithoutThemWhenTheZoneLookupFails() throws Exception {
        logIn();
        // The list is synchronized because the callback adds to it while waitFor reads it.
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        AddressUtils.AddressCallback callback = new AddressUtils.AddressCallback() {
            @Override
            public void onAddressResolved(LatLng latLng, Unit unit, Spanned address) {
                got.add(unit.getName() + ":" + address);
            }
        };
        AddressUtils.resolveAddress(new LatLng(60.172, 24.935), (Unit) Session.getInstance().getItem(201), callback);
        waitFor("the address with its zone", () -> got.size() == 1);
        // The callback's text is unit name, colon, address, so the zoned address starts with a
        // space and the plain one below has none.
        assertEquals("Truck 01: Depot", got.get(0));

        // Ends the session on the server with the answer ignored, so the next zone lookup fails.
        RemoteHttpClient.getInstance().remoteCall("core/logout", "{}", new ResponseHandler() {
        });
        idle(500);
        AddressUtils.resolveAddress(new LatLng(60.1695, 24.9445), (Unit) Session.getInstance().getItem(201), callback);
        waitFor("the address without zones", () -> got.size() == 2);
        assertEquals("Truck 01:Aleksanterinkatu 15, Helsinki, Finland", got.get(1));
    }

    private static int indexOf(List<String> rows, String prefix) {
        // Answers the first row that starts with the prefix; when none does, the error lists every
        // row.
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).startsWith(prefix)) return i;
        throw new AssertionError(prefix + " in " + rows);
    }

    /** Waits, without scrolling, until the row on screen at that position shows the summary. */
    private static void waitForRow(final ExpandableListView list, final int position, final String summary) throws Exception {
        // Scrolls once. Each poll then idles 100 ms for updates and reads the summary of the child
        // at the position less the first visible one.
        scrollTo(list, position);
        waitFor(summary, new Callable<Boolean>() {
            public Boolean call() {
                idle(100);
                return visibleText(list.getChildAt(position - list.getFirstVisiblePosition()), R.id.summary).equals(summary);
            }
        });
    }

    /** Taps the unit in the units list, then the panel's header twice to open it fully; answers the info list. */
    private static ExpandableListView openUnit(final MainActivity main, String name) throws Exception {
        final ListView units = (ListView) main.findViewById(R.id.list);
        waitFor("the units list", new Callable<Boolean>() {
            public Boolean call() {
                return units.getChildCount() > 0;
            }
        });
        // Only rows on screen are searched, and the last visible child whose texts include the
        // name wins.
        int position = -1;
        for (int i = 0; i < units.getChildCount(); i++) {
            if (texts(units.getChildAt(i)).contains(name)) position = i;
        }
        units.performItemClick(units.getChildAt(position), position, units.getItemIdAtPosition(position));
        idle();
        View panel = main.getSecondaryMenuFragment().getView();
        // The panel names the chosen unit before it is opened.
        assertEquals(name, text(panel, R.id.unit_name));
        View header = panel.findViewById(R.id.sliding_up_panel_header);
        tap(header);
        tap(header);
        final ExpandableListView info = find(panel, AnimatedExpandableListView.class);
        // The list counts as ready once it is visible with at least one row.
        waitFor("the info sections", new Callable<Boolean>() {
            public Boolean call() {
                return info.getVisibility() == View.VISIBLE && info.getChildCount() > 0;
            }
        });
        return info;
    }

    /** A finger on the header moving by dx, dy in four frames, then lifted or cancelled (a MOVE keeps it down). */
    private static void drag(MainActivity main, int dx, int dy, int end) {
        // Events go to the decor view, so they travel the whole view hierarchy as a finger's
        // would. The start point is 200 px in and 20 px down from the header's top-left, in window
        // coordinates.
        View window = main.getWindow().getDecorView();
        int[] at = new int[2];
        main.findViewById(R.id.sliding_up_panel_header).getLocationInWindow(at);
        int x = at[0] + 200, y = at[1] + 20;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            // Each move covers a further quarter of the way: for dy 400, y grows by 100, 200, 300
            // and 400. dx*i is taken before the division, so dx -300 gives -75, -150, -225 and
            // -300.
            window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
            // 20 ms pass between moves, as between frames.
            idle(20);
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), end, x + dx, y + dy, 0));
        // 1000 ms lets the panel finish settling before the test reads its top.
        idle(1000);
    }

    private static void longPress(View list, View row) {
        long t = SystemClock.uptimeMillis();
        // The press lands at x 50 and at the middle of the row, in the list's coordinates.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        // Holding for 1000 ms passes Android's default long-press timeout of 500 ms before the UP.
        idle(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, y, 0));
    }

    /**
     * Scrolls the list to the row at a flat position and answers the row's view. The selection is
     * asked for again on each try: a live update that lands first keeps the list where it was.
     */
    private static View scrollTo(ExpandableListView list, int position) {
        View row = null;
        // At most ten tries of 50 ms each; if the row never shows, null is returned.
        for (int i = 0; i < 10 && row == null; i++) {
            list.setSelection(position);
            idle(50);
            // The child index is the position less the first visible position.
            row = list.getChildAt(position - list.getFirstVisiblePosition());
        }
        return row;
    }

    /** Taps the group whose title is the given one, as a user does after scrolling to it. */
    private static void tapGroup(ExpandableListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = scrollTo(list, i);
            // Titles are compared without case, and walking every flat position covers groups in
            // scrolled-off parts of the list.
            if (visibleText(row, R.id.title).equalsIgnoreCase(title)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                // 300 ms lets the group open before the next step.
                idle(300);
                return;
            }
        }
        throw new AssertionError("no group " + title);
    }

    /** "title: summary" of every row, scrolling through the whole list (collapsed groups show no rows). */
    private static List<String> shown(ExpandableListView list) {
        List<String> rows = new ArrayList<>();
        // getCount covers groups plus the rows of open groups, so the answer grows as groups are
        // tapped.
        for (int i = 0; i < list.getCount(); i++) {
            View row = scrollTo(list, i);
            rows.add(visibleText(row, R.id.title) + ": " + visibleText(row, R.id.summary));
        }
        return rows;
    }

    private static String visibleText(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // Hidden views read as empty, so a group without a visible summary reads as, for example,
        // Sensors followed by a colon and a space.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A TextView is not a ViewGroup, so each view adds either its own text or its children's
        // texts, depth first.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}

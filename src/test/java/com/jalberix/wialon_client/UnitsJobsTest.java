/*
 * Drives the units screen end to end against a WialonStandInServer: the monitored-units list with
 * states, search, swipe actions and a unit without position; choosing the monitored units and the
 * monitoring mode, checked against the server's stored custom properties; and the sliding menu
 * with its notification badge, sound setting and log-out. Each test logs in through the base
 * class, then acts on real views with clicks and synthetic touches. Asynchronous results are
 * awaited with until, which waits for a condition and then idles briefly. freshServer swaps in a
 * new server before every test, so properties one test writes (m_monu, m_mm) never reach another.
 */
package com.jalberix.wialon_client;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.services.EventsService;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.UnitsMenuAdapter;
import com.jalberix.wialon_client.ui.views.SwipingLeftLayout;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.PushUtils;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.ResponseHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import stub.wialonserver.WialonStandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UnitsJobsTest extends AppTestBase {

    /** Each job starts from the data file: the tests change the server's properties. */
    @Before
    public void freshServer() throws Exception {
        // The old server is stopped before the field is reassigned, so only the new instance,
        // loaded from its data file, serves the next test.
        server.stop();
        server = new WialonStandInServer(0);
        server.start();
    }

    /**
     * Scoped to the main content container because findViewById returns the first match in a
     * subtree; the sliding menu is a separate ListView outside this container.
     */
    private static ListView unitsList(MainActivity main) {
        return (ListView) main.findViewById(R.id.main_content_container).findViewById(R.id.list);
    }

    /** Names of the units the list shows. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Adapter items that are not Units, such as the monitoring-switch header in edit mode, are
        // skipped; the edit list's 6 items therefore yield 5 names.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Unit)
                rows.add(((Unit) item).getName());
        }
        return rows;
    }

    /** A finger at x over the row's middle. */
    private static void touch(ListView list, int row, int action, float x) {
        View v = list.getChildAt(row);
        // Down and event times are both 0 and meta state 0; y is the child's vertical centre, so a
        // row with top 0 and height 80 is touched at y 40. The row index is a child index, so it
        // counts only rows currently laid out.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, v.getTop() + v.getHeight() / 2f, 0));
    }

    /**
     * The extra 100 ms idle lets work posted after the condition became true finish before the
     * caller asserts on views.
     */
    private static void until(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, condition);
        idle(100);
    }

    @Test
    public void unitsListShowsMonitoredUnitsWithStatesFiltersAndIgnoresUnitsWithoutPosition() throws Exception {
        final MainActivity main = logIn();
        final ListView list = unitsList(main);
        // Only the four monitored units appear, sorted by name; Tractor 05 is on the server but
        // not monitored, as chooseMonitoredUnits shows.
        assertEquals("[Bus 04, Car 03, Truck 01, Van 02]", rows(list).toString());
        idle(1100);
        final EventsService events = main.getEventsService();
        // Rows show state and time only once EventsService holds a state for each of the four
        // units.
        until("unit states", new Callable<Boolean>() {
            public Boolean call() {
                return events.getUnitsStates().size() == 4;
            }
        });
        screenshot(main, "units-list");
        View row = list.getChildAt(0);
        assertEquals("Bus 04", text(row, R.id.name));
        assertEquals(View.VISIBLE, row.findViewById(R.id.state).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.time)).getText().length() > 0);

        EditText search = (EditText) main.findViewById(R.id.search);
        // "ck" occurs only in "Truck 01", so the filter leaves one row.
        search.setText("ck");
        idle(100);
        assertEquals("[Truck 01]", rows(list).toString());
        main.findViewById(R.id.clearSearchImageView).performClick();
        idle(100);
        // Clearing the search restores all four rows.
        assertEquals(4, list.getAdapter().getCount());

        // A swipe left opens Bus 04's actions; Locator offers the device's map apps the unit's point.
        ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.Main");
        // Robolectric's package manager knows no activities by default; this registers one that
        // answers ACTION_VIEW geo: intents, so the Locator chooser has a target to offer.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(maps, geo);
        row = list.getChildAt(0);
        // The finger goes down at x 280 and moves left in 20-pixel steps through 260 … 120 (eight
        // moves, 160 pixels in all) before lifting at 120.
        touch(list, 0, MotionEvent.ACTION_DOWN, 280);
        for (int x = 260; x >= 120; x -= 20)
            touch(list, 0, MotionEvent.ACTION_MOVE, x);
        touch(list, 0, MotionEvent.ACTION_UP, 120);
        idle(500);
        assertTrue(((SwipingLeftLayout) row).isOpen());
        // An empty back stack shows the swipe opened the row's actions and not the unit's details.
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
        screenshot(main, "units-swiped");
        row.findViewById(R.id.locator).performClick();
        // Locator starts a chooser; the intent it wraps in EXTRA_INTENT is addressed to the
        // registered maps package.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.maps", target.getPackage());
        // The geo URI carries the unit's latitude and longitude, with any number of further
        // decimals, and zoom 15.
        assertTrue(target.getDataString(), target.getDataString().matches("geo:60\\.19\\d*,24\\.93\\d*\\?z=15"));

        // The server reports no position for Car 03: a tap only hides the keyboard.
        ((Unit) list.getAdapter().getItem(1)).applyData(new JsonParser().parse("{\"pos\":null}").getAsJsonObject(), true);
        // The keyboard is shown first so that hiding it can be seen as the tap's only effect.
        search.requestFocus();
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(search, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        idle(100);
        // Down and up at the same x with no move count as a tap on row 1, Car 03.
        touch(list, 1, MotionEvent.ACTION_DOWN, 100);
        touch(list, 1, MotionEvent.ACTION_UP, 100);
        idle(500);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // No fragment was pushed, so the tap opened nothing for the positionless unit.
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void chooseMonitoredUnits() throws Exception {
        final MainActivity main = logIn();
        final ListView list = unitsList(main);
        // A single button toggles: on the units list it opens edit mode, in edit mode it accepts
        // the selection.
        final View eyeOrAccept = main.findViewById(R.id.button_near_search);
        Callable<Boolean> allUnits = new Callable<Boolean>() {
            public Boolean call() {
                // Edit mode shows the mode-switch header plus all five units, 6 adapter items in
                // all.
                return list.getHeaderViewsCount() == 1 && list.getAdapter().getCount() == 6;
            }
        };
        eyeOrAccept.performClick();
        until("the list of all units", allUnits);
        screenshot(main, "units-edit");
        assertEquals("[Bus 04, Car 03, Truck 01, Van 02, Tractor 05]", rows(list).toString());
        // Child 0 is the header; children 1–4, the monitored units, are checked, and child 5,
        // Tractor 05, is not.
        for (int i = 1; i <= 5; i++)
            assertEquals(i < 5, ((Checkable) list.getChildAt(i)).isChecked());

        // Accepting with no change sends nothing and shows the units again.
        eyeOrAccept.performClick();
        assertTrue(list.getAdapter() instanceof UnitsMenuAdapter);
        // The server keeps its original m_monu list unchanged.
        assertEquals("[201,202,203,204]", server.getCustomProperties(10).get("m_monu"));

        // The mode switch with no stored units for that mode (monu removed elsewhere).
        Session.getInstance().getCurrUser().updateCustomProperty("monu", "", new ResponseHandler() {
        });
        // Setting monu to "" leaves the client's user with no monu value at all, which this waits
        // for before editing again.
        until("monu removed", new Callable<Boolean>() {
            public Boolean call() {
                return Session.getInstance().getCurrUser().getCustomProperty("monu", null) == null;
            }
        });
        eyeOrAccept.performClick();
        until("the list of all units", allUnits);
        Switch mode = (Switch) list.findViewById(R.id.monitoringSwitch);
        // Switching the mode on and off again leaves units 1–4 checked, so a mode with no stored
        // list keeps the current selection.
        mode.performClick();
        idle(100);
        assertTrue(mode.isChecked());
        mode.performClick();
        idle(100);
        assertFalse(mode.isChecked());
        for (int i = 1; i <= 5; i++)
            assertEquals(i < 5, ((Checkable) list.getChildAt(i)).isChecked());

        // Position 5 includes the header, so this checks Tractor 05.
        list.performItemClick(list.getChildAt(5), 5, list.getAdapter().getItemId(5));
        eyeOrAccept.performClick();
        until("the units list again", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() instanceof UnitsMenuAdapter;
            }
        });
        // Tractor 05 now sorts among the monitored units.
        assertEquals("[Bus 04, Car 03, Tractor 05, Truck 01, Van 02]", rows(list).toString());
        // Element order on the server is not fixed, so brackets are stripped and the ids sorted:
        // "[201,202,203,204,205]" becomes the tokens 201…205 and prints as "[201, 202, 203, 204,
        // 205]". String order matches number order here because all ids have three digits.
        assertEquals("[201, 202, 203, 204, 205]", new TreeSet<>(Arrays.asList(
                server.getCustomProperties(10).get("m_monu").replaceAll("[\\[\\]]", "").split(","))).toString());

        // A mode switch whose stored units are the ones monitored already is saved all the same.
        Session.getInstance().getCurrUser().updateCustomProperty("monu", "[201,202,203,204,205]", new ResponseHandler() {
        });
        // Waits until the client's own copy of monu includes 205 before the mode is switched.
        until("monu stored", new Callable<Boolean>() {
            public Boolean call() {
                return Session.getInstance().getCurrUser().getCustomProperty("monu", "").contains("205");
            }
        });
        eyeOrAccept.performClick();
        until("the list of all units", allUnits);
        ((Switch) list.findViewById(R.id.monitoringSwitch)).performClick();
        eyeOrAccept.performClick();
        // After one mode switch and accept, m_mm on the server becomes "1", though the unit list
        // sent equals the one stored.
        until("the mode saved", new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(server.getCustomProperties(10).get("m_mm"));
            }
        });
    }

    @Test
    public void slidingMenuBadgeSettingsAndLogOut() throws Exception {
        final MainActivity main = logIn();
        // The push registration must reach the server first, so the log-out check at the end can
        // see it removed.
        until("this device's push entry on the server", new Callable<Boolean>() {
            public Boolean call() {
                return server.getMobileApps().size() == 1;
            }
        });
        ListView menu = (ListView) main.findViewById(R.id.sliding_menu);
        main.findViewById(R.id.main_content_container).findViewById(R.id.menu_toggle).performClick();
        idle(500);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            names.add((String) menu.getAdapter().getItem(i));
        assertEquals("[Units, Map, Notifications, Settings, Log out, Feedback]", names.toString());

        long userId = Session.getInstance().getCurrUser().getId();
        // Three notifications for the current server and user, all for unit 201, give the badge on
        // row 2 (Notifications) the count 3.
        for (int i = 0; i < 3; i++)
            NotificationsDbHelper.getInstance(main).insertNotification(PushUtils.getCurrentServerHashCode(), userId,
                    201L, "Speeding " + i, "{}", "{}", "Speeding", System.currentTimeMillis() / 1000);
        idle(100);
        TextView badge = (TextView) menu.getChildAt(2).findViewById(R.id.count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        screenshot(main, "sliding-menu");

        // The host's player knows the placeholder sounds.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
        // Row 3 is Settings; its sound picker is a support-library dialog fragment tagged
        // "sounds".
        menu.performItemClick(menu.getChildAt(3), 3, 3);
        idle(500);
        AppCompatDialogFragment sounds = (AppCompatDialogFragment) main.getSupportFragmentManager().findFragmentByTag("sounds");
        ListView soundsList = (ListView) sounds.getDialog().findViewById(R.id.soundsListView);
        // Picking row 1 stores sound index 1 in LocalSettings.
        soundsList.performItemClick(soundsList.getChildAt(1), 1, 1);
        idle(100);
        assertEquals(1, LocalSettings.getNotificationSound(main));
        sounds.getDialog().dismiss();
        idle(100);

        assertNotNull(WialonAccountGeneral.getAppActiveAccount(main, accountType()));
        // Row 4 is Log out, which asks for confirmation through a framework (not support) dialog
        // fragment.
        menu.performItemClick(menu.getChildAt(4), 4, 4);
        idle(500);
        DialogFragment confirm = (DialogFragment) main.getFragmentManager().findFragmentByTag("ui_utils_dialog");
        assertNotNull(confirm);
        confirm.getDialog().findViewById(R.id.ok).performClick();
        // Log-out completes asynchronously, so the test waits for the next activity start.
        until("the login screen", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Log-out removed the push entry, the stored account and the session.
        assertEquals(0, server.getMobileApps().size());
        assertNull(WialonAccountGeneral.getAppActiveAccount(main, accountType()));
        assertFalse("no session on the accounts screen", Session.getInstance().isInitialized());
    }
}

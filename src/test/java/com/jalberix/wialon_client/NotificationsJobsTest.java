/*
 * Drives the app's push path end to end under Robolectric. push() broadcasts a JSON message with
 * the receive action, then runs PushService at once on the intent the receiver started, so each
 * push is stored and posted before the next line runs. The tests read the stored rows through
 * NotificationsDbHelper, keyed by the hash of the test server's base URL and a user id. They also
 * check the system notification, the menu badge, the list with its unit and name tabs, and the map
 * and preview it opens. A third test follows the device's mobile-app entry on the server through
 * log-in and log-out.
 */
package com.jalberix.wialon_client;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.services.PushService;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.PushUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.NotificationPreviewFragment;
import com.jalberix.wialon_client.ui.fragments.NotificationsFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.wialon.core.Session;
import com.wialon.remote.handlers.ResponseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsJobsTest extends AppTestBase {
    /**
     * The user id that pushes for the logged-in account carry under ui. The posted notification is
     * found under this same number, and two pushes for this user give one notification whose
     * number is 2.
     */
    private static final long USER_ID = 10;
    /* Each message a second later than the one before, so the newest is first */
    private static int sent;

    /** The DB helper is an app-wide singleton, while each test has a fresh app and database: none is kept across tests. */
    @Before
    @After
    public void freshDatabase() throws Exception {
        // Reaches the private static mInstance by reflection. Closing it first releases the
        // database of the app that is going away, and setting it to null means the next
        // getInstance call cannot hand back that helper.
        Field instance = NotificationsDbHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is null when no code has asked for the helper yet, as in the first @Before, so
        // only an existing helper is closed.
        if (instance.get(null) != null) {
            ((NotificationsDbHelper) instance.get(null)).close();
        }
        instance.set(null, null);
    }

    /**
     * Two pushes for the logged-in user collapse into one notification with the newest text and a
     * count of 2. A push for another user is stored but not shown, and messages that lack the
     * server hash or a user id add nothing to what is counted or shown.
     */
    @Test
    public void pushIsStoredAndShownForTheLoggedInUserOnly() throws Exception {
        MainActivity main = logIn();
        // Sound choice 2 makes the notification's sound the URI of this package's raw resource
        // sound_2, which is checked below.
        LocalSettings.setNotificationSound(main, 2);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));

        // The second push is one second later than the first (see message()), so it is the newest,
        // and its text is the one shown.
        push(message("Truck 01 is speeding", "demo", USER_ID, 201, "Truck 01", "Speeding"));
        push(message("Van 02 left the zone", "demo", USER_ID, 202, "Van 02", "Zone"));
        Notification shown = notifications.getNotification((int) USER_ID);
        assertNotNull(shown);
        assertEquals(2, shown.number);
        assertEquals("Van 02 left the zone", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(2, unread(USER_ID));
        assertEquals("android.resource://" + app().getPackageName() + "/" + R.raw.sound_2, String.valueOf(shown.sound));
        // Starts MainActivity from the intent held by the notification's PendingIntent, as a tap
        // on the notification would.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        idle();
        assertTrue("a tap shows the notifications", content(opened) instanceof NotificationsFragment);

        // User 11 under another user name: the row is stored and counts as unread for that id, but
        // nothing is posted for it, and the manager still holds only the one notification.
        push(message("For another user", "other", 11, 201, "Truck 01", "Speeding"));
        assertEquals(1, unread(11));
        assertNull(notifications.getNotification(11));
        assertEquals(1, notifications.size());

        // This message has no text and uh 0 in place of the server hash, so the count under the
        // server's hash and USER_ID stays at the two earlier rows.
        push("{\"cp\":{\"un\":\"demo\",\"ui\":10,\"uh\":0},\"p\":{\"uid\":201}}");
        assertEquals(2, NotificationsDbHelper.getInstance(app()).getNotificationsCount(server.getBaseUrl().hashCode(), USER_ID));
        // Without ui the message gets no notification of its own, and the manager's size stays 1.
        push("{\"t\":\"No user id\",\"cp\":{\"un\":\"demo\",\"uh\":0}}");
        assertEquals(1, notifications.size());
    }

    /**
     * Three pushes, two for unit 201 and one for 202, are listed by unit and by notification name.
     * A swipe deletes a row, a tap on the unit name inside a row's text opens the map, and the
     * unit's own list opens a preview.
     */
    @Test
    public void notificationsListByUnitsAndNamesOpensTheMap() throws Exception {
        final MainActivity main = logIn();
        push(message("Truck 01 is speeding", "demo", USER_ID, 201, "Truck 01", "Speeding"));
        push(message("Van 02 left the zone", "demo", USER_ID, 202, "Van 02", "Zone"));
        push(message("Truck 01 left the zone", "demo", USER_ID, 201, "Truck 01", "Zone"));
        // Menu item 2 is the notifications entry, and its badge shows the three unread rows.
        ListView menu = (ListView) main.findViewById(R.id.sliding_menu);
        assertEquals("3", badge(menu));

        // Opening the list marks every row read, so the badge is hidden afterwards.
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        idle();
        final ListView list = (ListView) main.findViewById(R.id.notifications_list);
        // The list loads after the click, so the test waits both for three adapter rows and for
        // the list to be visible.
        waitFor("the notifications", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 3 && list.getVisibility() == View.VISIBLE;
            }
        });
        screenshot(main, "notifications");
        assertEquals("[All units, Truck 01, Van 02]", tabs(main).toString());
        assertNull("opening marked them read", badge(menu));
        // Only Van 02's single push stays under its tab.
        tab(main, "Van 02").performClick();
        waitForRows(list, 1);

        // Switches the tabs to notification names, which gives the Speeding and Zone tabs.
        main.findViewById(R.id.byNotifications).performClick();
        waitForRows(list, 3);
        assertEquals("[All notifications, Speeding, Zone]", tabs(main).toString());
        tab(main, "Zone").performClick();
        waitForRows(list, 2);
        // Zone holds Van 02's and Truck 01's zone pushes, newest first. Truck 01's was sent last,
        // so row 1 is Van 02's. The swipe deletes that row from the database too, leaving 2 of the
        // 3 rows.
        swipeLeft(list, list.getChildAt(1));
        waitForRows(list, 1);
        assertEquals(2, NotificationsDbHelper.getInstance(app()).getNotificationsCount(server.getBaseUrl().hashCode(), USER_ID));

        // Row 0 is the remaining zone push. Tapping the unit name inside its text puts the
        // fragment tagged map in front, hides the content fragment, and titles the map with that
        // unit.
        TextView text = (TextView) list.getChildAt(0).findViewById(R.id.text);
        assertEquals("Truck 01 left the zone", text.getText().toString());
        tap(text, "Truck 01");
        idle();
        BaseHeaderFragment map = (BaseHeaderFragment) main.getFragmentManager().findFragmentByTag("map");
        assertTrue(content(main).isHidden());
        assertEquals("Truck 01", text(map.getView(), R.id.title));

        // The panel's notifications button lists Truck 01's two pushes alone, with the Truck 01
        // tab chosen.
        main.getSecondaryMenuFragment().getView().findViewById(R.id.notifications).performClick();
        idle();
        ListView unitList = (ListView) content(main).getView().findViewById(R.id.notifications_list);
        waitForRows(unitList, 2);
        assertTrue("the unit's tab is chosen", tab(main, "Truck 01").isActivated());
        // Opening the newest row shows its preview, with the name before the text. The map's event
        // marker moves to the push's coordinates: for unit 201, message() sets y to 60.201 and x
        // to 24.201.
        unitList.performItemClick(unitList.getChildAt(0), 0, unitList.getAdapter().getItemId(0));
        idle(500);
        screenshot(main, "notification-preview");
        assertTrue(content(main) instanceof NotificationPreviewFragment);
        assertEquals("Zone Truck 01 left the zone", text(content(main).getView(), R.id.text));
        assertEquals(new LatLng(60.201, 24.201), ((Marker) readField(map, "mEventMarker")).getPosition());
    }

    /**
     * Log-in registers one mobile-app entry on the test server with this device's registration id,
     * the package as app id, the user name and the server hash. Log-out, confirmed in its dialog,
     * deletes that entry, keeps the one another client made, and starts LoginActivity.
     */
    @Test
    public void logInRegistersThisDeviceForPushAndLogOutRemovesIt() throws Exception {
        final MainActivity main = logIn();
        waitFor("the mobile app on the server", new Callable<Boolean>() {
            public Boolean call() {
                return server.getMobileApps().size() == 1;
            }
        });
        JsonObject app = server.getMobileApps().entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals(PushUtils.getRegistrationId(main), app.get("uid").getAsString());
        assertEquals(main.getPackageName(), app.getAsJsonObject("as").get("appid").getAsString());
        assertEquals("demo", app.getAsJsonObject("cp").get("un").getAsString());
        // This is the same hash that message() puts under uh.
        assertEquals(server.getBaseUrl().hashCode(), app.getAsJsonObject("cp").get("uh").getAsInt());
        // A second entry is created through the SDK, and its answer is ignored by the empty
        // handler. It stands for another client whose entry must survive log-out.
        Session.getInstance().getCurrUser().getMobileAppsPlugin().createProperty("{\"n\":\"Another client\"}", new ResponseHandler() {
        });
        waitFor("another client's entry", new Callable<Boolean>() {
            public Boolean call() {
                return server.getMobileApps().size() == 2;
            }
        });

        ListView menu = (ListView) main.findViewById(R.id.sliding_menu);
        // Menu item 4 asks to log out, and the OK button of the dialog tagged ui_utils_dialog
        // confirms it.
        menu.performItemClick(menu.getChildAt(4), 4, 4);
        idle();
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("ui_utils_dialog");
        dialog.getDialog().findViewById(R.id.ok).performClick();
        // Waits for MainActivity to finish before the server's entries and the next started
        // activity are read.
        waitFor("the login screen", new Callable<Boolean>() {
            public Boolean call() {
                return main.isFinishing();
            }
        });
        assertEquals(1, server.getMobileApps().size());
        assertEquals("Another client", server.getMobileApps().entrySet().iterator().next().getValue().getAsJsonObject().get("n").getAsString());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The fragment in the main content container. The tests check its type and hidden state to
     * tell which screen is in front.
     */
    private static Fragment content(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.main_content_container);
    }

    /**
     * Waits until the adapter count and the number of laid-out children both equal rows, so the
     * row views the test touches next exist, not only the data behind them.
     */
    private static void waitForRows(final ListView list, final int rows) throws Exception {
        waitFor(rows + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == rows && list.getChildCount() == rows;
            }
        });
    }

    /**
     * The first child of units_list is the strip that holds the tabs. Non-text children are
     * skipped, and a missing name fails the test with that name.
     */
    private static View tab(MainActivity main, String name) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.units_list)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            if (tab instanceof TextView && ((TextView) tab).getText().toString().equals(name)) {
                return tab;
            }
        }
        throw new AssertionError("no tab " + name);
    }

    /** A tap on the middle of the first place the word shows in the text. */
    private static void tap(TextView text, String word) {
        // Offset of the word's middle character: for Truck 01 at the start of Truck 01 left the
        // zone, 0 plus 8 / 2 gives offset 4.
        int offset = text.getText().toString().indexOf(word) + word.length() / 2;
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout positions are relative to the text area, so the view's total padding is added to
        // place the touch on that glyph in view coordinates. y is the middle of the glyph's line.
        float x = layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, are sent straight to the TextView, so the
        // view sees a short tap on that character.
        text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Returns the count text of menu item 2 when it is visible and null when it is hidden. That is
     * how the test tells that opening the list marked every row read.
     */
    private static String badge(ListView menu) {
        TextView count = (TextView) menu.getChildAt(2).findViewById(R.id.count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
    }

    /**
     * The tab names in strip order, found by the same walk that tab() makes.
     */
    private static List<String> tabs(MainActivity main) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.units_list)).getChildAt(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (strip.getChildAt(i) instanceof TextView) {
                names.add(((TextView) strip.getChildAt(i)).getText().toString());
            }
        }
        return names;
    }

    /**
     * Unread rows for one user under the test server's hash, the key the pushes are stored with.
     */
    private static int unread(long userId) {
        return NotificationsDbHelper.getInstance(app()).getUnreadNotificationsCount(server.getBaseUrl().hashCode(), userId);
    }

    /**
     * Builds the push JSON by concatenation. The text goes under t; the user name, id and server
     * hash go under cp; the unit id, unit name, notification name, time and coordinates go under
     * p. Values go in as they are, so the tests pass texts without quotes. The time is now in
     * seconds plus sent, which grows by one per call. Coordinates come from the unit id: 201 gives
     * x 24.201 and y 60.201.
     */
    private static String message(String text, String user, long userId, long unitId, String unitName, String name) {
        return "{\"t\":\"" + text + "\",\"cp\":{\"un\":\"" + user + "\",\"ui\":" + userId + ",\"uh\":" + server.getBaseUrl().hashCode()
                + "},\"p\":{\"uid\":" + unitId + ",\"unm\":\"" + unitName + "\",\"nf\":\"" + name + "\",\"tm\":" + (System.currentTimeMillis() / 1000 + sent++) + ",\"x\":" + (24 + unitId / 1000.0) + ",\"y\":" + (60 + unitId / 1000.0) + "}}";
    }

    /** What the host does with a GCM message: the broadcast to the manifest's receiver, then the service it starts. */
    private static void push(String msg) {
        // The action and the package category are what the manifest's receiver takes, and the
        // message goes in the msg extra.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app().getPackageName()).putExtra("msg", msg));
        // Lets the broadcast reach the receiver before the started service is read back.
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertNotNull("PushReceiver started PushService", started);
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the test builds PushService on that intent
        // and calls handleIntent itself, which finishes the push synchronously.
        Robolectric.buildIntentService(PushService.class, started).create().handleIntent();
    }
}

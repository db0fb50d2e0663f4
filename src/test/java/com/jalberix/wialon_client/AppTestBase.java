/*
 * Base class for app tests under Robolectric: each test class starts a local server on a free
 * port, and tests add accounts pointing at it to the AccountManager, log in through LoginActivity
 * and get MainActivity back. Because the SDK answers on its own threads, waitFor and idle drive
 * the main looper until the expected state appears. The remaining helpers fake touches, save
 * screenshots, search view trees and read private fields. After each test the session is cleared,
 * and after the class the server is stopped.
 */
package com.jalberix.wialon_client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.MainActivity;
import com.wialon.core.Session;
import android.os.Looper;

import com.jalberix.internal.oauth_android.WialonAccountGeneral;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import stub.wialonserver.WialonStandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The app under Robolectric against the stand-in server, which each test class starts on a free port. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    /**
     * One server for every test in the class, set up before any of them runs.
     */
    protected static WialonStandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server pick a free port; its base URL, from getBaseUrl, goes into the
        // accounts.
        server = new WialonStandInServer(0);
        server.start();
    }

    /** No session, and so no event polling, carries over into the next test. */
    @After
    public void endSession() {
        Session.getInstance().initSession(null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static String accountType() {
        // Read from the app's own resources rather than written out here.
        return app().getString(R.string.wialon_account_type);
    }

    /** An account as the authenticator adds it: "user\host", the server URL and a token. */
    protected static Account addAccount(String token) {
        // The host part of the account name defaults to the loopback address.
        return addAccount("127.0.0.1", server.getBaseUrl(), token);
    }

    protected static Account addAccount(String host, String baseUrl, String token) {
        AccountManager accountManager = AccountManager.get(app());
        // The escaped backslash yields one backslash between user name and host.
        Account account = new Account(server.getUserName() + "\\" + host, accountType());
        // Added with no password or extras; the server URL and the full-access token are set
        // afterwards.
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setUserData(account, WialonAccountGeneral.KEY_SERVER_URL_EXTRA, baseUrl);
        accountManager.setAuthToken(account, WialonAccountGeneral.TOKEN_TYPE_FULL_ACCESS, token);
        return account;
    }

    /** Logs in as a user does (a new account, tapped in LoginActivity's list) and opens the main screen it starts. */
    protected static MainActivity logIn() throws Exception {
        return logInKeepingController().get();
    }

    /** As logIn, keeping the controller: a test that stops and restarts the main screen drives it through that. */
    protected static ActivityController<MainActivity> logInKeepingController() throws Exception {
        // Each login adds an account with a fresh token from the server.
        addAccount(server.createToken());
        // setup() takes the activity through create, start and resume.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ListView accounts = (ListView) login.findViewById(R.id.accounts_list);
        // Needs the list laid out with the new account as its first row; a null child here means
        // the list was still empty.
        accounts.performItemClick(accounts.getChildAt(0), 0, 0);
        // Login goes through the SDK on other threads, so this waits until the activity records a
        // started intent; peeking leaves the intent in place.
        waitFor("the main screen", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        // Takes that recorded intent, so MainActivity starts with whatever extras LoginActivity
        // put in it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // Runs main-thread work that MainActivity posted while starting.
        idle();
        return controller;
    }

    /** What the activity shows, as target/screens/NAME.png (Robolectric's native graphics draw real pixels). */
    protected static void screenshot(Activity activity, String name) throws Exception {
        screenshot(activity.getWindow().getDecorView(), name);
    }

    /** What the view shows (a dialog's window, say), as target/screens/NAME.png. */
    protected static void screenshot(View view, String name) throws Exception {
        // The view must have been laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Relative to the working directory; an existing folder is fine.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the main looper until the condition holds; the SDK answers on its own threads. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A 15 second wall-clock limit, polled every 20 ms; each pass runs the main looper so
        // callbacks the SDK threads posted there get to run.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        // fail throws an AssertionError naming what never happened.
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper's tasks that are due now. */
    protected static void idle() {
        // Runs only tasks due at the current looper time, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper with its clock moved on by that many milliseconds. */
    protected static void idle(long millis) {
        // Moves the looper clock forward, so delayed posts within the window also run, e.g.
        // idle(1000) runs a post delayed by 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger's tap at 10, 10 in the view, then a second of the main looper. */
    protected static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t and the up comes 50 ms later; the coordinates are
        // relative to the view, and the events go straight to it rather than through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(1000);
    }

    /** A finger drags the list's row from the right edge all the way to the left, then a second of the main looper. */
    protected static void swipeLeft(ListView list, View row) {
        // The row's vertical middle in the list's coordinates, since getTop is relative to the
        // list.
        float y = row.getTop() + row.getHeight() / 2f;
        float from = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from - i * list.getWidth() / 12f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 5, y, 0));
        idle(1000);
    }

    /** The first view of the type in the view's hierarchy, the view itself first, depth first; null if none. */
    protected static <T extends View> T find(View view, Class<T> type) {
        // Pre-order search: a group itself is checked before its children, and the first match
        // wins.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The text of the TextView with that id in the parent. */
    protected static String text(View parent, int id) {
        // Throws if there is no view with that id or it is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The value of the owner's field of that name, declared in its own class (the classes under test keep them private). */
    @SuppressWarnings("unchecked")
    protected static <T> T readField(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked: a wrong T fails with ClassCastException where the caller uses the
        // value.
        return (T) field.get(owner);
    }
}

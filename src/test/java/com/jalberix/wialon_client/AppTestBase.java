package com.jalberix.wialon_client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stub.wialonserver.WialonStandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The app under Robolectric against the stand-in server, which each test class starts on a free port. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected static WialonStandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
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
        return app().getString(R.string.wialon_account_type);
    }

    /** An account as the authenticator adds it: "user\host", the server URL and a token. */
    protected static Account addAccount(String token) {
        AccountManager accountManager = AccountManager.get(app());
        Account account = new Account(server.getUserName() + "\\127.0.0.1", accountType());
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setUserData(account, WialonAccountGeneral.KEY_SERVER_URL_EXTRA, server.getBaseUrl());
        accountManager.setAuthToken(account, WialonAccountGeneral.TOKEN_TYPE_FULL_ACCESS, token);
        return account;
    }

    /** Logs in as a user does (a new account, tapped in LoginActivity's list) and opens the main screen it starts. */
    protected static MainActivity logIn() throws Exception {
        addAccount(server.createToken());
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ListView accounts = (ListView) login.findViewById(R.id.accounts_list);
        accounts.performItemClick(accounts.getChildAt(0), 0, 0);
        waitFor("the main screen", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** What the activity shows, as target/screens/NAME.png (Robolectric's native graphics draw real pixels). */
    protected static void screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the main looper until the condition holds; the SDK answers on its own threads. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}

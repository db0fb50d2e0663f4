/*
 * Robolectric tests of account handling: adding an account through AuthenticatorActivity's
 * server-address field and sign-in page, logging in by tapping an account row in LoginActivity,
 * and deleting an account by swipe and confirm dialog, which revokes its token on the account's
 * own server. The server fixture from AppTestBase serves the sign-in page, issues tokens through
 * createToken and records revoked ones. A second WialonStandInServer is started where an account
 * must live on another server. A WebView does not run pages under Robolectric, so postSignIn and
 * read post the sign-in form over HTTP, and the redirect is handed to the web view's client by
 * hand. Tests that wait on background work poll with waitFor, idling the main looper inside the
 * condition where the result depends on it.
 */
package com.jalberix.wialon_client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.jalberix.internal.oauth_android.AuthenticatorActivity;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.MainActivity;
import com.wialon.core.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stub.wialonserver.WialonStandInServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginJobsTest extends AppTestBase {

    @Test
    public void startWithNoAccountOpensTheAddAccountScreen() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A non-null analytics object shows the application's onCreate finished before the login
        // screen ran.
        assertNotNull("WialonApp.onCreate ran to its end", WialonApp.getAnalytics(activity));
        // With no account stored, the login screen starts the add-account screen; the shadow
        // records that intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), next.getComponent().getClassName());
        screenshot(activity, "login");
        // The recorded intent is used to build the add-account screen so it can be captured as
        // well.
        screenshot(Robolectric.buildActivity(AuthenticatorActivity.class, next).setup().get(), "add-account");
    }

    @Test
    public void addAccountThroughTheSignInPage() throws Exception {
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        EditText serverUrl = (EditText) activity.findViewById(com.jalberix.internal.oauth_android.R.id.server_url);
        TextInputLayout container = (TextInputLayout) activity.findViewById(com.jalberix.internal.oauth_android.R.id.server_url_container);
        WebView webView = find(activity.getWindow().getDecorView(), WebView.class);

        // An ftp URL with a space is rejected: the error goes on the field's TextInputLayout and
        // the web view loads nothing.
        serverUrl.setText("ftp://bad address");
        serverUrl.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(activity.getString(R.string.invalid_server_address), String.valueOf(container.getError()));
        assertNull(shadowOf(webView).getLastLoadedUrl());

        serverUrl.setText(server.getBaseUrl());
        serverUrl.onEditorAction(EditorInfo.IME_ACTION_GO);
        // A valid base URL makes the web view load the server's login.html, with the sign-in
        // parameters in its query.
        String signInPage = shadowOf(webView).getLastLoadedUrl();
        assertTrue(signInPage, signInPage.startsWith(server.getBaseUrl() + "/login.html?"));

        // The web view's part: the form posted with a wrong, then the right password.
        HttpURLConnection wrong = postSignIn(signInPage, "wrong");
        // A wrong password gives 200 with the form again, recognised by its password input.
        assertEquals(200, wrong.getResponseCode());
        assertTrue(read(wrong).contains("name=\"password\""));
        // The right password answers with a 302 whose Location carries the sign-in result.
        HttpURLConnection right = postSignIn(signInPage, "demo123");
        assertEquals(302, right.getResponseCode());
        String redirect = right.getHeaderField("Location");
        // Handing the redirect to the web view's client stands in for the web view following it;
        // the client claims the URL and finishes the activity.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        assertTrue(activity.isFinishing());

        Account[] accounts = AccountManager.get(app()).getAccountsByType(accountType());
        assertEquals(1, accounts.length);
        assertEquals("demo\\127.0.0.1", accounts[0].name);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ListView list = (ListView) login.findViewById(R.id.accounts_list);
        View row = list.getAdapter().getView(0, null, list);
        // The login list shows only the user part of the account name.
        assertEquals("demo", text(row, R.id.name));
    }

    @Test
    public void tappingAnAccountLogsInAndOpensTheMainScreen() throws Exception {
        // An account with a valid token, so tapping it can log in.
        addAccount(server.createToken());
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.accounts_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The log-in runs in the background, so the test polls until an activity start is
        // recorded. peek leaves it in place for the next line's getNextStartedActivity.
        waitFor("MainActivity", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("demo", Session.getInstance().getCurrUser().getName());
        // The session now holds the fixture's user and its four units.
        assertEquals(4, Session.getInstance().getItems(com.wialon.item.Unit.class).size());
    }

    @Test
    public void aRefusedTokenClearsTheRowProgress() throws Exception {
        // A token the server refuses, so the log-in fails.
        addAccount("refused-token");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.accounts_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The list is disabled at once while the log-in runs, and is enabled again when it ends.
        assertFalse(list.isEnabled());
        waitFor("the progress to clear", new Callable<Boolean>() {
            public Boolean call() {
                return list.isEnabled();
            }
        });
        // Once the failure is handled, the row's progress is hidden and no screen has been
        // started.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.progress).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void swipeAndConfirmDeletesTheAccountAndRevokesItsToken() throws Exception {
        final String token = server.createToken();
        addAccount(token);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.accounts_list);
        // Swiping the row opens the confirm dialog under the ui_utils_dialog tag.
        swipeLeft(list, list.getChildAt(0));
        View dialog = activity.getFragmentManager().findFragmentByTag("ui_utils_dialog").getView();
        dialog.findViewById(R.id.ok).performClick();
        waitFor("the token revoked and the account gone", new Callable<Boolean>() {
            public Boolean call() {
                // Idling inside the condition runs the delete's main-looper steps between polls;
                // both the revoke and the account removal must have happened.
                idle(500);
                return server.getRevokedTokens().contains(token)
                        && AccountManager.get(app()).getAccountsByType(accountType()).length == 0;
            }
        });
        // The row is gone from the list's adapter too.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void afterARefusedLogInADeleteRevokesTheTokenOnTheAccountsOwnServer() throws Exception {
        // A second server, built with 0 and reached through getListeningPort, holds the account
        // whose token must be revoked.
        final WialonStandInServer second = new WialonStandInServer(0);
        second.start();
        try {
            addAccount("refused-token");
            final String token = second.createToken();
            addAccount("localhost", "http://localhost:" + second.getListeningPort(), token);
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            final ListView list = (ListView) activity.findViewById(R.id.accounts_list);
            int refused = ((Account) list.getAdapter().getItem(0)).name.endsWith("127.0.0.1") ? 0 : 1;
            // The refused log-in comes first, so any server state it leaves must not send the next
            // revoke to the wrong server.
            list.performItemClick(list.getChildAt(refused), refused, 0);
            waitFor("the refused log in", new Callable<Boolean>() {
                public Boolean call() {
                    return list.isEnabled();
                }
            });
            // 1 - refused picks the other row, the account on the second server.
            swipeLeft(list, list.getChildAt(1 - refused));
            activity.getFragmentManager().findFragmentByTag("ui_utils_dialog").getView().findViewById(R.id.ok).performClick();
            // The token must turn up as revoked on the second server, the one stored with its
            // account.
            waitFor("the token revoked on its own server", new Callable<Boolean>() {
                public Boolean call() {
                    idle(500);
                    return second.getRevokedTokens().contains(token);
                }
            });
        } finally {
            // Stopped in finally so a failed test does not leave the second server running.
            second.stop();
        }
    }

    @Test
    public void withoutNetworkTheDeleteShowsAnErrorAndKeepsTheRow() {
        addAccount(server.createToken());
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.accounts_list);
        swipeLeft(list, list.getChildAt(0));
        View dialog = activity.getFragmentManager().findFragmentByTag("ui_utils_dialog").getView();
        // The dialog shows the no-connection message instead of a confirmation, so no OK is
        // tapped.
        assertEquals(activity.getString(R.string.no_connection), text(dialog, R.id.message));
        // After a second of idle, nothing was deleted: the row and the stored account both remain.
        idle(1000);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, AccountManager.get(app()).getAccountsByType(accountType()).length);
    }

    @Test
    public void anAccountWhoseTokenCannotBeHadIsKeptWithAMessage() throws Exception {
        // An account stored with no token, next to one with a valid token on the same server.
        addAccount(null);
        addAccount("localhost", server.getBaseUrl(), server.createToken());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.accounts_list);
        swipeLeft(list, list.getChildAt(((Account) list.getAdapter().getItem(0)).name.endsWith("127.0.0.1") ? 0 : 1));
        activity.getFragmentManager().findFragmentByTag("ui_utils_dialog").getView().findViewById(R.id.ok).performClick();
        // Polls until the adapter holds both rows again, idling so the failed delete's handling
        // runs.
        waitFor("the row back", new Callable<Boolean>() {
            public Boolean call() {
                idle(200);
                return list.getAdapter().getCount() == 2;
            }
        });
        // The toast names the account that could not be deleted, and both accounts stay stored.
        assertEquals(activity.getString(R.string.error_delete_account, "demo\\127.0.0.1"), ShadowToast.getTextOfLatestToast());
        assertEquals(2, AccountManager.get(app()).getAccountsByType(accountType()).length);
    }

    private static HttpURLConnection postSignIn(String page, String password) throws Exception {
        // The sign-in page's URL without its query is the form's target.
        HttpURLConnection connection = (HttpURLConnection) new URL(page.substring(0, page.indexOf('?'))).openConnection();
        // Redirects are not followed, so a successful sign-in shows as a 302 with its Location
        // header.
        connection.setInstanceFollowRedirects(false);
        // Enabling output turns the connection's request into a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The body is the page's query string plus the user and password fields, encoded as
            // UTF-8.
            out.write((page.substring(page.indexOf('?') + 1) + "&user=demo&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            // Reads the whole response body; called only after a 200, since getInputStream throws
            // on error codes.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

/*
 * Runs the browser sign-in that Authenticator starts. The user enters a server address, the
 * activity loads the server's login page in a WebView, and SignInClient watches each navigation
 * for REDIRECT_URI, whose query carries the token and the user name. onRedirect then stores the
 * account and token in AccountManager and fills mResult. finish is the single place where the
 * AccountAuthenticatorResponse gets its answer, either a result or a cancel. The WebView's
 * visibility doubles as screen state: GONE means the address form shows, INVISIBLE means a page
 * loads behind the progress view, and VISIBLE means a page is shown.
 */
package com.jalberix.internal.oauth_android;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Signs in on a server: the user types the server address, the server's sign-in page opens in a
 * WebView, and its redirect to REDIRECT_URI carries access_token and user_name. The account
 * "user_name\host" is then added (or refreshed) with the server URL and the token, and the result
 * goes back to AccountManager.
 */
public class AuthenticatorActivity extends AppCompatActivity {
    /**
     * Navigations that start with this prefix are caught by SignInClient instead of being shown.
     * The same value is sent to the server as redirect_uri, so the two must match.
     */
    static final String REDIRECT_URI = "http://localhost/wialon_oauth_redirect";

    /**
     * Present only when AccountManager started the activity; cleared in finish so the request is
     * answered once.
     */
    private AccountAuthenticatorResponse mResponse;
    /**
     * Set only after a good redirect. When it is still null at finish, the request is reported as
     * canceled.
     */
    private Bundle mResult;
    private TextInputLayout mServerUrlContainer;
    private EditText mServerUrl;
    private View mProgress;
    private WebView mWebView;
    /**
     * The normalized address (with a scheme and no trailing slash) of the server being signed
     * into. It is reused to reload the login page, and it gives the account's host and stored URL.
     */
    private String mServer;
    /**
     * Guards onRedirect, because both shouldOverrideUrlLoading and onPageStarted can call it for
     * the same redirect.
     */
    private boolean mRedirectHandled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        // Tells the waiting caller the request is still in progress while the user works in this
        // screen.
        if (mResponse != null)
            mResponse.onRequestContinued();

        setContentView(R.layout.activity_authenticator);
        mServerUrlContainer = (TextInputLayout) findViewById(R.id.server_url_container);
        mServerUrl = (EditText) findViewById(R.id.server_url);
        mProgress = findViewById(R.id.progress);
        mProgress.setVisibility(View.GONE);
        // Set when an existing account is signed in again, since Authenticator passes its stored
        // URL.
        String knownServer = getIntent().getStringExtra(WialonAccountGeneral.KEY_SERVER_URL_EXTRA);
        if (knownServer != null)
            mServerUrl.setText(knownServer);
        // Any editor action, such as the keyboard's done key, submits the address the same way the
        // menu item does.
        mServerUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                openSignInPage();
                return true;
            }
        });

        // Built in code and layered over the layout with addContentView, so it covers the address
        // form whenever it is not GONE. It starts GONE so the form shows, and JavaScript is on for
        // the login page.
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setVisibility(View.GONE);
        mWebView.setWebViewClient(new SignInClient());
        addContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.continue_).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu holds only the continue item, so any selection submits the address.
        openSignInPage();
        return true;
    }

    /** Checks the typed address (http or https, with a host) and opens its sign-in page. */
    private void openSignInPage() {
        String server = mServerUrl.getText().toString().trim().replaceAll("/+$", "");
        if (!server.contains("://"))
            server = "https://" + server;
        Uri uri = Uri.parse(server);
        if (!("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) || uri.getHost() == null
                || uri.getHost().isEmpty() || server.contains(" ")) {
            mServerUrlContainer.setError(getString(R.string.invalid_server_address));
            return;
        }
        mServerUrlContainer.setError(null);
        mServer = server;
        loadSignInPage();
    }

    private void loadSignInPage() {
        // Reset so the redirect of this new page load is handled, including after a failed sign-in
        // that reloads the page.
        mRedirectHandled = false;
        // INVISIBLE rather than VISIBLE, because onPageFinished shows the page. Leaving GONE also
        // makes onBackPressed navigate the WebView instead of closing the activity.
        mWebView.setVisibility(View.INVISIBLE);
        // The login URL is the server address plus /login.html. client_id is the app's name and
        // redirect_uri is the constant watched above; the remaining parameters are fixed values.
        mWebView.loadUrl(Uri.parse(mServer + "/login.html").buildUpon()
                .appendQueryParameter("client_id", getString(R.string.app_name))
                .appendQueryParameter("access_type", "-1")
                .appendQueryParameter("activation_time", "0")
                .appendQueryParameter("duration", "0")
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .build().toString());
    }

    /** The redirect carries the token: add the account, or sign in again when it has none. */
    private void onRedirect(String url) {
        if (mRedirectHandled)
            return;
        mRedirectHandled = true;
        // The redirect target is only a carrier for the query, so loading it stops here.
        mWebView.stopLoading();
        Uri uri = Uri.parse(url);
        String token = uri.getQueryParameter("access_token");
        String userName = uri.getQueryParameter("user_name");
        // A redirect that lacks either value counts as failed credentials: a message is shown,
        // then a fresh login page loads.
        if (token == null || token.isEmpty() || userName == null || userName.isEmpty()) {
            Toast.makeText(this, R.string.invalid_user_name_or_password, Toast.LENGTH_LONG).show();
            loadSignInPage();
            return;
        }
        AccountManager accountManager = AccountManager.get(this);
        Account account = new Account(userName + "\\" + Uri.parse(mServer).getHost(), getString(R.string.wialon_account_type));
        Bundle userData = new Bundle();
        userData.putString(WialonAccountGeneral.KEY_SERVER_URL_EXTRA, mServer);
        // A false result is taken as an existing account, so only its server URL is updated. In
        // both cases the new token then replaces the stored one, where Authenticator.getAuthToken
        // will find it.
        if (!accountManager.addAccountExplicitly(account, null, userData))
            accountManager.setUserData(account, WialonAccountGeneral.KEY_SERVER_URL_EXTRA, mServer);
        accountManager.setAuthToken(account, WialonAccountGeneral.TOKEN_TYPE_FULL_ACCESS, token);

        // Uses the same keys Authenticator's own replies use, so callers get the name, type and
        // token whichever path ran.
        mResult = new Bundle();
        mResult.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        mResult.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        mResult.putString(AccountManager.KEY_AUTHTOKEN, token);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history. At the first page it returns to the address form, and
        // only from the form does it close the activity, which finish reports as canceled.
        if (mWebView.getVisibility() != View.GONE) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                mWebView.stopLoading();
                mWebView.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Every way out (success, back, or a finish from elsewhere) passes here, so the waiting
        // AccountManager request gets exactly one answer.
        if (mResponse != null) {
            if (mResult != null)
                mResponse.onResult(mResult);
            else
                mResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            mResponse = null;
        }
        super.finish();
    }

    private class SignInClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading the redirect target.
            if (url.startsWith(REDIRECT_URI)) {
                onRedirect(url);
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A second path to the redirect; mRedirectHandled makes the later of the two calls a
            // no-op.
            if (url.startsWith(REDIRECT_URI)) {
                onRedirect(url);
                return;
            }
            mProgress.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A page that finishes after the user went back to the form (GONE) must not reappear
            // over it.
            if (url.startsWith(REDIRECT_URI) || mWebView.getVisibility() == View.GONE)
                return;
            mProgress.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
            // Errors while loading the redirect target itself are ignored.
            if (failingUrl.startsWith(REDIRECT_URI))
                return;
            mProgress.setVisibility(View.GONE);
            new AlertDialog.Builder(AuthenticatorActivity.this)
                    .setMessage(R.string.error_open_page)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads the address that failed; Cancel returns to the address
                            // form.
                            mWebView.loadUrl(failingUrl);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mWebView.setVisibility(View.GONE);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The load waits on the handler until the user chooses. Continue calls proceed; Cancel
            // calls cancel and returns to the form. The dialog can't be dismissed any other way,
            // so the handler always gets one of the two calls.
            new AlertDialog.Builder(AuthenticatorActivity.this)
                    .setMessage(R.string.notification_error_ssl_cert_invalid)
                    .setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                            mProgress.setVisibility(View.GONE);
                            mWebView.setVisibility(View.GONE);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }
}

/*
 * Entry screen that logs in with a stored account. onCreate adds LoginFragment only on a fresh
 * start, passing the active account's index so the fragment can show progress, then either shows
 * the intro or calls start. start logs in with the app's active account, or opens account creation
 * when no account exists. login runs on a worker thread and chains the token fetch, session setup,
 * token login, user settings and unit subscription. The caller's handler hears the first failure,
 * or hears success on the UI thread just before MainActivity opens.
 */
package com.jalberix.wialon_client.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.intro.IntroView;
import com.jalberix.wialon_client.BuildConfig;
import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.LoginFragment;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.jalberix.wialon_client.utils.MonitoringUnitsUtils;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.maps.MapUtils;
import com.wialon.core.Session;
import com.wialon.extra.UpdateSpec;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Launcher: the account list (LoginFragment). Logs in with the app's active account at start, or
 * opens the add-account screen when there is no account at all.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Read from resources in onCreate before any use; every account query is limited to this type.
     */
    private String mAccountType;

    private View.OnClickListener mAddAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addAccount();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mAccountType = getString(R.string.wialon_account_type);
        // After recreation, the FragmentManager restores the fragment and no second login starts.
        if (savedInstanceState != null)
            return;

        Account[] accounts = AccountManager.get(this).getAccountsByType(mAccountType);
        Account active = WialonAccountGeneral.getAppActiveAccount(this, mAccountType);
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        // The index of the active account in the list the fragment shows, or -1 when there is
        // none. indexOf also gives -1 when the active account isn't in that list.
        args.putInt("force_account_progress", active != null ? Arrays.asList(accounts).indexOf(active) : -1);
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().add(R.id.login_container, fragment).commit();

        // When the intro is shown, start is delayed until Skip or Done.
        if (BuildConfig.TUTORIAL_ENABLED && LocalSettings.isShowIntro(this))
            showIntro();
        else
            start();
    }

    /** The intro pages over the screen; Skip or Done hides them for good and goes on. */
    void showIntro() {
        final IntroView intro = new IntroView(this);
        intro.setBackgroundColor(ContextCompat.getColor(this, R.color.primary_color));
        intro.setData(getResources().getStringArray(R.array.intro_images), getResources().getStringArray(R.array.intro_titles),
                getResources().getStringArray(R.array.intro_bodies), getString(R.string.intro_skip),
                getString(R.string.intro_done), Color.WHITE, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saved before going on, so the intro won't return on later launches.
                        LocalSettings.setShowIntro(LoginActivity.this, false);
                        ((ViewGroup) intro.getParent()).removeView(intro);
                        start();
                    }
                });
        addContentView(intro, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        intro.onStart();
    }

    /** Logs in with the app's active account, or opens adding one when there is no account at all. */
    private void start() {
        Account active = WialonAccountGeneral.getAppActiveAccount(this, mAccountType);
        if (active != null) {
            // Only failure needs handling here, because success leaves this activity. The failure
            // may arrive on the worker thread, so the fragment's progress is cleared on the UI
            // thread.
            login(active, new ResponseHandler() {
                @Override
                public void onFailure(int errorCode, Throwable error) {
                    super.onFailure(errorCode, error);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoginFragment loginFragment = (LoginFragment) getFragmentManager().findFragmentById(R.id.login_container);
                            if (loginFragment != null)
                                loginFragment.removeProgress();
                        }
                    });
                }
            });
        } else if (AccountManager.get(this).getAccountsByType(mAccountType).length == 0) {
            goToFirstScreen();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The button lives in LoginFragment's layout, whose view exists once the activity starts.
        View addAccount = findViewById(R.id.add_another_account);
        if (addAccount != null)
            addAccount.setOnClickListener(mAddAccountListener);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False when there is no active network at all, or when it isn't connected.
        return info != null && info.isConnected();
    }

    /** No account is left: straight to adding one. */
    public void goToFirstScreen() {
        addAccount();
    }

    private void addAccount() {
        // Passing this activity lets AccountManager launch the sign-in intent that
        // Authenticator.addAccount returns. No callback is set, so the outcome isn't awaited here.
        AccountManager.get(this).addAccount(mAccountType, WialonAccountGeneral.TOKEN_TYPE_FULL_ACCESS,
                null, null, this, null, null);
    }

    /**
     * Off the UI thread: the account's token, a session on its server, token login, the user's
     * settings into MemoryCache, then the monitored units into the session. On success the handler
     * hears first, then MainActivity starts and this activity finishes.
     */
    public void login(final Account account, final ResponseHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AccountManager accountManager = AccountManager.get(LoginActivity.this);
                    // blockingGetAuthToken must not run on the UI thread, hence the thread. With
                    // notifyAuthFailure set to true, an account with no stored token gets a
                    // sign-in notification and the call returns null.
                    String token = accountManager.blockingGetAuthToken(account, WialonAccountGeneral.TOKEN_TYPE_FULL_ACCESS, true);
                    if (token == null) {
                        handler.onFailure(7, null);
                        return;
                    }
                    // The session is pointed at the server URL stored on the account, passed
                    // through MapUtils, before the login call.
                    Session.getInstance().initSession(MapUtils.getServerSdkUrl(LoginActivity.this,
                            accountManager.getUserData(account, WialonAccountGeneral.KEY_SERVER_URL_EXTRA)));
                    Session.getInstance().loginToken(token, new ResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            onLoggedIn(response, handler);
                        }

                        @Override
                        public void onFailure(int errorCode, Throwable error) {
                            handler.onFailure(errorCode, error);
                        }
                    });
                } catch (Exception e) {
                    // Any exception up to the login call, such as from AccountManager or session
                    // setup, ends in one failure report.
                    handler.onFailure(6, e);
                }
            }
        }).start();
    }

    private void onLoggedIn(final String loginResponse, final ResponseHandler handler) {
        // Runs from the login callback on whatever thread that uses; UI work waits until
        // finishLogin.
        MemoryCache.userMeasure = Session.getInstance().getCurrUser().getMeasureUnits();
        Map<String, Integer> locale = new HashMap<>();
        // "wd" 1 = the week starts on Monday, otherwise on Sunday (TimeUtils.setWeekFirstDay).
        locale.put("wd", Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY ? 1 : 0);
        MemoryCache.locale = locale;
        MemoryCache.unitInfoFlags = Constants.UNIT_INFO_DEFAULT_FLAGS;
        TimeUtils.resetCalendar();

        List<Long> unitIds = new ArrayList<>();
        JsonArray monitoringUnits = MonitoringUnitsUtils.getMonitoringUnitsArray();
        // A missing list is treated as empty, and login finishes without the units request.
        if (monitoringUnits != null)
            for (JsonElement id : monitoringUnits)
                unitIds.add(id.getAsLong());
        if (unitIds.isEmpty()) {
            finishLogin(loginResponse, handler);
            return;
        }
        // One update spec covers all listed unit ids with the flags from MemoryCache. If this
        // request fails, the whole login fails.
        UpdateSpec spec = new UpdateSpec();
        spec.setMode(1);
        spec.setType("col");
        spec.setData(unitIds);
        spec.setFlags(MemoryCache.unitsUpdateDataFlags);
        Session.getInstance().updateDataFlags(new UpdateSpec[]{spec}, new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                finishLogin(loginResponse, handler);
            }

            @Override
            public void onFailure(int errorCode, Throwable error) {
                handler.onFailure(errorCode, error);
            }
        });
    }

    private void finishLogin(final String loginResponse, final ResponseHandler handler) {
        // Success reaches the handler before MainActivity starts and this activity finishes, all
        // on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.onSuccess(loginResponse);
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }
        });
    }
}

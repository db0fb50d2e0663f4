/*
 * Tracks which account of a given type the current app treats as its own, by reading user data
 * stored on each AccountManager account under the app's package name. The marker is changed only
 * through updateCredentials requests that carry an add or remove action and the package name in
 * their options. getAppActiveAccount finds the marked account. removeAppActiveAccount asks to
 * clear that marker, and addAppActiveAccount starts the add request only from the remove step's
 * callback, so removal always comes before addition.
 */
package com.jalberix.internal.oauth_android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class WialonAccountGeneral {
    public static final String WIALON_ACCOUNT_SHARED_PREFS = "wialon_account_shared_prefs";
    public static final String KEY_SERVER_URL_EXTRA = "key_base_url_extra";

    public static final String KEY_EXISTS_USER = "key_exists_user";
    public static final String KEY_TOKEN_TYPE_EXTRA = "key_token_type_extra";
    public static final String KEY_TOKEN_EXTRA = "key_token_extra";
    public static final String KEY_CLIENT_ID_EXTRA = "key_client_id_extra";
    public static final String KEY_OPTIONS_EXTRA = "key_options_extra";
    public static final String KEY_ACCESS_TYPE_EXTRA = "key_access_type_extra";
    public static final String KEY_DURATION_EXTRA = "key_duration_extra";
    public static final String KEY_ACTIVATION_TIME_EXTRA = "key_activation_time_extra";
    /**
     * Used as the authTokenType in both the add and the remove updateCredentials requests.
     */
    public static final String TOKEN_TYPE_FULL_ACCESS = "token_type_full_access";

    public static final String KEY_CREDENTIALS_ACCOUNT_CREATOR_PACKAGE_EXTRA = "key_credentials_account_creator_package_extra";
    public static final String KEY_CREDENTIALS_ACCOUNT_CREATION_TIME_EXTRA = "key_credentials_account_creation_time_extra";
    // The package of requester that want to update credentials
    public static final String KEY_PACKAGE_EXTRA = "key_package_extra";
    // Options key for the credentials action (add or remove) to perform for a package
    public static final String KEY_CREDENTIALS_PACKAGE_ACTION_EXTRA = "key_credentials_package_action_extra";

    // Remove token information from account for a specified package
    public static final int CREDENTIALS_PACKAGE_ACTION_REMOVE = 0;
    // Add token information to account for a specified package
    public static final int CREDENTIALS_PACKAGE_ACTION_ADD = 1;

    public static final String RESULT_INTENT_NAME = "com.jalberix.auth-token";
    /**
     * Scans accounts in the order AccountManager returns them and stops at the first one whose
     * user data, keyed by the caller's package name, is non-null and non-empty; returns null when
     * no account of the type exists or none is marked.
     */
    public static Account getAppActiveAccount(Context context, String accountType) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(accountType);
        for (Account account : accounts) {
            String authorized = accountManager.getUserData(account, context.getPackageName());
            if (authorized != null && !authorized.isEmpty()) {
                return account;
            }
        }
        return null;
    }

    /**
     * The add request passes no callback, so the caller is not told when it finishes or whether it
     * failed.
     */
    public static void addAppActiveAccount(final Activity activity, final Account account, final String accountType) {
        removeAppActiveAccount(activity, accountType, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                Bundle options = new Bundle();
                options.putInt(KEY_CREDENTIALS_PACKAGE_ACTION_EXTRA, CREDENTIALS_PACKAGE_ACTION_ADD);
                options.putString(KEY_PACKAGE_EXTRA, activity.getPackageName());
                // Passing the activity lets AccountManager start any screen the authenticator
                // returns for the update.
                AccountManager.get(activity).updateCredentials(account, TOKEN_TYPE_FULL_ACCESS, options, activity, null, null);
            }
        });
    }

    /**
     * If no account is marked, the callback runs at once with a null future, so a chained step
     * such as the add request still happens; callbacks must accept a null future.
     */
    public static void removeAppActiveAccount(final Activity activity, String accountType, AccountManagerCallback<Bundle> accountManagerCallback) {
        Account account = getAppActiveAccount(activity, accountType);
        if (account != null) {
            Bundle options = new Bundle();
            options.putInt(WialonAccountGeneral.KEY_CREDENTIALS_PACKAGE_ACTION_EXTRA, WialonAccountGeneral.CREDENTIALS_PACKAGE_ACTION_REMOVE);
            options.putString(WialonAccountGeneral.KEY_PACKAGE_EXTRA, activity.getPackageName());
            // The callback runs once this remove request completes.
            AccountManager.get(activity).updateCredentials(account, WialonAccountGeneral.TOKEN_TYPE_FULL_ACCESS, options, activity, accountManagerCallback, null);
        } else {
            if (accountManagerCallback != null) accountManagerCallback.run(null);
        }
    }
}

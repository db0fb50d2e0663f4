/*
 * Lets AccountManager create and read accounts of this app's type. addAccount, and a getAuthToken
 * call that finds no stored token, both return an intent for AuthenticatorActivity, which does the
 * sign-in and stores the token. Otherwise getAuthToken answers straight from the stored token.
 * updateCredentials serves two callers: with a package-action option it writes or clears
 * per-package user data on the account, and without one it reopens sign-in. signInIntent and
 * accountResult build the two kinds of reply Bundle the methods return.
 */
package com.jalberix.internal.oauth_android;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Accounts "user\server" with user data KEY_SERVER_URL_EXTRA and a TOKEN_TYPE_FULL_ACCESS token.
 * Signing in (adding an account, or a token that is missing) goes through AuthenticatorActivity.
 * updateCredentials with a package action marks or unmarks the account as a package's active one
 * (user data under that package name, see WialonAccountGeneral).
 */
public class Authenticator extends AbstractAccountAuthenticator {
    /**
     * The context used both to reach AccountManager and to build the sign-in intent.
     */
    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Builds the reply that tells AccountManager to launch sign-in. The response travels inside
     * the intent so the activity can report its outcome back to the waiting caller. For an
     * existing account, the stored server URL is passed along so the address field comes
     * pre-filled; for a new account (null) nothing is added.
     */
    private Bundle signInIntent(AccountAuthenticatorResponse response, Account account) {
        Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        if (account != null)
            intent.putExtra(WialonAccountGeneral.KEY_SERVER_URL_EXTRA,
                    AccountManager.get(mContext).getUserData(account, WialonAccountGeneral.KEY_SERVER_URL_EXTRA));
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    private static Bundle accountResult(Account account) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        return result;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return signInIntent(response, null);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // The activity only ever stores this one token type, so any other type, null included, is
        // refused with a bad-arguments error rather than sending the user to sign in.
        if (!WialonAccountGeneral.TOKEN_TYPE_FULL_ACCESS.equals(authTokenType)) {
            Bundle result = new Bundle();
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }
        // peekAuthToken reads the cached token without calling back into getAuthToken. Null means
        // the token was never set or was invalidated, so the user signs in again.
        String token = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
        if (token == null)
            return signInIntent(response, account);
        Bundle result = accountResult(account);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // Without the package action, null options included, this is an ordinary credential
        // update: sign in again.
        if (options == null || !options.containsKey(WialonAccountGeneral.KEY_CREDENTIALS_PACKAGE_ACTION_EXTRA))
            return signInIntent(response, account);
        // The package name itself is the user-data key, so each package keeps its own mark on the
        // same account. With the ADD action the stored value is the given token type; any other
        // action value writes null, which removes the mark.
        String packageName = options.getString(WialonAccountGeneral.KEY_PACKAGE_EXTRA);
        boolean add = options.getInt(WialonAccountGeneral.KEY_CREDENTIALS_PACKAGE_ACTION_EXTRA)
                == WialonAccountGeneral.CREDENTIALS_PACKAGE_ACTION_ADD;
        AccountManager.get(mContext).setUserData(account, packageName, add ? authTokenType : null);
        return accountResult(account);
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return mContext.getString(R.string.label);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // No features are supported, so every feature query answers false.
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}

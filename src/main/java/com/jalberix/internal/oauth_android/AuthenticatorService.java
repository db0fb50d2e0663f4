/*
 * Creates one Authenticator when the service starts and returns its binder on every bind, which is
 * how AccountManager calls the authenticator methods.
 */
package com.jalberix.internal.oauth_android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The bound service through which AccountManager reaches the account authenticator. */
public class AuthenticatorService extends Service {
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}

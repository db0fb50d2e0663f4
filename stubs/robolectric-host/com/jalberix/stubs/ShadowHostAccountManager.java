// Stand-in for the part of Android's account service that Robolectric lacks: as the host does on a device, it
// binds the app's registered authenticator service for addAccount and updateCredentials, hands the request to it
// and starts the sign-in intent it answers; like the host, it tells account listeners of a removal on the main
// thread, whatever thread asked. Everything else stays with Robolectric's ShadowAccountManager.
package com.jalberix.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.Manifest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.TimeUnit;

@Implements(AccountManager.class)
public class ShadowHostAccountManager extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType,
            final String[] requiredFeatures, final Bundle addAccountOptions, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return ask(activity, callback, new Request() {
            @Override
            public void send(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception {
                authenticator.addAccount(response, accountType, authTokenType, requiredFeatures, addAccountOptions);
            }
        });
    }

    @Implementation
    protected AccountManagerFuture<Bundle> updateCredentials(final Account account, final String authTokenType,
            final Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return ask(activity, callback, new Request() {
            @Override
            public void send(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception {
                authenticator.updateCredentials(response, account, authTokenType, options);
            }
        });
    }

    @Implementation
    protected AccountManagerFuture<Boolean> removeAccount(final Account account,
            final AccountManagerCallback<Boolean> callback, final Handler handler) {
        if (Looper.myLooper() == Looper.getMainLooper())
            return super.removeAccount(account, callback, handler);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeAccount(account, callback, handler);
            }
        });
        // Off the main thread this returns null, unlike Android, whose removeAccount always
        // returns a future.
        return null;
    }

    private interface Request {
        void send(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private AccountManagerFuture<Bundle> ask(Activity activity, final AccountManagerCallback<Bundle> callback, Request request) {
        final Bundle[] answer = new Bundle[1];
        // the host's account service holds this permission
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        try {
            Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
            bind.setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(bind, 0).get(0);
            Service service = Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(info.serviceInfo.name), bind).create().get();
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
            request.send(authenticator, new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle value) {
                    answer[0] = value;
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    answer[0] = new Bundle();
                    answer[0].putInt(AccountManager.KEY_ERROR_CODE, errorCode);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Intent intent = answer[0] == null ? null : answer[0].getParcelable(AccountManager.KEY_INTENT);
        if (intent != null && activity != null)
            activity.startActivity(intent);
        // Unlike Android's future, this one is done at once and cannot be cancelled, and getResult
        // never blocks or throws. An authenticator error comes back as a result bundle holding
        // only KEY_ERROR_CODE, whereas Android makes getResult throw.
        final AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            public boolean isCancelled() {
                return false;
            }

            public boolean isDone() {
                return true;
            }

            public Bundle getResult() {
                return answer[0];
            }

            public Bundle getResult(long timeout, TimeUnit unit) {
                return answer[0];
            }
        };
        // The callback runs at once on the calling thread and the handler argument is ignored,
        // unlike Android, which posts the callback to that handler's thread or to the main thread.
        if (callback != null)
            callback.run(future);
        return future;
    }
}

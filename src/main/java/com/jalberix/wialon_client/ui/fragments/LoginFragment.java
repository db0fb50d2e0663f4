/*
 * Lists the device's accounts of the app's Wialon account type, logs in with an account when it is
 * tapped and removes an account when its row is swiped left. While the fragment is resumed, an
 * AccountManager listener rebuilds the adapter on each account change, so the list follows the
 * system store. A tap locks the list through showProgress until the login handler reports a
 * failure. A swipe asks for confirmation, then invalidates the account's token on the server from
 * a worker thread and removes the account only if that call ends well; otherwise keepAccount
 * brings the row back. onCreateView creates the views and the adapter that every listener here
 * relies on.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OnAccountsUpdateListener;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.adapters.AccountAdapter;
import com.jalberix.wialon_client.ui.fragments.base.BaseFragment;
import com.jalberix.wialon_client.ui.fragments.dialogs.OkCancelDialogFragment;
import com.jalberix.wialon_client.ui.views.utils.SwipeDismissListViewTouchListener;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.maps.MapUtils;
import com.wialon.core.Session;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.IOException;

public class LoginFragment extends BaseFragment {

    private View mRootView;
    private ListView mAccountsListView;
    private AccountManager mAccountManager;
    private AccountAdapter mAccountsAdapter;
    private String mAccountType;

    /**
     * Logs in with the tapped account. On success the account is recorded as the app's active one.
     * On failure the progress is cleared on the UI thread, but only while the fragment is still
     * attached, since removeProgress touches its views.
     */
    private AdapterView.OnItemClickListener mAccountSelectedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final Account account = mAccountsAdapter.getItem(position);

            if (account != null) {
                showProgress(position);
                ((LoginActivity) getActivity()).login(account, new ResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                        WialonAccountGeneral.addAppActiveAccount(getActivity(), account, mAccountType);
                    }

                    @Override
                    public void onFailure(int errorCode, Throwable error) {
                        super.onFailure(errorCode, error);
                        if (LoginFragment.this.isAdded())
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    removeProgress();
                                }
                            });
                    }
                });
            }
        }
    };

    /**
     * Rebuilds the whole adapter from the given accounts and keeps only those whose type equals
     * mAccountType. Both AccountManager and keepAccount call it.
     */
    private OnAccountsUpdateListener mAccountsUpdateListener = new OnAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            mAccountsAdapter.clear();
            for (Account account : accounts)
                if (account.type.equals(mAccountType))
                    mAccountsAdapter.add(account);
            mAccountsAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Every row can be swiped, but onPreDismiss asks first, and onDismiss runs only after the user
     * confirms.
     */
    private SwipeDismissListViewTouchListener.DismissCallbacks mDismissCallback = new SwipeDismissListViewTouchListener.DismissCallbacks() {
        @Override
        public boolean canDismiss(int position) {
            return true;
        }

        @Override
        public void onDismiss(ListView listView, int[] reverseSortedPositions) {
            // Positions arrive highest first, so each account is read before a lower row shifts,
            // even though deleteAccount removes rows from the adapter at once.
            for (int pos : reverseSortedPositions) {
                Account account = mAccountsAdapter.getItem(pos);
                if (account != null)
                    deleteAccount(account);
            }
            mAccountsAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPreDismiss(final SwipeDismissListViewTouchListener.DismissRequest dismissRequest, int position) {
            // Deleting needs the server, so with no network the swipe is cancelled and the row
            // stays.
            if (!LoginActivity.isNetworkAvailable(mActivity)) {
                UIUtils.showErrorDialog(mActivity, R.string.no_connection, R.string.error_delete_title);
                dismissRequest.cancel();
            } else {
                // The dialog shows only the part of the name before the first backslash: abc\xyz
                // is shown as abc, and a name without a backslash is shown in full.
                String name = mAccountsAdapter.getItem(position).name.contains("\\") ?
                        mAccountsAdapter.getItem(position).name.split("\\\\")[0] : mAccountsAdapter.getItem(position).name;
                // OK completes the dismiss, which leads to onDismiss; Cancel puts the row back.
                UIUtils.showOkCancelDialog(getActivity(), name, getString(R.string.really_delete_account),
                        R.string.ok, new OkCancelDialogFragment.BtnListener() {
                            public void onPressed() {
                                dismissRequest.dismiss();
                            }
                        }, new OkCancelDialogFragment.BtnListener() {
                            public void onPressed() {
                                dismissRequest.cancel();
                            }
                        });
            }
        }

        @Override
        public boolean isPreDismissEnabled() {
            return true;
        }
    };

    /**
     * After each layout of the first swipe hint, this chooses which of the two hint labels to
     * show. The hint moves to the second label if the first was squeezed below its dimension
     * height, or if the list container's children add up to more than the container. For example,
     * a 500 px container whose children total 520 px shows the second label.
     */
    private View.OnLayoutChangeListener mSwipeLabelFix = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int realFirstSwipeHeight = mRootView.findViewById(R.id.first_swipe_label).getHeight();
            int requiredFirstSwipeHeight = Math.round(getResources().getDimension(R.dimen.login_swipe_label_height));
            ViewGroup listContainer = (ViewGroup) mRootView.findViewById(R.id.list_container);
            int containerHeight = listContainer.getHeight();
            int sumChildrenHeight = 0;
            for (int i = 0; i < listContainer.getChildCount(); i++) {
                sumChildrenHeight += listContainer.getChildAt(i).getHeight();
            }

            if (realFirstSwipeHeight != requiredFirstSwipeHeight ||
                    sumChildrenHeight > containerHeight) {
                mRootView.findViewById(R.id.first_swipe_label).setVisibility(View.INVISIBLE);
                mRootView.findViewById(R.id.second_swipe_label).setVisibility(View.VISIBLE);
            } else {
                mRootView.findViewById(R.id.first_swipe_label).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.second_swipe_label).setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_login, container, false);
        mAccountsListView = (ListView) mRootView.findViewById(R.id.accounts_list);
        mAccountsAdapter = new AccountAdapter(mActivity, -1);

        // A non-negative index in force_account_progress shows that row as in progress at once; -1
        // or no arguments means no row.
        if (getArguments() != null && getArguments().getInt("force_account_progress", -1) != -1)
            showProgress(getArguments().getInt("force_account_progress"));

        mAccountType = getString(R.string.wialon_account_type);

        mAccountManager = AccountManager.get(getActivity());

        mAccountsListView.setAdapter(mAccountsAdapter);

        mAccountsListView.setOnItemClickListener(mAccountSelectedListener);
        // Rows swipe only to the left, their alpha does not change, and only the account_container
        // view moves. The same object also receives the list's scroll events.
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(mAccountsListView, mDismissCallback);
        touchListener.setAlphaEnabled(false);
        touchListener.setRightSwipeEnabled(false);
        touchListener.setSwipeViewId(R.id.account_container);
        mAccountsListView.setOnTouchListener(touchListener);
        mAccountsListView.setOnScrollListener(touchListener.makeScrollListener());

        mRootView.findViewById(R.id.first_swipe_label).addOnLayoutChangeListener(mSwipeLabelFix);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The true flag makes AccountManager call the listener at once with the current accounts,
        // and the null handler delivers callbacks on the main thread. Removing the listener in
        // onPause stops updates while the fragment is paused.
        mAccountManager.addOnAccountsUpdatedListener(mAccountsUpdateListener, null, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        mAccountManager.removeOnAccountsUpdatedListener(mAccountsUpdateListener);
    }

    /**
     * Locks the list and the add button so that no second login starts, marks the row and scrolls
     * it into view. removeProgress enables both again and hides the row's progress.
     */
    public void showProgress(int index) {
        mAccountsListView.setEnabled(false);
        mAccountsAdapter.showItemProgress(index);
        mRootView.findViewById(R.id.add_another_account).setEnabled(false);
        mAccountsListView.smoothScrollToPosition(index);
    }

    public void removeProgress() {
        // mRootView is null until onCreateView runs, so an earlier call does nothing.
        if (mRootView != null) {
            mRootView.findViewById(R.id.add_another_account).setEnabled(true);
            mRootView.findViewById(R.id.accounts_list).setEnabled(true);
            mAccountsAdapter.hideItemProgress();
        }
    }

    /**
     * Removes the row at once. Then, on a worker thread, it fetches the account's full-access
     * token with a blocking call and asks the server to invalidate it through updateToken with
     * "delete". The system account is removed only when that call succeeds or fails with no
     * Throwable. A Throwable, a null token or an AccountManager exception goes to keepAccount.
     */
    private void deleteAccount(final Account account) {
        mAccountsAdapter.remove(account);
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String token = mAccountManager
                            .blockingGetAuthToken(account, WialonAccountGeneral.TOKEN_TYPE_FULL_ACCESS, true);
                    if (token != null) {
                        // The session may not be open yet on the login screen, so it is opened
                        // against the server URL stored in the account's user data.
                        if (!Session.getInstance().isInitialized())
                            Session.getInstance().initSession(MapUtils.getServerSdkUrl(getActivity(),
                                    mAccountManager.getUserData(account, WialonAccountGeneral.KEY_SERVER_URL_EXTRA)));
                        Session.getInstance().updateToken("delete", token, new ResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                                super.onSuccess(response);
                                mAccountManager.removeAccount(account, null, null);
                            }

                            @Override
                            public void onFailure(int errorCode, Throwable error) {
                                super.onFailure(errorCode, error);
                                if (error != null)
                                    keepAccount(account);
                                else
                                    mAccountManager.removeAccount(account, null, null);
                            }
                        });
                    } else
                        keepAccount(account);
                } catch (OperationCanceledException e) {
                    e.printStackTrace();
                    keepAccount(account);
                } catch (IOException e) {
                    e.printStackTrace();
                    keepAccount(account);
                } catch (AuthenticatorException e) {
                    e.printStackTrace();
                    keepAccount(account);
                }
            }
        });
        // This counts the rows right after the local removal and not after the server's reply, so
        // removing the last row leaves the screen while deletion is still running.
        if (mAccountsAdapter.getCount() == 0)
            ((LoginActivity) mActivity).goToFirstScreen();
    }

    /**
     * The account could not be deleted: it stays, the user is told, and the list is reloaded, so
     * the swiped row reappears.
     */
    private void keepAccount(final Account account) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIUtils.showToast(
                        mActivity,
                        getString(R.string.error_delete_account, account.name));
                mAccountsUpdateListener.onAccountsUpdated(
                        mAccountManager.getAccountsByType(mAccountType));
            }
        });
    }
}

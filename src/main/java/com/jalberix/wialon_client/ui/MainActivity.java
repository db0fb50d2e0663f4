/*
 * Runs the logged-in part of the app inside one framework FragmentManager. onCreate either reuses
 * the fragments restored after re-creation or adds the root set: the map, a hidden unit panel, the
 * front map layer and the first content screen. The units list, menu rows and header buttons then
 * call switchContent, showMap or setRootContent. Every executed or popped back-stack change runs
 * applyTopMapState, which reads mMapStates and the top entry's name to set the header, title,
 * centre and panel. Log out stops the events service and closes the session, then clears caches
 * and the account before the login screen opens.
 */
package com.jalberix.wialon_client.ui;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.wialon_client.BuildConfig;
import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.WialonApp;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.services.EventsService;
import com.jalberix.wialon_client.ui.adapters.ContentAdapter;
import com.jalberix.wialon_client.ui.adapters.SlidingMenuAdapter;
import com.jalberix.wialon_client.ui.adapters.TabListAdapter;
import com.jalberix.wialon_client.ui.fragments.FrontMapFragment;
import com.jalberix.wialon_client.ui.fragments.NotificationPreviewFragment;
import com.jalberix.wialon_client.ui.fragments.NotificationsFragment;
import com.jalberix.wialon_client.ui.fragments.UnitsFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment.HeaderType;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.jalberix.wialon_client.ui.fragments.dialogs.OkCancelDialogFragment;
import com.jalberix.wialon_client.ui.fragments.unit.UnitMenuFragment;
import com.jalberix.wialon_client.ui.views.SoundsDialogFragment;
import com.jalberix.wialon_client.ui.views.utils.OkButtonClickListener;
import com.jalberix.wialon_client.utils.AddressUtils;
import com.jalberix.wialon_client.utils.PushUtils;
import com.jalberix.wialon_client.utils.SessionHandler;
import com.jalberix.wialon_client.utils.UIUtils;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;

/**
 * The main screen. The map (with the unit panel and the cluster list over it) lies under the
 * content screens, the units list first. Every map screen is a back-stack entry that hides the
 * content; mMapStates keeps which unit (or all units) each such entry shows, and its name the
 * header type, so going back restores the map as it was. The sliding menu is a drawer.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * onCreate looks fragments up by these tags after re-creation, so the restored map and panel
     * are reused and not added a second time.
     */
    private static final String TAG_MAP = "map";
    private static final String TAG_FRONT_MAP = "front_map";
    private static final String TAG_SECONDARY_MENU = "secondary_menu";
    /* No unit has this id: the map centres on all units */
    private static final long ALL_UNITS = -1;

    /**
     * One per activity, handed to screens through getEventsService and destroyed both in onDestroy
     * and at the start of log out.
     */
    private EventsService mEventsService;
    private BaseMapFragment mMapFragment;
    private UnitMenuFragment mSecondaryMenuFragment;
    private DrawerLayout mDrawerLayout;
    private SlidingMenuAdapter mMenuAdapter;
    /**
     * Keys are the back-stack ids returned by commit and values are a unit id or ALL_UNITS. An
     * entry without a key is a content screen, and getTopMapState then returns null.
     */
    private SparseArray<Long> mMapStates = new SparseArray<>();
    /* Map paddings as last set; -1 in setMapPadding keeps a side */
    private int[] mMapPadding = new int[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, so it already exists when that call recreates saved
        // fragments that may ask getEventsService for it.
        mEventsService = new EventsService();
        super.onCreate(savedInstanceState);
        // Started from a push notification after the process died: log in first.
        if (Session.getInstance().getCurrUser() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView menu = (ListView) findViewById(R.id.sliding_menu);
        // The adapter is kept because the badge refresh and the feedback row index both go through
        // it.
        menu.setAdapter(mMenuAdapter = new SlidingMenuAdapter(this));
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMenuItemClick(position);
            }
        });

        FragmentManager fm = getFragmentManager();
        // Registered before any transaction is committed, so the first header views are wired too.
        // The false limits it to this manager's own fragments and leaves out their child
        // fragments.
        fm.registerFragmentLifecycleCallbacks(mHeaderButtonsWiring, false);
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Fires both when a pushed entry executes and when one is popped, so the map
                // follows back navigation as well as forward navigation.
                applyTopMapState();
            }
        });
        mMapFragment = (BaseMapFragment) fm.findFragmentByTag(TAG_MAP);
        // The framework re-added the tagged fragments, so only references are taken here; nothing
        // is added and push registration is skipped.
        if (mMapFragment != null) {
            mSecondaryMenuFragment = (UnitMenuFragment) fm.findFragmentByTag(TAG_SECONDARY_MENU);
        } else {
            mMapFragment = WialonApp.getMapFragment();
            // The map has no view yet, so only its argument is written. onFragmentViewCreated
            // applies the buttons once the view exists.
            setMapHeaderType(HeaderType.MENU_TITLE_MAP);
            mSecondaryMenuFragment = new UnitMenuFragment();
            boolean showNotifications = getIntent().getBooleanExtra(Constants.PUSH_NOTIFICATION_SHOW, false);
            // None of this goes on the back stack, so it is the state that popping every entry
            // returns to. The panel starts hidden because only showMap for a single unit shows it.
            fm.beginTransaction()
                    .add(R.id.map_container, mMapFragment, TAG_MAP)
                    .add(R.id.secondary_menu_container, mSecondaryMenuFragment, TAG_SECONDARY_MENU)
                    .hide(mSecondaryMenuFragment)
                    .add(R.id.front_map_container, new FrontMapFragment(), TAG_FRONT_MAP)
                    .add(R.id.main_content_container, showNotifications
                            ? createNotificationsFragment(HeaderType.MENU_TITLE_MAP, null) : new UnitsFragment())
                    .commit();
            registerPush();
        }

        // The unit panel opens fully up to the map's header, not over it.
        findViewById(R.id.map_container).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                View container = findViewById(R.id.secondary_menu_container);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                // Only a changed height is written back, so a layout pass does not request another
                // layout each time it runs.
                if (lp.topMargin != getHeaderContainerHeight()) {
                    lp.topMargin = getHeaderContainerHeight();
                    container.setLayoutParams(lp);
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragments' views exist by now.
        if (mMapFragment != null) {
            // Runs on re-creation too, so both the map and a session-aware content screen pick up
            // the current session after their views exist.
            mMapFragment.onNewSession();
            if (getContentFragment() instanceof SessionHandler) {
                ((SessionHandler) getContentFragment()).onNewSession();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra(Constants.PUSH_NOTIFICATION_SHOW, false)) {
            // The activity is reused here, so the back stack is dropped and notifications become
            // the root content.
            setRootContent(createNotificationsFragment(HeaderType.MENU_TITLE_MAP, null));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is null only when onCreate left for the login screen. The refresh catches
        // notifications stored while the activity was paused.
        if (mMenuAdapter != null) {
            NotificationsDbHelper.getInstance(this).addObserver(mNotificationsObserver);
            mMenuAdapter.refreshNotificationCount();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The observer is registered only between onResume and onPause, so no badge refresh is
        // posted while the activity is in the background.
        NotificationsDbHelper.getInstance(this).removeObserver(mNotificationsObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mEventsService.destroy();
    }

    @Override
    public void onBackPressed() {
        // The order is: close the drawer, else pop one screen (map or content), else the default
        // back, which finishes the activity.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * FileFieldView starts the file picker from the activity, so the result reaches here and goes
     * on to the content fragment (FormFragment hands it to its fields).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment content = getContentFragment();
        if (content != null) {
            content.onActivityResult(requestCode, resultCode, data);
        }
    }

    public EventsService getEventsService() {
        return mEventsService;
    }

    public UnitMenuFragment getSecondaryMenuFragment() {
        return mSecondaryMenuFragment;
    }

    /**
     * These pass-throughs let content fragments drive the map fragment, which stays added under
     * every screen.
     */
    public void centerOnUnit(LatLng latLng, boolean animate) {
        mMapFragment.centerOnUnit(latLng, animate);
    }

    public void centerMap(LatLng latLng) {
        mMapFragment.centerMap(latLng.latitude, latLng.longitude);
    }

    public void drawEvent(Event event) {
        mMapFragment.drawEvent(event);
    }

    public boolean isCenterOnAllUnitsMode() {
        return mMapFragment.isCenterOnAllUnitsMode();
    }

    /**
     * A -1 side keeps its stored value. For example, with {0,100,0,0} stored, the call
     * (-1,-1,0,200) gives {0,100,0,200}, and all four sides then go to the map.
     */
    public void setMapPadding(int left, int top, int right, int bottom, boolean isAnimated) {
        int[] padding = {left, top, right, bottom};
        for (int i = 0; i < padding.length; i++) {
            if (padding[i] != -1) {
                mMapPadding[i] = padding[i];
            }
        }
        mMapFragment.setMapPadding(mMapPadding[0], mMapPadding[1], mMapPadding[2], mMapPadding[3], isAnimated);
    }

    /**
     * Height of the map's header bar, 0 before its view exists.
     */
    public int getHeaderContainerHeight() {
        View view = mMapFragment.getView();
        // getHeight also gives 0 before the first layout, so callers can get 0 even after the view
        // exists.
        return view != null ? view.findViewById(R.id.header_container).getHeight() : 0;
    }

    public void switchContent(Fragment fragment, boolean addToBackStack) {
        // replace removes the current content fragment. With the back stack, popping brings it
        // back; without it, the old fragment is gone, as for root screens.
        FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(R.id.main_content_container, fragment);
        if (addToBackStack) {
            // A content entry shows no map state, also where a popped map entry had its id.
            mMapStates.remove(transaction.addToBackStack(null).commit());
        } else {
            transaction.commit();
        }
    }

    public void switchToUnitAtMapAndSecondaryMenu(long unitId, HeaderType headerType) {
        // Only the back-header case is logged as coming from the units list; other header types
        // log nothing here.
        if (headerType == HeaderType.BACK_TITLE_MAP) {
            WialonApp.getAnalytics(this).onMapFromEvent(Analytics.MapFromParam.UNITS_LIST);
        }
        showMap(unitId, headerType);
    }

    public void switchToUnitAtMap(long unitId) {
        WialonApp.getAnalytics(this).onMapFromEvent(Analytics.MapFromParam.UNIT_NOTIFICATION);
        showMap(unitId, HeaderType.BACK_TITLE_MAP);
    }

    /**
     * The map and the panel are shown already: only the tracked unit changes, also for going back
     * to this map screen.
     */
    public void updateUnitAtMapAndSecondaryMenu(long unitId) {
        FragmentManager fm = getFragmentManager();
        // With an empty stack there is no map entry to update, so only the map and panel change.
        if (fm.getBackStackEntryCount() > 0) {
            mMapStates.put(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getId(), unitId);
        }
        showUnitOnMap(unitId);
    }

    /**
     * The preview lies over the top of the map, which stays visible below it.
     */
    public void switchToNotificationAtMap(long notificationId) {
        WialonApp.getAnalytics(this).onMapFromEvent(Analytics.MapFromParam.NOTIFICATIONS_LIST);
        Bundle args = new Bundle();
        args.putLong(Constants.NOTIFICATION_ID_KEY, notificationId);
        NotificationPreviewFragment fragment = new NotificationPreviewFragment();
        fragment.setArguments(args);
        // It is pushed like any content screen, so back returns to the list that opened it.
        switchContent(fragment, true);
    }

    private Fragment getContentFragment() {
        // This is whatever sits in the content container, including a content fragment hidden
        // under a map entry.
        return getFragmentManager().findFragmentById(R.id.main_content_container);
    }

    /**
     * Pushes a map screen: hides the content, shows the unit panel for a unit and hides it for all
     * units. Only real changes go into the transaction, so going back undoes exactly them.
     */
    private void showMap(long unitId, HeaderType headerType) {
        FragmentManager fm = getFragmentManager();
        // Pending commits run first, so the content lookup and isHidden see a switchContent made
        // just before, not the screen it replaced.
        fm.executePendingTransactions();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment content = getContentFragment();
        if (content != null && !content.isHidden()) {
            transaction.hide(content);
        }
        // For example, going from a unit map to all units hides a visible panel; popping that
        // entry shows it again. If nothing changes, the transaction only records the entry.
        if (unitId == ALL_UNITS && !mSecondaryMenuFragment.isHidden()) {
            transaction.hide(mSecondaryMenuFragment);
        } else if (unitId != ALL_UNITS && mSecondaryMenuFragment.isHidden()) {
            transaction.show(mSecondaryMenuFragment);
        }
        // The state is stored before the asynchronous commit executes, so when the back-stack
        // listener fires for this entry, applyTopMapState already finds the unit.
        mMapStates.put(transaction.addToBackStack(headerType.name()).commit(), unitId);
    }

    private Long getTopMapState() {
        FragmentManager fm = getFragmentManager();
        int count = fm.getBackStackEntryCount();
        // Returns null for an empty stack and for a content entry on top, since those have no key.
        return count > 0 ? mMapStates.get(fm.getBackStackEntryAt(count - 1).getId()) : null;
    }

    /**
     * Runs after each back-stack change; when the top entry is a map screen the map, its header
     * and the panel are set to it.
     */
    private void applyTopMapState() {
        Long unitId = getTopMapState();
        if (unitId == null) {
            // Content entries and an empty stack leave the map, its header and the panel as they
            // were.
            return;
        }
        FragmentManager fm = getFragmentManager();
        // Only map entries reach this line, and each of them was named with a HeaderType in
        // showMap, so valueOf finds the type.
        setMapHeaderType(HeaderType.valueOf(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName()));
        if (unitId == ALL_UNITS) {
            // The title is the menu's row 1 name, which is the Map row.
            mMapFragment.setTitle(getResources().getStringArray(R.array.sliding_menu_names)[1]);
            mMapFragment.centerOnUnit(ALL_UNITS);
        } else {
            showUnitOnMap(unitId);
        }
    }

    private void showUnitOnMap(long unitId) {
        // The item can be missing from the session. The map is still centred by id, but the title
        // and panel then keep their previous unit.
        Unit unit = (Unit) Session.getInstance().getItem(unitId);
        mMapFragment.centerOnUnit(unitId);
        mMapFragment.updateActiveUnit();
        if (unit != null) {
            mMapFragment.setTitle(unit.getName());
            mSecondaryMenuFragment.showUnit(unit);
        }
    }

    /**
     * The map fragment stays added, so its header buttons are switched here; the argument keeps
     * the type for a view created later.
     */
    private void setMapHeaderType(HeaderType headerType) {
        // Arguments survive re-creation, which is where onFragmentViewCreated reads the type back
        // for a new map view.
        Bundle args = mMapFragment.getArguments();
        if (args == null) {
            mMapFragment.setArguments(args = new Bundle());
        }
        args.putString(BaseHeaderFragment.KEY_HEADER_TYPE, headerType.name());
        View view = mMapFragment.getView();
        if (view != null) {
            // For example, BACK_TITLE_MAP hides the menu button container and shows back; every
            // other type does the reverse.
            boolean back = headerType == HeaderType.BACK_TITLE_MAP;
            view.findViewById(R.id.menu_button_container).setVisibility(back ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.back).setVisibility(back ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The map toggle opens the map with all units; on that map it goes back to where it came from.
     */
    private void onMapToggle() {
        Long mapState = getTopMapState();
        // The null test comes first because comparing with ALL_UNITS unboxes the Long.
        if (mapState != null && mapState == ALL_UNITS) {
            onBackPressed();
            return;
        }
        // Worked cases: with a unit map on top, the all-units map is pushed over it and logged as
        // UNIT_TRACKING, and back returns to the unit. From the units list root it is logged as
        // UNITS_LIST, and from other content nothing is logged.
        if (mapState != null) {
            WialonApp.getAnalytics(this).onMapFromEvent(Analytics.MapFromParam.UNIT_TRACKING);
        } else if (getContentFragment() instanceof UnitsFragment) {
            WialonApp.getAnalytics(this).onMapFromEvent(Analytics.MapFromParam.UNITS_LIST);
        }
        showMap(ALL_UNITS, HeaderType.MENU_TITLE_MAP);
    }

    /**
     * A top-level screen from the menu: the back stack is dropped and the content replaced.
     */
    private void setRootContent(Fragment fragment) {
        // The pop runs synchronously, so every pushed entry is gone before the replace, and none
        // of them can be brought back by back.
        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        switchContent(fragment, false);
    }

    /**
     * This is static, so other screens can build the same fragment. With a null unit the fragment
     * gets only the header type; with a unit, its id and name go in as a TabListItem.
     */
    public static NotificationsFragment createNotificationsFragment(HeaderType headerType, Unit unit) {
        Bundle args = new Bundle();
        args.putString(BaseHeaderFragment.KEY_HEADER_TYPE, headerType.name());
        if (unit != null) {
            args.putSerializable(Constants.TAB_LIST_ITEM, new TabListAdapter.TabListItem(unit.getId(), unit.getName()));
        }
        NotificationsFragment fragment = new NotificationsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rows: 0 Units, 1 Map, 2 Notifications, 3 Settings, 4 Log out, then Feedback added by the
     * adapter.
     */
    private void onMenuItemClick(int position) {
        mDrawerLayout.closeDrawers();
        Analytics analytics = WialonApp.getAnalytics(this);
        // Feedback is checked first because its index comes after the fixed rows 0 to 4 and is set
        // by the adapter.
        if (position == mMenuAdapter.getFeedBackIndex()) {
            analytics.onSidebarEvent(Analytics.SidebarParam.CONTACTS);
            // A mailto SENDTO intent offers only apps that handle mail. The chooser is titled with
            // the row's text.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", BuildConfig.FEEDBACK_EMAIL, null));
            startActivity(Intent.createChooser(intent, mMenuAdapter.getItem(position)));
            return;
        }
        switch (position) {
            case 0:
                analytics.onSidebarEvent(Analytics.SidebarParam.UNITS);
                setRootContent(new UnitsFragment());
                break;
            case 1:
                analytics.onSidebarEvent(Analytics.SidebarParam.MAP);
                // Unlike the other root rows, the current root content is kept and hidden under
                // the new all-units map entry.
                getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                showMap(ALL_UNITS, HeaderType.MENU_TITLE_MAP);
                break;
            case 2:
                analytics.onSidebarEvent(Analytics.SidebarParam.NOTIFICATIONS);
                setRootContent(createNotificationsFragment(HeaderType.MENU_TITLE_MAP, null));
                break;
            case 3:
                analytics.onSidebarEvent(Analytics.SidebarParam.SETTINGS);
                // The dialog goes through the support fragment manager, which is separate from the
                // framework manager that holds the screens.
                SoundsDialogFragment.newInstance().show(getSupportFragmentManager(), "sounds");
                break;
            case 4:
                // Only the confirm button acts, through mLogOutListener; cancel has no listener.
                UIUtils.showOkCancelDialog(this, mMenuAdapter.getItem(position), getString(R.string.really_log_out),
                        R.string.ok, mLogOutListener, null);
                break;
        }
    }

    /**
     * This device's push entry is dropped from the user first (OkButtonClickListener), then the
     * session closes, the app's active-account mark goes and the login screen opens.
     */
    private OkCancelDialogFragment.BtnListener mLogOutListener = new OkCancelDialogFragment.BtnListener() {
        @Override
        public void onPressed() {
            Runnable logOut = new Runnable() {
                @Override
                public void run() {
                    logOut();
                }
            };
            User user = Session.getInstance().getCurrUser();
            // Without the mobile apps plugin there is no push entry to drop, so log out runs at
            // once.
            if (user != null && user.getMobileAppsPlugin() != null) {
                new OkButtonClickListener(MainActivity.this, logOut).onPressed();
            } else {
                logOut.run();
            }
        }
    };

    private void logOut() {
        // The service is stopped first, so no events are handled while the session closes or
        // afterwards.
        mEventsService.destroy();
        Session.getInstance().logout(new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // Success and failure lead to the same local cleanup, so a failed server logout
                // still ends at the login screen.
                onLoggedOut();
            }

            @Override
            public void onFailure(int errorCode, Throwable error) {
                onLoggedOut();
            }
        });
    }

    private void onLoggedOut() {
        // The response handler's thread is not fixed here, so the cleanup and the activity switch
        // are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AddressUtils.cleanAddressesCache();
                ContentAdapter.clear();
                WialonAccountGeneral.removeAppActiveAccount(MainActivity.this, getString(R.string.wialon_account_type),
                        new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                // The login screen starts only after the account removal has
                                // completed, in its callback.
                                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                finish();
                            }
                        });
            }
        });
    }

    /**
     * GCM registration after log in: a stored id of this app version is (re)added to the user's
     * mobile apps; otherwise a new one is registered and replaces the old id there.
     */
    private void registerPush() {
        // Without Play Services no registration is tried at all.
        if (!PushUtils.checkPlayServices(this)) {
            return;
        }
        final String oldId = PushUtils.getRegistrationId(this);
        if (!oldId.isEmpty() && PushUtils.isRegistrationIdValid(this)) {
            PushUtils.addPushAppToWialonUser(this, oldId);
            return;
        }
        // The application context is used because the callback can arrive after this activity is
        // gone.
        PushUtils.registerInBackground(getApplicationContext(), new ResponseHandler() {
            @Override
            public void onSuccess(String regId) {
                // oldId is captured before the request. When it exists and belongs to the same
                // user, the entry is updated to the new id; otherwise the new id is added as a
                // fresh entry.
                if (!oldId.isEmpty() && PushUtils.hasSameUsers(getApplicationContext())) {
                    PushUtils.updateUserPushAppIfNeeded(oldId, regId);
                } else {
                    PushUtils.addPushAppToWialonUser(getApplicationContext(), regId);
                }
            }
        });
    }

    /**
     * Header buttons of every header fragment: menu opens the drawer, map shows all units, back
     * goes back unless the fragment set its own listener.
     */
    private FragmentManager.FragmentLifecycleCallbacks mHeaderButtonsWiring = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
            // Every BaseHeaderFragment view must contain menu_toggle, map_toggle and back, because
            // they are looked up without null checks.
            if (!(f instanceof BaseHeaderFragment)) {
                return;
            }
            v.findViewById(R.id.menu_toggle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            });
            v.findViewById(R.id.map_toggle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMapToggle();
                }
            });
            View back = v.findViewById(R.id.back);
            // This runs after the fragment's own view setup, so a back listener it set there is
            // kept.
            if (!back.hasOnClickListeners()) {
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }
            if (f == mMapFragment) {
                // A recreated map view gets its buttons back from the argument that onCreate set
                // before adding the map. That argument is always present here for the map.
                setMapHeaderType(HeaderType.valueOf(f.getArguments().getString(BaseHeaderFragment.KEY_HEADER_TYPE)));
            }
        }
    };

    /**
     * Inserts come from PushService's thread, so the badge is refreshed on the UI thread.
     */
    private NotificationsDbHelper.NotificationsObserver mNotificationsObserver = new NotificationsDbHelper.NotificationsObserver() {
        @Override
        public void onChange() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The observer is removed in onPause, so no refresh is posted for a paused
                    // activity.
                    mMenuAdapter.refreshNotificationCount();
                }
            });
        }
    };
}

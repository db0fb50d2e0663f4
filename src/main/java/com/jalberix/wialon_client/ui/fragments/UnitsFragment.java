/*
 * Shows the units held by the current session as a name-sorted list, and lets the user choose
 * which of the server's units the session should hold. In view state the list is fed from Session
 * items and refreshed by session serverUpdated events and by the events service's unit state
 * callbacks between onResume and onPause. Rows can be swiped open one at a time, and tapping a
 * unit that has a position opens it on the map. The eye button switches to edit state, which lists
 * the server's units as checkable rows under a monitoring mode switch. Accept turns the checks
 * into add and remove requests sent in one batch with user property updates; updateViewByState is
 * the only path between the two states.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.services.EventServiceHandler;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.UnitsListEditAdapter;
import com.jalberix.wialon_client.ui.adapters.UnitsMenuAdapter;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.views.CircularProgressView;
import com.jalberix.wialon_client.ui.views.SwipingLeftLayout;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.jalberix.wialon_client.utils.MonitoringUnitsUtils;
import com.jalberix.wialon_client.utils.SessionHandler;
import com.jalberix.wialon_client.utils.SwipeDetector;
import com.jalberix.wialon_client.utils.UIUtils;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.extra.SearchSpec;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.remote.handlers.SearchResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UnitsFragment extends BaseHeaderFragment implements SessionHandler {

    /**
     * VIEW lists the units the session already holds; EDIT lists every unit found on the server,
     * with a check for each one the session should hold.
     */
    private enum State {
        VIEW,
        EDIT
    }

    /**
     * Non-null only in edit state: it is built when the server search returns and set to null
     * again by showUnitsList.
     */
    private UnitsListEditAdapter mEditAdapter;
    private UnitsMenuAdapter mMonitoringAdapter;
    private SwipeDetector mSwipeDetector;
    /**
     * Last state passed to updateViewByState; onNewSession rebuilds the list for it. In EDIT it
     * can fall back to VIEW if the server search fails.
     */
    private State mState;

    private CircularProgressView mProgress;

    private ImageView eyeOrAcceptButton;
    private ImageView clearSearchImageView;
    private ImageView cancelEditButton;
    private EditText mSearchEditText;
    private ListView mListView;
    private View mBottomButtons;
    /**
     * Inflated once on first entry to edit state and reused; it is added to the list as a header
     * on each entry to edit and removed on each return to view.
     */
    private View monitoringSwitchHeader;

    /**
     * A single listener instance, so initSwitchState can detach it and reattach the same one
     * around programmatic changes to the switch.
     */
    private MonitoringSwitchStateChangeListener switchChangeListener = new MonitoringSwitchStateChangeListener();

    /**
     * Case-insensitive ordering by unit name, used to sort the view-state list before it is handed
     * to its adapter.
     */
    public static Comparator<Unit> unitNameComparator = new Comparator<Unit>() {
        @Override
        public int compare(Unit lhs, Unit rhs) {
            return String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
        }
    };

    /**
     * Session callbacks may arrive off the UI thread, so the list refresh is posted to it; the
     * handler is registered in onResume and removed in onPause.
     */
    private EventHandler sessionEventHandler = new EventHandler() {
        @Override
        public void onEvent(Enum event, Object sender, Object oldValue, Object newValue) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mMonitoringAdapter != null) {
                            mMonitoringAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    @Override
    public void onNewSession() {
        // The list is rebuilt for the current state only while the fragment is attached; the
        // state-update restart below runs either way.
        if (isAdded()) {
            updateViewByState(mState);
        }

        if (getEventsService() != null) {
            getEventsService().startUpdatingUnitsStates(mEventServiceHandler, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unit state updates start 1000 ms after resume, unless paused by then, while
        // onNewSession starts them immediately.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isResumed() && getEventsService() != null) {
                    getEventsService().startUpdatingUnitsStates(mEventServiceHandler, 0);
                }
            }
        }, 1000L);
        // Paired with the removal in onPause, so each resume leaves exactly one registration of
        // this handler.
        Session.getInstance().addListener(sessionEventHandler, Session.events.serverUpdated);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getEventsService() != null) {
            // Stops the state updates that onResume or onNewSession started, so unit state
            // callbacks cease while the fragment is paused.
            getEventsService().stopUpdatingUnitsStates();
        }

        Session.getInstance().removeListener(sessionEventHandler, Session.events.serverUpdated);
    }

    /**
     * Called by the events service when unit states change, and refreshes the view-state rows. Any
     * exception, including one raised while no list is shown, is caught and only printed.
     */
    private EventServiceHandler mEventServiceHandler = new EventServiceHandler() {
        @Override
        public void onUnitStatesChanged() {
            try {
                if (mMonitoringAdapter != null) {
                    mMonitoringAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        // Builds the views, wires the buttons, search box and swipe detection, then enters view
        // state. The search watcher added here is a field and is removed again in onDestroyView,
        // so a recreated view gets exactly one.
        View content = inflater.inflate(R.layout.fragment_units, container, false);

        eyeOrAcceptButton = (ImageView) content.findViewById(R.id.button_near_search);
        mBottomButtons = content.findViewById(R.id.bottom_buttons);

        // The select all and deselect buttons only act while the edit adapter exists, that is,
        // while edit state is shown.
        mBottomButtons.findViewById(R.id.select_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEditAdapter != null) {
                    mEditAdapter.selectAll();
                }
            }
        });

        mBottomButtons.findViewById(R.id.deselect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEditAdapter != null) {
                    mEditAdapter.deselect();
                }
            }
        });

        mListView = (ListView) content.findViewById(R.id.list);
        mListView.setEmptyView(content.findViewById(R.id.empty));
        mProgress = (CircularProgressView) content.findViewById(R.id.progress);

        mSearchEditText = (EditText) content.findViewById(R.id.search);
        mSearchEditText.addTextChangedListener(searchTextWatcher);
        content.findViewById(R.id.clearSearchImageView).setOnClickListener(new ClearSearchListener());

        cancelEditButton = (ImageView) content.findViewById(R.id.cancel_edit);
        // Cancel discards all edit-state checks by returning to view state; nothing is sent to the
        // server.
        cancelEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchEditText.clearFocus();
                UIUtils.hideSoftKeyboard(getActivity());
                updateViewByState(State.VIEW);
            }
        });

        // View state has to be set up before the swipe detector below, because the detector's
        // callbacks use mMonitoringAdapter.
        updateViewByState(State.VIEW);

        mSwipeDetector = new SwipeDetector(new SwipeDetector.SwipeDetectorListener() {
            @Override
            public void onSwipeLeft(View item) {
                try {
                    // Only one row stays swiped open: every other visible row is closed before
                    // this one opens, and the adapter records its position. A child that is not a
                    // SwipingLeftLayout, or a null adapter, ends in an exception that is caught
                    // and only printed.
                    closeAllVisibleSwipes(item);
                    ((SwipingLeftLayout) item).toggle(true, true);
                    mMonitoringAdapter.setSwipedItemPosition(mListView.getPositionForView(item));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSwipeRight(View item) {
                try {
                    // swipe right
                    ((SwipingLeftLayout) item).toggle(false, true);
                    // -1 tells the adapter that no row is swiped open any more.
                    mMonitoringAdapter.setSwipedItemPosition(-1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, getActivity());
        mListView.setOnTouchListener(mSwipeDetector);

        return content;
    }

    /**
     * A checked switch means hosting mode and an unchecked switch means mobile mode. The header
     * must already be inflated, which holds because only the accept button, shown in edit state,
     * calls this.
     */
    private String getCheckedMonitoringMode() {
        Switch monitoringSwitch = (Switch) monitoringSwitchHeader.findViewById(R.id.monitoringSwitch);
        return monitoringSwitch.isChecked() ? Constants.MONITORING_MODE_HOSTING : Constants.MONITORING_MODE_MOBILE;
    }

    private void addListViewSwitchHeader() {
        // The header is inflated only once and kept for later entries into edit state.
        if (monitoringSwitchHeader == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            monitoringSwitchHeader = inflater.inflate(R.layout.view_monitoring_switch, mListView, false);
        }
        Switch monitoringSwitch = (Switch) monitoringSwitchHeader.findViewById(R.id.monitoringSwitch);
        initSwitchState(monitoringSwitch);

        // Passing false makes the header unselectable, but it still takes list position 0, which
        // is why edit-state clicks subtract one from the position.
        mListView.addHeaderView(monitoringSwitchHeader, null, false);
    }

    private void initSwitchState(Switch sw) {
        // Reads the user's stored mode, defaulting to mobile when the property is absent.
        String mode = Session.getInstance().getCurrUser().getCustomProperty(Constants.MONITORING_MODE_PROPERTY, Constants.MONITORING_MODE_MOBILE);
        // The listener is detached while the switch is set from the stored mode, so this
        // setChecked does not run the change handler and clear the user's checks.
        sw.setOnCheckedChangeListener(null);
        sw.setChecked(mode.equals(Constants.MONITORING_MODE_HOSTING));
        sw.setOnCheckedChangeListener(switchChangeListener);
        // Rows are disabled in hosting mode and enabled in mobile mode. mEditAdapter must already
        // be set, which holds because showMonitoringList assigns it before adding the header.
        mEditAdapter.setEnabledItems(!sw.isChecked());
    }

    private void removeListViewSwitchHeader() {
        if (monitoringSwitchHeader != null) {
            mListView.removeHeaderView(monitoringSwitchHeader);
        }
    }

    private class ClearSearchListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mSearchEditText.setText("");
        }
    }

    /**
     * Walks only the rows currently on screen, casting each to SwipingLeftLayout and closing it
     * without touching exceptView, so the row being swiped is not shut and reopened.
     */
    private void closeAllVisibleSwipes(View exceptView) {
        if (mListView != null) {
            for (int i = 0; i < mListView.getChildCount(); i++) {
                View v = mListView.getChildAt(i);
                if (v != null && v != exceptView) {
                    ((SwipingLeftLayout) v).toggle(false, true);
                }
            }
        }
    }

    private void updateViewByState(State state) {
        // Does nothing while the fragment is detached, so late network callbacks cannot touch
        // views that are gone.
        if (!this.isAdded()) return;
        mState = state;
        // The search text is cleared before the adapter changes, so the new list starts
        // unfiltered. The watcher still sees this change against the old adapter.
        mSearchEditText.setText("");
        if (state.equals(State.VIEW)) {
            showUnitsList();
        } else {
            showMonitoringList();
        }
    }

    /**
     * Rebuilds view state from the session's current units, sorted by name, and drops any edit
     * adapter together with its checks.
     */
    private void showUnitsList() {
        setTitle(getResources().getStringArray(R.array.sliding_menu_names)[0]);
        eyeOrAcceptButton.setImageResource(R.drawable.eye);
        eyeOrAcceptButton.setOnClickListener(eyeListener);
        cancelEditButton.setVisibility(View.GONE);
        mBottomButtons.setVisibility(View.GONE);

        List<Unit> units = Session.getInstance().getItems(Unit.class);
        if (units != null) {
            Collections.sort(units, unitNameComparator);
        }
        mMonitoringAdapter = new UnitsMenuAdapter(getActivity(), units, getEventsService());
        removeListViewSwitchHeader();
        mListView.setAdapter(mMonitoringAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A touch that the detector read as a swipe is not also treated as a tap.
                if (!mSwipeDetector.isSwipeDetected()) {
                    // Only units that have a position open on the map; for any other tap the
                    // keyboard is hidden and nothing else happens.
                    if (mMonitoringAdapter != null && mMonitoringAdapter.getItem(position).getPosition() != null) {
                        getAnalytics().onDidTapUnitFromListEvent();
                        ((MainActivity) mActivity).switchToUnitAtMapAndSecondaryMenu(id, HeaderType.BACK_TITLE_MAP);
                    }
                    UIUtils.hideSoftKeyboard(getActivity());
                }
            }
        });

        // Clearing and dropping the edit adapter makes the next edit session start from a fresh
        // server search.
        if (mEditAdapter != null) {
            mEditAdapter.clear();
            mEditAdapter = null;
        }
    }

    /**
     * Enters edit state asynchronously: a progress spinner shows while all units are fetched,
     * sorted by sys_name. The edit list is built only when the response arrives, so the title and
     * buttons keep their view-state look until then.
     */
    private void showMonitoringList() {
        SearchSpec searchSpec = new SearchSpec();
        searchSpec.setItemsType(Item.ItemType.avl_unit);
        searchSpec.setPropName("sys_name");
        searchSpec.setPropValueMask("*");
        searchSpec.setSortType("sys_name");

        showHideProgress(true);

        Session.getInstance().searchItems(searchSpec, 1,
                Item.dataFlag.base.getValue() | Item.dataFlag.image.getValue(),
                0, 0, new SearchResponseHandler() {
                    @Override
                    public void onSuccessSearch(final Item... items) {
                        super.onSuccessSearch(items);
                        // The LinkedHashMap keeps the server's sys_name order. Each value is true
                        // when the session already holds that unit id, so units already in the
                        // session start out checked.
                        final Map<Unit, Boolean> units = new LinkedHashMap<Unit, Boolean>();
                        Session session = Session.getInstance();

                        for (Item item : items) {
                            // Items that are not units are skipped.
                            if (item instanceof Unit)
                                units.put((Unit) item, session.getItem(item.getId()) != null);
                        }

                        // Results are applied on the UI thread, and only while the fragment still
                        // has an activity.
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showHideProgress(false);

                                    // The adapter has to be assigned before
                                    // addListViewSwitchHeader, because initSwitchState sets which
                                    // of its items are enabled.
                                    mEditAdapter = new UnitsListEditAdapter(mActivity, units);
                                    addListViewSwitchHeader();
                                    mListView.setAdapter(mEditAdapter);
                                    setTitle(getString(R.string.choose_units));
                                    eyeOrAcceptButton.setImageResource(R.drawable.apply);
                                    eyeOrAcceptButton.setOnClickListener(acceptListener);
                                    cancelEditButton.setVisibility(View.VISIBLE);
                                    mBottomButtons.setVisibility(View.VISIBLE);

                                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // Disabled rows, as in hosting mode, ignore taps. Each
                                            // tap flips the row's check in both the adapter and
                                            // the row view.
                                            if (view instanceof Checkable && view.isEnabled()) {
                                                boolean checked = false;
                                                if (!((Checkable) view).isChecked()) {
                                                    checked = true;
                                                }
                                                // The switch header takes position 0, so adapter
                                                // index = position - 1; tapping the first unit row
                                                // gives position 1 and index 0.
                                                mEditAdapter.setItemChecked(position - 1, checked);
                                                ((Checkable) view).setChecked(checked);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, Throwable throwableError) {
                        super.onFailure(errorCode, throwableError);
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showHideProgress(false);
                                    UIUtils.showError(mActivity, getString(R.string.error_getting_units));
                                    // If the server search fails, the fragment falls back to view
                                    // state after showing the error.
                                    updateViewByState(State.VIEW);
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSearchEditText.removeTextChangedListener(searchTextWatcher);
    }

    private View.OnClickListener eyeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mSearchEditText.clearFocus();
            UIUtils.hideSoftKeyboard(getActivity());
            updateViewByState(State.EDIT);

        }
    };

    private View.OnClickListener acceptListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mSearchEditText.clearFocus();
            UIUtils.hideSoftKeyboard(getActivity());
            // Each unit's check is compared with whether the session holds it. For example, with
            // units 5 and 7 in the session, checks on 7 and 9 give current [7, 9], add [9] and
            // remove [5].
            Map<Unit, Boolean> unitsStates = mEditAdapter.getUnitsStates();
            List<Long> addUnits = new ArrayList<Long>();
            List<Long> removeUnits = new ArrayList<Long>();
            List<Long> currentMonitoringUnits = new ArrayList<Long>();

            Session session = Session.getInstance();
            Iterator<Map.Entry<Unit, Boolean>> it = unitsStates.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<Unit, Boolean> entry = it.next();
                Long id = entry.getKey().getId();

                // Every checked unit goes into the list stored in the user property, whether or
                // not it is already held by the session.
                if (entry.getValue()) {
                    currentMonitoringUnits.add(id);
                }

                if (session.getItem(id) == null && entry.getValue()) {
                    addUnits.add(id);
                } else if (session.getItem(id) != null && !entry.getValue()) {
                    removeUnits.add(id);
                }
            }


            // When no unit is added or removed and the mode is unchanged, nothing is sent and the
            // fragment returns straight to view mode.
            boolean hasAdd = addUnits.size() > 0;
            boolean hasRemove = removeUnits.size() > 0;

            if (hasAdd || hasRemove
                    || !getCheckedMonitoringMode().equals(session.getCurrUser().getCustomProperty(Constants.MONITORING_MODE_PROPERTY, Constants.MONITORING_MODE_MOBILE))) {
                showHideProgress(true);
                // The array holds one spec per kind of change. Add goes at index 0 and remove at
                // the last index, so with both the length is 2 (add 0, remove 1), and with only
                // one kind that spec sits at index 0. When only the mode changed, the array is
                // empty.
                UpdateSpec[] updateSpecs = new UpdateSpec[(hasRemove ? 1 : 0) + (hasAdd ? 1 : 0)];
                // add units
                if (hasAdd) {
                    UpdateSpec currUpdate = new UpdateSpec();
                    currUpdate.setMode(1);
                    currUpdate.setType("col");
                    currUpdate.setData(addUnits);
                    currUpdate.setFlags(MemoryCache.unitsUpdateDataFlags);
                    updateSpecs[0] = currUpdate;
                }
                // remove units
                if (hasRemove) {
                    UpdateSpec currUpdate = new UpdateSpec();
                    currUpdate.setMode(2);
                    currUpdate.setType("col");
                    currUpdate.setData(removeUnits);
                    currUpdate.setFlags(-1L);
                    updateSpecs[updateSpecs.length - 1] = currUpdate;
                }
                // The mode update, the property update and the data flag update are bracketed by
                // startBatch and finishBatch, and finishBatch's handler runs after the batch
                // returns.
                RemoteHttpClient.getInstance().startBatch();
                String currentMonitoringMode = Session.getInstance().getCurrUser().getCustomProperty(Constants.MONITORING_MODE_PROPERTY, Constants.MONITORING_MODE_MOBILE);
                String checkedMonitoringMode = getCheckedMonitoringMode();

                // The monitoring mode is written only when the switch differs from the stored
                // mode.
                if (!currentMonitoringMode.equals(checkedMonitoringMode)) {
                    MonitoringUnitsUtils.updateMonitoringMode(checkedMonitoringMode);
                }

                // The checked ids are stored under the property that belongs to the chosen mode,
                // which the switch listener reads back when the user toggles modes.
                MonitoringUnitsUtils.updateMonitoringUnitsUsersProperty(currentMonitoringUnits,
                                                                        checkedMonitoringMode.equals(Constants.MONITORING_MODE_MOBILE) ? Constants.MONITORING_MOBILE_UNITS_PROPERTY :
                                                                                Constants.MONITORING_HOSTING_UNITS_PROPERTY);
                session.updateDataFlags(updateSpecs, new ResponseHandler() {
                    @Override
                    public void onSuccess(String responsePayload) {
                        super.onSuccess(responsePayload);
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showHideProgress(false);
                                    // After a successful save, the view-state list is rebuilt from
                                    // the session's items.
                                    updateViewByState(State.VIEW);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, Throwable throwableError) {
                        super.onFailure(errorCode, throwableError);
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showHideProgress(false);
                                    // On a failed save the fragment stays in edit state with the
                                    // user's checks kept, so accept can be tried again.
                                    UIUtils.showError(mActivity, getString(R.string.error_saving_units));
                                }
                            });
                        }
                    }
                });
                RemoteHttpClient.getInstance().finishBatch(new ResponseHandler() {
                    @Override
                    public void onSuccess(String responsePayload) {
                        // After the batch succeeds, the events service is told on a worker thread
                        // to update its units.
                        runOnWorkerThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getEventsService() != null)
                                    getEventsService().setUpdateUnits();
                            }
                        });
                    }
                });
            } else {
                updateViewByState(State.VIEW);
            }
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text is routed by which adapter the list shows: the view adapter filters itself, and
            // any other adapter routes the text to the edit adapter. Nothing is filtered before
            // the view adapter first exists.
            if (mListView != null && mMonitoringAdapter != null && mListView.getAdapter() != null) {
                if (mListView.getAdapter().equals(mMonitoringAdapter)) {
                    mMonitoringAdapter.getFilter().filter(s);
                } else {
                    if (mEditAdapter != null) {
                        mEditAdapter.getFilter().filter(s);
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Fades the list and the progress spinner in opposite directions over the platform's short
     * animation time. Each view's visibility is set at once and again when its fade ends.
     */
    private void showHideProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView.setVisibility(show ? View.GONE : View.VISIBLE);
        // Bottom buttons reappear with the list. Paths back to view state call showUnitsList after
        // this, and it hides them again.
        mBottomButtons.setVisibility(show ? View.GONE : View.VISIBLE);
        mListView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mListView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgress.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * On a mode toggle, all checks are cleared, rows are disabled for hosting, and the ids stored
     * under the new mode's property are checked again.
     */
    private class MonitoringSwitchStateChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mEditAdapter != null) {
                mEditAdapter.deselect(true);
            }
            User user = Session.getInstance().getCurrUser();

            // The checked switch state picks the hosting list and the unchecked state picks the
            // mobile list, the same mapping accept uses when it stores the lists.
            JsonArray ja = MonitoringUnitsUtils.getMonitoringUnitsByProperty(user, isChecked ? Constants.MONITORING_HOSTING_UNITS_PROPERTY : Constants.MONITORING_MOBILE_UNITS_PROPERTY);

            // The TypeToken lets Gson read the JSON array as a List<Long> of unit ids.
            Type listType = new TypeToken<List<Long>>() {
            }.getType();

            mEditAdapter.setEnabledItems(!isChecked);

            // No stored property for the new mode gives null: then no unit is checked.
            List<Long> selectedUnits = new Gson().fromJson(ja, listType);
            if (mEditAdapter != null && selectedUnits != null) {
                // Stored ids are checked in the adapter; an id that matches no listed unit has no
                // row to mark.
                mEditAdapter.setItemsChecked(selectedUnits, true);
            }
        }
    }

}

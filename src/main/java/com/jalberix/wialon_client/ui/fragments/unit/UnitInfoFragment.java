/*
 * Shows live details of one selected unit as an expandable list built from info sections.
 * updateUnit swaps the unit: it unsubscribes the previous one, then sends data-flag specs (mode 2
 * for the old unit, mode 1 for the new) in one HTTP batch with driver and trailer lookups. The
 * batch result posts HIDE_PROGRESS to the handler, which builds the sections, adapter and event
 * list. From then on, unit and session events reach mUnitEventHandler, which moves to the UI
 * thread and reruns only the sections listening for that event. Visibility and tab changes add or
 * drop those listeners, and destruction empties and nulls the handler so late batch callbacks do
 * nothing.
 */
package com.jalberix.wialon_client.ui.fragments.unit;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.ui.fragments.base.BaseUnitFragment;
import com.jalberix.wialon_client.ui.fragments.unit.infosections.InfoSection;
import com.jalberix.wialon_client.ui.views.AnimatedExpandableListView;
import com.jalberix.wialon_client.ui.views.CircularProgressView;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class UnitInfoFragment extends BaseUnitFragment {

    /**
     * Refreshes the adapter without rebuilding; updateData passes mHandler to every section, so
     * sections can post this code.
     */
    public static final int DATA_UPDATED = 7;

    /**
     * Posted once the update batch ends, whether it succeeds or fails.
     */
    private static final int HIDE_PROGRESS = 8;
    private static final int SUMMARY_MAX_LINES = 3;

    private AnimatedExpandableListView mListView;
    private AnimatedExpandableListView.AnimatedExpandableListAdapter mAdapter;
    private CircularProgressView mProgress;

    /**
     * Union of all sections' events without duplicates. It is null until the first batch finishes,
     * and every listener add or remove checks it.
     */
    private List<Enum> mHandlingEvents;
    /**
     * Set by initInfoArray before any listener is registered, because registration also requires
     * mHandlingEvents.
     */
    private InfoSection[] mInfoSections;

    /**
     * One shared list that every section writes into and the adapter reads.
     */
    private List<UnitInfoAdapter.Group> mData;

    private Unit mUnit;
    /**
     * Lets onCreateView skip the spinner when the view is recreated after the first load.
     */
    private boolean mIsUnitsInfoLoaded;
    /**
     * Static, so shared by all instances; cleared on each unit switch and then replaced by the
     * list parsed in the asynchronous callback.
     */
    public static List<DriverTrailerEntity> driversInfo = new ArrayList<>();
    public static List<DriverTrailerEntity> trailersInfo = new ArrayList<>();

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the fragment.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DATA_UPDATED) {
                dataUpdated();
            } else if (msg.what == HIDE_PROGRESS) {
                // If the view was torn down before the batch ended, it returns without marking the
                // data loaded.
                if (mActivity == null || mListView == null || mProgress == null) return;
                mIsUnitsInfoLoaded = true;
                initInfoArray();
                mListView.setAdapter(mAdapter = new UnitInfoAdapter(mActivity, mData));
                mListView.setVisibility(View.VISIBLE);
                // The event list exists only now, so a shown tab starts its live updates here.
                onVisibilityChange(mListView.isShown(), 0);
                mProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Ignored when there is no activity. Otherwise the work is posted to the UI thread because
     * updateData changes adapter data.
     */
    private EventHandler mUnitEventHandler = new EventHandler() {
        @Override
        public void onEvent(final Enum event, Object o, Object oldData, Object newData) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateData(event);
                    }
                });
            }
        }
    };

    @Override
    public void onVisibilityChange(boolean isVisible, final int tabPosition) {
        super.onVisibilityChange(isVisible, tabPosition);
        // Register and unregister use the same event array, so each add is matched by a remove
        // with identical arguments.
        if (isVisible) {
            // mHandlingEvents stays null until the first load finishes, so nothing is registered
            // before that; HIDE_PROGRESS calls this then.
            if (mUnit != null && mHandlingEvents != null) {
                mUnit.addListener(mUnitEventHandler, mHandlingEvents.toArray(new Enum[mHandlingEvents.size()]));
                Session.getInstance().addListener(mUnitEventHandler, Session.events.serverUpdated);
            }
        } else {
            if (mUnit != null && mHandlingEvents != null) {
                mUnit.removeListener(mUnitEventHandler, mHandlingEvents.toArray(new Enum[mHandlingEvents.size()]));
                Session.getInstance().removeListener(mUnitEventHandler, Session.events.serverUpdated);
            }
        }
    }

    /**
     * Same listener handling as onVisibilityChange, plus an analytics event each time the tab
     * becomes visible with data loaded.
     */
    public void onTabChanged(boolean visible) {
        if (visible) {
            if (mUnit != null && mHandlingEvents != null) {
                getAnalytics().onUnitTabsEvent(Analytics.UnitTabsParam.INFO);
                mUnit.addListener(mUnitEventHandler, mHandlingEvents.toArray(new Enum[mHandlingEvents.size()]));
                Session.getInstance().addListener(mUnitEventHandler, Session.events.serverUpdated);
            }
        } else {
            if (mUnit != null && mHandlingEvents != null) {
                mUnit.removeListener(mUnitEventHandler, mHandlingEvents.toArray(new Enum[mHandlingEvents.size()]));
                Session.getInstance().removeListener(mUnitEventHandler, Session.events.serverUpdated);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout listContainer = new LinearLayout(mActivity);
        listContainer.setOrientation(LinearLayout.VERTICAL);

        View divider = new View(mActivity);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        divider.setLayoutParams(lp);
        divider.setBackgroundColor(getResources().getColor(R.color.gray_hint));
        listContainer.addView(divider);

        mListView = new AnimatedExpandableListView(mActivity);
        mListView.setGroupIndicator(null);
        mListView.setDividerHeight(0);
        mListView.setDivider(null);
        mListView.setSelector(new ColorDrawable(getResources().getColor(R.color.transparent)));
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // Clicking a group that has both a title and a summary can open a full-text
                // dialog, and it still toggles expansion.
                UnitInfoAdapter.Group group = (UnitInfoAdapter.Group) mAdapter.getGroup(groupPosition);

                if (group.getSummary() != null && group.getTitle() != null) {
                    TextView summary = (TextView) v.findViewById(R.id.summary);
                    TextView title = (TextView) v.findViewById(R.id.title);
                    // The dialog appears when either text is large or the summary colour check
                    // returns nonzero.
                    if (UIUtils.hasLargeText(summary) || UIUtils.hasLargeText(title) || UnitUtils.getTextColor(summary) != 0) {
                        UIUtils.showOkDialog(getActivity(), title.getText().toString(), summary.getText().toString(), group.isLinkify());
                    }
                }

                if (mListView.isGroupExpanded(groupPosition)) {
                    mListView.collapseGroupWithAnimation(groupPosition);
                } else {
                    mListView.expandGroupWithAnimation(groupPosition);
                }

                // Returning true consumes the click, so the list does not also run its default
                // expand alongside the animated one.
                return true;
            }
        });
        mListView.setOnChildClickListener(new ChildClickListener());
        // Copies the summary text of the pressed row and confirms with a toast; returning true
        // stops a normal click from following.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                TextView summary = (TextView) v.findViewById(R.id.summary);
                UIUtils.copyToClipboard(getActivity(), summary.getText().toString());
                UIUtils.showToast(getActivity(), getString(R.string.copied));
                return true;
            }
        });
        listContainer.addView(mListView);

        FrameLayout listAndProgressContainer = new FrameLayout(mActivity);

        listAndProgressContainer.addView(listContainer);
        mProgress = new CircularProgressView(mActivity, getResources().getColor(R.color.circle_progress));
        // A 32 dp spinner centred over the list.
        int pxSize = (int) UIUtils.dpToPx(32.0F);
        FrameLayout.LayoutParams lpp = new FrameLayout.LayoutParams(pxSize, pxSize);
        lpp.gravity = Gravity.CENTER;
        listAndProgressContainer.addView(mProgress, lpp);

        // A recreated view with data already loaded hides the spinner and rebuilds the adapter at
        // once.
        if (mUnit != null && mIsUnitsInfoLoaded) {
            initInfoArray();
            mAdapter = new UnitInfoAdapter(mActivity, mData);
            mListView.setAdapter(mAdapter);
            mProgress.setVisibility(View.GONE);
        } else {
            showProgress();
        }
        return listAndProgressContainer;
    }

    private void showProgress() {
        if (mProgress != null && mListView != null) {
            mProgress.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the list's layout space while loading.
            mListView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A null event is a full refresh of every section; otherwise only sections whose getEvents
     * contain the event update. A section listing the same event twice updates twice. The unit is
     * read into a local so one pass uses a single reference.
     */
    private void updateData(Enum event) {
        Unit unit = mUnit;
        if (unit != null) {
            UnitData.Position position = unit.getPosition();
            for (InfoSection infoSection : mInfoSections) {
                if (event == null) {
                    infoSection.update(mActivity, unit, position, mData, mHandler);
                } else {
                    for (Enum sectionEvent : infoSection.getEvents()) {
                        if (sectionEvent.equals(event)) {
                            infoSection.update(mActivity, unit, position, mData, mHandler);
                        }
                    }
                }
            }
            dataUpdated();
        }
    }

    private class ChildClickListener implements ExpandableListView.OnChildClickListener {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

            UnitInfoAdapter.Child child = (UnitInfoAdapter.Child) mAdapter.getChild(groupPosition, childPosition);

            TextView summary = (TextView) v.findViewById(R.id.summary);
            TextView title = (TextView) v.findViewById(R.id.title);
            if (UIUtils.hasLargeText(summary) || UIUtils.hasLargeText(title) || UnitUtils.getTextColor(summary) != 0) {
                UIUtils.showOkDialog(getActivity(), title.getText().toString(), summary.getText().toString(), child.isLinkify());
            }

            // Returning false leaves the click to the list's default handling.
            return false;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping queued messages and nulling the field stops HIDE_PROGRESS after destruction;
        // the batch callbacks check for null.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    /**
     * Builds a spec of type "col" for one unit id, with the sensor, custom-field, admin-field,
     * counter and message-parameter flags ORed together; the caller picks the mode.
     */
    private static UpdateSpec getUpdateSpec(Unit item, int mode) {
        UpdateSpec unitUpdateSpec = new UpdateSpec();
        unitUpdateSpec.setType("col");
        unitUpdateSpec.setFlags(Unit.dataFlag.sensors.getValue() | Item.dataFlag.customFields.getValue()
                | Item.dataFlag.adminFields.getValue() | Unit.dataFlag.counters.getValue() | Unit.dataFlag.messageParams.getValue());
        unitUpdateSpec.setData(new Long[]{item.getId()});
        unitUpdateSpec.setMode(mode);
        return unitUpdateSpec;
    }

    @Override
    public void updateUnit(Unit unit) {
        List<UpdateSpec> specs = new ArrayList<>();
        if (mUnit != null && mHandlingEvents != null) {
            mUnit.removeListener(mUnitEventHandler, mHandlingEvents.toArray(new Enum[mHandlingEvents.size()]));
            specs.add(getUpdateSpec(mUnit, 2));
        }

        mUnit = unit;
        if (mUnit != null) {
            if (mActivity != null && mListView != null) {
                showProgress();
            }
            specs.add(getUpdateSpec(mUnit, 1));
            mUnit.getSensorPlugin();
            mUnit.getCustomFieldsPlugin();
            mUnit.getAdminFieldsPlugin();
            // Re-registers on the new unit only when the event list already exists; on the first
            // load, registration happens through HIDE_PROGRESS instead.
            if (mUnitEventHandler != null && mHandlingEvents != null) {
                mUnit.addListener(mUnitEventHandler, mHandlingEvents.toArray(new Enum[mHandlingEvents.size()]));
            }
            // The driver, trailer and data-flag requests go out between startBatch and
            // finishBatch, and the handler passed to finishBatch reports the batch as a whole.
            RemoteHttpClient.getInstance().startBatch();
            getUnitDrivers();
            getUnitTrailers();
            updateDataFlags(specs);
            RemoteHttpClient.getInstance().finishBatch(new ResponseHandler() {
                @Override
                public void onSuccess(String responseString) {
                    super.onSuccess(responseString);
                    // Success and failure both hide the spinner, so a failed batch never leaves it
                    // spinning. The handler is gone once the fragment is destroyed.
                    Handler handler = UnitInfoFragment.this.mHandler;
                    if (handler != null) handler.sendEmptyMessage(HIDE_PROGRESS);
                }

                @Override
                public void onFailure(int errorCode, Throwable throwableError) {
                    super.onFailure(errorCode, throwableError);
                    Handler handler = UnitInfoFragment.this.mHandler;
                    if (handler != null) handler.sendEmptyMessage(HIDE_PROGRESS);
                }
            });
        }
    }

    /**
     * Clears the shared list at once so the previous unit's drivers are not shown. A successful
     * response replaces the list reference; no failure handler is given here. mUnit is non-null
     * because only updateUnit calls this, after its null check.
     */
    private void getUnitDrivers() {
        driversInfo.clear();
        Session.getInstance().getUnitDrivers(mUnit.getId(), new ResponseHandler() {
            @Override
            public void onSuccess(String responseString) {
                super.onSuccess(responseString);
                driversInfo = UnitUtils.parseDriverTrailerInfo(responseString);
            }
        });
    }

    private void getUnitTrailers() {
        trailersInfo.clear();
        Session.getInstance().getUnitTrailers(mUnit.getId(), new ResponseHandler() {
            @Override
            public void onSuccess(String responseString) {
                super.onSuccess(responseString);
                trailersInfo = UnitUtils.parseDriverTrailerInfo(responseString);
            }
        });
    }

    /**
     * Only failure is handled here, with a toast on the UI thread; the spinner is handled by the
     * batch handler.
     */
    private void updateDataFlags(List<UpdateSpec> specs) {
        Session.getInstance().updateDataFlags(specs.toArray(new UpdateSpec[specs.size()]), new ResponseHandler() {
            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                super.onFailure(errorCode, throwableError);
                UnitInfoFragment.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity != null) {
                            UIUtils.showToast(mActivity, mActivity.getString(R.string.error_receiving_units_info));
                        }
                    }
                });
            }
        });
    }

    public void dataUpdated() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces data and events with fresh lists, then runs a full update. For example, sections
     * with events [a,b] and [b,c] give handled events [a,b,c].
     */
    private void initInfoArray() {
        mData = new ArrayList<>();
        mHandlingEvents = new ArrayList<>();
        mInfoSections = InfoSection.getInfoSections(mActivity);
        for (InfoSection infoSection : mInfoSections) {
            addEventIfNeeded(infoSection.getEvents());
        }
        updateData(null);
    }

    private void addEventIfNeeded(Enum... events) {
        for (Enum event : events) {
            if (!mHandlingEvents.contains(event)) {
                mHandlingEvents.add(event);
            }
        }
    }

    /**
     * hashCode adds the name and phone hashes, so a null name or phone throws
     * NullPointerException.
     */
    public static class DriverTrailerEntity {
        public final String name;
        public final String phone;

        public DriverTrailerEntity(String name, String phone) {
            this.name = name;
            this.phone = phone;
        }

        @Override
        public int hashCode() {
            return name.hashCode() + phone.hashCode();
        }
    }
}

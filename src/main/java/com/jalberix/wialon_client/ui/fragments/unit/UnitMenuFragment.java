/*
 * Hosts the panel for one unit. showUnit swaps the Unit, moves the position-change listener that
 * refreshes the header, and forwards the unit to both tab fragments, either as a new unit or as a
 * reselection. onCreate adds the Info and Timeline children once. onCreateView wires the tab
 * buttons, the three action buttons and two layout listeners, and binds the header if a unit
 * arrived before the view. Layout changes keep the sliding-left header panel as wide as the view
 * and push the panel's visible height into MainActivity's map bottom padding, which is set to 0
 * when the fragment is hidden.
 */
package com.jalberix.wialon_client.ui.fragments.unit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.commands.UnitCommandsFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseUnitFragment;
import com.jalberix.wialon_client.ui.views.SlidingUpLayout;
import com.jalberix.wialon_client.ui.views.SwipingLeftLayout;
import com.jalberix.wialon_client.ui.views.timeline.TimelineFragment;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.jalberix.wialon_client.utils.Utils;
import com.squareup.picasso.Picasso;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

/**
 * The unit panel over the map (MainActivity's secondary menu). Its header shows the unit and,
 * swiped left, the Commands, Notifications and Locator actions; below are the Info and Timeline
 * tabs. While it is shown, the map's bottom padding is the visible part of the panel.
 */
public class UnitMenuFragment extends BaseFragment {
    /**
     * Indexes into mTabs, mTabButtons and mTabContainers, so the three arrays must keep the same
     * order.
     */
    private static final int TAB_INFO = 0;
    private static final int TAB_TIMELINE = 1;
    /**
     * Zoom level handed to Utils.showMap by the Locator action.
     */
    private static final int LOCATOR_ZOOM = 15;

    /**
     * Kept apart from mTabs so selectTab can tell it whether Info is now the current tab.
     */
    private UnitInfoFragment mInfoFragment;
    private BaseUnitFragment[] mTabs;
    /**
     * Lives on the fragment rather than the view, so onCreateView shows the tab that was current
     * before the view was recreated.
     */
    private int mCurrentTab = TAB_INFO;
    /**
     * The unit being shown; mUnitEventHandler is registered on it and is removed before the unit
     * is replaced or the fragment is destroyed.
     */
    private Unit mUnit;

    private SlidingUpLayout mSlidingUpLayout;
    private SwipingLeftLayout mHeader;
    private View mPanel;
    private View[] mTabButtons;
    private View[] mTabContainers;
    private ImageView mIcon;
    private TextView mName;
    private TextView mState;

    /**
     * Rebinding touches views, so it is always posted through runOnUiThread, whatever thread the
     * event is delivered on.
     */
    private EventHandler mUnitEventHandler = new EventHandler() {
        @Override
        public void onEvent(Enum event, Object sender, Object oldData, Object newData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindHeader();
                }
            });
        }
    };

    /**
     * Keeps the map padding to the panel as it is dragged, animated or shown.
     */
    private View.OnLayoutChangeListener mPaddingsListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Only while shown, so layouts of a hidden panel never overwrite the 0 padding that
            // onHiddenChanged sets.
            if (isVisible()) {
                forceUpdateMapPaddings();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two tabs are created and added once per fragment instance; their container ids are
        // resolved when this fragment's view is inflated in onCreateView.
        mInfoFragment = new UnitInfoFragment();
        // Array order must match TAB_INFO and TAB_TIMELINE.
        mTabs = new BaseUnitFragment[]{mInfoFragment, new TimelineFragment()};
        getChildFragmentManager().beginTransaction()
                .add(R.id.tab_info_container, mTabs[TAB_INFO])
                .add(R.id.tab_timeline_container, mTabs[TAB_TIMELINE])
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unit_menu, container, false);
        // The layout's root is the SlidingUpLayout itself.
        mSlidingUpLayout = (SlidingUpLayout) view;
        mHeader = (SwipingLeftLayout) view.findViewById(R.id.sliding_up_panel_header);
        mPanel = view.findViewById(R.id.sliding_up_panel);
        mIcon = (ImageView) view.findViewById(R.id.unit_icon);
        mName = (TextView) view.findViewById(R.id.unit_name);
        mState = (TextView) view.findViewById(R.id.unit_state);
        mTabButtons = new View[]{view.findViewById(R.id.tab_info), view.findViewById(R.id.tab_timeline)};
        mTabContainers = new View[]{view.findViewById(R.id.tab_info_container), view.findViewById(R.id.tab_timeline_container)};
        // Each listener captures its own final copy of the index, so a click selects that button's
        // tab.
        for (int i = 0; i < mTabButtons.length; i++) {
            final int tab = i;
            mTabButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(tab);
                }
            });
        }
        // All three actions share one listener, which tells them apart by view id.
        view.findViewById(R.id.commands).setOnClickListener(mActionClickListener);
        view.findViewById(R.id.notifications).setOnClickListener(mActionClickListener);
        view.findViewById(R.id.locator).setOnClickListener(mActionClickListener);

        final View slidingLeftPanel = view.findViewById(R.id.sliding_left_panel);
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The header's panel keeps the panel's width, so sliding it left uncovers the
                // actions (a match_parent one would widen by the negative margin instead); a new
                // height puts the panel back to its closed anchor.
                final boolean resized = bottom - top != oldBottom - oldTop;
                final ViewGroup.LayoutParams lp = slidingLeftPanel.getLayoutParams();
                // Example: if the view lays out 1080 px wide while the panel is still 720, the
                // width becomes 1080; when neither width nor height changed nothing is posted, so
                // the resulting layout does not loop.
                if (resized || lp.width != right - left) {
                    lp.width = right - left;
                    // The new params are applied on a post because a layout request made during a
                    // layout pass is not reliably acted on.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            slidingLeftPanel.setLayoutParams(lp);
                            if (resized) {
                                mSlidingUpLayout.setInitialState(SlidingUpLayout.State.Closed);
                            }
                        }
                    });
                }
            }
        });
        // Both the root and the panel report changes: the root when its screen area changes, the
        // panel when it slides inside it.
        view.addOnLayoutChangeListener(mPaddingsListener);
        mPanel.addOnLayoutChangeListener(mPaddingsListener);
        // showUnit may have run before the view existed, in which case the header is bound here.
        if (mUnit != null) {
            bindHeader();
        }
        // Restores the visibility and alpha of the tab that was current.
        showTab(mCurrentTab);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches from the unit so its position events no longer reach this fragment.
        if (mUnit != null) {
            mUnit.removeListener(mUnitEventHandler, Unit.events.changePosition);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Every tab gets the new visibility together with the current tab, which TimelineFragment
        // uses to show or hide its map events.
        for (BaseUnitFragment tab : mTabs) {
            tab.onVisibilityChange(!hidden, mCurrentTab);
        }
        // Hiding gives the map its full height back by setting the bottom padding to 0.
        if (hidden) {
            ((MainActivity) mActivity).setMapPadding(-1, -1, -1, 0, false);
        }
    }

    /**
     * Sets the map's bottom padding to the part of the panel that is on screen.
     */
    public void forceUpdateMapPaddings() {
        ((MainActivity) mActivity).setMapPadding(-1, -1, -1, getView().getHeight() - mPanel.getTop(), false);
    }

    /**
     * Shows a unit in the header and the tabs; the unit shown already is reselected.
     */
    public void showUnit(Unit unit) {
        // Units are compared by id, not by reference, so a new Unit object for the same unit still
        // counts as reselected; on the first call mUnit is null and the unit counts as new.
        boolean reselected = mUnit != null && mUnit.getId().equals(unit.getId());
        if (mUnit != null) {
            // The old unit's listener is removed first, so a unit shown earlier never rebinds the
            // header of the current one.
            mUnit.removeListener(mUnitEventHandler, Unit.events.changePosition);
        }
        mUnit = unit;
        mUnit.addListener(mUnitEventHandler, Unit.events.changePosition);
        // mName is null until onCreateView, which binds the header itself when a unit is already
        // set.
        if (mName != null) {
            bindHeader();
        }
        for (BaseUnitFragment tab : mTabs) {
            if (reselected) {
                tab.reselectUnit(unit);
            } else {
                tab.updateUnit(unit);
            }
        }
    }

    private void bindHeader() {
        mName.setText(mUnit.getName());
        // Picasso loads the icon asynchronously into mIcon, passing the ImageView's layout width
        // to getIconUrl.
        Picasso.with(mActivity).load(mUnit.getIconUrl(mIcon.getLayoutParams().width)).into(mIcon);
        UnitData.Position position = mUnit.getPosition();
        // With a position the text is the formatted speed, a comma, and the time-ago text for the
        // position time against the server time; without one it is the no_position string.
        mState.setText(position == null ? getString(R.string.no_position)
                : UnitUtils.getFormattedSpeed(position.getSpeed(), getResources()) + ", "
                + TimeUtils.getRudeTimeAgo(mActivity, Session.getInstance().getServerTime(), position.getTime()));
    }

    /**
     * Only updates views: the chosen button gets alpha 1 and the others 0.5, and only the chosen
     * container is visible; tab fragments are not notified here.
     */
    private void showTab(int tab) {
        mCurrentTab = tab;
        for (int i = 0; i < mTabButtons.length; i++) {
            mTabButtons[i].setAlpha(i == tab ? 1f : 0.5f);
            mTabContainers[i].setVisibility(i == tab ? View.VISIBLE : View.GONE);
        }
    }

    private void selectTab(int tab) {
        showTab(tab);
        for (BaseUnitFragment fragment : mTabs) {
            // isVisible() is passed, so a hidden panel stays hidden to the tabs even when the
            // selected tab changes.
            fragment.onVisibilityChange(isVisible(), tab);
        }
        // The Info fragment also gets a separate notice of whether it is now the current tab.
        mInfoFragment.onTabChanged(tab == TAB_INFO);
        // Only the Timeline tab is reported to analytics.
        if (tab == TAB_TIMELINE) {
            getAnalytics().onUnitTabsEvent(Analytics.UnitTabsParam.TIMELINE);
        }
    }

    private View.OnClickListener mActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity activity = (MainActivity) mActivity;
            // The header is slid back before the chosen action runs.
            mHeader.toggle(false, true);
            if (v.getId() == R.id.commands) {
                getAnalytics().onActionButtonsEvent(Analytics.ActionButtonsParam.COMMANDS);
                activity.switchContent(UnitCommandsFragment.create(mUnit.getId()), true);
            } else if (v.getId() == R.id.notifications) {
                getAnalytics().onActionButtonsEvent(Analytics.ActionButtonsParam.NOTIFICATIONS);
                activity.switchContent(MainActivity.createNotificationsFragment(BaseHeaderFragment.HeaderType.BACK_TITLE_MAP, mUnit), true);
            } else {
                getAnalytics().onActionButtonsEvent(Analytics.ActionButtonsParam.LOCATOR);
                UnitData.Position position = mUnit.getPosition();
                // Without a known position, Locator sends only the analytics event and opens
                // nothing.
                if (position != null) {
                    Utils.showMap(activity, position.getLatitude(), position.getLongitude(), LOCATOR_ZOOM);
                }
            }
        }
    };
}

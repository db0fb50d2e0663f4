/*
 * Shows the current user's stored push notifications for the current server as a list, with a
 * horizontal tab strip above it that filters the list by unit or by notification name. setContent
 * builds the views and starts loadCursorData, which queries NotificationsDbHelper on a worker
 * thread, builds the tab items, narrows the cursor to the selected tab, marks that tab as read and
 * hands everything to updateAdaptersAtUi on the UI thread. displayMode and mSelectedTabItem are
 * shared state: the UI listeners write them and the worker runnables read them. onResume registers
 * a database observer that triggers the same reload, and onPause removes it. Swiping a row away
 * deletes that notification and then reloads.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.ContentAdapter;
import com.jalberix.wialon_client.ui.adapters.TabListAdapter;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.views.CircularProgressView;
import com.jalberix.wialon_client.ui.views.utils.NotificationsSwipeToDismissListener;
import com.jalberix.wialon_client.utils.PushUtils;
import com.wialon.core.Session;
import com.wialon.item.User;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationsFragment extends BaseHeaderFragment {

    /**
     * Chooses how the tab strip groups rows: UNIT uses the "unit_id" column with a name taken from
     * the "unm" key of the params JSON, and NOTIFICATION uses the "notification_name" column.
     */
    public enum DisplayMode {
        UNIT, NOTIFICATION
    }

    private ListView mContentList;
    private CircularProgressView mProgress;
    private ContentAdapter mContentAdapter;

    private HListView mTabList;
    private TabListAdapter mTabListAdapter;
    private TextView mEmptyTextView;

    /**
     * Created in onCreate and cleared in onDestroy; it runs the 100 ms delayed scroll and restore
     * runnables on the thread that created the fragment.
     */
    private Handler mHandler;

    /**
     * Written by FilterCheckedListener on the UI thread and read on the worker thread by
     * getTabList and loadTabItems.
     */
    private DisplayMode displayMode;
    /**
     * The tab currently chosen. When it is the adapter's first item the content list gets the
     * unfiltered cursor, and changeCursor receives false as its third argument.
     */
    private TabListAdapter.TabListItem mSelectedTabItem;

    @Override
    protected HeaderType getHeaderType() {
        // The header type is stored in the arguments as an enum constant name. A missing, empty or
        // unknown name falls back to MENU_TITLE_MAP; for example "FOO" makes valueOf throw, the
        // exception is logged and the default is returned.
        String headerString = getArguments().getString(KEY_HEADER_TYPE);
        if (!(headerString == null) && !headerString.isEmpty()) {
            try {
                return HeaderType.valueOf(headerString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return HeaderType.MENU_TITLE_MAP;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending delayed scroll runnables so they never reach the views after the
        // fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        // Each radio button carries its DisplayMode as its tag, and FilterCheckedListener reads
        // that tag back.
        initRadioButton(view.findViewById(R.id.byNotifications), DisplayMode.NOTIFICATION);
        initRadioButton(view.findViewById(R.id.byUnits), DisplayMode.UNIT);

        mContentList = (ListView) view.findViewById(R.id.notifications_list);
        mProgress = (CircularProgressView) view.findViewById(R.id.progress);
        mEmptyTextView = (TextView) view.findViewById(R.id.empty);
        mContentAdapter = new ContentAdapter(getActivity(), null);
        mContentList.setAdapter(mContentAdapter);
        mContentList.setOnItemClickListener(new ContentItemClickListener());
        //set default mode for querying filtering options
        displayMode = DisplayMode.UNIT;
        initTabList(view);
        // The progress stays visible until the first updateAdaptersAtUi call hides it.
        showHideProgress(true);


        // A TAB_LIST_ITEM argument opens the screen on that tab and scrolls the strip to it. The
        // key is removed afterwards, so a later rebuild of the view with the same arguments starts
        // on the first item.
        boolean scrollTabListAfter = getArguments().containsKey(Constants.TAB_LIST_ITEM);
        if (scrollTabListAfter) {
            mSelectedTabItem = (TabListAdapter.TabListItem) getArguments().getSerializable(Constants.TAB_LIST_ITEM);
            getArguments().remove(Constants.TAB_LIST_ITEM);
        } else {
            mSelectedTabItem = mTabListAdapter.getFirstItem();
        }

        // Passing true for the last argument moves the content list back to its top once the data
        // arrives.
        loadCursorData(mSelectedTabItem, scrollTabListAfter, true);
        setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Rows can be swiped away only to the left, and only by their notification_container view.
        // The scroll listener comes from the same touch listener, so list scrolling also reaches
        // it.
        NotificationsSwipeToDismissListener touchListener = new NotificationsSwipeToDismissListener(mContentList, new DismissCallbacksListener());
        touchListener.setSwipeViewId(R.id.notification_container);
        touchListener.setRightSwipeEnabled(false);
        mContentList.setOnTouchListener(touchListener);
        mContentList.setOnScrollListener(touchListener.makeScrollListener());

        // Tapping a unit link inside a row's text opens the map on that unit.
        mContentAdapter.setSpannableClickListener(new ContentAdapter.SpannableClickListener() {
            @Override
            public void onSpannedTextClick(long unitId) {
                ((MainActivity) getActivity()).switchToUnitAtMap(unitId);
            }
        });


        return view;
    }

    /**
     * rb must be a RadioButton, otherwise the cast throws ClassCastException.
     */
    private void initRadioButton(View rb, DisplayMode displayMode) {
        ((RadioButton) rb).setOnCheckedChangeListener(new FilterCheckedListener());
        rb.setTag(displayMode);
    }

    private class FilterCheckedListener implements RadioButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Only the newly checked button acts; the one being unchecked is ignored, so switching
            // modes starts exactly one reload.
            if (isChecked) {
                displayMode = (DisplayMode) compoundButton.getTag();
                mTabListAdapter.setDisplayMode(displayMode);
                getAnalytics().onNotificationsFilterEvent(determineParamByDisplayMode(displayMode));
                //select the first item of the tab list
                mTabList.setItemChecked(1, true);
                mSelectedTabItem = mTabListAdapter.getFirstItem();
                // Neither list is scrolled here; updateAdaptersAtUi still re-checks the first tab
                // once the new tab items are set.
                loadCursorData(mSelectedTabItem, false, false);
            }
        }

        private Analytics.NotificationsFilterParam determineParamByDisplayMode(DisplayMode displayMode) {
            Analytics.NotificationsFilterParam filterParam = null;
            switch (displayMode) {
                case UNIT:
                    filterParam = Analytics.NotificationsFilterParam.BY_UNIT;
                    break;
                case NOTIFICATION:
                    filterParam = Analytics.NotificationsFilterParam.BY_NOTIFICATIONS;
                    break;
            }
            return filterParam;
        }
    }

    /**
     * Async loading data from Db and filling in adapters
     * @param selectedTabListItem -- selected item in tab list
     */
    private void loadCursorData(final TabListAdapter.TabListItem selectedTabListItem,
                                final boolean scrollTabListAfter, final boolean scrollContentListAfter) {
        // If Session has no current user, nothing is loaded or updated, and any progress already
        // showing stays visible.
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                User user = Session.getInstance().getCurrUser();
                if (user != null) {
                    long uId = user.getId();
                    NotificationsDbHelper dbHelper = NotificationsDbHelper.getInstance(getActivity());
                    // Tabs are always built from the unfiltered cursor, so the strip keeps listing
                    // every unit or name even while a single tab is selected.
                    Cursor cursor = dbHelper.getNotificationsCursor(PushUtils.getCurrentServerHashCode(),
                            uId, -1);
                    final List<TabListAdapter.TabListItem> tabListItems = getTabList(cursor);
                    // For any tab but the first, the unfiltered cursor is closed and replaced by
                    // one narrowed to that tab; the first tab shows the unfiltered cursor.
                    if (!mTabListAdapter.isFirstItem(selectedTabListItem)) {
                        cursor.close();
                        cursor = loadTabItems(uId, selectedTabListItem);
                    }
                    // Passes the selected item's id as the read filter in both display modes.
                    dbHelper.markAsReadNotifications(PushUtils.getCurrentServerHashCode(), uId, selectedTabListItem.getId());
                    // The cursor is not closed here; it goes to the content adapter on the UI
                    // thread.
                    updateAdaptersAtUi(cursor, selectedTabListItem, scrollTabListAfter, tabListItems, scrollContentListAfter);
                }
            }
        });
    }

    /**
     * @param uId                 server session user id
     * @param selectedTabListItem -- selected item in tab list
     * @return cursor with notifications by notification name in tab list item
     * or by unit id in tab list item
     */
    private Cursor loadTabItems(long uId, TabListAdapter.TabListItem selectedTabListItem) {
        // Narrows by the item's unit id in UNIT mode or by its name in NOTIFICATION mode. The
        // caller owns the returned cursor and must close it.
        Cursor cursor = null;
        switch (displayMode) {
            case UNIT:
                cursor = NotificationsDbHelper.getInstance(getActivity())
                        .getNotificationsCursor(PushUtils.getCurrentServerHashCode(),
                                uId, selectedTabListItem.getId(), -1);
                break;
            case NOTIFICATION:
                cursor = NotificationsDbHelper.getInstance(getActivity())
                        .getNotificationsCursorByNotificationName(PushUtils.getCurrentServerHashCode(),
                                uId, selectedTabListItem.getName(), -1);
                break;
            default:
                throw new IllegalArgumentException(String.format("No implementation for such display mode. [displayMode=%s]",
                        displayMode));
        }
        return cursor;
    }

    /////////TAB LIST STUFF///////////////////////////////////////////
    private void initTabList(View root) {
        mTabList = (HListView) root.findViewById(R.id.units_list);
        // The header and footer spacers are each getTabListMiddlePoint() wide, so even the first
        // and last tabs can be scrolled to the middle of the screen.
        mTabList.addFooterView(createTabListEmptyView(), null, false);
        mTabList.addHeaderView(createTabListEmptyView(), null, false);
        // make it visible only after computation
        mTabList.setVisibility(View.INVISIBLE);
        mTabList.setStackFromRight(false);
        mTabList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mTabList.setSelector(R.drawable.unit_at_notification_selector);
        // Four times the default friction makes a fling on the strip stop sooner.
        mTabList.setFriction(ViewConfiguration.getScrollFriction() * 4);
        mTabListAdapter = new TabListAdapter(getActivity());
        mTabList.setAdapter(mTabListAdapter);
        mTabList.setOnItemClickListener(new TabListItemClickListener());
        // no-op long click listener
        mTabList.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
    }

    private View createTabListEmptyView() {
        View footerView = new View(getActivity());
        footerView.setLayoutParams(new AbsHListView.LayoutParams(getTabListMiddlePoint(), ViewGroup.LayoutParams.MATCH_PARENT));
        return footerView;
    }

    /**
     * Gives the left offset that centres one tab on the screen. For example, a 1080 px wide screen
     * with a 200 px unit width gives 540 - 100 = 440.
     */
    private int getTabListMiddlePoint() {
        int width = getResources().getDisplayMetrics().widthPixels;
        Resources r = getResources();
        int units_width = (int) r.getDimension(R.dimen.notifications_unit_width);
        int half_units_width = units_width/2;
        return width/2-half_units_width;
    }

    private class TabListItemClickListener implements it.sephiroth.android.library.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, final int position, long id) {
            // The adapter index is the list position minus 1 because of the header spacer. Tapping
            // the tab that is already selected does nothing.
            if (!mSelectedTabItem.equals(mTabListAdapter.getItem(position - 1))) {
                smoothScrollToPositionFromLeft(position);
                showHideProgress(true);
                // The selection is updated on the UI thread before the load starts, so observer
                // reloads that run meanwhile already use the new tab.
                mSelectedTabItem = (TabListAdapter.TabListItem) mTabListAdapter.getItem(position - 1);
                loadCursorData(mSelectedTabItem, false, true);
            }
        }
    }

    /**
     * @param cursor with unit or notification info
     * @return list items for tab list
     * depending on current display mode
     */
    private List<TabListAdapter.TabListItem> getTabList(Cursor cursor) {
        List<TabListAdapter.TabListItem> result = null;
        switch (displayMode) {
            case UNIT:
                result = getUnitsList(cursor);
                break;
            case NOTIFICATION:
                result = getNotificationsList(cursor);
                break;
            default:
                throw new IllegalArgumentException(String.format("No implementation for such display mode. [displayMode=%s]",
                        displayMode));
        }

        return result;
    }

    /**
     * @param cursor with notification info
     * @return list tab items with UNIQUE units
     */
    private List<TabListAdapter.TabListItem> getUnitsList(Cursor cursor) {
        // Rows are de-duplicated through contains, which relies on TabListItem equality. A unit is
        // left out until a row carrying "unm" in its params is found, and it takes its name from
        // the first such row.
        List<TabListAdapter.TabListItem> unitsList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                TabListAdapter.TabListItem unit = new TabListAdapter.TabListItem(
                        cursor.getLong(cursor.getColumnIndex("unit_id")));
                if (!unitsList.contains(unit)) {
                    String paramsStr = cursor.getString(cursor.getColumnIndex("params"));
                    if (paramsStr != null) {
                        JsonElement paramsEl = Session.getInstance().getJsonParser().parse(paramsStr);
                        if (paramsEl != null && paramsEl.isJsonObject() && paramsEl.getAsJsonObject().has("unm")) {
                            unit.setName(paramsEl.getAsJsonObject().get("unm").getAsString());
                            unitsList.add(unit);
                        }
                    }
                }
            } while (cursor.moveToNext());
        }

        // Sorted case-insensitively by name through TabListItemsComparator.
        Collections.sort(unitsList, new TabListItemsComparator());
        return unitsList;
    }

    /**
     * @param cursor with notification info
     * @return list tab items with UNIQUE notifications names
     */
    private List<TabListAdapter.TabListItem> getNotificationsList(Cursor cursor) {
        List<TabListAdapter.TabListItem> notificationsList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                String notificationName = cursor.getString(cursor.getColumnIndex("notification_name"));
                // Rows with a null or empty notification name produce no tab.
                if (!TextUtils.isEmpty(notificationName)) {
                    TabListAdapter.TabListItem item = new TabListAdapter.TabListItem(notificationName);
                    if (!notificationsList.contains(item)) {
                        notificationsList.add(item);
                    }
                }
            } while (cursor.moveToNext());
        }

        Collections.sort(notificationsList, new TabListItemsComparator());
        return notificationsList;
    }

    /**
     * Runs on the UI thread after each load. The content is swapped first and the empty text
     * updated, then the tab items are replaced; the selected position must be computed after
     * setItems because it depends on the new list.
     */
    private void updateAdaptersAtUi(final Cursor cursor, final TabListAdapter.TabListItem selectedTabListItem,
                                    final boolean scrollTabList, final List<TabListAdapter.TabListItem> tabListItems,
                                    final boolean scrollNotificationListAfter) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The last argument is true whenever a specific tab, rather than the first item,
                // is selected.
                mContentAdapter.changeCursor(cursor, displayMode, !mTabListAdapter.isFirstItem(selectedTabListItem));
                mContentAdapter.notifyDataSetChanged();
                if (scrollNotificationListAfter) {
                    // Moves the content list back to its first row.
                    mContentList.setSelectionAfterHeaderView();
                }
                mEmptyTextView.setVisibility((mContentAdapter.getCount() == 0) ? View.VISIBLE
                        : View.GONE);
                mTabListAdapter.setItems(tabListItems);
                // Adds 1 for the header spacer, so pos is 0 exactly when getPosition returns -1,
                // and the delayed scroll below is then skipped.
                final int pos = mTabListAdapter.getPosition(selectedTabListItem) + 1;
                mTabList.setItemChecked(pos, true);
                // The strip was hidden in initTabList and only becomes visible once its first
                // items are known.
                if (mTabList.getVisibility() == View.INVISIBLE) {
                    mTabList.setVisibility(View.VISIBLE);
                }
                showHideProgress(false);
                if (scrollTabList && pos > 0) {
                    // After 100 ms the tab is checked and selected again, then centred with the
                    // same middle-point offset.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mTabList.setItemChecked(pos, true);
                            mTabList.setSelection(pos);
                            smoothScrollToPositionFromLeft(pos);
                        }
                    }, 100);
                }
            }
        });
    }

    private void smoothScrollToPositionFromLeft(int pos) {
        try {
            // Any exception from the library scroll is logged and swallowed, so a failed scroll
            // leaves the strip where it is.
            mTabList.smoothScrollToPositionFromLeft(pos, getTabListMiddlePoint());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    ////////////////////////////////////////////////////////////////

    @SuppressWarnings("deprecation")
    private void showHideProgress(final boolean show) {
        // show=true fades the content list out and the spinner in, and show=false does the
        // reverse.
        animateShowHideProgress(mContentList, show ? View.GONE : View.VISIBLE, show ? 0.f : 1.f);
        animateShowHideProgress(mProgress, show ? View.VISIBLE : View.GONE, show ? 1.f : 0.f);
    }

    private void animateShowHideProgress(final View view, final int visibility, float alpha) {
        // Skipped while the fragment is not attached, because getResources would throw
        // IllegalStateException there.
        if (isAdded()) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            // Visibility is set at once and again when the fade ends. Each call replaces the
            // listener on the view's single animator, so only the most recently requested
            // visibility is reapplied.
            view.setVisibility(visibility);
            view.animate().setDuration(shortAnimTime).alpha(alpha)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setVisibility(visibility);
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calling onChange right away picks up changes made while paused. On first display this
        // reload runs in addition to the one started in setContent.
        NotificationsDbHelper.getInstance(getActivity()).addObserver(mObserver);
        mObserver.onChange();
    }

    @Override
    public void onPause() {
        super.onPause();
        NotificationsDbHelper.getInstance(getActivity()).removeObserver(mObserver);
    }

    private NotificationsDbHelper.NotificationsObserver mObserver = new NotificationsDbHelper.NotificationsObserver() {
        @Override
        public void onChange() {

            // mContentAdapter exists only after setContent, so no load starts before the views are
            // built.
            if (mContentAdapter != null) {
                loadCursorData(mSelectedTabItem, false, false);
            }
        }
    };

    private class DismissCallbacksListener implements NotificationsSwipeToDismissListener.DismissCallbacks {
        @Override
        public boolean canDismiss(int position) {
            // Every row may be swiped away.
            return true;
        }

        @Override
        public void onDismiss(ListView listView, final int[] reverseSortedPositions) {
            // The loop stops after scheduling the first position that resolves to a cursor, so
            // each callback deletes at most one notification.
            for (int position : reverseSortedPositions) {
                if (position < mContentAdapter.getCount()) {
                    final Cursor cursor = (Cursor) mContentAdapter.getItem(position);
                    if (cursor != null) {
                        // The id is read on the UI thread before the worker runs, while the cursor
                        // is still at the dismissed row.
                        final long notificationId = cursor.getLong(cursor.getColumnIndex("_id"));
                        runOnWorkerThread(new Runnable() {
                            @Override
                            public void run() {
                                NotificationsDbHelper.getInstance(getActivity()).deleteNotification(notificationId, new NotificationsDbHelper.NotificationsHandler() {
                                    @Override
                                    public void onSuccess() {
                                        boolean scrollTabListAfter = false;
                                        // If a specific tab is selected and it has no rows left
                                        // after the deletion, the selection falls back to the
                                        // first item and the strip is scrolled back to it.
                                        if(!mTabListAdapter.isFirstItem(mSelectedTabItem)) {
                                            Cursor cursor = loadTabItems(Session.getInstance().getCurrUser().getId(), mSelectedTabItem);
                                            scrollTabListAfter = (cursor.getCount() == 0);
                                            if (scrollTabListAfter) {
                                                mSelectedTabItem = mTabListAdapter.getFirstItem();
                                            }
                                            cursor.close();
                                        }

                                        final boolean scrollTabList = scrollTabListAfter;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The first visible row is saved, the reload scrolls
                                                // the content to its top, and 100 ms later the saved
                                                // row is restored at the top edge.
                                                final int index = mContentList.getFirstVisiblePosition();
                                                loadCursorData(mSelectedTabItem, scrollTabList, true);
                                                if (mHandler != null) {
                                                    mHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (mContentList != null) {
                                                                mContentList.setSelectionFromTop(index, 0);
                                                            }
                                                        }
                                                    }, 100);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        break;
                    }
                }
            }
        }
    }

    private class TabListItemsComparator implements Comparator<TabListAdapter.TabListItem> {

        @Override
        public int compare(TabListAdapter.TabListItem lhs, TabListAdapter.TabListItem rhs) {
            // Orders tabs alphabetically, ignoring case, by their display names.
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }

    private class ContentItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The row id from the adapter is used to fetch the stored notification. The map is
            // opened only when its params JSON has both "x" and "y" keys; otherwise the click does
            // nothing.
            NotificationsDbHelper.Notification notification = NotificationsDbHelper.getInstance(mActivity)
                    .getNotification(id);
            if (notification != null && notification.params != null) {
                JsonElement params = Session.getInstance().getJsonParser().parse(notification.params);
                if (params != null && params.isJsonObject() && params.getAsJsonObject().has("x")
                        && params.getAsJsonObject().has("y")) {

                    ((MainActivity)getActivity()).switchToNotificationAtMap(id);
                }
            }
        }
    }
}

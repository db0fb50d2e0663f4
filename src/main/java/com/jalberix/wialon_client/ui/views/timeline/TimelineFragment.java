/*
 * Loads a unit's events one day at a time and turns them into timeline bars. readFilter and
 * applyFilter keep one chosen event kind per tab, stored per unit in LocalSettings. reload clears
 * the days and loadDay fetches today, then each older day when the list reaches its end; a
 * generation counter drops stale answers. groupPairs merges each day's events per tab into
 * PairTime bars by the current time step, and TimelineAdapter gives each day its own TimelineView.
 * Tapping an event in a bar's popup toggles it in the basket, which PopupEventsView lists and the
 * map draws.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.model.ShortEvent;
import com.jalberix.wialon_client.ui.fragments.FilterBottomSheetFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseUnitFragment;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitEventsUtils;
import com.wialon.item.Unit;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Timeline tab of the unit panel: four filter tabs over a list of days (newest first, older days
 * load when the list is scrolled to its end), each day a TimelineView with one column per tab.
 * Events picked from a bar's popup go to the events basket and are drawn on the map.
 */
public class TimelineFragment extends BaseUnitFragment implements TimelineView.TimelineItemCallback {

    /**
     * Tag of the bar whose popup is open; that bar is drawn as selected.
     */
    public static TimelineView.Tag eventViewTag;

    /**
     * Pair orders are unique over all days: day position * PAIRS_PER_DAY + index in the day.
     */
    private static final int PAIRS_PER_DAY = 100000;
    /**
     * Position of this tab in the unit panel.
     */
    private static final int TAB_POSITION = 1;

    /**
     * Set by updateUnit; while it is null, loading and the filter sheet do nothing.
     */
    private Unit unit;
    /**
     * All event kinds the filter can offer, read once on the first readFilter.
     */
    private List<ShortEvent> shortEvents;
    /**
     * The chosen event kind per tab, null where none is chosen; its index is both the tab index
     * and the column index.
     */
    private final ShortEvent[] selected = new ShortEvent[TimelineView.MAX_COLUMN_COUNT];
    /**
     * Loaded days, with today at index 0; a day's index is also its adapter position.
     */
    private final List<Day> days = new ArrayList<>();
    /**
     * Events picked from popups; this is what PopupEventsView lists and what the map draws.
     */
    private final List<PopupEventEntity> basket = new ArrayList<>();
    /**
     * Last number given to a track-less event's marker; reset when the basket empties or the unit
     * changes.
     */
    private int markerCounter;
    /**
     * Guards loadDay, so only one day is requested at a time.
     */
    private boolean isLoading;
    /**
     * The last shown state passed to the map, so repeated notices with the same state are ignored.
     */
    private boolean isShown;
    /**
     * Raised on every reload, so answers of earlier loads are dropped.
     */
    private int generation;
    /**
     * Gap below which events merge into one bar; it follows the list's zoom.
     */
    private long timeStep;

    private TimelineAdapter adapter;
    private ViewGroup tabsContainer;
    private PopupEventsView popupEventsView;

    /**
     * A loaded day: its bounds in epoch ms, the formatted date, its events sorted by start, and
     * the bars of each tab.
     */
    private static class Day {
        final long from;
        final long to;
        final String date;
        final List<Event> events;
        final List<List<PairTime>> pairs = new ArrayList<>();

        Day(long[] interval, String date, List<Event> events) {
            // The interval is in seconds, and the end is widened to the last millisecond of its
            // second; e.g. [86400, 172799] becomes from 86400000 and to 172799999.
            this.from = interval[0] * 1000L;
            this.to = interval[1] * 1000L + 999;
            this.date = date;
            this.events = events;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(mActivity);
        LinearLayout content = new LinearLayout(mActivity);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content);

        tabsContainer = new LinearLayout(mActivity);
        // One FilterTab per column; the index string in its tag tells the filter sheet which tab
        // was tapped.
        for (int i = 0; i < selected.length; i++) {
            FilterTab tab = new FilterTab(mActivity);
            tab.setTag(String.valueOf(i));
            tab.setColor(TimelineUtils.TIMELINE_COLORS.get(i));
            tab.selectTab(true);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFilter(v.getTag());
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        content.addView(tabsContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TimelineListView listView = new TimelineListView(mActivity);
        listView.setDivider(null);
        listView.setAdapter(adapter = new TimelineAdapter(this));
        // Starts with the list's current step, so the first grouping matches its zoom.
        timeStep = listView.getTimeStep();
        listView.setOnScaleChangeListener(new TimelineListView.OnScaleChangeListener() {
            @Override
            public void onScaleLevelChanged(double scaleLevel, long step) {
                // A zoom change regroups every loaded day, because the merge threshold depends on
                // the step.
                timeStep = step;
                for (Day day : days) {
                    groupPairs(day);
                }
                adapter.notifyDataSetChanged();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Reaching the last row asks for the next older day, and loadDay ignores the call
                // while a load is running; totalItemCount > 0 keeps an empty list from starting
                // loads here, since reload starts the first one.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadDay();
                }
            }
        });
        content.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        popupEventsView = new PopupEventsView(mActivity);
        popupEventsView.setOnEventsCountChangedListener(new PopupEventsView.OnEventsCountChangedListener() {
            @Override
            public void onCountChanged(boolean allRemoved, PopupEventEntity removedItem) {
                BaseMapFragment map = getMapFragment();
                if (map != null) {
                    // With allRemoved the map clears every timeline event; otherwise it removes
                    // only the one with the removed event's hash code.
                    map.removeTimelineEvent(allRemoved, allRemoved ? 0 : removedItem.getEvent().getHashCode());
                }
                updateBasket();
            }
        });
        popupEventsView.setOnEventItemClickListener(new PopupEventsView.OnEventItemClickListener() {
            @Override
            public void onEventItemClick(PopupEventEntity event, int position) {
                getAnalytics().onEventsBasketEvent();
                BaseMapFragment map = getMapFragment();
                if (map != null) {
                    map.centerOnEvent(event);
                }
            }
        });
        root.addView(popupEventsView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // When the view is recreated with days already loaded, the days are kept and only the
        // filter is read again.
        if (unit != null) {
            readFilter();
            if (days.isEmpty()) {
                reload();
            }
        }
        updateTabs();
        updateBasket();
        return root;
    }

    @Override
    public void updateUnit(Unit unit) {
        // Units are compared by id, so passing the same unit again keeps its basket and loaded
        // days.
        boolean isChanged = this.unit == null || !this.unit.getId().equals(unit.getId());
        this.unit = unit;
        if (isChanged) {
            // A different unit drops the basket, the marker numbering and every timeline event on
            // the map.
            basket.clear();
            markerCounter = 0;
            BaseMapFragment map = getMapFragment();
            if (map != null) {
                map.removeTimelineEvent(true, 0);
            }
            days.clear();
            // Without a view, loading waits for onCreateView, which reads the filter and reloads
            // because days is then empty.
            if (mActivity != null && tabsContainer != null) {
                readFilter();
                updateTabs();
                updateBasket();
                reload();
            }
        }
    }

    /**
     * The map shows the basket's events only while the panel is visible with this tab selected.
     */
    @Override
    public void onVisibilityChange(boolean visible, int currentItem) {
        super.onVisibilityChange(visible, currentItem);
        boolean isShown = visible && currentItem == TAB_POSITION;
        // Repeated notices with the same result return here, so the map is told only when the
        // state really changes.
        if (isShown == this.isShown) {
            return;
        }
        this.isShown = isShown;
        BaseMapFragment map = getMapFragment();
        if (map != null) {
            map.changeTimelineVisibilityStatus(isShown);
            if (isShown) {
                map.showTimelineEvent();
            } else {
                map.hideTimelineEvent();
            }
        }
    }

    /**
     * The list of a bar's events. A tap adds the event to the basket and the map, or takes it off.
     */
    @Override
    public ListView getPopupListView(TimelineView timelineView, int pairOrder, final int tabPosition) {
        // pairOrder is decoded back to day and bar; e.g. 200003 means day 2, bar 3 in that tab's
        // list.
        final PairTime pair = days.get(pairOrder / PAIRS_PER_DAY).pairs.get(tabPosition).get(pairOrder % PAIRS_PER_DAY);
        final DateFormat timeFormat = TimeUtils.getDeviceDefaultTimeFormat(mActivity);
        final int accentColor = getResources().getColor(R.color.metric_color);
        final int padding = (int) UIUtils.dpToPx(8);
        final ListView listView = new ListView(mActivity);
        final BaseAdapter popupAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return pair.events.size();
            }

            @Override
            public Object getItem(int position) {
                return pair.events.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, and only a new row gets its fixed layout and styling.
                TextView row = (TextView) convertView;
                if (row == null) {
                    row = new TextView(parent.getContext());
                    row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            TimelineUtils.POPUP_ROW_HEIGHT));
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(padding, 0, padding, 0);
                    row.setTextColor(Color.BLACK);
                    row.setMaxLines(2);
                }
                Event event = pair.events.get(position);
                // Each row shows the start and end times, then the event's value on a second line.
                row.setText(TextUtils.concat(
                        UnitEventsUtils.getFormattedEventTime(event.from.t, timeFormat, accentColor), " - ",
                        UnitEventsUtils.getFormattedEventTime(event.to.t, timeFormat, accentColor), "\n",
                        event.getFormattedValue()));
                // A basket event gets the tab colour at low opacity: its alpha byte is replaced
                // with 0x33, while other rows stay transparent.
                row.setBackgroundColor(findInBasket(event) == null ? Color.TRANSPARENT
                        : (TimelineUtils.TIMELINE_COLORS.get(tabPosition) & 0x00ffffff) | 0x33000000);
                return row;
            }
        };
        listView.setAdapter(popupAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is refreshed so the row's highlight follows the basket.
                toggleEvent(pair.events.get(position), tabPosition);
                popupAdapter.notifyDataSetChanged();
            }
        });
        return listView;
    }

    /**
     * Matches events with Event.isEqual; the map receives the same change keyed by the event's
     * hash code.
     */
    private void toggleEvent(Event event, int tab) {
        PopupEventEntity entity = findInBasket(event);
        BaseMapFragment map = getMapFragment();
        if (entity != null) {
            basket.remove(entity);
            if (map != null) {
                map.removeTimelineEvent(false, event.getHashCode());
            }
        } else {
            // selected[tab] is set here because groupPairs builds bars only for tabs with a chosen
            // kind; the entity carries that kind's metric type and the tab colour.
            entity = new PopupEventEntity(event, selected[tab].getMetricType(), TimelineUtils.TIMELINE_COLORS.get(tab));
            entity.setToneColor(entity.getColor());
            // Events without a track are drawn as numbered markers.
            if (event.trackCoordinates == null || event.trackCoordinates.size() == 0) {
                // Example: the first two track-less events added get markers 1 and 2.
                entity.setMarkerIndex(++markerCounter);
            }
            basket.add(entity);
            if (event.timelineState == Event.ST_TRIP) {
                getAnalytics().onTripInfoEvent(Analytics.TripInfoParam.TRIP);
            }
            if (map != null) {
                final PopupEventEntity added = entity;
                // If the map reports that the event could not be attached, it is taken back out of
                // the basket.
                map.addTimelineEvent(entity, event.getHashCode(), new OnAttachEventListener() {
                    @Override
                    public void onEventAttached(boolean attached) {
                        if (!attached) {
                            basket.remove(added);
                            updateBasket();
                        }
                    }
                });
            }
        }
        updateBasket();
    }

    private PopupEventEntity findInBasket(Event event) {
        for (PopupEventEntity entity : basket) {
            if (entity.getEvent().isEqual(event)) {
                return entity;
            }
        }
        return null;
    }

    private void updateBasket() {
        if (basket.isEmpty()) {
            // Marker numbering restarts at 1 once nothing is left in the basket.
            markerCounter = 0;
        }
        if (popupEventsView != null) {
            popupEventsView.setEvents(basket);
            UIUtils.setVisibility(!basket.isEmpty(), popupEventsView);
        }
    }

    private void showFilter(Object tabTag) {
        if (unit == null) {
            return;
        }
        FilterBottomSheetFragment sheet = new FilterBottomSheetFragment();
        // The sheet gets a copy of the choices, so selected only changes through applyFilter.
        sheet.setData(unit, tabTag, selected.clone(), shortEvents);
        sheet.setListener(new FilterBottomSheetFragment.Callback() {
            @Override
            public void onDone(ShortEvent[] events, boolean isChanged) {
                // Only a changed choice is applied, and only while mActivity is set.
                if (isChanged && mActivity != null) {
                    applyFilter(events);
                }
            }
        });
        sheet.show(((FragmentActivity) mActivity).getSupportFragmentManager(), FilterBottomSheetFragment.class.getSimpleName());
    }

    /**
     * Reads the unit's filter "ids tabs", e.g. "-1|-2|-3 0|1|2": event id i goes to tab i.
     */
    private void readFilter() {
        if (shortEvents == null) {
            shortEvents = UnitEventsUtils.getShortEvents(mActivity);
        }
        // Cleared first, so kinds missing from the stored string end up unchosen.
        Arrays.fill(selected, null);
        // An empty property yields one empty part and no chosen kinds.
        String[] parts = LocalSettings.getCustomProperty(mActivity, unit.getId()).split(" ", -1);
        if (!TextUtils.isEmpty(parts[0])) {
            String[] ids = parts[0].split("\\|");
            String[] tabs = parts[1].split("\\|");
            // Each stored id is matched against every known kind; an id with no match leaves its
            // tab unchosen.
            for (int i = 0; i < ids.length; i++) {
                int id = Integer.parseInt(ids[i]);
                for (ShortEvent shortEvent : shortEvents) {
                    if (shortEvent.getId() == id) {
                        selected[Integer.parseInt(tabs[i])] = shortEvent;
                    }
                }
            }
        }
    }

    private void applyFilter(ShortEvent[] events) {
        // Writes the format readFilter parses; e.g. kinds with ids 5 and 7 in tabs 0 and 2 give
        // "5|7 0|2", and no kinds give a single space.
        StringBuilder ids = new StringBuilder();
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < selected.length; i++) {
            selected[i] = events[i];
            if (events[i] != null) {
                if (ids.length() > 0) {
                    ids.append('|');
                    tabs.append('|');
                }
                ids.append(events[i].getId());
                tabs.append(i);
            }
        }
        LocalSettings.setCustomProperty(mActivity, unit.getId(), ids + " " + tabs);
        updateTabs();
        // Changing kinds makes every loaded day out of date, so all days are fetched again.
        reload();
    }

    private void updateTabs() {
        if (tabsContainer == null) {
            return;
        }
        for (int i = 0; i < selected.length; i++) {
            ((FilterTab) tabsContainer.getChildAt(i)).setName(selected[i] == null
                    ? getString(R.string.timeline_filter_not_chosen) : selected[i].getName());
        }
    }

    private void reload() {
        // Raising generation makes answers of loads still in flight be ignored, and clearing
        // isLoading lets the new first load start at once.
        generation++;
        isLoading = false;
        days.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        loadDay();
    }

    /**
     * Loads the next older day: today first, then yesterday and so on.
     */
    private void loadDay() {
        if (unit == null || isLoading || mActivity == null) {
            return;
        }
        isLoading = true;
        final int loadGeneration = generation;
        // -days.size() is passed, so each request is for one day older than the last loaded one.
        final long[] interval = TimeUtils.getEventInterval(-days.size());
        // Only chosen kinds are requested.
        List<ShortEvent> kinds = new ArrayList<>();
        for (ShortEvent shortEvent : selected) {
            if (shortEvent != null) {
                kinds.add(shortEvent);
            }
        }
        UnitEventsUtils.loadEvents(mActivity, unit.getId(), interval[0], interval[1], kinds,
                new UnitEventsUtils.EventsListener() {
                    @Override
                    public void onEventsLoaded(final List<Event> events) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An answer from before the latest reload is discarded without
                                // touching isLoading, which now belongs to the newer load.
                                if (loadGeneration != generation) {
                                    return;
                                }
                                isLoading = false;
                                // Sorted by start time, because groupPairs merges each event only
                                // with the bar just before it.
                                Collections.sort(events, new Comparator<Event>() {
                                    @Override
                                    public int compare(Event a, Event b) {
                                        return a.from.t < b.from.t ? -1 : (a.from.t == b.from.t ? 0 : 1);
                                    }
                                });
                                // The day's label is its start second, formatted with the device
                                // date format.
                                Day day = new Day(interval, TimeUtils.getDeviceDefaultDateFormat(mActivity)
                                        .format(new Date(interval[0] * 1000L)), events);
                                groupPairs(day);
                                days.add(day);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On an error only the current load is released; no day is added,
                                // so a later scroll to the end requests the same day again.
                                if (loadGeneration == generation) {
                                    isLoading = false;
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Builds each tab's bars: events of the tab's kind, clipped to the day, join one bar while
     * the gap to the previous one is shorter than the time step of the current zoom.
     */
    private void groupPairs(Day day) {
        // Bars are rebuilt from scratch, one list per tab in selected order, so each list's index
        // matches its column.
        day.pairs.clear();
        for (ShortEvent shortEvent : selected) {
            List<PairTime> pairs = new ArrayList<>();
            PairTime pair = null;
            for (Event event : day.events) {
                // A tab with no chosen kind gets an empty list.
                if (shortEvent == null || event.timelineState != shortEvent.getId()) {
                    continue;
                }
                // Event times are seconds; they are converted to ms and clipped to the day, so an
                // event crossing the day's bounds only covers this day's part.
                long start = Math.max(event.from.t * 1000L, day.from);
                long end = Math.min(event.to.t * 1000L, day.to);
                // Example: with a 10-minute step, an event starting 6 minutes after the bar's end
                // joins it and the bar ends at the later of the two ends; one starting 15 minutes
                // after starts a new bar.
                if (pair != null && start - pair.end < timeStep) {
                    pair.end = Math.max(pair.end, end);
                } else {
                    pair = new PairTime();
                    pair.start = start;
                    pair.end = end;
                    pairs.add(pair);
                }
                pair.events.add(event);
            }
            day.pairs.add(pairs);
        }
    }

    /**
     * The map fragment is a top-level fragment of the host activity.
     */
    private BaseMapFragment getMapFragment() {
        if (mActivity == null) {
            return null;
        }
        // The first BaseMapFragment found is used, and null is returned when there is none.
        for (Fragment fragment : mActivity.getFragmentManager().getFragments()) {
            if (fragment instanceof BaseMapFragment) {
                return (BaseMapFragment) fragment;
            }
        }
        return null;
    }

    /**
     * One TimelineView per loaded day.
     */
    public static class TimelineAdapter extends BaseAdapter {

        private final TimelineFragment fragment;

        TimelineAdapter(TimelineFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public int getCount() {
            return fragment.days.size();
        }

        @Override
        public Object getItem(int position) {
            return fragment.days.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reset and refilled; a new view gets this adapter and the fragment
            // as its popup callback once.
            TimelineView view = (TimelineView) convertView;
            if (view == null) {
                view = new TimelineView(parent.getContext());
                view.setAdapter(this);
                view.setTimelineItemCallback(fragment);
            }
            view.reset();
            Day day = fragment.days.get(position);
            view.setDate(day.date);
            for (int tab = 0; tab < day.pairs.size(); tab++) {
                List<PairTime> pairs = day.pairs.get(tab);
                for (int i = 0; i < pairs.size(); i++) {
                    // Example: day 1, bar 4 gives order 100004, which getPopupListView decodes
                    // back to the day and the bar.
                    view.add(pairs.get(i), position * PAIRS_PER_DAY + i, tab);
                }
            }
            return view;
        }
    }
}

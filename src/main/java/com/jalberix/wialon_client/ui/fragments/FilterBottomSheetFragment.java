/*
 * Shows a full-height bottom sheet where the user assigns list events to filter tabs, with at most
 * one event per tab and one tab per event, and reports the result when the sheet closes. setData
 * must run before the dialog is set up, because setupDialog builds the tabs from the given
 * selection and fills the list from the given events. Tab tags are numeric strings that serve both
 * as a color index and as the slot index in the adapter's assignment map. On dismiss the map is
 * turned back into a four-slot array and handed to the Callback together with a changed flag.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.ShortEvent;
import com.jalberix.wialon_client.ui.views.timeline.DisableBottomSheetDialog;
import com.jalberix.wialon_client.ui.views.timeline.FilterTab;
import com.jalberix.wialon_client.ui.views.timeline.TimelineUtils;
import com.jalberix.wialon_client.ui.views.utils.OnBottomSheetEnabledListener;
import com.jalberix.wialon_client.utils.UIUtils;
import com.wialon.item.Unit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterBottomSheetFragment extends AppCompatDialogFragment {
    private Unit unit;
    /**
     * Selection passed in through setData, indexed by tab position; it is left untouched so
     * onDismiss can compare the new selection against it.
     */
    private ShortEvent[] sourceSelectedEvents;
    private ShortEvent[] newSelectedEvents;

    private ViewGroup tabsContainer;
    private List<ShortEvent> shortEvents;
    private ListView listView;

    private Object sourceSelectedTabTag;

    private FilterAdapter adapter;

    private Callback callback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstsnceState) {
        // Uses DisableBottomSheetDialog so that its bottom sheet behavior can be handed to the
        // list's scroll listener in initFilterList.
        return new DisableBottomSheetDialog(getActivity(), getTheme());
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        final View v = View.inflate(getContext(), R.layout.fragment_filter_bottom_sheet, null);
        dialog.setContentView(v);

        // Tabs are set up before the list because initFilterList ends by selecting a tab that it
        // looks up in tabsContainer.
        initFilterTabs(v);
        initFilterList(v, (DisableBottomSheetDialog) dialog);

        final View bottomSheet = v.findViewById(R.id.bottomSheet);
        // Makes the sheet as tall as the screen minus the status bar.
        bottomSheet.getLayoutParams().height = UIUtils.getScreenHeight((Activity) getContext()) - UIUtils.getStatusBarHeight(((Activity) getContext()));

        // The inflated view's parent is the sheet inside the dialog's CoordinatorLayout; its
        // behavior gets a callback so that hiding the sheet by swipe dismisses the fragment.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) v.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(new FilterBottomSheetCallback());
        }

    }


    private void initFilterTabs(View v) {
        tabsContainer = (ViewGroup) v.findViewById(R.id.tabsContainer);

        FilterTabClickListener listener = new FilterTabClickListener();

        // Tab i is labelled from sourceSelectedEvents[i], so the array needs an entry for every
        // child of tabsContainer; a null entry shows the not-chosen text.
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            FilterTab tab = (FilterTab) tabsContainer.getChildAt(i);
            tab.setOnClickListener(listener);
            tab.setColor(TimelineUtils.TIMELINE_COLORS.get(Integer.parseInt((String) tab.getTag())));
            tab.setName(sourceSelectedEvents[i] == null ? getString(R.string.timeline_filter_not_chosen) : sourceSelectedEvents[i].getName());
        }
    }

    private void initFilterList(View v, DisableBottomSheetDialog dialog) {
        // Without a unit no adapter is created and the list stays empty.
        if (unit != null) {
            adapter = new FilterAdapter();
            adapter.setData(shortEvents.toArray(new ShortEvent[shortEvents.size()]), sourceSelectedEvents);

            listView = (ListView) v.findViewById(R.id.filterListView);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new FilterListItemClickListener());
            listView.setOnScrollListener(new OnBottomSheetEnabledListener(dialog.getDisableBottomSheetBehavior()));

            // Opens on the tab whose tag was passed to setData.
            select(getFilterTabByTag(sourceSelectedTabTag));
        }
    }

    private class FilterListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getView disables rows assigned to a different tab, so an event can't be taken away
            // from its tab here.
            if (!view.isEnabled()) {
                return;
            }


            ShortEvent event = (ShortEvent) adapter.getItem(position);

            adapter.assignToCurrentTab(event);

            // After the toggle, a missing entry means the event was just removed from the current
            // tab, so that tab goes back to the not-chosen label; otherwise the tab now holds this
            // event and shows its name.
            Object tag = adapter.assigned.get(event.getId());
            if (tag == null) {
                FilterTab filterTab = getFilterTabByTag(String.valueOf(adapter.selectedTab));
                filterTab.setName(getString(R.string.timeline_filter_not_chosen));
            } else {
                FilterTab filterTab = getFilterTabByTag(String.valueOf(tag));
                filterTab.setName(event.getName());
            }

        }
    }

    public void setListener(Callback callback) {
        this.callback = callback;
    }

    public void setData(Unit unit, Object tag, ShortEvent[] selected, List<ShortEvent> events) {
        this.unit = unit;
        this.shortEvents = events;
        this.sourceSelectedTabTag = tag;
        this.sourceSelectedEvents = selected;
    }

    private FilterTab getFilterTabByTag(Object tag) {
        return (FilterTab) tabsContainer.findViewWithTag(tag);
    }


    /**
     * Marks the tab as selected, points the adapter at its slot and clears the selection on every
     * sibling whose tag differs.
     */
    public void select(FilterTab tab) {
        tab.selectTab(true);

        adapter.setSelectedTab(Integer.parseInt((String) tab.getTag()));

        ViewGroup parent = (ViewGroup) tab.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            FilterTab tabToUnselect = (FilterTab) parent.getChildAt(i);
            if (!tab.getTag().equals(tabToUnselect.getTag())) {
                tabToUnselect.selectTab(false);
            }
        }
    }

    private class FilterTabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            select(((FilterTab) v));
            // The redraw makes the rows work out again which are enabled and tinted for the newly
            // selected tab.
            adapter.setSelectedTab(Integer.parseInt((String) v.getTag()));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The slot index is the tab number stored in the map, so tab tags must be 0 to 3. Only events
     * in the adapter's list are copied; an assignment whose id matches no listed event is left
     * out.
     */
    private ShortEvent[] findSelectedEvents() {
        ShortEvent[] result = new ShortEvent[4];

        for (ShortEvent event : adapter.values) {
            if (adapter.assigned.containsKey(event.getId())) {
                result[adapter.assigned.get(event.getId())] = event;
            }
        }

        return result;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // deepEquals compares slot by slot with ShortEvent.equals, so moving the same event to
        // another tab also counts as a change.
        if (callback != null) {
            newSelectedEvents = findSelectedEvents();
            callback.onDone(newSelectedEvents, !Arrays.deepEquals(sourceSelectedEvents, newSelectedEvents));
        }
    }

    private class FilterAdapter extends BaseAdapter {
        private ShortEvent[] values = new ShortEvent[0];
        /**
         * Maps event id to the tab slot it is assigned to; because keys are unique, an event sits
         * in at most one tab.
         */
        private Map<Integer, Integer> assigned = new HashMap<>();
        private int selectedTab;

        /**
         * Adds entries from the given array without clearing earlier ones; array index i becomes
         * slot i.
         */
        public void setData(ShortEvent[] values, ShortEvent[] assigned) {
            this.values = values;

            for (int i = 0; i < assigned.length; i++) {
                ShortEvent se = assigned[i];
                if (se != null) {
                    this.assigned.put(se.getId(), i);
                }
            }
            notifyDataSetChanged();
        }

        public void setSelectedTab(int selectedTab) {
            this.selectedTab = selectedTab;
        }

        /**
         * assign event to current tab. replace if needed
         */
        public void assignToCurrentTab(ShortEvent event) {
            int id = event.getId();
            // Clicking the event already held by the current tab unassigns it; otherwise whatever
            // the tab held is dropped first, so the tab keeps one event. Example: with {7→0, 9→2}
            // and tab 2 selected, clicking 9 leaves {7→0}, while clicking 5 gives {7→0, 5→2}.
            if (this.assigned.containsKey(id) && this.assigned.get(id) == selectedTab) {
                this.assigned.remove(id);
            } else {
                removeSelectedEventIfNeeded();
                this.assigned.put(id, selectedTab);
            }
            notifyDataSetChanged();
        }

        private void removeSelectedEventIfNeeded() {
            // -999999 marks that no entry for the current tab was found; the loop stops at the
            // first match since a tab holds at most one event.
            int selectedEventId = -999999;
            for (Map.Entry<Integer, Integer> entry : assigned.entrySet()) {
                if (entry.getValue() == selectedTab) {
                    selectedEventId = entry.getKey();
                    break;
                }
            }

            if (selectedEventId != -999999) {
                assigned.remove(selectedEventId);
            }
        }

        @Override
        public int getCount() {
            return values.length;
        }

        @Override
        public Object getItem(int position) {
            return values[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) UIUtils.inflateUsingConvertView(getActivity(), convertView, R.layout.item_event_filter);
            ShortEvent event = values[position];

            textView.setText(event.getName());
            // Assigned rows show the check icon tinted with their tab's color and can be clicked
            // only while their tab is selected; unassigned rows lose the icon and can always be
            // clicked.
            if (isEventAssignedToFilter(event)) {
                textView.setEnabled(isCurrentFilter(event));
                int color = TimelineUtils.TIMELINE_COLORS.get(assigned.get(event.getId()));

                Drawable drawable = UIUtils.tintColorMutate(getResources().getDrawable(R.drawable.apply), color);
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                textView.setEnabled(true);
            }

            return textView;
        }

        private boolean isEventAssignedToFilter(ShortEvent event) {
            return assigned.containsKey(event.getId());
        }

        private boolean isCurrentFilter(ShortEvent event) {
            // Unboxes the map value, so it is only called after isEventAssignedToFilter has
            // confirmed the key.
            return selectedTab == assigned.get(event.getId());
        }
    }

    private class FilterBottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback {
        @Override
        public void onStateChanged(@NonNull final View bottomSheet, int newState) {
            // Hiding the sheet by dragging dismisses the fragment, which runs onDismiss and
            // reports the selection.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    }

    /**
     * Receives the four-slot selection, with isChanged true when it differs from the one given to
     * setData.
     */
    public interface Callback {
        void onDone(ShortEvent[] events, boolean isChanged);
    }
}

/*
 * Shows a popup list of chosen timeline events. Each row has a time range, an optional value line
 * with a metric icon, a colored indicator and a remove button. setEvents wraps the caller's list
 * in a new adapter, and both the remove-all view and each row's remove button change that same
 * list in place before notifying the adapter and the count listener. Row clicks report the entity
 * and its position to the item click listener. getCount needs setEvents to have been called first.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.mapbox.MapboxUtils;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitEventsUtils;

import java.text.DateFormat;
import java.util.List;

public class PopupEventsView extends RelativeLayout {

    private ListView listView;

    private CheckedEventsPopupAdapter adapter;
    private OnEventsCountChangedListener eventsCountChangedListener;
    private OnEventItemClickListener eventItemClickListener;

    public PopupEventsView(Context context) {
        super(context);
        init(context);
    }

    public PopupEventsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupEventsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Sizes the popup to its content; a parent that adds it with its own params replaces
        // these.
        ViewGroup.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);
        View v = UIUtils.inflateToParent(context, R.layout.view_popup_event, this);
        listView = v.findViewById(R.id.eventsListView);
        listView.setDivider(null);
        // An empty StateListDrawable as selector removes the list's pressed and focused highlight.
        listView.setSelector(new StateListDrawable());
        View removeAll = v.findViewById(R.id.removeAllView);
        removeAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    // Clears the shared list, so the caller's list is emptied too; the listener
                    // then gets allRemoved=true and no item.
                    adapter.events.clear();
                    adapter.notifyDataSetChanged();
                    if (eventsCountChangedListener != null)
                        eventsCountChangedListener.onCountChanged(true, null);
                }
            }
        });
    }

    public void setEvents(List<PopupEventEntity> events) {
        // The adapter keeps the given list by reference, so removals made here are visible to the
        // caller.
        listView.setAdapter(adapter = new CheckedEventsPopupAdapter(events));
    }

    public void setOnEventsCountChangedListener(
            OnEventsCountChangedListener eventsCountChangedListener) {
        this.eventsCountChangedListener = eventsCountChangedListener;
    }

    public void setOnEventItemClickListener(OnEventItemClickListener eventItemClickListener) {
        this.eventItemClickListener = eventItemClickListener;
    }

    public int getCount() {
        // adapter is null until setEvents runs, so calling this earlier throws.
        return adapter.getCount();
    }

    /**
     * Adapter backed directly by the caller's list; item ids are just positions, so they shift
     * after a removal.
     */
    public class CheckedEventsPopupAdapter extends BaseAdapter {

        private final List<PopupEventEntity> events;

        CheckedEventsPopupAdapter(List<PopupEventEntity> events) {
            this.events = events;
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Object getItem(int i) {
            return events.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = UIUtils.inflateUsingConvertView(parent.getContext(), convertView, R.layout.item_popup_checked_event);
            // Rows are recycled: a ViewHolder is created once per inflated view, stored in its tag
            // and rebound on each call.
            if (v.getTag() == null)
                v.setTag(new ViewHolder(v));
            ViewHolder viewHolder = (ViewHolder) v.getTag();
            viewHolder.bind(events.get(position), position);
            return v;
        }

        private class ViewHolder {

            private TextView firstLine;
            private TextView secondLine;
            private FrameLayout leftPopup;
            private View removeButton;
            private ImageView cacheIndicator;
            private View v;
            private DateFormat mDateFormat;
            private int mMetricColor;

            ViewHolder(View v) {
                this.firstLine = v.findViewById(R.id.firstLine);
                this.secondLine = v.findViewById(R.id.secondLine);
                this.leftPopup = v.findViewById(R.id.left);
                this.cacheIndicator = v.findViewById(R.id.cacheIndicator);
                this.removeButton = v.findViewById(R.id.removeButton);
                this.v = v;
                // Time format and metric color are resolved once per holder rather than on every
                // bind.
                this.mDateFormat = TimeUtils.getDeviceDefaultTimeFormat(v.getContext(), true);
                this.mMetricColor = v.getContext().getResources().getColor(R.color.metric_color);
            }

            void bind(PopupEventEntity e, final int position) {
                // Start and end times use the same format and colors and are joined as "start -
                // end".
                Spanned start = UnitEventsUtils.getFormattedEventTime(e.getEvent().from.t, mDateFormat, mMetricColor, 15, 8);
                Spanned end = UnitEventsUtils.getFormattedEventTime(e.getEvent().to.t, mDateFormat, mMetricColor, 15, 8);
                firstLine.setText(TextUtils.concat(start, " - ", end));
                String value = e.getEvent().getFormattedValue();
                // The second line is hidden when the event has no formatted value.
                UIUtils.setVisibility(!TextUtils.isEmpty(value), secondLine);
                String type = e.getMetricType();
                // Metric types without a mapped icon fall back to resource 0 as the left drawable.
                int drawableRes = 0;
                if (TimelineUtils.TYPE_TO_DRAWABLE.containsKey(type)) {
                    drawableRes = TimelineUtils.TYPE_TO_DRAWABLE.get(type);
                }
                UIUtils.setTextViewDrawable(secondLine, drawableRes, 0, 0, 0);
                secondLine.setText(value);
                int timelineState = e.getEvent().timelineState;
                // A tone of 0 counts as unset, so the base color is copied in; this writes to the
                // entity, so later binds and other readers see it.
                if(e.getToneColor() == 0){
                    e.setToneColor(e.getColor());
                }
                Drawable drawable = getIndicator(timelineState, e.getToneColor());
                // states -2 and -3 are shown as numbered markers
                if (timelineState == -2
                        || timelineState == -3){
                    // Marker states get a bitmap labelled with the marker index as text, which is
                    // "-1" if setMarkerIndex was never called.
                    Bitmap bitmap = MapboxUtils.getTimelineMarkerBitmap(drawable, String.valueOf(e.getMarkerIndex()), 1);
                    cacheIndicator.setImageBitmap(bitmap);
                }
                else {
                    cacheIndicator.setImageDrawable(drawable);
                }
                UIUtils.setVisibility(true, cacheIndicator);
                removeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the position captured at bind time; notifyDataSetChanged rebinds
                        // the visible rows, so the captured positions are refreshed after each
                        // removal. The listener gets allRemoved=false and the removed entity.
                        PopupEventEntity entity = events.get(position);
                        events.remove(position);
                        if (eventsCountChangedListener != null)
                            eventsCountChangedListener.onCountChanged(false, entity);
                        notifyDataSetChanged();
                    }
                });
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (eventItemClickListener != null)
                            eventItemClickListener.onEventItemClick(adapter.events.get(position), position);
                    }
                });
            }

            /**
             * Marker states -2 and -3 use the vector marker icon; any other state uses the circle
             * shape. Both are tinted with the given color.
             */
            private Drawable getIndicator(int timeLineState, int color) {
                Drawable drawable;
                if (timeLineState == -2
                        || timeLineState == -3) {
                    drawable = VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_timeline_marker, null);
                    drawable = UIUtils.tintColorMutate(drawable, color);
                } else {
                    Drawable circleDrawable = getContext().getResources().getDrawable(R.drawable.timeline_popup_item_circle);
                    drawable = UIUtils.tintColorMutate(circleDrawable, color);
                }
                return drawable;
            }

        }
    }

    public interface OnEventsCountChangedListener {
        /**
         * allRemoved is true with a null item after remove-all, and false with the removed entity
         * after a single removal.
         */
        void onCountChanged(boolean allRemoved, PopupEventEntity removedItem);
    }

    public interface OnEventItemClickListener {
        void onEventItemClick(PopupEventEntity event, int position);
    }

}

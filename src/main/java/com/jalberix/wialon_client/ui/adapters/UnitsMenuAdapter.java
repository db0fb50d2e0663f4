/*
 * Backs the units list. Each row shows the unit's icon and name, plus its trip or parking ring
 * with a start time and an ignition mark when the events service has them. The position of the one
 * row swiped open is held here, so recycled rows reopen only that row. An action click closes it,
 * then either pushes a screen through MainActivity or opens an outside map. Filtering swaps the
 * shown list for name matches while the full list is kept for the next query.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.WialonApp;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.model.UnitState;
import com.jalberix.wialon_client.services.EventsService;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.commands.UnitCommandsFragment;
import com.jalberix.wialon_client.ui.fragments.NotificationsFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.views.SwipingLeftLayout;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.jalberix.wialon_client.utils.Utils;
import com.squareup.picasso.Picasso;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Monitored units in view mode, filterable by name. Each row is a SwipingLeftLayout whose panel
 * slides left to show the Commands, Notifications and Locator actions. The item id is the unit id.
 */
public class UnitsMenuAdapter extends BaseAdapter implements Filterable {
    /**
     * This is the zoom passed with the unit's coordinates when the Locator action opens the
     * outside map.
     */
    private static final int LOCATOR_ZOOM = 15;

    private Context mContext;
    private EventsService mEventsService;
    /**
     * mUnits is the list currently shown and may be a filtered copy; mOriginalUnits is the full
     * list that every query starts from. Both start as the same list passed in.
     */
    private List<Unit> mUnits;
    private List<Unit> mOriginalUnits;
    /**
     * This is a position in mUnits, so it is reset whenever a filter changes the list.
     */
    private int mSwipedItemPosition = -1;

    private int mImageSize;
    private Bitmap mMotionBitmap;
    private Bitmap mParkingBitmap;
    private DateFormat mTimeFormat;
    private int mSecondaryColor;

    /**
     * units may be null, which gives an empty list; service may be null, which shows no states.
     */
    public UnitsMenuAdapter(Context context, List<Unit> units, EventsService service) {
        mContext = context;
        mEventsService = service;
        mOriginalUnits = units != null ? units : new ArrayList<Unit>();
        mUnits = mOriginalUnits;
        float density = context.getResources().getDisplayMetrics().density;
        // A 40 dp size in pixels, used both for the icon URL and for the state rings. For example,
        // density 2 gives 80 px.
        mImageSize = (int) (40 * density);
        mMotionBitmap = makeStateBitmap(mImageSize, Color.parseColor("#17A339"), null);
        mParkingBitmap = makeStateBitmap(mImageSize, Color.parseColor("#2F80ED"), "P");
        mTimeFormat = TimeUtils.getDeviceDefaultTimeFormat(context);
        mSecondaryColor = context.getResources().getColor(R.color.gray_hint);
    }

    /**
     * A ring in the given colour with optional centred text; the trip state draws its speed into
     * the motion ring.
     */
    private static Bitmap makeStateBitmap(int size, int color, String text) {
        // Worked for size 80: the stroke is 5, and a radius of 35 around (40,40) keeps the
        // stroke's outer edge at 37.5, inside the bitmap. The text is 40 px, and adding half of
        // -(ascent+descent) to 40 moves the baseline down so the glyphs sit centred.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size / 16f);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - size / 16f, paint);
        if (text != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(size / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, size / 2f, size / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
        }
        return bitmap;
    }

    /**
     * The position of the row swiped open, or -1 for none. getView reopens that row and shows
     * its actions only.
     */
    public void setSwipedItemPosition(int position) {
        mSwipedItemPosition = position;
        // The notify makes getView run again for the visible rows, which opens the chosen row and
        // closes the others.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mUnits.size();
    }

    @Override
    public Unit getItem(int position) {
        return mUnits.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the unit id, not the position, so it stays the same for a unit across
        // filtering.
        return mUnits.get(position).getId();
    }

    @Override
    public View getView(int position, View view, final ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_units_list, parent, false);
            holder = new ViewHolder();
            holder.panel = view.findViewById(R.id.sliding_left_panel);
            holder.actions = view.findViewById(R.id.actions);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.ignition = view.findViewById(R.id.ignition);
            holder.state = (ImageView) view.findViewById(R.id.state);
            holder.commands = view.findViewById(R.id.commands);
            holder.notifications = view.findViewById(R.id.notifications);
            holder.locator = view.findViewById(R.id.locator);
            // One shared listener serves all three buttons; it reads the unit from each button's
            // tag, which is set again on every bind.
            holder.commands.setOnClickListener(mActionClickListener);
            holder.notifications.setOnClickListener(mActionClickListener);
            holder.locator.setOnClickListener(mActionClickListener);
            final View row = view;
            // SwipeDetector, the list's touch listener, swipes the view held in the list's tag.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The listener returns false, so the touch still reaches the row's normal
                    // handling; it only marks this row in the parent's tag on the down event.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        parent.setTag(row);
                    }
                    return false;
                }
            });
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The panel keeps the list's width, so sliding it left uncovers the actions under its
        // right end (a match_parent panel would widen by the negative margin instead).
        ViewGroup.LayoutParams lp = holder.panel.getLayoutParams();
        // Skipped while the list has no width yet, before its first layout.
        if (parent.getWidth() > 0 && lp.width != parent.getWidth()) {
            lp.width = parent.getWidth();
            holder.panel.setLayoutParams(lp);
        }
        ((SwipingLeftLayout) view).toggle(position == mSwipedItemPosition, false);
        // Hidden under a closed panel they would still take its touches: taps and swipes there.
        holder.actions.setVisibility(position == mSwipedItemPosition ? View.VISIBLE : View.INVISIBLE);

        Unit unit = getItem(position);
        // The buttons are retagged on every bind, so a recycled row acts on its current unit and
        // not on the one it showed before.
        holder.commands.setTag(unit);
        holder.notifications.setTag(unit);
        holder.locator.setTag(unit);
        holder.name.setText(unit.getName());
        // Picasso replaces an earlier pending load into the same recycled ImageView, so a fast
        // scroll does not leave a wrong icon.
        Picasso.with(mContext).load(unit.getIconUrl(mImageSize)).into(holder.icon);

        UnitState state = mEventsService != null ? mEventsService.getUnitsStates().get(unit.getId()) : null;
        if (state != null) {
            UnitData.Position pos = unit.getPosition();
            // With no position the speed is formatted from 0. It is drawn into the motion ring
            // only when the state uses that bitmap.
            String speed = UnitUtils.getFormattedSpeed(pos != null ? pos.getSpeed() : 0, mContext.getResources());
            holder.state.setImageBitmap(state.getStateDrawable(mMotionBitmap, mParkingBitmap, speed));
            holder.state.setVisibility(View.VISIBLE);
            holder.time.setText(state.getStartAt(mSecondaryColor, mTimeFormat));
        } else {
            holder.state.setVisibility(View.INVISIBLE);
            holder.time.setText("");
        }

        Boolean ignition = mEventsService != null ? mEventsService.getUnitsIgnitions().get(unit.getId()) : null;
        // The ignition mark has three states: on, off, or hidden when the service has no value or
        // there is no service.
        if (ignition != null) {
            holder.ignition.setBackgroundColor(ignition ? Color.parseColor("#17A339") : Color.LTGRAY);
            holder.ignition.setVisibility(View.VISIBLE);
        } else {
            holder.ignition.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    private View.OnClickListener mActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The unit comes from the button's tag, set in getView. The context must be a
            // MainActivity for the two screen actions.
            Unit unit = (Unit) v.getTag();
            Analytics analytics = WialonApp.getAnalytics(mContext);
            // The row closes when the list is shown again.
            mSwipedItemPosition = -1;
            if (v.getId() == R.id.commands) {
                analytics.onActionButtonsEvent(Analytics.ActionButtonsParam.COMMANDS);
                ((MainActivity) mContext).switchContent(UnitCommandsFragment.create(unit.getId()), true);
            } else if (v.getId() == R.id.notifications) {
                analytics.onActionButtonsEvent(Analytics.ActionButtonsParam.NOTIFICATIONS);
                Bundle args = new Bundle();
                // These are the same arguments that MainActivity.createNotificationsFragment
                // builds for BACK_TITLE_MAP and this unit.
                args.putString(BaseHeaderFragment.KEY_HEADER_TYPE, BaseHeaderFragment.HeaderType.BACK_TITLE_MAP.name());
                args.putSerializable(Constants.TAB_LIST_ITEM, new TabListAdapter.TabListItem(unit.getId(), unit.getName()));
                NotificationsFragment fragment = new NotificationsFragment();
                fragment.setArguments(args);
                ((MainActivity) mContext).switchContent(fragment, true);
            } else {
                analytics.onActionButtonsEvent(Analytics.ActionButtonsParam.LOCATOR);
                UnitData.Position pos = unit.getPosition();
                // A unit without a position opens nothing; the click is still logged and the row
                // still closes.
                if (pos != null) {
                    Utils.showMap(mContext, pos.getLatitude(), pos.getLongitude(), LOCATOR_ZOOM);
                }
            }
            notifyDataSetChanged();
        }
    };

    private Filter filter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Filter runs this off the UI thread and delivers the result to publishResults on the
            // UI thread.
            FilterResults results = new FilterResults();
            // An empty constraint restores the full list; otherwise a case-insensitive substring
            // of the name matches.
            if (constraint == null || constraint.length() == 0) {
                results.values = mOriginalUnits;
                results.count = mOriginalUnits.size();
            } else {
                List<Unit> filtered = new ArrayList<>();
                // The query and the names are lowercased with the default locale. For example,
                // "tr" matches "Truck 1" but not "Van".
                String query = constraint.toString().toLowerCase();
                for (Unit unit : mOriginalUnits) {
                    if (unit.getName().toLowerCase().contains(query)) {
                        filtered.add(unit);
                    }
                }
                results.values = filtered;
                results.count = filtered.size();
            }
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mUnits = (List<Unit>) results.values;
            // Positions change with the new list, so an open row is closed instead of opening a
            // different unit's row.
            mSwipedItemPosition = -1;
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }

    private static final class ViewHolder {
        View panel;
        View actions;
        ImageView icon;
        TextView name;
        TextView time;
        View ignition;
        ImageView state;
        View commands;
        View notifications;
        View locator;
    }
}

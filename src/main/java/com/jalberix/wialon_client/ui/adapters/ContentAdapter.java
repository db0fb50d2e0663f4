/*
 * Binds rows of a notifications cursor to list items showing the time, unit name, unit icon and
 * message text. Rows older than a fixed span behind the server time are dimmed. The unit icon
 * comes from the session, then from a cache shared by all instances, and otherwise from an
 * asynchronous search that fills the cache and updates the row if it still shows the same unit.
 * The text is prefixed with the notification name and, when the linked unit is known, the unit
 * name is made clickable and reported through SpannableClickListener. changeCursor sets the
 * single-item and display modes that decide which parts appear.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.NotificationsFragment.DisplayMode;
import com.jalberix.wialon_client.ui.views.LinkifiedTextView;
import com.jalberix.wialon_client.ui.views.utils.DisableScrollingLinkMovementMethod;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.squareup.picasso.Picasso;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.SearchResponseHandler;
import com.wialon.util.DateTime;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ContentAdapter extends CursorAdapter {

    /**
     * Static, so units found by searches are reused across adapter instances until clear() empties
     * it.
     */
    private static Map<Long, Unit> mUnitsCache = new HashMap<Long, Unit>();
    private int mImageSize;
    private DateFormat mDateFormat;
    private DateFormat mTimeFormat;
    private Context mContext;
    private boolean mIsSingleItemMode = false;
    private DisplayMode mDisplayMode = DisplayMode.UNIT;
    private SpannableClickListener mSpannableClickListener;
    private int mPaddingSize;

    public interface SpannableClickListener {
        public void onSpannedTextClick(long unitId);
    }


    public void setSpannableClickListener(SpannableClickListener spannableClickListener) {
        this.mSpannableClickListener = spannableClickListener;
    }

    /**
     * Constructor
     */
    public ContentAdapter(Context cntxt, Cursor cursor) {
        // Flags 0 means no automatic requery or content observer is registered.
        super(cntxt, cursor, 0);

        // Formats, icon size and padding are read only when a context is given.
        if (cntxt != null) {
            mContext = cntxt;
            mImageSize = (int) (60 * cntxt.getResources().getDisplayMetrics().density);
            mDateFormat = TimeUtils.getDeviceDefaultDateFormat(cntxt);
            mTimeFormat = TimeUtils.getDeviceDefaultTimeFormat(cntxt);
            mPaddingSize = (int) cntxt.getResources().getDimension(R.dimen.notification_padding);
        }
    }

    /**
     * The modes are stored before super.changeCursor so that rebinding triggered by the new cursor
     * already uses them.
     */
    public void changeCursor(Cursor cursor, DisplayMode displayMode, boolean isSingleItemMode) {
        mDisplayMode = displayMode;
        mIsSingleItemMode = isSingleItemMode;

        super.changeCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.text = (LinkifiedTextView) view.findViewById(R.id.text);
        viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
        viewHolder.time = (TextView) view.findViewById(R.id.time);
        viewHolder.name = (TextView) view.findViewById(R.id.name);
        viewHolder.container = (ViewGroup) view.findViewById(R.id.container);
        viewHolder.infoContainer = (ViewGroup) view.findViewById(R.id.info_container);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        // The cursor must have the columns time, notification_name, params, text and unit_id,
        // since getColumnIndex is used without checking for -1.
        final long time = cursor.getLong(cursor.getColumnIndex("time"));
        Date date = DateTime.userTime(time).getTime();

        long serverTime = Session.getInstance().getServerTime();
        // A row whose time is 86400 or more behind the server time is drawn at 30% opacity.
        viewHolder.container.setAlpha((serverTime - time) < 86400 ? 1f : .3f);

        viewHolder.time.setText(mDateFormat.format(date) + " " + mTimeFormat.format(date));

        String notificationName = cursor.getString(cursor.getColumnIndex("notification_name"));
        String params = cursor.getString(cursor.getColumnIndex("params"));
        String text = cursor.getString(cursor.getColumnIndex("text"));
        String unitName = "";
        Long uid = null;
        // params is JSON whose "unm" key gives the displayed unit name and whose "uid" key gives
        // the unit that the clickable span links to.
        if (params != null) {
            JsonElement jsonElement = Session.getInstance().getJsonParser().parse(params);
            if (jsonElement != null && jsonElement.isJsonObject()) {
                if (jsonElement.getAsJsonObject().has("unm")) {
                    unitName = jsonElement.getAsJsonObject().get("unm").getAsString();
                }
                if (jsonElement.getAsJsonObject().has("uid")) {
                    uid = jsonElement.getAsJsonObject().get("uid").getAsLong();
                }
            }
        }

        // A single-unit view already shows which unit it is, so name and icon are hidden and the
        // text gets padding on every side.
        if (mIsSingleItemMode && mDisplayMode == DisplayMode.UNIT) {
            viewHolder.name.setVisibility(View.GONE);
            viewHolder.icon.setVisibility(View.GONE);
            viewHolder.infoContainer.setPadding(mPaddingSize, mPaddingSize, mPaddingSize, mPaddingSize);
        } else {
            viewHolder.infoContainer.setPadding(0, 0, mPaddingSize, 0);
            viewHolder.name.setText(unitName);
            final Long unitId = cursor.getLong(cursor.getColumnIndex("unit_id"));
            final Item item = Session.getInstance().getItem(unitId);
            // A search still in flight for the row's earlier unit no longer finds its icon.
            viewHolder.icon.setTag(null);
            if (item != null && item instanceof Unit) {
                Picasso.with(mContext).load(((Unit) item).getIconUrl(mImageSize)).into(viewHolder.icon);
            } else {
                Unit u = mUnitsCache.get(unitId);
                if (u != null) {
                    Picasso.with(mContext).load(u.getIconUrl(mImageSize)).into(viewHolder.icon);
                } else {
                    final View container = view;
                    // The unit id as tag lets the search callback find this exact ImageView again
                    // later.
                    viewHolder.icon.setTag(unitId);
                    // Clears the recycled row's previous icon while the search runs.
                    viewHolder.icon.setImageDrawable(null);
                    Session.getInstance().searchItem(unitId, Item.dataFlag.base.getValue() | Item.dataFlag.image.getValue(), new SearchResponseHandler() {
                        @Override
                        public void onSuccessSearch(final Item... items) {
                            super.onSuccessSearch(items);

                            if (items != null && items.length > 0 && items[0] instanceof Unit) {
                                mUnitsCache.put(items[0].getId(), (Unit) items[0]);
                                // The row may have been rebound to another unit before the search
                                // returned; then no view carries this tag and nothing is drawn.
                                final View unitImage = container.findViewWithTag(unitId);
                                if (unitImage != null && unitImage instanceof ImageView && items[0].getId().equals(unitId)) {
                                    // Posting to the view runs the icon load on that view's UI
                                    // thread.
                                    unitImage.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Picasso.with(mContext).load(((Unit) items[0]).getIconUrl(mImageSize)).into((ImageView) unitImage);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
            viewHolder.name.setVisibility(View.VISIBLE);
            viewHolder.icon.setVisibility(View.VISIBLE);
        }

        // In a single-notification view the name is already known, so it is dropped from the text.
        if ((mIsSingleItemMode && mDisplayMode == DisplayMode.NOTIFICATION) || notificationName == null) {
            notificationName = "";
        }
        String unitNotification = notificationName;
        if (!unitNotification.isEmpty()) {
            unitNotification += " ";
        }
        // For example, the notification name "Speeding" and the text "Truck 7 exceeded" give
        // "Speeding Truck 7 exceeded".
        text = unitNotification + text;

        SpannableString ss = new SpannableString(text);
        final Long linkedUnitId = uid;
        // Spans are added only when the linked unit exists in the session; otherwise plain text is
        // set.
        if (linkedUnitId != null && Session.getInstance().getItem(linkedUnitId) != null) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    // The unit is looked up again at click time, so a unit removed from the
                    // session after binding produces no callback.
                    if (mSpannableClickListener != null) {
                        Item item = Session.getInstance().getItem(linkedUnitId);
                        if (item != null) {
                            mSpannableClickListener.onSpannedTextClick(linkedUnitId);
                        }
                    }
                }
            };

            // The colour covers only the notification name; in the example above it spans 0 to 8.
            int start = unitNotification.isEmpty() ? -1 : 0;
            int end = notificationName.length();
            if (start != -1) {
                ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.primary_color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // The click span covers the first occurrence of the unit name in the combined text;
            // with unit name "Truck 7" it spans 9 to 16.
            start = text.indexOf(unitName);
            end = start + unitName.length();
            if (start != -1) {
                ss.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            viewHolder.text.setText(ss);
            // Without a link movement method, the ClickableSpan would never receive taps.
            viewHolder.text.setMovementMethod(DisableScrollingLinkMovementMethod.getInstance());
        } else {
            viewHolder.text.setText(text);
        }
    }

    /**
     * Empties the shared unit cache for every instance.
     */
    public static void clear() {
        try {
            if (mUnitsCache != null) {
                mUnitsCache.clear();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final class ViewHolder {
        ImageView icon;
        TextView name;
        TextView time;
        LinkifiedTextView text;
        ViewGroup container;
        ViewGroup infoContainer;
    }

}

/*
 * Provides the side-menu entries, reading names and icons from parallel resource arrays and then
 * appending optional feedback, help and custom entries according to build settings. Each appended
 * entry's position is stored so callers can tell which row was chosen. refreshNotificationCount
 * loads the unread count for the current user and server, and getView shows it as a badge on one
 * fixed row.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberix.wialon_client.BuildConfig;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.utils.PushUtils;
import com.wialon.core.Session;
import com.wialon.item.User;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SlidingMenuAdapter extends BaseAdapter {

    private long mNotificationsCount = 0L;
    private int mDashboardIndex = -1;
    private int mFeedBackIndex = -1;
    private int mHelpIndex = -1;
    /**
     * Positions of the optional entries, or -1 when the build does not add them.
     */
    private int mCustomItemIndex = -1;

    public int getCustomItemIndex() {
        return mCustomItemIndex;
    }

    public int getDashboardIndex() {
        return mDashboardIndex;
    }

    public int getFeedBackIndex() {
        return mFeedBackIndex;
    }

    public int getHelpIndex() {
        return mHelpIndex;
    }

    private Context mContext;
    private String[] mNames;
    private int[] mIcons;

    public SlidingMenuAdapter(Context context) {
        mContext = context;

        Resources res = mContext.getResources();
        mNames = res.getStringArray(R.array.sliding_menu_names);

        TypedArray icons = res.obtainTypedArray(R.array.sliding_menu_icons);
        // Icons are sized to the names array, so the two arrays stay parallel; a missing icon
        // entry reads as 0.
        mIcons = new int[mNames.length];
        for(int i = 0; i < mIcons.length; i++)
            mIcons[i] = icons.getResourceId(i, 0);
        icons.recycle();
        if(BuildConfig.FEEDBACK_EMAIL != null){
            // Appended entries take positions in this order, so with five base names feedback gets
            // 5, help 6 and custom 7, but help gets 5 if feedback is absent.
            mFeedBackIndex = addMenuItem(context.getString(R.string.feedback), R.string.icon_feedback);
        }

        if (BuildConfig.HELP_URL != null) {
            mHelpIndex = addMenuItem(context.getString(R.string.help), R.string.icon_help);
        }

        if(BuildConfig.CUSTOM_MENU_ITEM != null){
            try {
                // CUSTOM_MENU_ITEM is JSON with a "name" key; if it cannot be parsed, the entry is
                // skipped and the index stays -1.
                JSONObject object = new JSONObject(BuildConfig.CUSTOM_MENU_ITEM);
                if(object.has("name") && object.optString("name") != null){
                    mCustomItemIndex = addMenuItem(object.getString("name"), R.drawable.side_menu_dashboard);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        refreshNotificationCount();
    }

    private int addMenuItem(String name, int icon){
        // Grows both arrays by one and returns the new last position, keeping names and icons
        // aligned.
        mNames = Arrays.copyOf(mNames, mNames.length+1);
        mNames[mNames.length-1] = name;
        mIcons = Arrays.copyOf(mIcons, mIcons.length+1);
        mIcons[mIcons.length-1] = icon;
        return mNames.length-1;
    }

    public void refreshNotificationCount() {
        User currentUser = Session.getInstance().getCurrUser();
        // Without a current user the count and the list are left unchanged.
        if (currentUser != null) {
            mNotificationsCount = NotificationsDbHelper.getInstance(mContext).getUnreadNotificationsCount(PushUtils.getCurrentServerHashCode(), currentUser.getId());
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mNames.length;
    }

    @Override
    public String getItem(int position) {
        return mNames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        if(v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_sliding_menu, null);
            holder = new ViewHolder();
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.icon = (TextView) v.findViewById(R.id.icon);
            holder.count = (TextView) v.findViewById(R.id.count);
            holder.iconIv = (ImageView) v.findViewById(R.id.icon_iv);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.name.setText(getItem(position));
        // Only the dashboard drawable is shown as an image; every other icon value is treated as a
        // string resource and set as text.
        if(mIcons[position] == R.drawable.side_menu_dashboard){
            holder.iconIv.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.GONE);
            holder.iconIv.setBackgroundResource(R.drawable.side_menu_dashboard);
        }else{
            holder.icon.setText(mIcons[position]);
            holder.icon.setVisibility(View.VISIBLE);
            holder.iconIv.setVisibility(View.GONE);
        }

        // Only position 2 shows the badge, and only when the count is non-zero.
        if (position != 2 || mNotificationsCount == 0) {
            holder.count.setVisibility(View.GONE);
        } else {
            holder.count.setVisibility(View.VISIBLE);
            // Counts above 99 are capped in display, so 150 shows "99+" and 7 shows "7".
            holder.count.setText((mNotificationsCount > 99) ? "99+" : String.valueOf(mNotificationsCount));
        }

        return v;
    }

    private static final class ViewHolder {
        ImageView iconIv;
        TextView name;
        TextView icon;
        TextView count;
    }
}

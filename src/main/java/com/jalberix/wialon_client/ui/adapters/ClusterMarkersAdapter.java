/*
 * Shows a list of units, each with its name and icon. The constructor resolves the given ids
 * through the current session, keeps only the items that are units and sorts them
 * case-insensitively by name. The list stays fixed after construction, and icons load
 * asynchronously through Picasso at a size derived from screen density.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.squareup.picasso.Picasso;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ClusterMarkersAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Ids of the resolved units in the order they were passed in; it is not re-sorted, so its
     * indices need not match adapter positions.
     */
    private List<Long> mUnitsIds;
    private List<Unit> mUnits;
    private int mImageSize;

    public ClusterMarkersAdapter(Context cnxt, List<Long> unitsIds) {
        mContext = cnxt;
        mUnits = new ArrayList<Unit>();
        mUnitsIds = new ArrayList<Long>();
        if (unitsIds != null) {
            for(int i =0; i<unitsIds.size(); i++) {
                Item item = Session.getInstance().getItem(unitsIds.get(i).longValue());
                // Ids the session does not know, or that belong to non-unit items, are dropped, so
                // getCount can be smaller than the input list.
                if (item != null && item instanceof Unit) {
                    mUnits.add((Unit) item);
                    mUnitsIds.add(item.getId());
                }
            }

            Collections.sort(mUnits, new Comparator<Unit>() {
                @Override
                public int compare(Unit lhs, Unit rhs) {
                    return String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
                }
            });
        }
        // Converts 60 density-independent pixels to physical pixels, for example 120 at density
        // 2.0, so the icon URL asks for an image that fits the row.
        mImageSize = (int)(60 * mContext.getResources().getDisplayMetrics().density);
    }

    public List<Long> getUnitsIds() {
        return mUnitsIds;
    }

    @Override
    public int getCount() {
        return mUnits.size();
    }

    @Override
    public Object getItem(int position) {
        return mUnits.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mUnits.get(position).getId();
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already holds its ViewHolder in its tag, so findViewById runs only once
        // per inflated row.
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_cluster_list, null);
            holder = new ViewHolder();
            holder.name  = (TextView) v.findViewById(R.id.unit_name);
            holder.icon = (ImageView) v.findViewById(R.id.unit_icon);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        holder.name.setText(((Unit)getItem(pos)).getName());
        // Picasso loads the icon for the current unit into the reused ImageView.
        Picasso.with(mContext).load(((Unit)getItem(pos)).getIconUrl(mImageSize)).into(holder.icon);
        return v;
    }

    final class ViewHolder {
        TextView name;
        ImageView icon;
    }
}

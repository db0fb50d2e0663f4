/*
 * Backs a checkable, filterable list of units for choosing which ones are selected. The check
 * state of each Unit lives in a map shared with the caller. The constructor orders units
 * checked-first, each part sorted by the name comparator from UnitsFragment, and keeps that as the
 * master list. The Filter narrows the master list to units whose names contain the query, and the
 * select and deselect methods act only on the units currently shown. clear drops all three
 * collections, after which getCount reports zero.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.UnitsFragment;
import com.jalberix.wialon_client.ui.views.CheckableLinearLayout;
import com.squareup.picasso.Picasso;
import com.wialon.item.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UnitsListEditAdapter extends BaseAdapter implements Filterable {
    private Context mContext;
    /**
     * The caller's map is used directly, so every check change writes through to it.
     */
    private Map<Unit, Boolean> mUnitsStates;

    private List<Unit> mUnits;
    /**
     * Full sorted list; mUnits points either to this same list or to a filtered copy of it.
     */
    private List<Unit> mOriginalUnits;

    /**
     * When false, rows are drawn disabled, and selectAll and the one-argument deselect do nothing.
     */
    private boolean isEnabledItems = true;

    private int mImageSize;

    public UnitsListEditAdapter(Context context, Map<Unit, Boolean> units) {
        mContext = context;
        mUnitsStates = units;
        // Icon size of 60 dp converted to pixels, e.g. 120 at density 2.0.
        mImageSize = (int) (60 * context.getResources().getDisplayMetrics().density);

        List<Unit> checkedUnits = new ArrayList<>();
        List<Unit> notCheckedUnits = new ArrayList<>();
        // Iterates a copy of the key set; a null value in the map would throw when unboxed in the
        // test below.
        for(Unit u : new ArrayList<>(units.keySet())) {
            if(mUnitsStates.get(u)) {
                checkedUnits.add(u);
            } else {
                notCheckedUnits.add(u);
            }
        }

        if(checkedUnits.size() > 0) {
            Collections.sort(checkedUnits, UnitsFragment.unitNameComparator);
        }
        if(notCheckedUnits.size() > 0) {
            Collections.sort(notCheckedUnits, UnitsFragment.unitNameComparator);
        }

        mOriginalUnits = new ArrayList<>(checkedUnits);
        mOriginalUnits.addAll(notCheckedUnits);

        // Same instance, so while no filter is applied, the shown list and the master list are one
        // object.
        mUnits = mOriginalUnits;
    }

    /**
     * When mUnits and mOriginalUnits are the same list, clearing the first also empties the
     * second; the states map belongs to the caller and is emptied too.
     */
    public void clear() {
        if(mUnits != null) {
            mUnits.clear();
            mUnits = null;
        }
        if(mOriginalUnits != null) {
            mOriginalUnits.clear();
            mOriginalUnits = null;
        }
        if(mUnitsStates != null) {
            mUnitsStates.clear();
            mUnitsStates = null;
        }
    }

    public Map<Unit, Boolean> getUnitsStates() {
        return mUnitsStates;
    }

    public void setItemChecked(int position, boolean isChecked) {
        // The position indexes the shown, possibly filtered, list.
        mUnitsStates.put(getItem(position), isChecked);
        notifyDataSetChanged();
    }

    /**
     * Each id is matched only against shown units, so ids that are filtered out are skipped; the
     * cost grows with ids times units.
     */
    public void setItemsChecked(List<Long> ids, boolean isChecked) {
        for (Long id : ids) {
            for (Unit u : mUnits) {
                if(u.getId().equals(id)) {
                    mUnitsStates.put(u, isChecked);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setEnabledItems(boolean isEnabled) {
        isEnabledItems = isEnabled;
    }

    public void selectAll() {
        if(isEnabledItems && mUnits != null && mUnitsStates != null) {
            for(Unit u : mUnits) {
                mUnitsStates.put(u, true);
            }
            notifyDataSetChanged();
        }
    }

    public void deselect() {
        deselect(false);
    }

    /**
     * Passing true bypasses the enabled flag, so selections can be reset while rows are disabled.
     */
    public void deselect(boolean ignoreEnabledItems) {
        if((isEnabledItems || ignoreEnabledItems) && mUnits != null && mUnitsStates != null) {
            for(Unit u : mUnits) {
                mUnitsStates.put(u, false);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mUnits == null ? 0 : mUnits.size();
    }

    @Override
    public Unit getItem(int position) {
        return mUnits.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mUnits.get(position).getId();
    }

    @Override
    public View getView(final int pos, View view, ViewGroup parent) {
        ViewHolder holder;
        if(view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_units_list_edit, null);
            holder = new ViewHolder();
            holder.container = (CheckableLinearLayout)view.findViewById(R.id.container);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.selectionState = (TextView)view.findViewById(R.id.selection_state);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }
        Unit unit = getItem(pos);
        if(unit != null) {
            holder.name.setText(unit.getName());
            // Unboxed, so every shown unit needs a state entry in the map.
            final boolean isChecked = mUnitsStates.get(unit);
            holder.container.setChecked(isChecked);

            holder.selectionState.setText(
                    isChecked ?
                            R.string.icon_unit_selected :
                            R.string.icon_unit_not_selected
            );

            String url = unit.getIconUrl(mImageSize);
            Picasso.with(mContext).load(url).into(holder.icon);
        }
        // Applied even when the unit is null, so row enablement always follows the flag.
        holder.container.setEnabled(isEnabledItems);

        return view;
    }

    private Filter filter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // An empty query restores the master list itself rather than a copy.
            if (constraint == null || constraint.length() == 0) {
                results.values = mOriginalUnits;
                results.count = mOriginalUnits.size();
            } else {
                List<Unit> filterResultsData = new ArrayList<>();

                for (Unit data : mOriginalUnits) {
                    // Case-insensitive substring match using default-locale lowercasing, e.g.
                    // "tru" matches "Truck 7".
                    if (data.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filterResultsData.add(data);
                    }
                }

                results.values = filterResultsData;
                results.count = filterResultsData.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering; it changes only what is shown, and
            // mOriginalUnits stays as it was.
            mUnits = (List<Unit>) results.values;
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }

    private static final class ViewHolder {
        CheckableLinearLayout container;
        TextView name;
        ImageView icon;
        TextView selectionState;
    }
}

/*
 * Supplies a tab list whose first entry is always a synthetic "all" item with id -1, labelled for
 * units or for notifications depending on the display mode. setDisplayMode and setItems both
 * rebuild the list from that first entry, and setItems appends the given entries after it. Entries
 * are matched by id alone, so getPosition finds an entry by an equal id even if it is a different
 * object.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.NotificationsFragment;
import com.jalberix.wialon_client.utils.UIUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TabListAdapter extends BaseAdapter {

    /**
     * Serializable, so entries can be stored in a Bundle or passed between components.
     */
    public static class TabListItem implements Serializable {
        private long id;
        private String name;

        public TabListItem(long id) {
            super();
            this.id = id;
        }

        public TabListItem(String name) {
            super();
            this.name = name;
            // Maps a name to a negative id, for example hashCode 41 gives -42.
            this.id = name.hashCode() * -1 - 1;
        }

        public TabListItem(long id, String name) {
            super();
            this.id = id;
            this.name = name;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            // Two tab items are equal when their ids match; names are ignored.
            return (o instanceof TabListItem) ? id == ((TabListItem)o).id : super.equals(o);
        }
    }

    /**
     * Id of the synthetic first entry.
     */
    private static final long ALL_ITEMS_ID = -1;

    private Context context;
    private final List<TabListItem> items = new ArrayList<TabListItem>();

    private NotificationsFragment.DisplayMode displayMode;

    private final int mScreenWidth;
    private final int mPaddingSize;


    public TabListAdapter(Context context) {
        this(context, NotificationsFragment.DisplayMode.UNIT);
    }

    public TabListAdapter(Context cntxt, NotificationsFragment.DisplayMode displayMode) {
        this.context = cntxt;
        // context must be assigned before this call, because addFirstItem reads the label string
        // from it.
        setDisplayMode(displayMode);
        mScreenWidth = cntxt.getResources().getDisplayMetrics().widthPixels;
        mPaddingSize = 0;
    }

    /**
     * Resets the list to only the first entry and does not notify observers; the label follows the
     * new mode.
     */
    public void setDisplayMode(NotificationsFragment.DisplayMode displayMode) {
        this.displayMode = displayMode;
        items.clear();
        addFirstItem();
    }

    public void setItems(List<TabListItem> items) {
        this.items.clear();
        addFirstItem();
        // The first entry keeps position 0 and the given items follow in their order.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public TabListItem getFirstItem() {
        return items.get(0);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row views are reused through the helper, and each row shows only the entry's name.
        View v = UIUtils.inflateUsingConvertView(context, convertView, R.layout.item_unit_at_notification);
        ((TextView) v.findViewById(R.id.unit_name)).setText(items.get(position).name);
        return v;
    }

    private boolean isFirstItem(int position) {
        return position == 0;
    }

    /**
     * Returns the first position whose entry has the same id, or -1 when none matches.
     */
    public int getPosition(TabListItem item) {
        int pos = -1;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(item)) {
                pos = i;
                break;
            }
        }

        return pos;
    }

    /**
     * Checks by id, so any item with id -1 counts as the first entry, whatever its position.
     */
    public boolean isFirstItem(TabListItem item){
        return item.getId() == ALL_ITEMS_ID;
    }

    private boolean isLastItem(int position) {
        return getCount() > 1 && position + 1 == getCount();
    }

    private void addFirstItem() {
        items.add(new TabListItem(ALL_ITEMS_ID, context.getString(getAllItemsNameResource())));
    }

    private int getAllItemsNameResource() {
        int allItemsNameResource;
        switch (displayMode) {
            case UNIT:
                allItemsNameResource = R.string.all_units;
                break;

            case NOTIFICATION:
                allItemsNameResource = R.string.all_notifications;
                break;

            default:
                // Only UNIT and NOTIFICATION have labels; any other mode throws, and a null mode
                // fails in the switch.
                throw new IllegalArgumentException(String.format("No such display mode. [displayMode=%s]", displayMode));
        }

        return allItemsNameResource;
    }
}

/*
 * Feeds an animated expandable list with unit information rows built from a list of Group objects.
 * Each Group is either a simple row showing a title and summary, or a header that owns a list of
 * Child rows. Group rows and child rows both inflate the same item layout and reuse it through a
 * ViewHolder tag. By kind, each row switches caps, colour, summary visibility, arrow and divider
 * margins. Child summaries flagged for linkify get link spans once and are then cached by their
 * summary text. Group.updateChildren merges new children by id and reorders them by their pos
 * value.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.views.AnimatedExpandableListView;
import com.jalberix.wialon_client.ui.views.utils.ColoredURLSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitInfoAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    /**
     * Base padding in pixels, read from a dimension resource; children indent by twice this on the
     * left, and inset dividers use it as their side margins.
     */
    private int mPadding;

    /**
     * Linkified spannables keyed by summary text, so Linkify scans a given string only on its
     * first display; entries are never removed, and every row with the same summary reuses the
     * same Spannable instance.
     */
    private Map<String, Spannable> linkifyCache = new HashMap<>();


    /**
     * Groups in display order; the reference is kept, so later changes the caller makes to this
     * list show on the next redraw.
     */
    private List<Group> mData;

    private Context mContext;

    public UnitInfoAdapter(Context context, List<Group> data) {
        mContext = context;
        mData = data;

        // getDimension returns pixels as a float; the cast drops the fraction.
        mPadding = (int) mContext.getResources().getDimension(R.dimen.unit_info_item_padding);
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Child rows inflate the same layout as groups, and only this path looks up the info
        // container, while the group path looks up the arrow instead.
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_unit_info_list, null);
            holder = new ViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.summary = (TextView)convertView.findViewById(R.id.summary);
            holder.divider = convertView.findViewById(R.id.divider);
            holder.container = convertView.findViewById(R.id.info_container);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        Child item = getChild(groupPosition, childPosition);

        // Left padding is doubled to indent the child under its header, e.g. with mPadding 8 the
        // padding becomes 16, 8, 8, 8.
        holder.container.setPadding(mPadding * 2, mPadding, mPadding, mPadding);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.divider.getLayoutParams();
        // Every child but the last gets an inset divider and the last one spans the full width,
        // marking the end of the group; with 3 children, positions 0 and 1 are inset and 2 is not.
        if(childPosition + 1 < getRealChildrenCount(groupPosition)) {
            params.leftMargin = params.rightMargin = mPadding;
        } else {
            params.rightMargin = 0;
            params.leftMargin = 0;
        }

        holder.title.setText(item.getTitle());
        prepareText(holder.summary, item);


        return convertView;
    }

    private void prepareText(TextView view, Child item) {
        // Items without the linkify flag are shown as a plain SpannableString of their summary.
        Spannable spannable = new SpannableString(item.getSummary());
        if (item.isLinkify()) {

            // On a cache hit the Spannable built above is discarded and the stored one is shown
            // instead.
            if(!linkifyCache.containsKey(item.getSummary())) {
                Linkify.addLinks(spannable, Linkify.ALL);
                replaceUrlSpan(spannable);
                linkifyCache.put(item.getSummary(), spannable);
            } else {
                spannable = linkifyCache.get(item.getSummary());
            }
            view.setClickable(false);
        }
        view.setText(spannable);
    }

    /**
     * Only the first URLSpan found is replaced, by a ColoredURLSpan with the same URL over the
     * same start and end; any further links keep the span Linkify gave them.
     */
    private void replaceUrlSpan(Spannable spannable) {
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        if(spans.length > 0) {
            URLSpan span = spans[0];
            int st = spannable.getSpanStart(span);
            int en = spannable.getSpanEnd(span);

            spannable.removeSpan(span);

            spannable.setSpan(new ColoredURLSpan(span.getURL()), st, en, 0);
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_unit_info_list, null);
            holder = new ViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.summary = (TextView)convertView.findViewById(R.id.summary);
            holder.divider = convertView.findViewById(R.id.divider);
            holder.expandableArrow = (ImageView) convertView.findViewById(R.id.expandable_arrow);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        Group item = getGroup(groupPosition);
        // Looks one position ahead; getGroup returns null past the end, so the last group has no
        // next item.
        Group nextItem = getGroup(groupPosition + 1);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.divider.getLayoutParams();

        // A simple group looks like a plain info row: normal-case title, visible summary, inset
        // divider, no arrow.
        if(item.isSimple()) {
            params.leftMargin = params.rightMargin = mPadding;
            holder.title.setAllCaps(false);
            holder.title.setTextColor(mContext.getResources().getColor(R.color.info_title_text));
            holder.summary.setText(item.getSummary());
            holder.summary.setVisibility(View.VISIBLE);
            holder.expandableArrow.setVisibility(View.GONE);
        } else {
            params.rightMargin = 0;
            params.leftMargin = 0;
            holder.title.setAllCaps(true);
            holder.title.setTextColor(Color.BLACK);
            holder.summary.setVisibility(View.GONE);
            holder.expandableArrow.setVisibility(View.VISIBLE);
            // A header with no children shows no arrow, since resource id 0 clears the image.
            if(item.getChildCount() > 0) {
                if(isExpanded) {
                    holder.expandableArrow.setImageResource(R.drawable.up_arrow);
                } else {
                    holder.expandableArrow.setImageResource(R.drawable.down_arrow);
                }
            } else {
                holder.expandableArrow.setImageResource(0);
            }
            // Stores the list's expansion state on the group, so code holding the Group can read
            // it through isExpanded.
            item.setExpanded(isExpanded);
        }

        // A divider directly above a header row spans full width, overriding the inset chosen for
        // a simple row; a simple group followed by a header ends with both margins 0.
        if(nextItem != null && !nextItem.isSimple()) {
            params.rightMargin = 0;
            params.leftMargin = 0;
        }

        holder.title.setText(item.getTitle());


        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // Throws NullPointerException for a position past the end, because getGroup returns null
        // there.
        return getGroup(groupPosition).getChildCount();
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public Group getGroup(int groupPosition) {
        // Positions past the end yield null instead of throwing; negative positions still reach
        // List.get.
        return groupPosition < mData.size() ? mData.get(groupPosition) : null;
    }

    @Override
    public Child getChild(int groupPosition, int childPosition) {
        // Null when either index is too large; a simple group reports zero children, so any child
        // position in it yields null.
        return groupPosition < mData.size() && childPosition < mData.get(groupPosition).getChildCount()
                ? mData.get(groupPosition).getChild(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        Group group = getGroup(groupPosition);
        // -1 is returned when no group exists at the position.
        return group == null ? -1 : group.getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Child child = getChild(groupPosition, childPosition);
        return child == null ? -1 : child.getId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * One holder type serves both row kinds: group rows fill expandableArrow and child rows fill
     * container.
     */
    private static final class ViewHolder {
        int holderId;
        TextView title;
        View divider;
        TextView summary;
        ImageView expandableArrow;

        View container;

    }

    /**
     * Shares id, title and summary with Child; whether mChilds is null decides if the group is a
     * simple row or a header.
     */
    public static class Group extends Child {

        private List<Child> mChilds;
        private boolean mIsExpanded;

        /**
         * Leaves mChilds null, producing a simple row that shows its summary and never holds
         * children.
         */
        public Group(long id, String title, String summary) {
            super(id, title, summary);
        }

        /**
         * Creates a header with an empty child list and no summary.
         */
        public Group(long id, String title) {
            super(id, title, null);
            mChilds = new ArrayList<>();
        }

        /**
         * An absent or empty current list is replaced by the given list unsorted, which also turns
         * a simple group into a header. Otherwise each incoming child replaces the one with the
         * same id or is appended, and then all are sorted by pos. Example: existing ids 1 (pos 0)
         * and 2 (pos 1), incoming 2 (pos 3) and 5 (pos 2) gives 1, 5, 2.
         */
        public void updateChildren(List<Child> children) {

            if (mChilds == null || mChilds.isEmpty()) {
                mChilds = children;
            } else {
                for (Child child : children) {
                    int position = getChildIdPosition(child.getId());
                    if(position == -1) {
                        mChilds.add(child);
                    } else {
                        mChilds.set(position, child);
                    }
                }
                Collections.sort(mChilds, new Comparator<Child>() {
                    @Override
                    public int compare(Child o1, Child o2) {
                        // Ascending by pos; the subtraction orders correctly while the difference
                        // of two pos values fits in an int.
                        return o1.getPos() - o2.getPos();
                    }
                });
            }
        }

        /**
         * Linear search by id, returning -1 when no child matches.
         */
        private int getChildIdPosition(long id) {
            for (int i = 0; i < mChilds.size(); i++) {
                if (mChilds.get(i).getId() == id) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Only a null list marks a simple row; a header with an empty list is still a header.
         */
        public boolean isSimple() {
            return mChilds == null;
        }

        public Child getChild(int pos) {
            return !isSimple() ? mChilds.get(pos) : null;
        }

        /**
         * Sorts in place with the given comparator; does nothing for a simple group.
         */
        public void sortChilds(Comparator<Child> comparator) {
            if (mChilds != null) {
                Collections.sort(mChilds, comparator);
            }
        }

        public Child getChildById(long id) {
            if (!isSimple()) {
                for (Child child : mChilds) {
                    if (child.getId() == id) {
                        return child;
                    }
                }
            }
            return null;
        }

        /**
         * Ignored for simple groups, which have no list to add to.
         */
        public void addChild(Child child) {
            if (!isSimple()) {
                mChilds.add(child);
            }
        }

        public int getChildCount() {
            return isSimple() ? 0 : mChilds.size();
        }

        public boolean isExpanded() {
            return mIsExpanded;
        }

        public void setExpanded(boolean isExpanded) {
            mIsExpanded = isExpanded;
        }

    }

    /**
     * Data for one row; metric, type and custom data are carried for callers but not read by this
     * adapter.
     */
    public static class Child {
        protected long mId;
        protected String mTitle;
        protected String mSummary;

        protected String mMetric;
        protected String mType;
        protected JsonObject mCustomData;

        /**
         * When true, prepareText runs the summary through Linkify; the three-argument constructor
         * leaves it false.
         */
        protected boolean isLinkify;

        /**
         * Sort key used by Group.updateChildren; it defaults to 0 until setPos is called.
         */
        private int pos;

        public Child(long id, String title, String summary) {
            mId = id;
            mSummary = summary;
            mTitle = title;
        }

        public Child(long id, String title, String summary, boolean isLinkify) {
            mId = id;
            mSummary = summary;
            mTitle = title;
            this.isLinkify = isLinkify;
        }

        public boolean isLinkify() {
            return isLinkify;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            this.mTitle = title;
        }

        public String getSummary() {
            return mSummary;
        }

        public void setSummary(String summary) {
            this.mSummary = summary;
        }

        public long getId() {
            return mId;
        }

        public String getMetric() {
            return mMetric;
        }

        public void setMetric(String metric) {
            this.mMetric = metric;
        }

        public String getType() {
            return mType;
        }

        public void setType(String type) {
            this.mType = type;
        }

        public JsonObject getCustomData() {
            return mCustomData;
        }

        public void setCustomData(JsonObject customData) {
            this.mCustomData = customData;
        }

        public int getPos() {
            return pos;
        }

        public void setPos(int pos) {
            this.pos = pos;
        }
    }

}

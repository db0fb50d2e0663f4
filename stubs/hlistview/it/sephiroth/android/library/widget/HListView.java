// Stand-in for HListView (it.sephiroth.android.library.widget, not served): a small working replacement, called members only.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal strip: header views, one view per adapter item, then footer views, in a
 * LinearLayout inside a HorizontalScrollView. Positions count the headers, as in ListView. Header
 * and footer views are never clickable; the checked position is shown as the activated state.
 */
public class HListView extends AbsHListView {
    private final LinearLayout mStrip;
    private final List<View> mHeaders = new ArrayList<>();
    private final List<View> mFooters = new ArrayList<>();
    private ListAdapter mAdapter;
    private int mChoiceMode = ListView.CHOICE_MODE_NONE;
    private int mCheckedPosition = -1;
    private int mSelectorRes;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillStrip();
        }

        @Override
        public void onInvalidated() {
            fillStrip();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStrip = new LinearLayout(context);
        mStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(mStrip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The data and isSelectable arguments are ignored in this stub, while in the library a
     * selectable header is clickable and its data is what the adapter wrapper returns for that
     * position.
     */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        mHeaders.add(v);
        fillStrip();
    }

    public void addFooterView(View v, Object data, boolean isSelectable) {
        mFooters.add(v);
        fillStrip();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        mCheckedPosition = -1;
        fillStrip();
    }

    /** Items always stack from the left here. */
    public void setStackFromRight(boolean stackFromRight) {
    }

    /** Flings keep the platform's friction here. */
    public void setFriction(float friction) {
    }

    public void setChoiceMode(int choiceMode) {
        mChoiceMode = choiceMode;
    }

    /** The selector becomes each item's background, so it follows the pressed and activated states. */
    public void setSelector(int resID) {
        mSelectorRes = resID;
        fillStrip();
    }

    /**
     * Only one checked position is kept in this stub, even in CHOICE_MODE_MULTIPLE, where the
     * library keeps a set of checked positions.
     */
    public void setItemChecked(int position, boolean value) {
        if (mChoiceMode == ListView.CHOICE_MODE_NONE) {
            return;
        }
        if (value) {
            mCheckedPosition = position;
        } else if (mCheckedPosition == position) {
            mCheckedPosition = -1;
        }
        for (int i = 0; i < mStrip.getChildCount(); i++) {
            View child = mStrip.getChildAt(i);
            child.setActivated(i == mCheckedPosition);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(i == mCheckedPosition);
            }
        }
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (mChoiceMode == ListView.CHOICE_MODE_SINGLE) {
            setItemChecked(position, true);
        }
        return super.performItemClick(view, position, id);
    }

    /** Scrolls the item at position to the left edge. */
    public void setSelection(final int position) {
        post(new Runnable() {
            @Override
            public void run() {
                if (position >= 0 && position < mStrip.getChildCount()) {
                    scrollTo(mStrip.getChildAt(position).getLeft(), 0);
                }
            }
        });
    }

    /** Scrolls smoothly until the item at position is offset px from the left edge. */
    public void smoothScrollToPositionFromLeft(final int position, final int offset) {
        post(new Runnable() {
            @Override
            public void run() {
                if (position >= 0 && position < mStrip.getChildCount()) {
                    smoothScrollTo(mStrip.getChildAt(position).getLeft() - offset, 0);
                }
            }
        });
    }

    private void fillStrip() {
        mStrip.removeAllViews();
        for (View header : mHeaders) {
            mStrip.addView(header);
        }
        int count = mAdapter != null ? mAdapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            // Every item view is built at once here, never reusing a convertView, where the
            // library builds only the visible items and recycles scrapped ones.
            final View item = mAdapter.getView(i, null, mStrip);
            final int position = mHeaders.size() + i;
            final long id = mAdapter.getItemId(i);
            if (mSelectorRes != 0) {
                item.setBackgroundResource(mSelectorRes);
            }
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(item, position, id);
                }
            });
            mStrip.addView(item);
        }
        for (View footer : mFooters) {
            mStrip.addView(footer);
        }
        setItemChecked(mCheckedPosition, mCheckedPosition >= 0);
    }
}

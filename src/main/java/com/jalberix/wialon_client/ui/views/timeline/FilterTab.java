/*
 * A clickable, focusable tab that shows a name beside a tinted circle, with an indicator strip in
 * the same color. Selection is represented only by the indicator's visibility, so isSelected
 * reports that instead of the View's own selected state.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.UIUtils;

public class FilterTab extends FrameLayout {

    private TextView nameTextView;
    private View indicatorView;

    public FilterTab(Context context) {
        super(context);
        init(context);
    }

    public FilterTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FilterTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public FilterTab(Context context,
                     AttributeSet attrs, int defStyleAttr,
                     int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // Inflates view_filter_tab into this frame; the lookups below depend on that layout having
        // name and indicator ids.
        View v = UIUtils.inflateToParent(context, R.layout.view_filter_tab, this);
        setFocusable(true);
        setClickable(true);
        nameTextView = v.findViewById(R.id.name);
        indicatorView = v.findViewById(R.id.indicator);
        // Tabs start unselected. INVISIBLE rather than GONE keeps the indicator's space, so the
        // layout does not shift when the selection changes.
        selectTab(false);
    }

    public void setColor(int color) {
        // The circle shape is tinted with the tab color and placed left of the name, and the
        // indicator gets the same color.
        Drawable drawable = UIUtils.tintColorMutate(getResources().getDrawable(R.drawable.shape_filter_circle), color);
        nameTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        indicatorView.setBackgroundColor(color);
    }

    public void setName(String name) {
        nameTextView.setText(name);
    }

    public void selectTab(boolean select) {
        indicatorView.setVisibility(select ? VISIBLE : INVISIBLE);
    }

    @Override
    public boolean isSelected() {
        return indicatorView.getVisibility() == VISIBLE;
    }
}

/*
 * Lays out an intro screen as a vertical stack: a skip text at the top end, a ViewPager taking the
 * remaining height, a done button and a circle page indicator. On small and normal screens it
 * locks the host activity to portrait. setData must run before pages show: it builds the
 * IntroAdapter, attaches it and the indicator to the pager, and gives both buttons one click
 * listener. On each selection, the listener set on the indicator stops the previous page, loads
 * the new one, swaps skip for done on the last page and notifies the OnPageSelectedListener.
 */
package com.jalberix.intro;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalberix.intro.indicator.CirclePageIndicator;

public class IntroView extends LinearLayout {

    private ViewPager pager;
    private TextView topButton;
    private Button bottomButton;
    private CirclePageIndicator indicator;
    /**
     * Null until setData; every page handler checks it first.
     */
    private IntroAdapter adapter;
    private OnPageSelectedListener listener;

    public IntroView(Context context) {
        super(context);
        init(context);
    }

    public IntroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IntroView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressWarnings("deprecation")
    private void init(Context context) {
        setOrientation(VERTICAL);
        // Small and normal screens are locked to portrait; the cast on the next line needs the
        // context to be an Activity, or it throws ClassCastException.
        if (!isTablet(context)) {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        topButton = new TextView(context);
        topButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        topButton.setTextColor(getResources().getColor(R.color.tutorial_skip_button_color));
        topButton.setAllCaps(true);
        // 16 dp in pixels; the other paddings and the corner radius are derived from it.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        topButton.setPadding(0, padding, padding, 0);
        LinearLayout.LayoutParams layoutParams;
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.END;
        addView(topButton, layoutParams);

        pager = new ViewPager(context);
        // Height 0 with weight 1 lets the pager take whatever height the other rows leave.
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        bottomButton = new Button(context);
        bottomButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Three times the padding, 48 dp on each side.
        bottomButton.setPadding(padding * 3, 0, padding * 3, 0);
        bottomButton.setTextColor(Color.GRAY);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        // Half the padding in pixels, rounded down by integer division; for example, 48 px gives
        // 24.
        drawable.setCornerRadius(padding / 2);
        // setBackground exists from API 16; older versions use the deprecated
        // setBackgroundDrawable, hence the suppressed warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bottomButton.setBackground(drawable);
        } else {
            bottomButton.setBackgroundDrawable(drawable);
        }
        bottomButton.setAllCaps(true);
        // Hidden until the last page is selected; INVISIBLE still reserves its space.
        bottomButton.setVisibility(INVISIBLE);
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(bottomButton, layoutParams);

        indicator = new CirclePageIndicator(context);
        indicator.setPadding(0, padding * 2, 0, padding);
        addView(indicator, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // The page to stop on the next selection; it starts at 0 to match the pager's initial
            // item.
            private int previousPosition = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (adapter != null) {
                    // Pause the old page before loading the new one, then remember the new
                    // position.
                    adapter.stopLoading(previousPosition);
                    previousPosition = position;
                    adapter.load(position);
                    // position >= count - 1 is true only on the last page, where skip is hidden
                    // and done is shown; with 4 pages, that is position 3.
                    topButton.setVisibility(position >= (adapter.getCount() - 1) ? INVISIBLE : VISIBLE);
                    bottomButton.setVisibility(position >= (adapter.getCount() - 1) ? VISIBLE : INVISIBLE);
                    if (listener != null) listener.onPageSelected(pager.getCurrentItem(), pager.getCurrentItem() == (adapter.getCount() - 1));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Each call builds a new adapter from the arrays, so titles and bodies need svg.length
     * entries. The same onFinnishListener handles skip and done, and the pager gets its adapter
     * before the indicator is attached.
     */
    public void setData(String[] svg, String[] titles, String[] bodies, String skipText, String doneText, int textColor, OnClickListener onFinnishListener) {
        adapter = new IntroAdapter(getContext(), svg, titles, bodies, textColor);
        pager.setAdapter(adapter);
        topButton.setText(skipText);
        topButton.setOnClickListener(onFinnishListener);
        bottomButton.setOnClickListener(onFinnishListener);
        bottomButton.setText(doneText);
        indicator.setViewPager(pager);
    }

    public void setTopButtonTextColor(int color) {
        topButton.setTextColor(color);
    }

    /**
     * Loads and reports the current page, and shows skip or done for it, without waiting for a
     * selection change. Does nothing before setData.
     */
    public void onStart() {
        if (adapter != null) {
            adapter.load(pager.getCurrentItem());
            topButton.setVisibility(pager.getCurrentItem() >= (adapter.getCount() - 1) ? INVISIBLE : VISIBLE);
            bottomButton.setVisibility(pager.getCurrentItem() >= (adapter.getCount() - 1) ? VISIBLE : INVISIBLE);
            if (listener != null) listener.onPageSelected(pager.getCurrentItem(), pager.getCurrentItem() == (adapter.getCount() - 1));
        }
    }

    private boolean isTablet(Context context) {
        // Masks out the size class: small and normal count as phones, while large, xlarge and
        // undefined fall to default and count as tablets.
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return false;
            default:
                return true;
        }
    }

    public interface OnPageSelectedListener {
        /**
         * end is true when position is the last page index, count - 1.
         */
        public void onPageSelected(int position, boolean end);
    }
}

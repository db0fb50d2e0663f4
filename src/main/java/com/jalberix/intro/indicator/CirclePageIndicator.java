/*
 * Draws a row or column of page dots for a ViewPager and follows its scrolling. setViewPager
 * registers this view as the pager's page-change listener. The callbacks update currentPage,
 * pageOffset and snapPage and then invalidate, and onDraw turns those values into the position of
 * the filled dot. Every callback is also forwarded to an optional outside listener. onMeasure
 * sizes the view from the same radius and spacing onDraw uses, and setCurrentItem needs a pager to
 * be set first.
 */
package com.jalberix.intro.indicator;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.jalberix.intro.R;

/**
 * One circle per page of the ViewPager, the current one filled. Styled by the CirclePageIndicator
 * styleable; the defaults come from the intro resources.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The radius of each dot. Centres are three radii apart, leaving a one-radius gap between
     * dots.
     */
    private float radius;
    /**
     * Compared with LinearLayout.HORIZONTAL; any other value lays the dots out vertically.
     */
    private int orientation;
    private boolean centered;
    /**
     * When set, the filled dot jumps to the selected page instead of sliding with the scroll
     * offset.
     */
    private boolean snap;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * The page the scroll is at, set by scroll callbacks, selection and setCurrentItem.
     */
    private int currentPage;
    /**
     * The last selected page; it places the filled dot in snap mode.
     */
    private int snapPage;
    /**
     * The fraction, from 0 to 1, of the way from currentPage toward the next page, as reported by
     * onPageScrolled.
     */
    private float pageOffset;
    /**
     * The last pager scroll state. onPageSelected moves the dot only when this is idle or snap is
     * set.
     */
    private int scrollState;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = getResources();
        // Attributes missing from both the XML and the style fall back to the intro's default
        // resources.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);
        centered = a.getBoolean(R.styleable.CirclePageIndicator_centered, res.getBoolean(R.bool.default_circle_indicator_centered));
        orientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation, res.getInteger(R.integer.default_circle_indicator_orientation));
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor, res.getColor(R.color.default_circle_indicator_page_color)));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(a.getColor(R.styleable.CirclePageIndicator_vpiStrokeColor, res.getColor(R.color.default_circle_indicator_stroke_color)));
        strokePaint.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_vpiStrokeWidth, res.getDimension(R.dimen.default_circle_indicator_stroke_width)));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(a.getColor(R.styleable.CirclePageIndicator_vpiFillColor, res.getColor(R.color.default_circle_indicator_fill_color)));
        radius = a.getDimension(R.styleable.CirclePageIndicator_radius, res.getDimension(R.dimen.default_circle_indicator_radius));
        snap = a.getBoolean(R.styleable.CirclePageIndicator_snap, res.getBoolean(R.bool.default_circle_indicator_snap));
        Drawable background = a.getDrawable(R.styleable.CirclePageIndicator_android_background);
        if (background != null) {
            setBackground(background);
        }
        a.recycle();
    }

    private int getCount() {
        // Zero when there is no pager or adapter, so onDraw draws nothing and onMeasure counts
        // only the padding.
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        // The adapter has shrunk below the current page. The pager moves to the last page and this
        // frame is skipped; setCurrentItem invalidates, so the next draw is consistent.
        if (currentPage >= count) {
            setCurrentItem(count - 1);
            return;
        }
        boolean horizontal = orientation == LinearLayout.HORIZONTAL;
        int longSize = horizontal ? getWidth() : getHeight();
        int longStart = horizontal ? getPaddingLeft() : getPaddingTop();
        int longEnd = horizontal ? getPaddingRight() : getPaddingBottom();
        int shortStart = horizontal ? getPaddingTop() : getPaddingLeft();
        // Example with radius 4: the step is 12 and the first centre sits 4 past the padding, then
        // 16, then 28. Centering 3 dots over 100 px of content adds 50 − 18 = 32.
        float step = radius * 3;
        float shortOffset = shortStart + radius;
        float longOffset = longStart + radius;
        if (centered) {
            longOffset += ((longSize - longStart - longEnd) / 2f) - (count * step / 2f);
        }
        // The fill shrinks by half the stroke width so the ring drawn at the full radius lies
        // around it. With no stroke the fill uses the full radius and no ring is drawn.
        float pageRadius = strokePaint.getStrokeWidth() > 0 ? radius - strokePaint.getStrokeWidth() / 2f : radius;
        for (int i = 0; i < count; i++) {
            float c = longOffset + i * step;
            float x = horizontal ? c : shortOffset;
            float y = horizontal ? shortOffset : c;
            // A fully transparent page colour skips drawing the fill.
            if (pagePaint.getAlpha() > 0) {
                canvas.drawCircle(x, y, pageRadius, pagePaint);
            }
            if (pageRadius != radius) {
                canvas.drawCircle(x, y, radius, strokePaint);
            }
        }
        // Without snap the dot slides: page 1 with offset 0.5 and a step of 12 puts it 18 past the
        // first centre, halfway to page 2.
        float c = longOffset + (snap ? snapPage : currentPage) * step;
        if (!snap) {
            c += pageOffset * step;
        }
        canvas.drawCircle(horizontal ? c : shortOffset, horizontal ? shortOffset : c, radius, fillPaint);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Same pager: nothing to do, which also avoids adding the listener twice.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        // The view must not be null, because the listener is added without a check.
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Needs setViewPager first. It also sets currentPage directly so the dot moves before the
        // pager reports back.
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While a drag or settle is under way, non-snap mode leaves currentPage to onPageScrolled
        // so the dot keeps sliding; snap mode moves it to the selected page at once.
        if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            snapPage = position;
            invalidate();
        }
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean horizontal = orientation == LinearLayout.HORIZONTAL;
        int count = getCount();
        // The long side is count diameters plus count − 1 one-radius gaps, plus one pixel. For
        // example, 3 dots of radius 4 give 24 + 8 + 1 = 33. resolveSize then fits the wanted size
        // into the parent's spec.
        int longSize = count == 0 ? 0 : (int) (count * 2 * radius + (count - 1) * radius + 1);
        int shortSize = (int) (2 * radius + 1);
        int w = horizontal ? longSize + getPaddingLeft() + getPaddingRight() : shortSize + getPaddingLeft() + getPaddingRight();
        int h = horizontal ? shortSize + getPaddingTop() + getPaddingBottom() : longSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }
}

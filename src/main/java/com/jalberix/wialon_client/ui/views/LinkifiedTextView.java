/*
 * Decides once per gesture whether this TextView handles touches. On ACTION_DOWN, isOverSpan maps
 * the touch point to a character offset and looks for a ClickableSpan there, and that result gates
 * every later event of the same gesture.
 */
package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView that takes a touch only when it starts on a ClickableSpan. Other touches, and the item
 * click of a list row holding it, pass through.
 */
public class LinkifiedTextView extends TextView {
    private boolean mSpanTouched;

    public LinkifiedTextView(Context context) {
        super(context);
    }

    public LinkifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A link movement method makes a TextView focusable, and a list ignores item clicks on rows
     * with focusable children, so this view never becomes focusable.
     */
    @Override
    public void setFocusable(int focusable) {
        super.setFocusable(NOT_FOCUSABLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mSpanTouched = isOverSpan(event);
        }
        // When false, the event is left unconsumed, so the parent, such as a list row, handles it
        // instead.
        return mSpanTouched && super.onTouchEvent(event);
    }

    private boolean isOverSpan(MotionEvent event) {
        Layout layout = getLayout();
        if (layout == null || !(getText() instanceof Spanned)) {
            return false;
        }
        // Turns view coordinates into layout coordinates by removing the total padding and adding
        // the scroll offset.
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        int line = layout.getLineForVertical(y);
        // Without this check, touches left or right of a line's text would snap to its first or
        // last character and could hit a span there.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return false;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        // Asking for the zero-length range at the offset returns the spans that touch that
        // character position.
        return ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class).length > 0;
    }
}

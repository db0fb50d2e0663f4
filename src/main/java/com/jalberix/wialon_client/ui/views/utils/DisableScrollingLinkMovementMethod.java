/*
 * Wraps Android's LinkMovementMethod so a TextView still opens tapped link spans while move
 * events, which would scroll the text, are dropped; callers share one instance from getInstance().
 */
package com.jalberix.wialon_client.ui.views.utils;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * LinkMovementMethod that clicks spans but never scrolls the text, for TextViews cut by maxLines.
 */
public class DisableScrollingLinkMovementMethod extends LinkMovementMethod {
    /**
     * Created on the first getInstance() call and reused after that, since the class keeps no
     * per-view state.
     */
    private static DisableScrollingLinkMovementMethod sInstance;

    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new DisableScrollingLinkMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Drags would scroll the text, so only down and up reach the link handling.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Returning false leaves the move unconsumed, and because super is not called the text
            // keeps its scroll offset.
            return false;
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}

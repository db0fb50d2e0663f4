/*
 * Adapts SwipeDismissListViewTouchListener for the notification list by translating its own
 * two-method DismissCallbacks into the parent's four-method interface. Callers supply only
 * canDismiss and onDismiss. Pre-dismiss is reported as disabled, so a row that slides out goes
 * straight to the parent's collapse animation and then to onDismiss, with positions highest first.
 */
package com.jalberix.wialon_client.ui.views.utils;

import android.widget.ListView;

/**
 * Swipe a notifications row sideways to dismiss it: SwipeDismissListViewTouchListener without the
 * pre-dismiss step, so a row swiped out is dismissed at once. Set it as the list's OnTouchListener
 * and makeScrollListener() as its OnScrollListener.
 */
public class NotificationsSwipeToDismissListener extends SwipeDismissListViewTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    public NotificationsSwipeToDismissListener(ListView listView, final DismissCallbacks callbacks) {
        super(listView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(int position) {
                return callbacks.canDismiss(position);
            }

            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                callbacks.onDismiss(listView, reverseSortedPositions);
            }

            @Override
            public void onPreDismiss(DismissRequest dismissRequest, int position) {
                dismissRequest.dismiss();
            }

            @Override
            public boolean isPreDismissEnabled() {
                // With false the parent never sets its waiting flag, so the next swipe can start
                // while a row is still collapsing.
                return false;
            }
        });
    }
}

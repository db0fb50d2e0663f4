/*
 * Fans each analytics call out to every registered tracker, here Flurry and Fabric Answers, so
 * callers report an event once and reach both backends. A single shared instance is created on the
 * first getInstance call. The context given on that call initialises both trackers, and contexts
 * passed on later calls are ignored.
 */
package com.jalberix.wialon_client.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AllAnalytics implements Analytics {
    private static AllAnalytics allAnalytics;

    /**
     * Filled once in the constructor and never changed afterwards. Trackers are called in the
     * order they were given, Flurry before Fabric.
     */
    private final List<Analytics> analytics = new ArrayList<>();

    public static AllAnalytics getInstance(Context context) {
        if (allAnalytics == null) {
            allAnalytics = new AllAnalytics(Flurry.getInstance(context), FabricAnalytics.getInstance(context));
        }
        return allAnalytics;
    }

    private AllAnalytics(Analytics... analytics) {
        this.analytics.addAll(Arrays.asList(analytics));
    }

    @Override
    public void onEventsBasketEvent() {
        for (Analytics tracker : analytics) {
            tracker.onEventsBasketEvent();
        }
    }

    @Override
    public void onDidTapUnitOnMapEvent() {
        for (Analytics tracker : analytics) {
            tracker.onDidTapUnitOnMapEvent();
        }
    }

    @Override
    public void onDidTapUnitFromListEvent() {
        for (Analytics tracker : analytics) {
            tracker.onDidTapUnitFromListEvent();
        }
    }

    @Override
    public void onSidebarEvent(SidebarParam param) {
        // The same parameter is forwarded unchanged. A null param reaches every tracker, and each
        // of them then skips the event.
        for (Analytics tracker : analytics) {
            tracker.onSidebarEvent(param);
        }
    }

    @Override
    public void onTripInfoEvent(TripInfoParam param) {
        for (Analytics tracker : analytics) {
            tracker.onTripInfoEvent(param);
        }
    }

    @Override
    public void onUnitTabsEvent(UnitTabsParam param) {
        for (Analytics tracker : analytics) {
            tracker.onUnitTabsEvent(param);
        }
    }

    @Override
    public void onMapFromEvent(MapFromParam param) {
        for (Analytics tracker : analytics) {
            tracker.onMapFromEvent(param);
        }
    }

    @Override
    public void onActionButtonsEvent(ActionButtonsParam param) {
        for (Analytics tracker : analytics) {
            tracker.onActionButtonsEvent(param);
        }
    }

    @Override
    public void onNotificationsFilterEvent(NotificationsFilterParam param) {
        for (Analytics tracker : analytics) {
            tracker.onNotificationsFilterEvent(param);
        }
    }
}

/*
 * Reports analytics events to Fabric Answers as custom events, naming each by its Event display
 * string and adding the parameter, when there is one, as a single custom attribute. A shared
 * instance is created on the first getInstance call, which registers the Answers kit with Fabric.
 * Every on...Event method then builds an event and hands it to logEvent, which drops null events.
 */
package com.jalberix.wialon_client.analytics;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

public class FabricAnalytics implements Analytics {

    /**
     * A compile-time switch. When false, the Answers kit is never registered and logEvent sends
     * nothing.
     */
    private static final boolean IS_ENABLED = true;

    private static FabricAnalytics fabric;

    public static FabricAnalytics getInstance(Context context) {
        if (fabric == null) {
            fabric = new FabricAnalytics(context);
        }
        return fabric;
    }

    private FabricAnalytics(Context context) {
        if (IS_ENABLED) {
            Fabric.with(context, new Answers());
        }
    }

    @Override
    public void onEventsBasketEvent() {
        logEvent(createEvent(Event.EVENTS_BASKET));
    }

    @Override
    public void onDidTapUnitOnMapEvent() {
        logEvent(createEvent(Event.DID_TAP_UNIT_ON_MAP));
    }

    @Override
    public void onDidTapUnitFromListEvent() {
        logEvent(createEvent(Event.DID_TAP_UNIT_FROM_LIST));
    }

    @Override
    public void onSidebarEvent(SidebarParam param) {
        logEvent(createEvent(Event.SIDEBAR, param));
    }

    @Override
    public void onTripInfoEvent(TripInfoParam param) {
        logEvent(createEvent(Event.TRIP_INFO, param));
    }

    @Override
    public void onUnitTabsEvent(UnitTabsParam param) {
        logEvent(createEvent(Event.UNIT_TABS, param));
    }

    @Override
    public void onMapFromEvent(MapFromParam param) {
        logEvent(createEvent(Event.MAP_FROM, param));
    }

    @Override
    public void onActionButtonsEvent(ActionButtonsParam param) {
        logEvent(createEvent(Event.ACTION_BUTTONS, param));
    }

    @Override
    public void onNotificationsFilterEvent(NotificationsFilterParam param) {
        logEvent(createEvent(Event.NOTIFICATIONS_FILTER, param));
    }

    private CustomEvent createEvent(Event event, KeyNameGetter getter) {
        // A null parameter yields no event at all, rather than an event without an attribute. For
        // example, onTripInfoEvent(DAY_TOTAL) builds "Trip info" with the attribute "Trip" = "Day
        // Total".
        return getter == null
                ? null
                : new CustomEvent(event.name).putCustomAttribute(getter.getKey(), getter.getName());
    }

    private CustomEvent createEvent(Event event) {
        return new CustomEvent(event.name);
    }

    private void logEvent(CustomEvent event) {
        // This null check is what drops events whose parameter was null.
        if (IS_ENABLED && event != null) {
            Answers.getInstance().logCustom(event);
        }
    }
}

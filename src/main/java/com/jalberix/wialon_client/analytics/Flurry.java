/*
 * Reports analytics events to Flurry, sending each Event's display string as the event name and,
 * for events with a parameter, a one-entry map of the parameter's key and name. The shared
 * instance is built on the first getInstance call, which starts the Flurry agent with the API key
 * and logging turned on. Later calls reuse that instance.
 */
package com.jalberix.wialon_client.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Flurry implements Analytics {
    private static final String API_KEY = "FLURRY_API_KEY";
    /**
     * When false, the agent is never built and both logEvent overloads send nothing.
     */
    private static final boolean IS_ENABLED = true;

    private static Flurry flurry;

    public static Flurry getInstance(Context context) {
        if (flurry == null) {
            flurry = new Flurry(context);
        }
        return flurry;
    }

    private Flurry(Context context) {
        if (IS_ENABLED) {
            new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .build(context, API_KEY);
        }
    }

    @Override
    public void onEventsBasketEvent() {
        logEvent(Event.EVENTS_BASKET);
    }

    @Override
    public void onDidTapUnitOnMapEvent() {
        logEvent(Event.DID_TAP_UNIT_ON_MAP);
    }

    @Override
    public void onDidTapUnitFromListEvent() {
        logEvent(Event.DID_TAP_UNIT_FROM_LIST);
    }

    @Override
    public void onSidebarEvent(SidebarParam param) {
        logEvent(Event.SIDEBAR, map(param));
    }

    @Override
    public void onTripInfoEvent(TripInfoParam param) {
        logEvent(Event.TRIP_INFO, map(param));
    }

    @Override
    public void onUnitTabsEvent(UnitTabsParam param) {
        logEvent(Event.UNIT_TABS, map(param));
    }

    @Override
    public void onMapFromEvent(MapFromParam param) {
        logEvent(Event.MAP_FROM, map(param));
    }

    @Override
    public void onActionButtonsEvent(ActionButtonsParam param) {
        logEvent(Event.ACTION_BUTTONS, map(param));
    }

    @Override
    public void onNotificationsFilterEvent(NotificationsFilterParam param) {
        logEvent(Event.NOTIFICATIONS_FILTER, map(param));
    }

    private Map<String, String> map(KeyNameGetter getter) {
        // Builds a one-entry map with an anonymous HashMap subclass. For example,
        // onUnitTabsEvent(TIMELINE) gives {"Selected Tab": "Timeline"}. A null parameter gives a
        // null map, which makes logEvent skip the event.
        return getter == null
                ? null
                : new HashMap<String, String>() {{put(getter.getKey(), getter.getName());}};
    }

    private void logEvent(Event event, Map<String, String> map) {
        if (IS_ENABLED && event != null && map != null) {
            FlurryAgent.logEvent(event.name, map);
        }
    }

    private void logEvent(Event event) {
        // Used for events with no parameter, so only the event name is sent.
        if (IS_ENABLED && event != null)
            FlurryAgent.logEvent(event.name);
    }

}

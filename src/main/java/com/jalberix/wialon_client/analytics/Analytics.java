/*
 * Defines the analytics events the app reports and, for events that carry a parameter, the single
 * key/value attribute sent with them. Each parameter enum has one fixed key shared by all its
 * constants, plus a display name per constant. Both are exposed through KeyNameGetter, so trackers
 * can turn any parameter into one attribute without knowing its type. Implementations pair an
 * Event with its parameter in each on...Event method.
 */
package com.jalberix.wialon_client.analytics;

/**
 * Describes possible analytics events and corresponding parameters.
 */
public interface Analytics {

    /**
     * Describes generic event name
     */
    enum Event {
        DID_TAP_UNIT_ON_MAP("Did tap unit on map"),
        DID_TAP_UNIT_FROM_LIST("Did tap unit from list"),
        SIDEBAR("Sidebar"),
        TRIP_INFO("Trip info"),
        UNIT_TABS("Unit tabs"),
        MAP_FROM("Map from"),
        ACTION_BUTTONS("Action buttons"),
        NOTIFICATIONS_FILTER("Notifications filter"),
        EVENTS_BASKET("Events basket");

        /**
         * Package-private so trackers in this package can read the display string directly. This
         * string is what the backends receive as the event name. It is distinct from Enum.name(),
         * which would return e.g. DID_TAP_UNIT_ON_MAP.
         */
        final String name;

        Event(String name) {
            this.name = name;
        }
    }

    enum SidebarParam implements KeyNameGetter {
        UNITS("Units"),
        MAP("Map"),
        NOTIFICATIONS("Notifications"),
        SETTINGS("Settings"),
        CONTACTS("Contacts"),
        DASHBOARD("Dashboard");

        /**
         * For example, onSidebarEvent(MAP) yields the attribute "Button" = "Map".
         */
        private static final String KEY = "Button";
        private final String name;

        SidebarParam(String name) {
            this.name = name;
        }

        @Override
        public String getKey() {
            return KEY;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    enum TripInfoParam implements KeyNameGetter {
        DAY_TOTAL("Day Total"),
        TRIP("Trip");

        private static final String KEY = "Trip";
        private final String name;

        TripInfoParam(String name) {
            this.name = name;
        }

        @Override
        public String getKey() {
            return KEY;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    enum UnitTabsParam implements KeyNameGetter {
        INFO("Info"),
        /**
         * The HISTORY constant reports "Events", so the value sent differs from the constant's
         * name.
         */
        HISTORY("Events"),
        TIMELINE("Timeline");

        private static final String KEY = "Selected Tab";
        private final String name;

        UnitTabsParam(String name) {
            this.name = name;
        }

        @Override
        public String getKey() {
            return KEY;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    enum MapFromParam implements KeyNameGetter {
        UNITS_LIST("Units List"),
        UNIT_TRACKING("Unit Tracking"),
        UNIT_NOTIFICATION("Unit Notification"),
        NOTIFICATIONS_LIST("Notifications List");

        private static final String KEY = "Screen";
        private final String name;

        MapFromParam(String name) {
            this.name = name;
        }

        @Override
        public String getKey() {
            return KEY;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    enum ActionButtonsParam implements KeyNameGetter {
        COMMANDS("Commands"),
        NOTIFICATIONS("Notifications"),
        LOCATOR("Locator");

        /**
         * For example, COMMANDS yields the attribute "Units List" = "Commands".
         */
        private static final String KEY = "Units List";
        private final String name;

        ActionButtonsParam(String name) {
            this.name = name;
        }

        @Override
        public String getKey() {
            return KEY;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    enum NotificationsFilterParam implements KeyNameGetter {
        BY_UNIT("Unit"),
        BY_NOTIFICATIONS("Notification");

        private static final String KEY = "Filter";
        private final String name;

        NotificationsFilterParam(String name) {
            this.name = name;
        }

        @Override
        public String getKey() {
            return KEY;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * The first three events take no parameter. For the rest, the parameter's key and name become
     * the event's one attribute.
     */
    void onEventsBasketEvent();
    void onDidTapUnitOnMapEvent();
    void onDidTapUnitFromListEvent();
    void onSidebarEvent(SidebarParam param);
    void onTripInfoEvent(TripInfoParam param);
    void onUnitTabsEvent(UnitTabsParam param);
    void onMapFromEvent(MapFromParam param);
    void onActionButtonsEvent(ActionButtonsParam param);
    void onNotificationsFilterEvent(NotificationsFilterParam param);

    /**
     * Supplies the key and value of an event parameter.
     */
    interface KeyNameGetter {
        /**
         * getKey is the attribute name, shared by every constant of an enum. getName is the value,
         * which differs per constant.
         */
        String getKey();
        String getName();
    }
}

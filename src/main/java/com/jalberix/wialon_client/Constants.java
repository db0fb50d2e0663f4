/*
 * Collects the string keys, command names, sensor type names and numeric bit flags that the rest
 * of the app uses to read and write preferences and server properties, pass intent extras and
 * request unit data. Nothing here holds state. Every member is a compile-time constant, so its
 * value is inlined into the code that uses it.
 */
package com.jalberix.wialon_client;

public class Constants {

    public static final String WIALON_ICONS_FONT_PATH = "fonts/wialon_icons_font.ttf";
    public static final String ADDRESS_FORMAT_PROPERTY = "us_addr_fmt";
    public static final String WIALON_AUTH_HASH_KEY = "wialon_auth_hash_key";
    public static final String WIALON_AUTH_HASH_LOGIN_KEY = "wialon_auth_hash_login_key";

    public static final String SHARED_PREFERENCES_KEY = "shared_preferences_key";
    public static final String SHARED_PREFERENCES_TMP_USER = "shared_preferences_tmp_user";
    public static final String MONITORING_HOSTING_UNITS_PROPERTY = "monu";
    public static final String MONITORING_MOBILE_UNITS_PROPERTY = "m_monu";
    /**
     * Values stored under MONITORING_MODE_PROPERTY are the strings below, "1" for hosting and "0"
     * for mobile, so comparisons must be made as strings, not numbers.
     */
    public static final String MONITORING_MODE_PROPERTY = "m_mm";
    public static final String MONITORING_MODE_HOSTING = "1";
    public static final String MONITORING_MODE_MOBILE = "0";

    public static final String WIALON_DASHBOARD_PAKAGE = "com.jalberix.dashboard";
    public static final String EXTERNAL_INTENT_EXTRA_QA_URL = "qa_url";

    /* Sensor types */
    public static final String SENSOR_ENGINE_EFFICIENCY = "engine efficiency";
    public static final String SENSOR_DIGITAL = "digital";
    public static final String SENSOR_IGNITION = "engine operation";
    public static final String SENSOR_PRIVATE_MODE = "private mode";
    public static final String SENSOR_ALARM_TRIGGER = "alarm trigger";

    // Information keys for unit iterator
    public static final long UNIT_INFO_DEFAULT_FLAGS = 0xFFFFFFFF;
    /**
     * Each flag below except UNIT_INFO_ADDRESS is a single bit, so a request mask is built by
     * OR-ing them. For example, UNIT_INFO_SPEED | UNIT_INFO_LOCATION gives 0x002 | 0x008 = 0x00A,
     * and a flag f is set in mask m when (m & f) != 0.
     */
    public static final long UNIT_INFO_HW = 0x001;
    public static final long UNIT_INFO_DRIVERS = 0x1000;
    public static final long UNIT_INFO_TRAILERS = 0x2000;
    public static final long UNIT_INFO_SPEED = 0x002;
    public static final long UNIT_INFO_SATS = 0x004;
    public static final long UNIT_INFO_LOCATION = 0x008;
    public static final long UNIT_INFO_COUNTERS = 0x010;
    public static final long UNIT_INFO_MAINTENCE = 0x200;
    public static final long UNIT_INFO_SENSORS = 0x100;
    public static final long UNIT_INFO_ZONES = 0x080;
    public static final long UNIT_INFO_ALT = 0x020;
    public static final long UNIT_INFO_MSG_PARAMS = 0x040;
    /**
     * 0x021 equals UNIT_INFO_ALT (0x020) OR UNIT_INFO_HW (0x001), so the test (m & f) != 0 against
     * it is also true when only one of those two bits is set in m.
     */
    public static final long UNIT_INFO_ADDRESS = 0x021;
    public static final long UNIT_INFO_CFIELDS = 0x400;
    public static final long UNIT_INFO_NOT_USABLE = 0x800;
    public static final long UNIT_INFO_LAST_MSG_TIME = 0x4000;

    public static final long UNIT_DRIVERS = 65;
    public static final long UNIT_TRAILERS = 66;

    public static final String UNIT_ID_KEY = "unit_id_key";
    public static final String NOTIFICATION_ID_KEY = "notification_id_key";
    public static final String TAB_LIST_ITEM = "tab_list_item";

    /**
     * These are plain string values, so a typo changes the command name silently rather than
     * failing to compile.
     */
    public static final String COMMAND_BLOCK_ENGINE = "block_engine";
    public static final String COMMAND_UNBLOCK_ENGINE = "unblock_engine";
    public static final String COMMAND_CUSTOM_MSG = "custom_msg";
    public static final String COMMAND_QUERY_DDD = "query_ddd";
    public static final String COMMAND_DRIVER_MSG = "driver_msg";
    public static final String COMMAND_QUERY_PHOTO = "query_photo";
    public static final String COMMAND_QUERY_POS = "query_pos";
    public static final String COMMAND_OUTPUT_ON = "output_on";
    public static final String COMMAND_OUTPUT_OFF = "output_off";


    /* Mobile app settings keys */

    public static final String MOBILE_MAP_LAYER_KEY = "m_ml";

    /**
     * Short keys for mobile map settings, prefixed "m_" like the other mobile properties above
     * (m_monu, m_mm). Reusing one key for two settings would make them overwrite each other.
     */
    public static final String MOBILE_MAP_UNIT_ICONS_KEY = "m_ui";

    public static final String MOBILE_MAP_UNIT_NAMES_KEY = "m_un";

    public static final String MOBILE_MAP_GROUP_UNITS_KEY = "m_gu";

    public static final String MOBILE_MAP_GEOFENCES_KEY = "m_ge";

    public static final String MOBILE_MAP_TRAFFIC = "m_mt";

    public static final String MOBILE_GEOFENCES_INSTEAD_ADDRESS = "m_gia";

    /* Push notifications */
    public static final String PUSH_NOTIFICATION_SHOW = "push_notification_show";
}

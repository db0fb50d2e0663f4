/*
 * Reads and writes app settings in one private SharedPreferences file. The file holds fixed keys
 * for the intro flag, screen block mode, zoom controls and notification sound, plus one string per
 * unit keyed by the unit id in decimal. Setters use apply, so later reads see a value at once
 * while the disk write happens in the background. clear removes both kinds of entry together,
 * after which every getter returns its default.
 */
package com.jalberix.wialon_client.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalSettings {

    private static final String SETTINGS_PREFERENCES = "settings_preferences";

    private static final String SHOW_INTRO = "show_intro";

    private static final String BLOCK_SCREEN_MODE = "block_screen_mode";

    private static final String SHOW_ZOOM_CONTROLS = "show_zoom_controls";

    private static final String NOTIFICATION_SOUND = "notification_sound";

    /**
     * Formats to "-1|-2|-3 0|1|2". It is returned for any unit with no stored property, including
     * after removeCustomProperty.
     */
    public static final String DEFAULT_CUSTOM_PROPERTY = String.format("%d|%d|%d %d|%d|%d",
            -1,
            -2,
            -3,
            0,
            1,
            2);

    public static int getNotificationSound(Context context) {
        return getPreferences(context).getInt(NOTIFICATION_SOUND, 0);
    }

    public static void setNotificationSound(Context context, int notificationSound) {
        SharedPreferences pref = getPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(NOTIFICATION_SOUND, notificationSound);
        edit.apply();
    }

    public static int getBlockScreenMode(Context context) {
        // Returns 2 until a mode has been stored.
        return getPreferences(context).getInt(BLOCK_SCREEN_MODE, 2);
    }

    public static void setBlockScreenMode(Context context, int blockScreenMode) {
        SharedPreferences pref = getPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(BLOCK_SCREEN_MODE, blockScreenMode);
        edit.apply();
    }

    public static boolean isVisibleZoomControls(Context context) {
        return getPreferences(context).getBoolean(SHOW_ZOOM_CONTROLS, false);
    }

    /**
     * isShow is a boxed Boolean, so passing null throws a NullPointerException when it is unboxed
     * for putBoolean.
     */
    public static void setZoomControlsVisibility(Context context, Boolean isShow) {
        SharedPreferences pref = getPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(SHOW_ZOOM_CONTROLS, isShow);
        edit.apply();
    }

    public static boolean isShowIntro(Context context) {
        return getPreferences(context).getBoolean(SHOW_INTRO, true);
    }

    public static void setShowIntro(Context context, Boolean isShow) {
        SharedPreferences pref = getPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(SHOW_INTRO, isShow);
        edit.apply();
    }

    public static void setCustomProperty(Context context, long unitId, String customProperty) {
        SharedPreferences pref = getPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        // Unit ids share one key space with the fixed setting names; they cannot clash, since
        // those names are not numeric.
        edit.putString(String.valueOf(unitId), customProperty);
        edit.apply();
    }

    public static void removeCustomProperty(Context context, long unitId) {
        SharedPreferences pref = getPreferences(context);
        String key = String.valueOf(unitId);
        // Skips the editor when nothing is stored, so removing an unknown id does nothing.
        if (pref.contains(key)) {
            SharedPreferences.Editor edit = pref.edit();
            edit.remove(key);
            edit.apply();
        }
    }

    public static String getCustomProperty(Context context, long unitId) {
        SharedPreferences pref = getPreferences(context);
        String key = String.valueOf(unitId);
        return pref.getString(key, DEFAULT_CUSTOM_PROPERTY);
    }

    public static void clear(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().clear().apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
    }

    private LocalSettings() {
    }
}

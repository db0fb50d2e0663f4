/*
 * Holds process-wide values in public static fields that live only in memory and are lost when the
 * process ends. Only unitsUpdateDataFlags is computed here; the others start at zero, false or
 * null.
 */
package com.jalberix.wialon_client.utils;

import com.wialon.item.Item;
import com.wialon.item.Unit;

import java.util.Map;

/**
 * CACHE SECTION
 * Not persistent local cache
 */
public class MemoryCache {

    /* map settings section*/
    public static long unitsUpdateDataFlags;
    public static boolean mapRestrictIconsAlertWasShown = false;
    public static long unitInfoFlags;

    /* profile section */
    public static int userMeasure;
    public static Map<String, Integer> locale;

    static {
        // Combines the item and unit data flags into one bit mask with bitwise OR.
        unitsUpdateDataFlags = Item.dataFlag.base.getValue() |
                Item.dataFlag.customProps.getValue() |
                Item.dataFlag.image.getValue() |
                Unit.dataFlag.restricted.getValue() |
                Unit.dataFlag.commands.getValue() |
                Unit.dataFlag.position.getValue();
    }
}

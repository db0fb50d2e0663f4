// Stand-in for Fabric (crash and analytics service, not served here): called members only.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Registers kits. Nothing is sent anywhere: each kit is only logged.
 */
public class Fabric {

    /**
     * Kits are not kept, unlike Fabric.with, which initializes and stores them.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d("Fabric", "kit " + kit.getClass().getSimpleName());
        }
    }
}

// Stand-in for Answers (analytics service, not served here): called members only.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Logs custom events to logcat; nothing is sent anywhere.
 */
public class Answers extends Kit {

    private static final Answers INSTANCE = new Answers();

    /**
     * The same instance always comes back, unlike Answers, which is fetched from Fabric.
     */
    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", event.toString());
    }
}

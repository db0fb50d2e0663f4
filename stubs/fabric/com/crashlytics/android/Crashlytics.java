// Stand-in for Crashlytics (crash-report service, not served here): called members only.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Empty here, unlike the real Crashlytics kit, which reports crashes.
 */
public class Crashlytics extends Kit {
}

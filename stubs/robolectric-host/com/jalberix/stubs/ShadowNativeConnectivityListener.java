// Stand-in for Mapbox's native connectivity listener: Mapbox's native library (mapbox-gl) is built for
// devices only, so under Robolectric this shadow takes the native class's place and lets Mapbox.getInstance run.
package com.jalberix.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.mapbox.mapboxsdk.net.NativeConnectivityListener", isInAndroidSdk = false)
public class ShadowNativeConnectivityListener {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void initialize() {
    }

    /**
     * The body is empty here, so connectivity changes reach no native code, unlike the real
     * listener.
     */
    @Implementation
    protected void nativeOnConnectivityStateChanged(boolean connected) {
    }

    @Implementation
    protected void finalize() {
    }
}

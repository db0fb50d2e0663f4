// Stand-in for Google Play services (a host program on a device; the map is a renderer, absent here): called members only.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}

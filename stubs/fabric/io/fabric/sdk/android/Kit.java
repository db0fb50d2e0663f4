// Stand-in for Fabric (crash and analytics service, not served here): called members only.
package io.fabric.sdk.android;

/**
 * A service module that Fabric.with starts.
 */
public abstract class Kit {
}

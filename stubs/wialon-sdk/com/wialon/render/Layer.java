// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.render;

/** A render layer: its name, bounds [minLat, minLon, maxLat, maxLon] and whether it is shown. */
public class Layer {
    private final String name;
    private final double[] bounds;
    private final boolean enabled = true;

    public Layer(String name, double[] bounds) {
        this.name = name;
        this.bounds = bounds;
    }

    public String getName() { return name; }
    public double[] getBounds() { return bounds; }
    public boolean isEnabled() { return enabled; }
}

/*
 * Turns a zoom scale from 1 to 6 into a time step, and into a stretch factor that grows within the
 * current whole level until the next level takes over.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import java.util.HashMap;
import java.util.Map;

public class ScaleHelper {

    /**
     * Whole scale levels 1..6 map to a step in minutes, and higher levels give finer steps.
     */
    private static final Map<Double, Integer> VALUES = new HashMap<Double, Integer>() {{
        put(1d, 30);
        put(2d, 15);
        put(3d, 10);
        put(4d, 5);
        put(5d, 2);
        put(6d, 1);
    }};

    public Integer convert(Double scaleFactor) {
        // Floors the scale to find its level, e.g. 2.7 → 2 → 15 min → 900000 ms. A scale outside
        // 1..6 has no entry, and unboxing the null result throws.
        return VALUES.get(Math.floor(scaleFactor)) * 60 * 1000;
    }

    public Double getMaxMultFactor(double scaleFactor) {
        double minScaleFactor = Math.floor(scaleFactor);
        double maxScaleFactor = minScaleFactor;
        if (minScaleFactor < 6d) {
            maxScaleFactor += 1d;
        }
        // Ratio of this level's step to the next level's step: e.g. 2.x gives 15/10 = 1.5. Level 6
        // has no next level and divides by itself, giving 1.
        return (double) VALUES.get(minScaleFactor) / VALUES.get(maxScaleFactor);
    }

    public Double getCurrentMultFactor(double scaleFactor, double maxMultFactor) {
        double minScaleFactor = Math.floor(scaleFactor);
        double maxScaleFactor = minScaleFactor;
        if (minScaleFactor < 6d) {
            maxScaleFactor += 1d;
        }

        // interpolate between 1 and maxMultFactor within the current scale level
        Double currentMultFactor;
        // At exactly 6 the period would be 0, so the factor is pinned to 1.
        if (scaleFactor == 6d) {
            currentMultFactor = 1d;
        } else {
            double scalePeriod = maxScaleFactor - minScaleFactor;
            double scaleFactorPercent = (scaleFactor - minScaleFactor) / scalePeriod;
            // Linear blend across the level: scale 2.5 with max 1.5 gives percent 0.5 and factor
            // 1.25.
            currentMultFactor = 1d + (maxMultFactor - 1d) * scaleFactorPercent;
        }
        return currentMultFactor;
    }

}

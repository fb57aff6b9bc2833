// Stand-in for the Plot geofencing SDK (com.plotprojects), which no registry serves. It holds only
// the members that the Melvarel SDK calls, with real state: whether Plot is enabled and the
// segmentation properties it was given. It does no geofencing.
package com.plotprojects.retail.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class Plot {

    private static boolean enabled = true;
    private static final Map<String, String> segmentationProperties = new HashMap<>();

    private Plot() {
    }

    public static void init(Context context) {
        // The stand-in has nothing to prepare.
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static void setStringSegmentationProperty(String property, String value) {
        segmentationProperties.put(property, value);
    }
}

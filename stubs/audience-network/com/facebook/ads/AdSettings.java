// Stand-in for Facebook Audience Network 5.x (not served): no ad ever loads.
package com.facebook.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdSettings {
    private static final Set<String> testDevices = new LinkedHashSet<>();

    private AdSettings() {
    }

    public static synchronized void addTestDevice(String deviceIdHash) {
        // The hash is only stored and nothing here reads it, as no ad loads.
        testDevices.add(deviceIdHash);
    }
}

// Stand-in for Google Mobile Ads 19.x (not served): no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    /**
     * Does nothing here, while the SDK starts its initialization.
     */
    public static void initialize(Context context) {
    }

    public static void setAppVolume(float volume) {
        if (volume < 0f || volume > 1f) throw new IllegalArgumentException("The app volume must be a value between 0 and 1 inclusive.");
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("Null passed to setRequestConfiguration.");
    }
}

// Stand-in for Facebook Audience Network 5.x (not served): no ad ever loads.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    private static volatile boolean initialized;

    private AudienceNetworkAds() {
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public static class InitSettingsBuilder {
        private InitSettingsBuilder() {
        }

        /**
         * Marks the SDK ready at once and synchronously, while the library initializes in the
         * background.
         */
        public void initialize() {
            initialized = true;
        }
    }
}

/*
 * Reads the user group once at class load; the feature is on only for groups above 500, e.g. 501.
 */
package app.analytics;

import app.prefs.UserPrefs;

public final class FeatureGate {
    public static final FeatureGate instance = new FeatureGate();
    public static final boolean enabled = UserPrefs.INSTANCE.getGroup() > 500;

    public final boolean isEnabled() {
        return enabled;
    }
}

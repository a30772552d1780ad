/*
 * Holds palm-scanner settings: a switch fixed at false, the camera permission to request, and a
 * step count read once from an integer resource through the application instance when the class
 * first loads.
 */
package app.palm;

import android.Manifest;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.ZodiacApp;

public final class PalmScannerConfig {
    public static final boolean enabled = false;
    public static final String[] permissions = {Manifest.permission.CAMERA};
    public static final int stepCount = ZodiacApp.Companion.getInstance().getResources().getInteger(R.integer.palm_scanner_step);

    public static final boolean isEnabled() {
        return enabled;
    }

    public static final String[] getPermissions() {
        return permissions;
    }

    public static final int getStepCount() {
        return stepCount;
    }
}

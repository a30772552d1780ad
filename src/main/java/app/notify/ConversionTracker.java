/*
 * Logs a one-time conversion analytics event, gated by two stored flags and a cutoff date;
 * setConversionUser marks eligibility, and trackConversion is safe to call repeatedly.
 */
package app.notify;

import app.analytics.AnalyticsLogger;
import app.analytics.AppHelper;

import com.pixplicity.easyprefs.library.Prefs;

import kotlin.collections.MapsKt;

public final class ConversionTracker {

  public static final ConversionTracker instance = new ConversionTracker();

  public final void trackConversion() {
    if (!isConversionFired() && isConversionUser() && !AppHelper.instance.isDatePassed("2020-12-31")) {
      // The flag is stored before logging, so every later call returns early even if the logging
      // step fails.
      setConversionFired(true);
      AnalyticsLogger.INSTANCE.logEventMap("conz_03", MapsKt.emptyMap());
    }
  }

  public final boolean isConversionFired() {
    return Prefs.getBoolean("conversion_03_fired", false);
  }

  public final boolean isConversionUser() {
    return Prefs.getBoolean("conversion_03_users", false);
  }

  public final void setConversionUser(boolean z) {
    Prefs.putBoolean("conversion_03_users", z);
  }

  public final void setConversionFired(boolean z) {
    Prefs.putBoolean("conversion_03_fired", z);
  }
}

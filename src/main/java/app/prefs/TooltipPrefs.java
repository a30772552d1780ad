/*
 * Persists whether the gallery tooltip was shown, as a Prefs boolean that reads false until set.
 */
package app.prefs;

import com.pixplicity.easyprefs.library.Prefs;

public final class TooltipPrefs {

  public static final TooltipPrefs instance = new TooltipPrefs();

  public final boolean isGalleryTooltipShown() {
    return Prefs.getBoolean("tooltip_gallery", false);
  }

  public final void setGalleryTooltipShown(boolean z) {
    Prefs.putBoolean("tooltip_gallery", z);
  }
}

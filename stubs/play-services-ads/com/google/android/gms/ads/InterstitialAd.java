// Stand-in for Google Mobile Ads 19.x (not served): no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null) throw new IllegalStateException("The ad unit ID can only be set once on InterstitialAd.");
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** The listener hears onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main thread. */
    public void loadAd(AdRequest adRequest) {
        // No ad unit id check here, while the SDK throws IllegalStateException when none was set.
        NoFill.report(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing is loaded, so nothing shows. */
    public void show() {
    }
}

// Stand-in for Google Mobile Ads 19.x (not served): no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final AdListener adListener;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    /** The listener hears onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main thread. */
    public void loadAd(AdRequest adRequest) {
        NoFill.report(adListener);
    }

    public static class Builder {
        private AdListener adListener;

        /**
         * This stub drops context, ad unit id, native listener and options, which the SDK builder
         * keeps for the request.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}

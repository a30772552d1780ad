// Stand-in for Google Mobile Ads 19.x (not served): no ad ever loads.
// A rewarded ad never loads, so it never pays out.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Context and ad unit id are dropped here, while the SDK keeps them for the request.
     */
    public RewardedAd(Context context, String adUnitId) {
    }

    /** The callback hears onRewardedAdFailedToLoad(ERROR_CODE_NO_FILL) on the main thread. */
    public void loadAd(AdRequest adRequest, final RewardedAdLoadCallback callback) {
        MAIN.post(() -> callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing is loaded: the callback hears onRewardedAdFailedToShow(ERROR_CODE_NOT_READY). */
    public void show(Activity activity, final RewardedAdCallback callback) {
        MAIN.post(() -> callback.onRewardedAdFailedToShow(RewardedAdCallback.ERROR_CODE_NOT_READY));
    }
}

// Stand-in for Google Mobile Ads 19.x (not served): no ad ever loads.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
    public static final int ERROR_CODE_NOT_READY = 2;

    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}

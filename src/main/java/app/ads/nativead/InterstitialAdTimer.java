/*
 * Runs one interstitial ad on AdTimer's event model. load() builds a fresh ad with a listener that
 * maps opened, closed, clicked, loaded and failed onto pause, resume, show, tick and stop. It
 * stamps the start time before requesting the ad, so the loaded callback can report how long
 * loading took. showAd() displays the ad only once the current ad reports that it has loaded.
 */
package app.ads.nativead;

import android.content.Context;

import ads.core.AdManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

public final class InterstitialAdTimer extends AdTimer {

    public InterstitialAd interstitialAd;
    public final Context context;

    public final String adUnitId;

    public InterstitialAdTimer(String id, Context context) {
        this.adUnitId = id;
        this.context = context;
    }

    @Override
    public void load() {
        // Every load() creates a new ad object, and its listener only drives this timer's state.
        InterstitialAd interstitialAd2 = new InterstitialAd(this.context);
        interstitialAd2.setAdUnitId(this.adUnitId);
        interstitialAd2.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // Opening the ad calls pause(), which also sets ready and so makes shouldRefresh
                // able to return true.
                InterstitialAdTimer.this.pause();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                InterstitialAdTimer.this.resume();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                InterstitialAdTimer.this.show();
            }

            @Override
            public void onAdLoaded() {
                // Example: the load started at 1,000 ms and finished at 1,800 ms, so tick receives
                // 800; the timestamp then moves to 1,800 for later refresh checks.
                long currentTimeMillis = System.currentTimeMillis();
                InterstitialAdTimer.this.tick(currentTimeMillis - InterstitialAdTimer.this.getLastEventTime());
                InterstitialAdTimer.this.setLastEventTime(currentTimeMillis);
            }

            @Override
            public void onAdFailedToLoad(int error) {
                // Clearing the timestamp to 0 makes shouldRefresh return false until a later load
                // sets it again.
                InterstitialAdTimer.this.setLastEventTime(0L);
                InterstitialAdTimer.this.stop();
            }
        });
        // Stamped before loadAd so the elapsed time seen in onAdLoaded covers the whole request.
        setLastEventTime(System.currentTimeMillis());
        start();
        interstitialAd2.loadAd(AdManager.Companion.getInstance().createAdRequest());
        // Stored after loadAd is issued; isAdLoaded and showAd see the previous ad, or none, until
        // this line runs.
        this.interstitialAd = interstitialAd2;
    }

    public final void showAd() {
        // Does nothing when no ad exists yet or the current one has not finished loading.
        if (isAdLoaded()) {
            InterstitialAd interstitialAd2 = this.interstitialAd;
            if (interstitialAd2 != null) {
                interstitialAd2.show();
            }
        }
    }

    public boolean isAdLoaded() {
        InterstitialAd interstitialAd2 = this.interstitialAd;
        if (interstitialAd2 == null) {
            return false;
        }
        return interstitialAd2.isLoaded();
    }
}

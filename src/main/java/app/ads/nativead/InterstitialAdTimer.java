package app.ads.nativead;

import android.content.Context;

import ads.core.AdManager;

import c.i.b.c.a.c_2;
import c.i.b.c.a.l_2;

public final class InterstitialAdTimer extends AdTimer {

    public l_2 interstitialAd;
    public final Context context;

    public final String adUnitId;

    public InterstitialAdTimer(String id, Context context) {
        this.adUnitId = id;
        this.context = context;
    }

    @Override
    public void load() {
        l_2 interstitialAd2 = new l_2(this.context);
        interstitialAd2.f(this.adUnitId);
        interstitialAd2.d(new c_2() {
            @Override
            public void l() {
                super.l();
                InterstitialAdTimer.this.pause();
            }

            @Override
            public void f() {
                super.f();
                InterstitialAdTimer.this.resume();
            }

            @Override
            public void y() {
                super.y();
                InterstitialAdTimer.this.show();
            }

            @Override
            public void k() {
                long currentTimeMillis = System.currentTimeMillis();
                InterstitialAdTimer.this.tick(currentTimeMillis - InterstitialAdTimer.this.getLastEventTime());
                InterstitialAdTimer.this.setLastEventTime(currentTimeMillis);
            }

            @Override
            public void g(int error) {
                InterstitialAdTimer.this.setLastEventTime(0L);
                InterstitialAdTimer.this.stop();
            }
        });
        setLastEventTime(System.currentTimeMillis());
        start();
        interstitialAd2.c(AdManager.Companion.getInstance().createAdRequest());
        this.interstitialAd = interstitialAd2;
    }

    public final void showAd() {
        if (isAdLoaded()) {
            l_2 interstitialAd2 = this.interstitialAd;
            if (interstitialAd2 != null) {
                interstitialAd2.i();
            }
        }
    }

    public boolean isAdLoaded() {
        l_2 interstitialAd2 = this.interstitialAd;
        if (interstitialAd2 == null) {
            return false;
        }
        return interstitialAd2.b();
    }
}

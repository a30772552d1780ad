/*
 * Shows an exit ad for the current module, then closes. onCreate chooses the article or module
 * version of the remote enable flag, and finishes early when that flag is off or a subscription is
 * active. Otherwise it shows an interstitial, which finishes the activity at once, or a native ad.
 * The native ad is a valid preloaded audience ad when one exists, else the exit slot's native ad.
 * The native screen stays open until the close button is tapped or an AdAction CLOSE arrives for
 * either exit slot.
 */
package com.mivelor.zodiac.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import ads.core.AdAction;
import ads.core.AdHolder;
import app.ads.nativead.InterstitialAdTimer;
import app.ads.nativead.NativeAdSlot;
import app.config.ViewIds;
import app.modules.ModuleRegistry;
import app.ad.audience.AudienceNativeAd;
import app.ad.audience.NativeAdManager;
import app.ads.units.AdUnits;
import app.billing.BillingCache;
import app.notify.RemoteConfig;
import app.ui.activity.ImmersiveActivity;
import app.ads.nativead2.FullscreenAdCard;
import app.analytics.AnalyticsLogger;

import com.facebook.ads.NativeAdLayout;

import java.util.HashMap;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

public final class FullscreenAdActivity extends ImmersiveActivity {

    public HashMap viewCache;

    /**
     * Returns the View for an id, calling findViewById only on a cache miss and storing what it
     * finds. A lookup that found nothing stores null, which reads back as a miss, so that id is
     * looked up again on every call.
     */
    public View findCachedView(final int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View findViewById = (View) this.viewCache.get(Integer.valueOf(id));
        if (findViewById == null) {
            findViewById = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), findViewById);
        }
        return findViewById;
    }

    /**
     * The holder is chosen as in onCreate: the article exit slot for ARTICLE, the module slot
     * otherwise. The activity finishes on both paths. When the ad is loaded it finishes right
     * after showAd. When the ad is null or not loaded it finishes after logging "exit_insert_ad".
     */
    public final void showExitInterstitialAd() {
        final AdHolder adHolder;
        switch (ModuleRegistry.INSTANCE.getCurrentModule()) {
            case ARTICLE:
                adHolder = AdUnits.INSTANCE.getArticleExitSlot();
                break;
            default:
                adHolder = AdUnits.INSTANCE.getModuleSlot();
                break;
        }
        InterstitialAdTimer interstitialAdTimer = (InterstitialAdTimer) adHolder.getAd(getActivityContext());
        if (interstitialAdTimer != null && interstitialAdTimer.isAdLoaded()) {
            interstitialAdTimer.showAd();
            this.finish();
            return;
        }
        AnalyticsLogger.INSTANCE.logSysError("exit_insert_ad");
        this.finish();
    }

    /**
     * When the slot's ad is loaded, the container is made visible and the activity stays open
     * behind the ad. It closes later through the close button or an AdAction CLOSE event. A null
     * or unloaded slot logs "exit_native_ad" and finishes.
     */
    public final void showExitNativeAd() {
        AdHolder adHolder;
        switch (ModuleRegistry.INSTANCE.getCurrentModule()) {
            case ARTICLE:
                adHolder = AdUnits.INSTANCE.getArticleExitSlot();
                break;
            default:
                adHolder = AdUnits.INSTANCE.getModuleSlot();
                break;
        }
        NativeAdSlot nativeAdSlot = (NativeAdSlot) adHolder.getAd(getActivityContext());
        if (nativeAdSlot != null && nativeAdSlot.isLoaded()) {
            LinearLayout linearLayout = (LinearLayout) this.findCachedView(ViewIds.fullscreen_admob_ad_container);
            linearLayout.setVisibility(View.VISIBLE);
            NativeAdSlot nativeAdSlot2 = nativeAdSlot;
            LinearLayout linearLayout2 = (LinearLayout) this.findCachedView(ViewIds.fullscreen_admob_ad_container);
            // The callback after showing does nothing here.
            nativeAdSlot2.showIn(linearLayout2, new FullscreenAdCard(this.getActivityContext()), () -> kotlin.Unit.INSTANCE);
            return;
        }
        AnalyticsLogger.INSTANCE.logSysError("exit_native_ad");
        this.finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(com.mivelor.zodiac.R.layout.activity_fullscreen_ad);
        final RemoteConfig remoteConfig = RemoteConfig.INSTANCE;
        RemoteConfig.RemoteKey remoteKey = null;
        switch (ModuleRegistry.INSTANCE.getCurrentModule()) {
            case ARTICLE:
                remoteKey = RemoteConfig.RemoteKey.AD_ARTICLE_EXIT_ENABLE;
                break;
            default:
                remoteKey = RemoteConfig.RemoteKey.AD_MODULE_EXIT_ENABLE;
                break;
        }
        if (!remoteConfig.getBoolean(remoteKey)) {
            this.finish();
            return;
        }
        if (BillingCache.INSTANCE.getPurchasedSubscription() != null) {
            this.finish();
            return;
        }
        // Any exception while choosing or rendering the ad finishes the activity.
        try {
            if (AdUnits.INSTANCE.isInterstitialEnabled()) {
                this.showExitInterstitialAd();
            }
            else {
                AudienceNativeAd audienceNativeAd =
                    NativeAdManager.Companion.getInstance().getValidAd();
                if (audienceNativeAd == null) {
                    this.showExitNativeAd();
                }
                else {
                    AudienceNativeAd audienceNativeAd2 = audienceNativeAd;
                    NativeAdLayout nativeAdLayout = (NativeAdLayout) this.findCachedView(ViewIds.fullscreen_audience_ad_container);
                    audienceNativeAd2.render(nativeAdLayout);
                }
            }
            ((LinearLayout) this.findCachedView(ViewIds.fullscreen_ad_close)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        FullscreenAdActivity.this.finish();
                    }
                });
            // This line is reached only when setup did not throw. The early finish paths above
            // skip it, so the module is marked enabled only after its exit ad was set up.
            ModuleRegistry.INSTANCE.setModuleEnabled(ModuleRegistry.INSTANCE.getCurrentModule(), true);
        } catch (final Exception e) {
            this.finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(final AdAction adAction) {
        // The interstitial path already called finish in onCreate, so these events are ignored
        // then. Otherwise a CLOSE from either exit slot closes the screen.
        if (AdUnits.INSTANCE.isInterstitialEnabled()) {
            return;
        }
        if ((Objects.equals(adAction.getHolder(), AdUnits.INSTANCE.getModuleSlot()) || Objects.equals(adAction.getHolder(), AdUnits.INSTANCE.getArticleExitSlot())) && adAction.getAction() == AdAction.ActionType.CLOSE) {
            this.finish();
        }
    }
}

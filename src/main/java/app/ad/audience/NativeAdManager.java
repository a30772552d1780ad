/*
 * Keeps one shared native ad for the app. withAd hands a still-usable cached ad to the callback,
 * or else starts loadAd, which builds a fresh ad whose listener stores it in loadedAd and reports
 * the result. The ad's shown flag links the steps: loadAd clears it before loading, an impression
 * sets it, and isValid then rejects the ad, so the next withAd loads another. While adsDisabled is
 * true, getValidAd, initialize, destroy, withAd and loadAd return at once and invoke no callback.
 */
package app.ad.audience;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.analytics.AnalyticsLogger;
import app.analytics.AppHelper;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.mivelor.zodiac.R;
import com.mivelor.zodiac.ZodiacApp;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class NativeAdManager {
    public static final Companion Companion = new Companion(null);
    /**
     * Resolved once, when the class is first initialised, from the audience_placement_id string
     * resource through ZodiacApp's instance; every ad built by loadAd uses it.
     */
    public static final String placementId = ZodiacApp.Companion.getInstance().getResources().getString(R.string.audience_placement_id);
    public static final NativeAdManager shared = new NativeAdManager();

    /**
     * Holds the most recent ad whose onAdLoaded fired. It stays null until a load succeeds, and
     * setLoadedAd overwrites it without destroying the ad it replaces.
     */
    public AudienceNativeAd loadedAd;

    /**
     * Read once when shared is constructed and final afterwards, so a later change in AppHelper's
     * answer has no effect. When true, the ad methods below return without work.
     */
    public final boolean adsDisabled = AppHelper.instance.isPaymentSupported();

    public static NativeAdManager getInstance() {
        return shared;
    }

    /**
     * Returns the cached ad only when isValid accepts it and never starts a load. It therefore
     * yields null before the first successful load and after the cached ad has logged an
     * impression.
     */
    @Nullable
    public AudienceNativeAd getValidAd() {
        if (adsDisabled) {
            return null;
        }

        AudienceNativeAd ad = loadedAd;
        if (ad != null && isValid(ad)) {
            return ad;
        } else {
            return null;
        }
    }

    public void initialize(Context context) {
        if (adsDisabled) {
            return;
        }

        // The isInitialized check makes SDK setup run once per process, and the four test devices
        // are registered only on that first pass.
        if (!AudienceNetworkAds.isInitialized(context)) {
            AudienceNetworkAds.buildInitSettings(context).initialize();
            AdSettings.addTestDevice("TEST_DEVICE_HASH_1");
            AdSettings.addTestDevice("TEST_DEVICE_HASH_2");
            AdSettings.addTestDevice("TEST_DEVICE_HASH_3");
            AdSettings.addTestDevice("TEST_DEVICE_HASH_4");
        }
    }

    /**
     * Destroys the cached ad only after it has logged an impression; an unshown ad stays usable.
     * loadedAd is not cleared, but its shown flag makes isValid reject it, so the next withAd
     * loads afresh. Exceptions are logged rather than thrown.
     */
    public void destroy() {
        if (adsDisabled) {
            return;
        }

        try {
            AudienceNativeAd ad = loadedAd;
            if (ad != null && ad.getShown()) {
                ad.destroy();
            }
        } catch (Exception e) {
            AnalyticsLogger.logThrowable(e);
        }
    }

    /**
     * Calls back synchronously with (ad, true) when the cached ad is still valid. Otherwise it
     * defers to loadAd, whose listener later reports (ad, true) on load or (ad, false) on error.
     * Example: after the cached ad logs an impression, isValid is false and a new request starts.
     */
    public void withAd(Function2<? super AudienceNativeAd, ? super Boolean, Unit> callback) {
        if (adsDisabled) {
            return;
        }

        AudienceNativeAd ad = loadedAd;
        if (ad != null && isValid(ad)) {
            callback.invoke(ad, true);
        } else {
            loadAd(callback);
        }
    }

    public void loadAd(Function2<? super AudienceNativeAd, ? super Boolean, Unit> callback) {
        if (adsDisabled) {
            return;
        }

        Context context = ZodiacApp.Companion.getInstance().getApplicationContext();
        // A new ad object is built per call, and nothing tracks loads already in flight. Two quick
        // calls therefore start two requests, and the later onAdLoaded decides loadedAd.
        AudienceNativeAd ad = new AudienceNativeAd(context, placementId);
        // The listener is attached through the load config, so it captures both this call's
        // callback and this new ad.
        NativeAdBase.NativeLoadAdConfig config =
                ad.buildLoadAdConfig()
                        .withMediaCacheFlag(
                                NativeAdBase.MediaCacheFlag.ALL)
                        .withAdListener(new NativeAdListener() {
                            @Override
                            public void onError(Ad failed, AdError error) {
                                // reports the ad created for this request, not the failed one
                                callback.invoke(ad, false);
                            }

                            @Override
                            public void onAdLoaded(Ad loaded) {
                                // ad is loaded
                                if (loaded instanceof AudienceNativeAd) {
                                    // Stores the ad before invoking the callback, so getValidAd or
                                    // withAd called from inside the callback already sees it.
                                    setLoadedAd((AudienceNativeAd) loaded);
                                    callback.invoke((AudienceNativeAd) loaded, true);
                                } else {
                                    // For a loaded ad of any other type, nothing is cached and the
                                    // callback is not invoked for this request.
                                    AnalyticsLogger.logThrowable(new IllegalStateException("unknown type ad is loaded"));
                                }
                            }

                            @Override
                            public void onAdClicked(Ad ad) {
                                // do nothing
                            }

                            @Override
                            public void onLoggingImpression(Ad impressed) {
                                // Marks the ad built by this call as shown. From then on isValid
                                // rejects it and destroy releases it.
                                ad.setShown(true);
                            }

                            @Override
                            public void onMediaDownloaded(Ad ad) {
                                // do nothing
                            }
                        }).build();

        // Cleared before loading so a successfully loaded ad passes isValid; the impression
        // listener sets it later.
        ad.setShown(false);
        ad.loadAd(config);
    }

    /**
     * Public, so any caller can replace the cached ad; loadAd's listener calls it on each
     * successful load of an AudienceNativeAd.
     */
    public void setLoadedAd(AudienceNativeAd loaded) {
        this.loadedAd = loaded;
    }

    /**
     * Accepts an ad that the SDK reports as loaded and not invalidated, and that has not logged an
     * impression. Example: a loaded, unexpired ad whose impression already fired returns false.
     */
    public boolean isValid(@NonNull AudienceNativeAd ad) {
        return ad.isAdLoaded() && !ad.isAdInvalidated() && !ad.getShown();
    }

    /**
     * Gives static-style access; its getInstance returns the same shared object as
     * NativeAdManager.getInstance().
     */
    public static final class Companion {
        public Companion() {
        }

        public NativeAdManager getInstance() {
            return NativeAdManager.getInstance();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}

/*
 * Builds the app's ad slots once, when the class is first used. The static block first picks unit
 * ids from string resources according to two flags, useTestAds and interstitialEnabled. It then
 * creates two queues, a full-screen one and a card one. Six named holders share those two queues
 * and are registered with AdManager, and the getters return those same instances. Static
 * initialisers run in textual order, so interstitialEnabled is already read when the block uses
 * it.
 */
package app.ads.units;

import ads.core.AdChoicePosition;
import ads.core.AdHolder;
import ads.core.AdManager;
import ads.core.AdQueue;
import ads.core.AdType;

import app.notify.RemoteConfig;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.ZodiacApp;

public final class AdUnits {
    public static final AdUnits INSTANCE = new AdUnits();

    public static final AdQueue cardNativeAd;

    public static final AdHolder mainSlot;

    public static final AdQueue fullNativeAd;

    public static final AdHolder moduleSlot;

    public static final AdHolder splashSlot;
    /**
     * A compile-time constant, so each test-or-live choice below is fixed when the class is built.
     */
    public static final boolean useTestAds = false;
    /**
     * Read from remote config only once, at class load; a later change in remote config does not
     * change this value or the queues built from it.
     */
    public static final boolean interstitialEnabled = RemoteConfig.INSTANCE.getBoolean(RemoteConfig.RemoteKey.AD_USE_INTERSTITIAL);

    public static final AdHolder articleExitSlot;

    public static final AdHolder articleCardSlot;

    public static final AdHolder articleGallerySlot;

    public final AdHolder getArticleCardSlot() {
        return articleCardSlot;
    }

    public final AdHolder getArticleExitSlot() {
        return articleExitSlot;
    }

    public final AdHolder getArticleGallerySlot() {
        return articleGallerySlot;
    }

    public final AdHolder getMainSlot() {
        return mainSlot;
    }

    public final AdHolder getModuleSlot() {
        return moduleSlot;
    }

    public final AdHolder getSplashSlot() {
        return splashSlot;
    }

    public final String getRewardText() {
        // Resolved on every call through the application instance, so the string can follow the
        // app's current locale and resources.
        String string = ZodiacApp.Companion.getInstance().getString(useTestAds ? R.string.ad_reward_test : R.string.ad_reward);
        return string;
    }

    public final boolean isInterstitialEnabled() {
        return interstitialEnabled;
    }

    static {
        String fullUnitId;
        String cardUnitId;
        ZodiacApp.Companion companion = ZodiacApp.Companion;
        // Four cases: test and interstitial use ad_insert_test, test alone uses ad_native_test,
        // live and interstitial use ad_insert, and live alone uses ad_native_full.
        fullUnitId = companion.getInstance().getString(
                useTestAds
                        ? (interstitialEnabled ? R.string.ad_insert_test : R.string.ad_native_test)
                        : (interstitialEnabled ? R.string.ad_insert : R.string.ad_native_full));
        // The full queue's ad type follows the same flag as its unit id, INSERT for interstitial
        // and NATIVE otherwise, so the id and the type stay consistent.
        fullNativeAd = new AdQueue(
                fullUnitId,
                true,
                "#FULL",
                interstitialEnabled ? AdType.INSERT : AdType.NATIVE,
                AdChoicePosition.TOP_LEFT,
                null,
                null,
                null,
                224,
                null);
        // The card queue ignores interstitialEnabled; in test mode it uses the same resource as
        // the full queue's non-interstitial test id.
        cardUnitId = companion.getInstance().getString(
                useTestAds
                        ? R.string.ad_native_test
                        : R.string.ad_native_card);
        cardNativeAd = new AdQueue(
                cardUnitId,
                true,
                "#CARD",
                AdType.NATIVE,
                AdChoicePosition.TOP_RIGHT,
                null,
                null,
                null,
                224,
                null);
        // The splash, module, article_exit and article_gallery slots share fullNativeAd, and main
        // and article_card share cardNativeAd, so slots on the same queue draw from one pool.
        splashSlot = new AdHolder("splash", fullNativeAd, 0L, 4, null);
        mainSlot = new AdHolder("main", cardNativeAd, 0L, 4, null);
        moduleSlot = new AdHolder("module", fullNativeAd, 0L, 4, null);
        articleExitSlot = new AdHolder("article_exit", fullNativeAd, 0L, 4, null);
        // The two article slots use the shorter constructor and pass 180000L where the other slots
        // pass 0L.
        articleCardSlot = new AdHolder("article_card", cardNativeAd, 180000L);
        articleGallerySlot = new AdHolder("article_gallery", fullNativeAd, 180000L);
        // Registered as they are built, so AdManager.initialize can disable them and loadAll
        // preloads their queues.
        for (AdHolder slot : new AdHolder[]{splashSlot, mainSlot, moduleSlot, articleExitSlot, articleCardSlot, articleGallerySlot})
            AdManager.getInstance().registerHolder(slot);
    }
}

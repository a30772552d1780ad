/*
 * Shows the article exit slot's interstitial: show asks the shared AdUnits.INSTANCE slot for its
 * ad through getAd and displays it only if that ad is a loaded InterstitialAdTimer. isReady makes
 * the same check on a peeked ad.
 */
package app.ad.interstitial

import android.app.Activity
import app.ads.nativead.InterstitialAdTimer
import app.ads.units.AdUnits

/**
 * Shows the interstitial of the article exit slot, when that slot serves interstitials and one
 * has loaded. The ad itself comes from the slot's queue, as in FullscreenAdActivity.
 */
class InterstitialAdManager {

    fun show(activity: Activity) {
        // An ad of another type, or no ad, becomes null through the safe cast, so nothing is
        // shown.
        val ad = AdUnits.INSTANCE.articleExitSlot.getAd(activity) as? InterstitialAdTimer
        if (ad != null && ad.isAdLoaded) {
            ad.showAd()
        }
    }

    companion object {
        @JvmStatic
        val instance = InterstitialAdManager()

        /**
         * True when the next ad of the article exit slot is a loaded interstitial. The queue is
         * only peeked, so nothing is taken from it.
         */
        @JvmStatic
        fun isReady(): Boolean {
            val ad = AdUnits.INSTANCE.articleExitSlot.queue.peekAd() as? InterstitialAdTimer
            return ad != null && ad.isAdLoaded
        }
    }
}

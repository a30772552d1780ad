/*
 * Loads one native ad, keeps it, and later draws it into a container, while timing the load
 * through members inherited from AdTimer. load() builds the request options and stamps
 * lastEventTime before the request goes out; the loaded ad arrives in storeNativeAd, which passes
 * the elapsed time to tick(). Failure, impression and click events call stop(), pause() and
 * show(). showIn waits for the container's next layout pass, then wraps the stored ad in a
 * NativeAdView sized to the container's width.
 */
package app.ads.nativead

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ads.core.AdChoicePosition
import ads.core.AdManager
import com.mivelor.zodiac.R
import ads.core.NativeAdLayout2
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAdView

/**
 * Loads and holds one native ad for later shows
 */
class NativeAdSlot(
    private val adUnitId: String,
    private val context: Context,
    private val corner: AdChoicePosition
) : AdTimer() {
    /**
     * Null until the loader delivers an ad; isLoaded and showIn both depend on it.
     */
    private var nativeAd: UnifiedNativeAd? = null

    /**
     * Each call builds a new AdLoader and sends a new request. Any ad that is already stored stays
     * until a new one arrives and replaces it.
     */
    override fun load() {
        val videoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .build()
        // Maps the chosen corner to the ad choices placement code
        val adChoicesPlacement = when (corner) {
            // The bottom corners do not follow enum order: BOTTOM_LEFT gives 3 and BOTTOM_RIGHT
            // gives 2.
            AdChoicePosition.TOP_LEFT -> 0
            AdChoicePosition.TOP_RIGHT -> 1
            AdChoicePosition.BOTTOM_LEFT -> 3
            AdChoicePosition.BOTTOM_RIGHT -> 2
        }
        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .setAdChoicesPlacement(adChoicesPlacement)
            .build()
        val adLoader = AdLoader.Builder(context, adUnitId)
            .forUnifiedNativeAd(
                object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
                    override fun onUnifiedNativeAdLoaded(nativeAd: UnifiedNativeAd) {
                        storeNativeAd(nativeAd)
                    }
                })
            .withAdListener(object : AdListener() {
                // Sets lastEventTime to 0 before stop(), so the timing of the failed request is
                // not carried forward.
                override fun onAdFailedToLoad(errorCode: Int) {
                    lastEventTime = 0
                    stop()
                }

                override fun onAdImpression() {
                    super.onAdImpression()
                    pause()
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    show()
                }

                override fun onAdLoaded() {}
            })
            .withNativeAdOptions(adOptions)
            .build()
        // Stamped before start() and loadAd, so the interval that storeNativeAd passes to tick()
        // runs from the moment of the request.
        lastEventTime = System.currentTimeMillis()
        start()
        adLoader.loadAd(AdManager.getInstance().createAdRequest())
    }

    /**
     * Does nothing when no ad is stored, and the callback is not called in that case.
     */
    fun showIn(
        container: ViewGroup,
        layout: NativeAdLayout2,
        callback: () -> Unit = {}
    ) {
        if (nativeAd != null) {
            val adContext = container.context
            // Deferred to the next layout pass so that container.width is measured; with width 0,
            // MediaSizer would leave the media size unchanged.
            container.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Removed first, so the ad view is built only once even though global
                        // layout fires again after the views change.
                        container.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        container.removeAllViews()
                        container.addView(
                            NativeAdView(
                                nativeAd!!,
                                adContext,
                                layout,
                                container.width
                            )
                        )
                        callback()
                    }
                })
        }
    }

    val isLoaded: Boolean
        get() = nativeAd != null

    /**
     * For example, an ad that arrives 1500 ms after the request passes 1500 to tick(), and the new
     * timestamp becomes the base for the next interval.
     */
    private fun storeNativeAd(ad: UnifiedNativeAd) {
        nativeAd = ad
        val now = System.currentTimeMillis()
        tick(now - lastEventTime)
        lastEventTime = now
    }

    /**
     * Wraps a UnifiedNativeAdView that holds the caller's NativeAdLayout2. Each asset view is
     * registered with the ad view and filled from the ad before setNativeAd binds it.
     */
    @SuppressLint("ViewConstructor")
    class NativeAdView(
        nativeAd: UnifiedNativeAd,
        context: Context,
        layout: NativeAdLayout2,
        maxWidth: Int
    ) :
        LinearLayout(context) {
        @SuppressLint("InflateParams")
        private val adView: UnifiedNativeAdView

        init {
            adView =
                LayoutInflater.from(context).inflate(R.layout.native_content_ad_view, null, false)
                        as UnifiedNativeAdView

            // A view can have only one parent, so the layout is cleared out of any previous holder
            // before it is added here.
            if (layout.parent != null) {
                (layout.parent as ViewGroup).removeAllViews()
            }
            adView.addView(layout)

            adView.iconView = layout.iconView
            // With no icon there is nothing to put in the icon view, and layout.recycle()
            // runs instead.
            if (nativeAd.icon == null) {
                // With no icon, the icon view is still registered but gets no drawable.
                layout.recycle()
            } else {
                (adView.iconView as ImageView).setImageDrawable(nativeAd.icon.drawable)
            }
            adView.headlineView = layout.headlineView
            (adView.headlineView as TextView).text = nativeAd.headline
            adView.bodyView = layout.bodyView
            (adView.bodyView as TextView).text = nativeAd.body
            adView.callToActionView = layout.callToActionView
            (adView.callToActionView as TextView).text = nativeAd.callToAction
            (adView.callToActionView as TextView).typeface = layout.callToActionTypeface
            val mediaView = layout.mediaView
            val mediaContent = nativeAd.mediaContent
            val videoController = mediaContent?.videoController
            // Only video content uses the ad's own aspect ratio; all other media falls back to
            // MediaSizer's default ratio.
            if (mediaContent != null && videoController != null && videoController.hasVideoContent()) {
                var aspectRatio = 0F
                try {
                    // If the read throws, aspectRatio stays 0F, which MediaSizer treats as "use
                    // the default".
                    aspectRatio = nativeAd.mediaContent.aspectRatio
                } catch (ignored: Exception) {
                }
                MediaSizer.applyAspectRatio(mediaView, maxWidth, aspectRatio)
                try {
                    nativeAd.mediaContent?.videoController?.apply {
                        mute(true)
                        play()
                    }
                } catch (ignored: Exception) {
                }
            } else {
                MediaSizer.applyAspectRatio(mediaView, maxWidth)
            }
            adView.mediaView = mediaView
            // The MediaView adds its image children itself, so the listener adjusts them as they
            // arrive.
            adView.mediaView.setOnHierarchyChangeListener(ImageAdjustListener())

            // Bound only after every asset view is set, so the SDK sees the full set of views.
            adView.setNativeAd(nativeAd)
            adView.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            )

            addView(adView)
        }

        /**
         * Sets the media view to maxWidth wide and width divided by ratio high. For example, 1080
         * at the default 1.91 gives 565, and a ratio of 0.75 is raised to 1.08, giving 1000.
         */
        internal object MediaSizer {
            fun applyAspectRatio(
                mediaView: MediaView,
                maxWidth: Int,
                aspectRatio: Float = 0F
            ) {
                val r = if (aspectRatio == 0F) {
                    1.91f
                } else {
                    if (aspectRatio < 1.08f) 1.08f else aspectRatio
                }
                // A zero width means the container was not measured, so the existing layout params
                // are kept.
                if (maxWidth == 0) {
                    return
                }
                mediaView.layoutParams =
                    mediaView.layoutParams.apply {
                        width = maxWidth
                        height = (maxWidth / r).toInt()
                    }
            }
        }

        internal class ImageAdjustListener : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                if (child is ImageView) {
                    child.adjustViewBounds = true
                }
            }

            override fun onChildViewRemoved(parent: View, child: View) {}
        }

        /**
         * Exposes the inner ad view that the ad is bound to.
         */
        val holder: UnifiedNativeAdView
            get() {
                return adView
            }
    }
}

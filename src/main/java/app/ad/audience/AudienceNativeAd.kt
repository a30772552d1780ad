/*
 * Lays this native ad out in a given NativeAdLayout and registers it for clicks. render drops any
 * earlier registration and replaces the container's children with a freshly inflated layout. It
 * then adds the ad options view, sizes the media view from the screen width, fills the text views
 * from the ad's fields and registers the views with the SDK.
 */
package app.ad.audience

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.analytics.AppHelper
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp

class AudienceNativeAd(context: Context, placementId: String) :
    NativeAd(context, placementId) {

    var shown: Boolean = false

    fun render(adContainer: NativeAdLayout) {

        val context = adContainer.context
        // Releases any earlier registration of this ad, so the final registerViewForInteraction
        // binds only the views inflated below.
        unregisterView()

        adContainer.visibility = View.VISIBLE

        val adView = LayoutInflater.from(context)
            .inflate(R.layout.ad_fullscreen_audience, adContainer, false) as LinearLayout

        adContainer.removeAllViews()
        adContainer.addView(adView)

        val adChoicesContainer: LinearLayout = adView.findViewById(R.id.ad_choices)
        adChoicesContainer.removeAllViews()
        adChoicesContainer.addView(AdOptionsView(context, this, adContainer), 0)

        val adIcon: MediaView = adView.findViewById(R.id.ad_icon)

        val adMedia: MediaView = adView.findViewById(R.id.ad_media)

        val appContext = ZodiacApp.instance.applicationContext
        val defaultMargin = appContext.resources.getDimension(R.dimen.default_margin).toInt()

        // Media spans the screen width minus a margin on each side. For example, a 1080 px screen
        // with a 16 px margin gives 1048 px, and a non-carousel height of 1048 * 9 / 16 = 589
        // after integer division.
        val width = AppHelper.getScreenWidth() - defaultMargin * 2

        // Carousel creatives get a square media area, all others 16:9
        val height: Int = when (adCreativeType) {
            NativeAd.AdCreativeType.CAROUSEL -> width
            else -> width * 9 / 16
        }

        AppHelper.setSize(adMedia, width, height)

        adMedia.gravity = when (adCreativeType) {
            NativeAd.AdCreativeType.CAROUSEL -> Gravity.CENTER
            else -> Gravity.TOP
        }

        val adTitle: TextView = adView.findViewById(R.id.ad_title)
        val adBody: TextView = adView.findViewById(R.id.ad_body)
        val adCallToAction: TextView = adView.findViewById(R.id.ad_button)

        // The title falls back to the headline when the advertiser name is null or empty.
        adTitle.text = if (advertiserName.isNullOrEmpty()) adHeadline else advertiserName
        adBody.text = adBodyText
        // INVISIBLE rather than GONE keeps the button's space in the layout when there is no call
        // to action.
        adCallToAction.visibility = if (hasCallToAction()) View.VISIBLE else View.INVISIBLE
        adCallToAction.text = this.adCallToAction

        val clickableViews = listOf(adIcon, adTitle, adMedia, adCallToAction)

        registerViewForInteraction(adView, adMedia, adIcon, clickableViews)
    }
}

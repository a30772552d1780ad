/*
 * Native ad view that inflates the ad_sponsored_card layout into itself on construction and
 * returns that RelativeLayout from getRootLayout.
 */
package app.ads.nativead2

import android.content.Context
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.mivelor.zodiac.R

class SponsoredAdCard(context: Context) : NativeAdView(context) {

    val layout: RelativeLayout

    override fun getRootLayout(): RelativeLayout
        = layout

    init {
        val inflater = LayoutInflater.from(context)
        layout = inflater.inflate(R.layout.ad_sponsored_card, this, true) as RelativeLayout
    }

}

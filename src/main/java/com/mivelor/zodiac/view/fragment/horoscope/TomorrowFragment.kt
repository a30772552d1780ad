/*
 * Fills the tomorrow horoscope page: a rating bar for each aspect, the lucky numbers and color,
 * the best matches, the general text, the date and the source line, using fixed defaults and
 * logging the error when data is missing or malformed. onCreateView inflates the layout into root,
 * resets adLoaded and calls updateFromState, and rootView exposes root to the render, sizing and
 * text-size overrides. loadAd places a native ad at most once per inflated view. It runs on resume
 * and on each AdEvent, and only when a remote flag allows it. An ApplyRewardEvent hides the ad
 * holder again.
 */
package com.mivelor.zodiac.view.fragment.horoscope

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.model.horoscope.Horoscope
import ads.core.AdEvent
import app.ads.nativead.NativeAdSlot
import app.ads.units.AdUnits
import app.notify.RemoteConfig
import app.comment.cache.HoroscopeRepository
import app.event.ApplyRewardEvent
import app.model.Aspect
import app.model.HoroscopePeriod
import app.model.TextSize
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.ads.nativead2.SponsoredAdCard
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.text.SimpleDateFormat
import java.util.Locale

class TomorrowFragment : PeriodFragment() {

    override val period = HoroscopePeriod.TOMORROW

    private var root: View? = null

    override fun applyLayoutDimensions() {
        super.applyLayoutDimensions()
        rootView?.let { rootView ->
            AppHelper.instance.run {
                val bestMatchesLoveImage = rootView.findViewById<View>(R.id.best_matches_love_image)
                val bestMatchesCareerImage = rootView.findViewById<View>(R.id.best_matches_career_image)
                val bestMatchesFriendshipImage = rootView.findViewById<View>(R.id.best_matches_friendship_image)
                // All three best-match images get the same pair of sizes, each a multiple of
                // unitSize, so they scale together across screens.
                setSize(bestMatchesLoveImage, 73 * unitSize, 67 * unitSize)
                setSize(bestMatchesCareerImage, 73 * unitSize, 67 * unitSize)
                setSize(bestMatchesFriendshipImage, 73 * unitSize, 67 * unitSize)
            }
        }
    }

    override fun renderHoroscope(horoscope: Horoscope) {
        rootView?.let { rootView ->
            rootView.findViewById<TextView>(R.id.daily_rating_label).run {
                text = getString(R.string.label_horoscope_tomorrow_ratings)
            }

            Aspect.values().forEach { aspect ->
                val context = context ?: ZodiacApp.instance.applicationContext
                val aspectStars = HoroscopeRepository.getRating(horoscope, aspect, period)
                val aspectText = aspect.name.lowercase()

                AppHelper.instance.run {
                    // The aspect's lowercase name is spliced into resource names, so every Aspect
                    // value needs a matching daily_rating_<name> view and bg_rating_<name>_full
                    // and _half drawables.
                    val dailyRatingView = rootView.findViewById<View>(
                        getResourceId("daily_rating_$aspectText", "id")
                    )
                    // The bar is 12dp per star, so 3 stars give 36dp. Only exactly 5 stars choose
                    // the _full drawable; every other count uses _half.
                    setSize(dailyRatingView, height = dpToPx(aspectStars * 12f))
                    dailyRatingView.background = ContextCompat.getDrawable(
                        context,
                        getResourceId(
                            "bg_rating_$aspectText" +
                                if (aspectStars == 5) "_full"
                                else "_half",
                            "drawable"
                        )
                    )
                }
            }

            // lucky numbers
            val luckyNumberText1 = rootView.findViewById<TextView>(R.id.today_lucky_number_1)
            val luckyNumberText2 = rootView.findViewById<TextView>(R.id.today_lucky_number_2)
            try {
                // The split does not trim, so "7, 14" shows "7" and " 14". A null value uses the
                // defaults 11 and 8, and any count other than two, such as "1,2,3", throws into
                // the catch, which shows the same defaults.
                val luckyNumbers =
                    horoscope.tomorrow?.lucky_numbers?.split(',') ?: listOf("11", "8")
                if (luckyNumbers.size != 2) throw IllegalStateException("invalid lucky numbers")
                luckyNumberText1.text = luckyNumbers[0]
                luckyNumberText2.text = luckyNumbers[1]
            } catch (e: Exception) {
                AnalyticsLogger.logThrowable(e)
                luckyNumberText1.text = "11"
                luckyNumberText2.text = "8"
            }

            // lucky color
            val luckyColorIcon = rootView.findViewById<View>(R.id.today_lucky_color_icon)
            val luckyColorText = rootView.findViewById<TextView>(R.id.today_lucky_color_name)
            // The background is set before tinting because both branches below cast it to
            // GradientDrawable and recolor it in place.
            luckyColorIcon.setBackgroundResource(R.drawable.bg_lucky_number)


            try {
                val colorCode = horoscope.tomorrow?.lucky_color_code ?: "#FFFFFF"
                // parseColor throws on a malformed code. That sends control to the catch, which
                // paints the icon white and shows the white color name.
                val colorId = Color.parseColor(colorCode)
                (luckyColorIcon.background as GradientDrawable).setColor(colorId)

                val colorName =
                    horoscope.tomorrow?.lucky_color_name ?: getString(R.string.color_white)
                luckyColorText.text = colorName

            } catch (e: Exception) {
                AnalyticsLogger.logThrowable(e)
                val colorId = ContextCompat.getColor(
                    ZodiacApp.instance.applicationContext,
                    R.color.white
                )
                (luckyColorIcon.background as GradientDrawable).setColor(colorId)
                luckyColorText.text = getString(R.string.color_white)
            }

            // best matches
            val bestMatchesLove = horoscope.tomorrow?.match_love?.let {
                AppHelper.instance.capitalize(it)
            } ?: "Gemini"
            rootView.findViewById<TextView>(R.id.best_matches_love_text).text = bestMatchesLove

            val bestMatchesCareer = horoscope.tomorrow?.match_career?.let {
                AppHelper.instance.capitalize(it)
            } ?: "Taurus"
            rootView.findViewById<TextView>(R.id.best_matches_career_text).text = bestMatchesCareer

            val bestMatchesFriendship = horoscope.tomorrow?.match_friendship?.let {
                AppHelper.instance.capitalize(it)
            } ?: "Virgo"
            rootView.findViewById<TextView>(R.id.best_matches_friendship_text).text =
                bestMatchesFriendship

            setTextById(R.id.horoscope_general, horoscope.tomorrow?.general)
            // The pattern gives a month abbreviation, day and weekday name in the device locale. A
            // null tomorrow makes the !! throw, which is logged, and the date view keeps its
            // previous text.
            try {
                val formatter = SimpleDateFormat(
                    "MMM.dd, EEEE", Locale.getDefault()
                )
                rootView.findViewById<TextView>(R.id.period_fragment_date).text =
                    formatter.format(horoscope.tomorrow!!.date)
            } catch (e: Exception) {
                AnalyticsLogger.logThrowable(e)
            }

            val source = horoscope.tomorrow?.copyright ?: getString(R.string.horoscope_data_source)
            rootView.findViewById<TextView>(R.id.period_fragment_copyright).text =
                getString(R.string.copyright_from, source)
        }
    }

    override fun applyTextSizes(textSize: TextSize) {
        super.applyTextSizes(textSize)
        // Only these three section labels get fixed dp sizes here. The safe call skips any label
        // the layout lacks, and the when must cover every TextSize value.
        rootView?.let { rootView ->
            setOf(
                R.id.daily_rating_label,
                R.id.today_lucky_zone_label,
                R.id.today_best_matches_label
            ).forEach { id ->
                rootView.findViewById<TextView>(id)?.apply {
                    setTextSize(
                        TypedValue.COMPLEX_UNIT_DIP, when (textSize) {
                            TextSize.NORMAL -> 18f
                            TextSize.LARGE -> 24f
                            TextSize.XLARGE -> 27f
                        }
                    )
                }
            }

        }
    }

    //<editor-fold desc="AD">
    private var adLoaded = false

    private fun loadAd() {
        // Stops after the first successful display, so repeated resumes and ad events do not
        // re-inflate the ad.
        if (adLoaded) return
        if (!RemoteConfig.getBoolean(RemoteConfig.RemoteKey.AD_HOROSCOPE_ENABLE)) return

        rootView?.let { rootView ->
            val ctx = rootView.context ?: ZodiacApp.instance.applicationContext
            // If the slot has no loaded ad, adLoaded stays false and the next resume or AdEvent
            // tries again.
            val ad = AdUnits.mainSlot.getAd(ctx) as NativeAdSlot?
            if (ad?.isLoaded == true) {
                adLoaded = true

                rootView.findViewById<View>(R.id.period_fragment_ad_holder).run {
                    visibility = View.VISIBLE
                }
                val adContainer = rootView.findViewById<ViewGroup>(R.id.period_fragment_ad_container)
                // Clears any earlier ad view so showIn leaves only one card in the container.
                adContainer.removeAllViews()
                ad.showIn(adContainer, SponsoredAdCard(ctx))
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ApplyRewardEvent) {
        // Hides the holder without resetting adLoaded, so later loadAd calls return early until
        // the view is recreated.
        rootView?.let { rootView ->
            hideView(rootView.findViewById(R.id.period_fragment_ad_holder))
        }
    }
    //</editor-fold>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.fragment_tomorrow, container, false)
        // The fragment instance can outlive its view, so the flag is reset to let a fresh view
        // show an ad again.
        adLoaded = false
        updateFromState()
        return root!!
    }

    private val rootView: View? @JvmName("tomorrowRootView") get() = root

    override fun getPageView(): View? = root

    override fun onResume() {
        super.onResume()
        loadAd()
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AdEvent) {
        loadAd()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

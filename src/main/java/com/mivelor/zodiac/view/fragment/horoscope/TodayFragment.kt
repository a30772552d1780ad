/*
 * Renders the today horoscope page and fills it once per inflated view: daily ratings, lucky
 * numbers and colour, best matches, the general text, the date and the data source line. After the
 * horoscope is drawn it loads up to four article cards and posts HoroscopeShownEvent. A native ad
 * slot fills the ad holder when it is enabled and ready. The articlesLoaded and adLoaded flags
 * stop a view from being filled twice, and onCreateView resets them. EventBus handlers refresh
 * like and comment state on the shown cards through the articleHolders map, and hide sections or
 * scroll the page.
 */
package com.mivelor.zodiac.view.fragment.horoscope

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import ads.core.AdEvent
import app.ads.nativead.NativeAdSlot
import app.ads.units.AdUnits
import app.notify.RemoteConfig
import app.comment.cache.HoroscopeRepository
import app.comment.cache.PostStore
import app.event.AdHideEvent
import app.event.HoroscopeShownEvent
import app.event.KeyEntry
import app.event.KeyHolder
import app.event.ModuleRefreshEvent
import app.event.PositionMarker
import app.event.PostList
import app.event.ScrollToBottomEvent
import app.event.SurveyBannerClickEvent
import app.event.TextTarget
import app.model.Aspect
import app.model.HoroscopePeriod
import app.model.TextSize
import app.ui.activity.BaseActivity
import survey.popup.SurveyConstants
import survey.popup.SurveyPopup
import app.ads.nativead2.SponsoredAdCard
import app.ads.mapping.ArticleCardView
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.analytics.FeatureGate
import app.analytics.ModuleImages
import app.analytics.RestrictionManager
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.model.article.Post
import com.mivelor.zodiac.model.horoscope.Horoscope
import com.mivelor.zodiac.view.activity.article.ArticleActivity
import com.mivelor.zodiac.view.activity.article.GalleryActivity
import com.mivelor.zodiac.view.activity.module.FeatureListActivity
import java.text.SimpleDateFormat
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Supplies the page view, the period and the layout, text size and rendering hooks that
 * PeriodFragment calls.
 */
class TodayFragment : PeriodFragment() {

    /**
     * Stays null until onCreateView runs, so every getPageView-based method does nothing before
     * then.
     */
    private var root: View? = null

    private val horoscopeType: HoroscopePeriod = HoroscopePeriod.TODAY

    /**
     * Maps a post key to its shown card so that like and comment events refresh only cards on
     * screen.
     */
    private val articleHolders: MutableMap<String, ArticleCardView> = mutableMapOf()

    /**
     * Set only after a non-empty batch has built cards; an empty batch leaves it false so a later
     * batch can still fill the section.
     */
    private var articlesLoaded: Boolean = false
    /**
     * Set only once a loaded slot has been placed, so failed attempts can be retried.
     */
    private var adLoaded: Boolean = false

    private val refresher = ModuleImages.ModulePreloader.INSTANCE


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_today, container, false)
        // A new view hierarchy starts empty, so the flags must reset; otherwise a recreated view
        // would never get articles or an ad.
        articlesLoaded = false
        adLoaded = false
        updateFromState()
        return root!!
    }

    override fun onResume() {
        super.onResume()
        // Retries the ad each time the page resumes; loadAd returns at once if this view already
        // shows one.
        loadAd()
    }



    override fun applyLayoutDimensions() {
        super.applyLayoutDimensions()

        getPageView()?.let { rootView ->
            val reportLove = rootView.findViewById<View>(R.id.best_matches_love_image)
            val reportCareer = rootView.findViewById<View>(R.id.best_matches_career_image)
            val reportFriendship = rootView.findViewById<View>(R.id.best_matches_friendship_image)

            // Sizes scale with unitSize; at a unitSize of 2 each image becomes 146 by 134.
            AppHelper.setSize(reportLove, 73 * unitSize, 67 * unitSize)
            AppHelper.setSize(reportCareer, 73 * unitSize, 67 * unitSize)
            AppHelper.setSize(reportFriendship, 73 * unitSize, 67 * unitSize)

            val featureEntranceCard = rootView.findViewById<ImageView>(R.id.feature_entrance_card)
            AppHelper.setSize(featureEntranceCard, 360 * unitSize, 240 * unitSize)
            // Tapping the entrance card opens the feature list screen.
            featureEntranceCard.setOnClickListener {
                openActivity(FeatureListActivity::class.java)
            }
        }

    }


    override fun applyTextSizes(size: TextSize) {
        super.applyTextSizes(size)

        getPageView()?.let { rootView ->
            val textViewIds = setOf(
                R.id.daily_rating_label,
                R.id.today_lucky_zone_label,
                R.id.today_best_matches_label)

            for (textViewId in textViewIds) {
                val textView = rootView.findViewById<TextView>(textViewId)
                // Ids absent from the layout are skipped rather than failing.
                textView?.let {
                    // Sizes are in sp, so they also follow the system font scale.
                    val textSize = when (size) {
                        TextSize.NORMAL -> 18F
                        TextSize.LARGE -> 24F
                        TextSize.XLARGE -> 27F
                    }
                    it.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
                }
            }
        }
    }


    private fun createArticleCard(post: Post, container: ViewGroup): View {
        val hozPadding = resources.getDimension(R.dimen.offset_8).toInt()
        // The layout depends on the restriction level: the free holder at FREE, the vip holder at
        // any other level.
        val itemView: View = if (RestrictionManager.getInstance().level == RestrictionManager.RestrictionLevel.FREE) {
            LayoutInflater.from(context).inflate(R.layout.holder_article_free, container, false)
        } else {
            LayoutInflater.from(context).inflate(R.layout.holder_article_vip, container, false)
        }

        // The card spans the screen minus padding on both sides; if offset_8 resolved to 16 px on
        // a 1080 px screen the card would be 1048 px wide.
        val cardWidth = AppHelper.getScreenWidth() - 2 * hozPadding
        val cardHolder = ArticleCardView(itemView, cardWidth)
        cardHolder.setSize(ArticleCardView.ArticleSize.SMALL)
        cardHolder.setDividerVisible(false)
        cardHolder.setSwipeEnabled(false)
        cardHolder.setTitle(post.title)
        cardHolder.setSubtitle(post.subtitle)
        cardHolder.setImages(post.banner)
        cardHolder.setAuthor(post.author)
        cardHolder.setAvatar(post.avatar)
        cardHolder.setComment(post.key)
        cardHolder.setLike(post.key)
        cardHolder.setGallery(post.gallery, PostStore.helper.countImages(post.paragraphs))
        // The click logs three separate analytics events, then opens the gallery or article screen
        // with post_key; the host activity must be a BaseActivity for the cast to hold.
        cardHolder.setOnClickCallback {
            api.posts.loader.actions.preview(post.key)
            AnalyticsLogger.logEventMap("cta_article", mapOf("action" to "click"))
            AnalyticsLogger.logEventMap("cta_article", mapOf("from" to "horoscope"))
            AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "content"))

            val p = Bundle()
            p.putString("post_key", post.key)
            (activity as BaseActivity)
                .startActivityWithParams(if (post.gallery) GalleryActivity::class.java
                else ArticleActivity::class.java, p)
        }

        // Registering the card lets later like and comment events reach it by key.
        articleHolders[post.key] = cardHolder
        return itemView
    }


    private fun showArticles(results: Array<Post>) {
        // Only the first non-empty batch builds cards; later PostList events are ignored until the
        // view is recreated.
        if (articlesLoaded) return
        getPageView()?.let { rootView ->
            val layout = rootView.findViewById<View>(R.id.period_fragment_articles_layout)
            if (results.isEmpty()) {
                layout.visibility = View.GONE
                return
            }
            layout.visibility = View.VISIBLE

            articlesLoaded = true
            val container = rootView.findViewById<ViewGroup>(R.id.today_articles_container)
            // The container and the map are cleared together so the map never points at cards that
            // are no longer shown.
            container.removeAllViews()
            articleHolders.clear()
            // At most four cards are shown; with ten posts loaded only the first four appear.
            for (i in 0 until results.size.coerceAtMost(4)) {
                // A card that fails to build is logged and skipped, and the rest are still added.
                try {
                    container.addView(createArticleCard(results[i], container))
                } catch (e: Exception) {
                    AnalyticsLogger.logThrowable(e)
                }
            }
        }
    }

    private fun loadArticles() {
        val store = api.posts
        val cachedQuery = store.query
        // With a loaded query the cards are built at once; keys whose post can't be found are
        // dropped.
        if (cachedQuery.isLoaded) {
            val results = arrayListOf<Post>()
            for (key in cachedQuery.keys) {
                cachedQuery.getPost(key)?.let {
                    results.add(it)
                }
            }
            showArticles(results.toTypedArray())
            return
        }

        // Otherwise a list of 10 is requested unless a load is already running; posts that arrive
        // later as a PostList event go through showArticles.
        if (!store.loader.isLoading) {
            store.loader.loadList(10)
        }
    }

    private fun loadAd() {
        if (adLoaded) return

        // A remote config switch can turn the horoscope ad off entirely.
        if (!RemoteConfig.getBoolean(RemoteConfig.RemoteKey.AD_HOROSCOPE_ENABLE)) return

        getPageView()?.let { rootView ->
            val context = rootView.context ?: ZodiacApp.instance.applicationContext

            // If no slot exists or it hasn't loaded yet, the method returns with adLoaded still
            // false, so onResume or an AdEvent can retry.
            val slot = AdUnits.mainSlot.getAd(context) as NativeAdSlot?
            if (slot == null || !slot.isLoaded) return

            adLoaded = true

            val layout = rootView.findViewById<View>(R.id.period_fragment_ad_holder)
            layout.visibility = View.VISIBLE
            val container = rootView.findViewById<ViewGroup>(R.id.period_fragment_ad_container)
            container.removeAllViews()

            val adView = SponsoredAdCard(context)
            // The slot draws its ad into a fresh SponsoredAdCard inside the emptied container.
            slot.showIn(container, adView)
        }
    }

    override val period: HoroscopePeriod get() {
        return horoscopeType
    }

    override fun getPageView(): View? {
        return root
    }

    override fun renderHoroscope(horoscope: Horoscope) {
        getPageView()?.let { rootView ->
            val dailyRatingLabel = rootView.findViewById<TextView>(R.id.daily_rating_label)
            dailyRatingLabel.text = getString(R.string.label_horoscope_today_ratings)

            // Each Aspect maps to a view id and drawable by its lower-case name; bar height is 12
            // dp per rating point, so a rating of 3 gives 36 dp with the half drawable, and 5
            // gives 60 dp with the full one.
            for (aspect in Aspect.values()) {
                val context = context ?: ZodiacApp.instance.applicationContext

                val rating = HoroscopeRepository.getRating(horoscope, aspect, horoscopeType)
                val name = aspect.name.lowercase(Locale.ROOT)
                val view = rootView.findViewById<View>(AppHelper.getResourceId("daily_rating_$name", "id"))
                AppHelper.setSize(view, height = AppHelper.dpToPx(12F * rating))
                view.background = ContextCompat.getDrawable(context,
                    AppHelper.getResourceId("bg_rating_${name}_${if (rating == 5) "full" else "half"}", "drawable"))
            }

            val luckyNumber1View = rootView.findViewById<TextView>(R.id.today_lucky_number_1)
            val luckyNumber2View = rootView.findViewById<TextView>(R.id.today_lucky_number_2)
            // Fallback values used when the feed has no lucky numbers or they are malformed.
            val luckyNumberStrings = listOf("40", "4")

            try {
                // The comma-separated value must split into exactly two parts; "7,21" shows 7 and
                // 21, while "7" fails the check and falls back. Spaces around the parts are kept.
                val luckyNumbers = (horoscope.today?.lucky_numbers?.split(','))
                    ?: luckyNumberStrings
                check(luckyNumbers.size == 2) { "invalid lucky numbers" }
                luckyNumber1View.setText(luckyNumbers[0])
                luckyNumber2View.setText(luckyNumbers[1])
            } catch (e: Exception) {
                AnalyticsLogger.logThrowable(e)
                luckyNumber1View.setText(luckyNumberStrings[0])
                luckyNumber2View.setText(luckyNumberStrings[1])
            }

            val colorIndicator = rootView.findViewById<View>(R.id.today_lucky_color_icon)
            val colorNameView = rootView.findViewById<TextView>(R.id.today_lucky_color_name)
            // The background is reset to bg_lucky_number before being cast to GradientDrawable, so
            // setColor acts on that drawable.
            colorIndicator.setBackgroundResource(R.drawable.bg_lucky_number)
            try {
                // A missing code means white; a code Color.parseColor can't read throws, and the
                // catch shows white as well.
                val colorCode = horoscope.today?.lucky_color_code ?: "#FFFFFF"
                val luckyColor = Color.parseColor(colorCode)
                ((colorIndicator.background) as GradientDrawable).setColor(luckyColor)
                colorNameView.text = horoscope.today?.lucky_color_name ?: getString(R.string.color_white)
            } catch (e: Exception) {
                AnalyticsLogger.logThrowable(e)
                val defaultColor = ContextCompat.getColor(ZodiacApp.instance.applicationContext, R.color.white)
                ((colorIndicator.background) as GradientDrawable).setColor(defaultColor)
                colorNameView.text = getString(R.string.color_white)
            }

            // Each match is capitalized when present; otherwise a fixed sign name is shown.
            val bestMatchesLoveText = horoscope.today?.match_love?.let {
                AppHelper.capitalize(it)
            } ?: "Gemini"
            rootView.findViewById<TextView>(R.id.best_matches_love_text).text = bestMatchesLoveText
            val bestMatchesCareerText = horoscope.today?.match_career?.let {
                AppHelper.capitalize(it)
            } ?: "Taurus"
            rootView.findViewById<TextView>(R.id.best_matches_career_text).text = bestMatchesCareerText
            val bestMatchesFriendTex = horoscope.today?.match_friendship?.let {
                AppHelper.capitalize(it)
            } ?: "Virgo"
            rootView.findViewById<TextView>(R.id.best_matches_friendship_text).text = bestMatchesFriendTex

            setTextById(R.id.horoscope_general, horoscope.today?.general)

            try {
                val dateView = rootView.findViewById<TextView>(R.id.period_fragment_date)
                // If today is null the !! throws, the catch logs it and the date text is left as
                // it was; the pattern gives the short month, day and weekday in the device locale.
                dateView.text = SimpleDateFormat("MMM.dd, EEEE", Locale.getDefault()).format(horoscope.today!!.date)
            } catch (e: Exception) {
                AnalyticsLogger.logThrowable(e)
            }

            val copyright = horoscope.today?.copyright ?: getString(R.string.horoscope_data_source)
            rootView.findViewById<TextView>(R.id.period_fragment_copyright).text = getString(R.string.copyright_from, copyright)

            // Articles are requested only after a horoscope has been drawn.
            loadArticles()
            EventBus.getDefault().post(HoroscopeShownEvent())

            val surveyCardView = rootView.findViewById<View>(R.id.today_fragment_survey_card)
            // While a survey is pending the card shows one of two banners chosen by the feature
            // gate; a tap logs which variant was used and posts SurveyBannerClickEvent.
            if (SurveyPopup.instance.isSurveyPending) {
                showView(surveyCardView)
                rootView.findViewById<ImageView>(R.id.today_fragment_survey_image).setImageResource(
                    if (FeatureGate.instance.isEnabled) R.drawable.pic_survey_10607_small_banner_a
                                else R.drawable.pic_survey_10607_small_banner_b
                )
                surveyCardView.setOnClickListener {
                    AnalyticsLogger.logEventMap("sys_test", mapOf("survey2" to ("click_banner_" + if (FeatureGate.instance.isEnabled) "choose" else "webform")))
                    EventBus.getDefault().post(SurveyBannerClickEvent())
                }
            } else {
                hideView(surveyCardView)
            }
        }
    }


    /**
     * Posts delivered by the list load go through the same one-time guard as cached ones.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PostList) {
        showArticles(event.posts)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PositionMarker) {
        getPageView()?.let { rootView ->
            val layout = rootView.findViewById<View>(R.id.period_fragment_articles_layout)
            hideView(layout)
        }
    }

    /**
     * KeyEntry and KeyHolder both refresh the like state of the matching card; keys with no shown
     * card are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: KeyEntry) {
        articleHolders[event.key]?.setLike(event.key)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: KeyHolder) {
        articleHolders[event.key]?.setLike(event.key)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: TextTarget) {
        // Refreshes the comment state of the card for that key, if it is shown.
        articleHolders[event.target]?.setComment(event.target)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AdEvent) {
        // Any ad event retries loadAd, which places the ad once the slot is ready.
        loadAd()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ModuleRefreshEvent) {
        // Starts preloading the module images with empty callbacks, so the result is not used
        // here.
        refresher.preloadAll({}, {}, {})
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AdHideEvent) {
        getPageView()?.let { rootView ->
            val layout = rootView.findViewById<View>(R.id.period_fragment_ad_holder)
            hideView(layout)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ScrollToBottomEvent) {
        // Scrolls the content to its end; does nothing while there is no view or the scroll view
        // is absent.
        if (root != null) {
            val scroll = root!!.findViewById<ScrollView>(R.id.period_fragment_content_layout)
            if (scroll != null) {
                scroll.fullScroll(View.FOCUS_DOWN)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: SurveyConstants) {
        // The survey is marked completed even when there is no view; the card is hidden only if it
        // exists.
        SurveyPopup.instance.markCompleted()
        if (root != null) {
            val surveyCard = root!!.findViewById<View>(R.id.today_fragment_survey_card)
            surveyCard?.let { hideView(it) }
        }
    }

}

/*
 * Runs the app's main screen: a five-tab bottom navigation bar drives a pager that cannot be
 * swiped, and each tab maps to one fragment. Launch intents and new intents marked as push or link
 * entries set currentTab and can open a detail screen. The starting tab is applied when navigation
 * and pager are built, so both intent handlers must run before those setup calls. The @Subscribe
 * handlers, delivered on the main thread, update tab badges, start background loading once the API
 * reports success, and open the font-size sheet, whose views are looked up through a per-id cache.
 */
package com.mivelor.zodiac.view.activity

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.facebook.AccessToken

import ads.core.AdManager
import app.config.ViewIds
import app.config.toLowerRoot
import app.ad.audience.NativeAdManager
import app.billing.BillingHelper
import app.billing.SubscriptionManager
import app.event.ActionHolder
import app.event.CountValue
import app.event.FeedbackClearedEvent
import app.event.FeedbackHolder
import app.event.IndexValue
import app.event.MessageHolder
import app.event.MessageReadEvent
import app.event.MessagesClearedEvent
import app.event.OffsetValue
import app.event.PageDetail
import app.event.PageNumberValue
import app.event.PageSelection
import app.event.PeriodHolder
import app.event.PersonalBadgeShown
import app.event.HoroscopeShownEvent
import app.event.PositionValue
import app.event.StatusHolder
import app.event.SurveyBannerClickEvent
import app.model.TextSize
import app.notify.TopicSubscriber
import app.prefs.UserPrefs
import app.ui.activity.FinishOnBackActivity
import survey.popup.SurveyPopup
import app.typography.FontManager
import app.profile.ReferrerLoader
import app.profile.UserProfile
import app.analytics.AnalyticsLogger
import app.analytics.AnimatorQueue
import app.analytics.ApiClient
import app.analytics.AppHelper
import app.analytics.FeatureGate
import app.analytics.FeatureNotice
import app.analytics.LikeMigrator

import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.view.activity.article.ArticleActivity
import com.mivelor.zodiac.view.activity.article.GalleryActivity
import com.mivelor.zodiac.view.activity.message.MessageListActivity
import com.mivelor.zodiac.view.activity.poll.PollActivity
import com.mivelor.zodiac.view.activity.survey.s10607.ChoiceViewActivity
import com.mivelor.zodiac.view.activity.survey.s10607.WebFormActivity
import com.mivelor.zodiac.view.custom.NoSwipePager
import com.mivelor.zodiac.view.fragment.ArticleFragment
import com.mivelor.zodiac.view.fragment.HoroscopeFragment
import com.mivelor.zodiac.view.fragment.PersonalFragment
import com.mivelor.zodiac.view.fragment.PollFragment
import com.mivelor.zodiac.view.fragment.TrendFragment
import com.mivelor.zodiac.view.fragment.base.BaseFragment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.Locale

import kotlin.math.max

/**
 * The back button goes through onBackPressed, which finishes only on a second press that comes
 * within 3000 ms of the first.
 */
class MainActivity : FinishOnBackActivity() {
    
    /**
     * Assigned in setupNavigation during onCreate; any handler that touches it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var navigation : AHBottomNavigation
    /**
     * Assigned in setupPager; it holds the fragments in the same order as tabs.
     */
    private lateinit var adapter : TabPagerAdapter
    
    /**
     * Wall-clock millis of the last back press that showed the exit toast. Starting at 0 means the
     * first press always shows the toast, because the elapsed time is far above 3000.
     */
    private var lastBackPressTime = 0L
    
    /**
     * Message count for the personal tab badge. It is only consulted when feedbackBadgeCount is
     * not positive.
     */
    private var messageBadgeCount = 0
    /**
     * Feedback count that takes precedence over messageBadgeCount when positive.
     */
    private var feedbackBadgeCount = 0
    
    /**
     * The order of tabs is the single index mapping shared by the navigation items, the pager
     * pages and every tabs.indexOf call.
     */
    enum class MainTab {
        HOROSCOPE, ARTICLE, POLL, TREND, PERSONAL
    }
    
    /**
     * Must stay in the same order as the addItem calls in setupNavigation and the addFragment
     * calls in setupPager, or taps, badges and pages fall out of step.
     */
    private val tabs = listOf(MainTab.HOROSCOPE, MainTab.ARTICLE, MainTab.POLL, MainTab.TREND, MainTab.PERSONAL)
    
    /**
     * Within this class only the intent handlers assign it. setupNavigation and setupPager read it
     * for the first page, and the Article, Poll and Trend badge handlers read it to skip badging
     * the tab it names.
     */
    var currentTab: MainTab = MainTab.HOROSCOPE
    
    /**
     * Snapshot of the stored size; hideFontSettings copies the stored value back into it after the
     * sheet closes.
     */
    private var fontSize = UserPrefs.getFontSize()

    override fun finishActivity() {
        finish()
    }

    /**
     * Hands out pre-built fragments by position. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only
     * the fragment on screen reaches the resumed state.
     */
    @SuppressLint("WrongConstant")
    inner class TabPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val fragments : MutableList<BaseFragment> = mutableListOf()

        override fun getCount(): Int = fragments.size

        /**
         * Indexes the list directly, so a position at or past the number of added fragments throws
         * IndexOutOfBoundsException.
         */
        override fun getItem(position: Int): BaseFragment = fragments[position]

        /**
         * Each call appends, so call order fixes the page index of the fragment.
         */
        fun addFragment(fragment: BaseFragment) {
            fragments.add(fragment)
        }
    }
    
    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Must come before any findViewCached call, because the cache stores whatever findViewById
        // returns from this layout.
        setContentView(R.layout.activity_main)
        
        // Handle the launch intent here; new intents go through onNewIntent below.
        handlePushIntent(intent)
        // Only one of the two handlers can act on a given intent, because each returns unless
        // enter_from matches its own value. Both run before setupNavigation and setupPager, which
        // read currentTab.
        handleLinkIntent(intent)
        
        // Sets main_body's top margin to statusBarHeight, then assigns the params back so the
        // layout is redone.
        val params = (findViewCached(ViewIds.main_body).layoutParams as RelativeLayout.LayoutParams)
        params.setMargins(0, statusBarHeight, 0, 0)
        findViewCached(ViewIds.main_body).layoutParams = params
        
        // Set background-picture
        val width = screenWidth
        // The height follows the width with integer division. For example, a width of 1080 gives
        // 1080 * 31 / 27 = 1240, and any remainder is dropped.
        AppHelper.setSize(findViewCached(ViewIds.main_bg) as ImageView, width, width * 31 / 27)
        
        setupNavigation()

        setupPager()

        BillingHelper.startSubscription(this)
        
        // The isStarted guard means a recreated activity skips the init, clear and reload whenever
        // the manager reports it has already started.
        val adManager = AdManager.getInstance()
        if (!adManager.isStarted()) {
            val hasPaidApp = AppHelper.isPaymentSupported()
            adManager.initialize(this, hasPaidApp)
            adManager.clearAll()
            adManager.loadAll(activityContext)
        }

        LikeMigrator.instance.checkMigration()
    }
    
    /**
     * SUCC starts the background loaders; this runs alongside the api.ready check in onPostCreate.
     * CLIENT_TOO_OLD shows the dialog after a 1000 ms delay. Every other status is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun onEventMainThread(evt: StatusHolder) {
        when (evt.status) {
            ApiClient.ResultStatus.SUCC -> {
                startBackgroundTasks()
            }
            ApiClient.ResultStatus.CLIENT_TOO_OLD -> {
                AppHelper.runDelayed(1000) {
                    AppHelper.showTooOldDialog(this)
                }
            }
            else -> {
            }
        }
    }
    
    /**
     * Reruns both handlers for an intent delivered to the existing instance. They can update
     * currentTab and start a detail screen.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handlePushIntent(intent)
        handleLinkIntent(intent)
    }
    
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        
        // Start background tasks if App is ready
        if (api.ready) {
            // Nothing here stops this from also running through the StatusHolder SUCC handler.
            startBackgroundTasks()
        }

        // Facebook profile & avatar
        try {
            // Any exception from the refresh, fetch or avatar download is logged and swallowed, so
            // the avatar upload, referrer request and ad cleanup below still run.
            if (UserProfile.isFacebookLoggedIn()) {
                AccessToken.refreshCurrentAccessTokenAsync()
                UserProfile.fetchFacebookProfile(AccessToken.getCurrentAccessToken())
                UserProfile.downloadFacebookAvatar()
            }
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }

        UserProfile.uploadPendingCustomAvatar()
        
        // Request referrer
        ReferrerLoader().requestReferrer()

        // Runs on every onPostCreate.
        NativeAdManager.getInstance().destroy()
    }
    
    /**
     * Acts only when enter_from equals PUSH, ignoring case. The returns inside the inline let
     * lambdas leave the whole function. A missing enter_from or jump_to leaves currentTab as it
     * was.
     */
    private fun handlePushIntent(intent: Intent?) {
        intent?.getStringExtra("enter_from")?.uppercase(Locale.ROOT)?.let {
            if (it != "PUSH") return
            
            intent.getStringExtra("jump_to")?.uppercase(Locale.ROOT)?.let { jumpTo ->
                try {
                    // jump_to is uppercased first, so "post" maps to POST. An unknown value throws
                    // IllegalArgumentException, which the catch below turns into a silent return.
                    val topicType = TopicSubscriber.TopicType.valueOf(jumpTo)
                    // Used as a value with no else branch, so the when must name every TopicType
                    // constant. A new constant will not compile until it gets a branch here.
                    currentTab = when (topicType) {
                        TopicSubscriber.TopicType.HOROSCOPE -> {
                            AnalyticsLogger.logEventMap("cta_push", mapOf("enter" to "horoscope"))
                            // When jump_target is present, its uppercased form is both stored as
                            // ZodiacApp.channel and posted as a PeriodHolder. When it is absent,
                            // both are left alone.
                            intent.getStringExtra("jump_target")?.let {
                                ZodiacApp.channel = it.uppercase(Locale.ROOT)
                                EventBus.getDefault().post(PeriodHolder(it.uppercase(Locale.ROOT)))
                            }
                            MainTab.HOROSCOPE
                        }
                        TopicSubscriber.TopicType.POST -> {
                            val bundle = Bundle()
                            val postKey = intent.getStringExtra("jump_target")
                            // The gallery_mode extra defaults to false, so a push without it opens
                            // ArticleActivity. post_key is passed on even when it is null.
                            val galleryMode = intent.getBooleanExtra("gallery_mode", false)
                            bundle.putString("enter_from", "PUSH")
                            bundle.putString("post_key", postKey)
                            if (galleryMode) {
                                startActivityWithParams(GalleryActivity::class.java, bundle)
                            } else {
                                startActivityWithParams(ArticleActivity::class.java, bundle)
                            }
                            MainTab.ARTICLE
                        }
                        TopicSubscriber.TopicType.POLL -> {
                            val bundle = Bundle()
                            val pollKey = intent.getStringExtra("jump_target")
                            bundle.putString("enter_from", "PUSH")
                            bundle.putString("poll_key", pollKey)
                            startActivityWithParams(PollActivity::class.java, bundle)
                            // Opens the poll screen but leaves the horoscope tab underneath.
                            MainTab.HOROSCOPE
                        }
                        // The four comment and photo types differ only in the enter value they
                        // log. Each opens MessageListActivity through the throttled starter.
                        TopicSubscriber.TopicType.COMMENT_REPLY -> {
                            AnalyticsLogger.logEventMap("cta_push", mapOf("enter" to "comment_reply"))
                            startActivityThrottled(MessageListActivity::class.java)
                            MainTab.HOROSCOPE
                        }
                        TopicSubscriber.TopicType.COMMENT_LIKE -> {
                            AnalyticsLogger.logEventMap("cta_push", mapOf("enter" to "comment_like"))
                            startActivityThrottled(MessageListActivity::class.java)
                            MainTab.HOROSCOPE
                        }
                        TopicSubscriber.TopicType.PHOTO_COMMENT -> {
                            AnalyticsLogger.logEventMap("cta_push", mapOf("enter" to "photo_comment"))
                            startActivityThrottled(MessageListActivity::class.java)
                            MainTab.HOROSCOPE
                        }
                        TopicSubscriber.TopicType.PHOTO_LIKE -> {
                            AnalyticsLogger.logEventMap("cta_push", mapOf("enter" to "photo_like"))
                            startActivityThrottled(MessageListActivity::class.java)
                            MainTab.HOROSCOPE
                        }
                        TopicSubscriber.TopicType.FEEDBACK -> {
                            AnalyticsLogger.logEventMap("cta_push", mapOf("enter" to "feedback"))
                            startActivityThrottled(FeedbackActivity::class.java)
                            MainTab.HOROSCOPE
                        }
                    }
                } catch (e : Exception) {
                    // currentTab is assigned only after the when returns. An exception inside a
                    // branch therefore leaves the tab unchanged, even though the analytics or
                    // activity start before it may already have happened.
                    return
                }
            }
        }
    }
    
    /**
     * Link entry: opens the linked content and sets [currentTab] so that
     * [setupNavigation] selects the matching bottom-nav tab.
     * Silently ignores anything it can't parse.
     */
    private fun handleLinkIntent(intent: Intent?) {
        // Unlike the push path, nothing is logged, POST always opens ArticleActivity whatever
        // gallery_mode says, and the message and feedback types fall to else without opening
        // anything.
        intent?.getStringExtra("enter_from")?.uppercase(Locale.ROOT)?.let {
            if (it != "LINK") return
            
            intent.getStringExtra("jump_to")?.uppercase(Locale.ROOT)?.let { jumpTo ->
                try {
                    val topicType = TopicSubscriber.TopicType.valueOf(jumpTo)
                    // The else branch is needed here because only three TopicType constants are
                    // handled.
                    currentTab = when (topicType) {
                        TopicSubscriber.TopicType.HOROSCOPE -> {
                            intent.getStringExtra("jump_target")?.let {
                                ZodiacApp.channel = it.uppercase(Locale.ROOT)
                                EventBus.getDefault().post(PeriodHolder(it.uppercase(Locale.ROOT)))
                            }
                            MainTab.HOROSCOPE
                        }
                        TopicSubscriber.TopicType.POST -> {
                            val bundle = Bundle()
                            val postKey = intent.getStringExtra("jump_target")
                            bundle.putString("enter_from", "LINK")
                            bundle.putString("post_key", postKey)
                            startActivityWithParams(ArticleActivity::class.java, bundle)
                            MainTab.ARTICLE
                        }
                        TopicSubscriber.TopicType.POLL -> {
                            val bundle = Bundle()
                            val pollKey = intent.getStringExtra("jump_target")
                            bundle.putString("enter_from", "LINK")
                            bundle.putString("poll_key", pollKey)
                            startActivityWithParams(PollActivity::class.java, bundle)
                            MainTab.HOROSCOPE
                        }
                        else -> MainTab.HOROSCOPE
                    }
                } catch (e : Exception) {
                    return
                }
            }
        }
    }
    
    /**
     * Asks the posts loader for 10 items and starts the polls, trends, messages and feedback
     * updaters. The messages and feedback updaters also refresh right away instead of waiting for
     * their first cycle.
     */
    private fun startBackgroundTasks() {
        api.posts.loader.loadList(10)

        api.polls.updater.start()

        api.trends.updater.start()

        api.messages.updater.start()
        api.messages.updater.refresh()

        api.feedback.updater.start()
        api.feedback.updater.refresh()

        SubscriptionManager.instance.refreshSubscriptions()

        AppHelper.checkForAppUpdate()

        TopicSubscriber.fetchToken()
        
        // The statistics upload waits for a delay drawn from AppHelper.randomBetween(5000, 15000),
        // in ms.
        AppHelper.runDelayed(AppHelper.randomBetween(5000, 15000).toLong()) {
            api.profileUploader.uploadStatistics()
        }
    }
    
    private fun setTabBadge(show : Boolean, tab : MainTab) {
        // A single-space text shows the badge without a count, and an empty string removes it. The
        // index comes from tabs, so it matches the addItem order.
        navigation.setNotification(if (show) " " else "", tabs.indexOf(tab))
    }
    
    /**
     * Items are added in the same order as tabs. The initial selection uses currentTab, which the
     * intent handlers may already have changed.
     */
    private fun setupNavigation() {
        navigation = findViewById(R.id.navigation)
        navigation.addItem(AHBottomNavigationItem(R.string.label_navigation_horoscope, R.drawable.ic_nav_horoscope, R.color.nav_enable_color))
        navigation.addItem(AHBottomNavigationItem(R.string.label_navigation_article, R.drawable.ic_nav_article, R.color.nav_enable_color))
        navigation.addItem(AHBottomNavigationItem(R.string.label_navigation_poll, R.drawable.ic_nav_poll, R.color.nav_enable_color))
        navigation.addItem(AHBottomNavigationItem(R.string.label_navigation_trend, R.drawable.ic_nav_feature, R.color.nav_enable_color))
        navigation.addItem(AHBottomNavigationItem(R.string.label_navigation_personal, R.drawable.ic_nav_personal, R.color.nav_enable_color))
        
        navigation.defaultBackgroundColor = getColor(R.color.white)
        navigation.isBehaviorTranslationEnabled = false
        navigation.accentColor = getColor(R.color.nav_enable_color)
        navigation.inactiveColor = getColor(R.color.nav_disable_color)
        navigation.isForceTint = true
        navigation.isTranslucentNavigationEnabled = true
        navigation.titleState = AHBottomNavigation.TitleState.ALWAYS_SHOW
        navigation.isColored = false
        navigation.setTitleTypeface(FontManager.getTypeface(FontManager.FontStyle.MEDIUM))
        
        // Both notification margin values are 10 times densityUnit.
        val padding = densityUnit * 10
        navigation.setNotificationMarginLeft(padding, padding)
        
        // Setting currentItem here only sets the starting selection; the pager gets its own
        // starting index in setupPager.
        navigation.currentItem = tabs.indexOf(currentTab)
        
        navigation.setOnTabSelectedListener(object : AHBottomNavigation.OnTabSelectedListener {
            override fun onTabSelected(position: Int, wasSelected: Boolean): Boolean {
                // Any tap clears that tab's badge, whether or not the tab was already selected.
                navigation.setNotification("", position)
                
                // A tap on a new tab moves the pager without animation and logs cta_nav with the
                // lowercased tab name, for example "trend". A tap on the selected tab instead
                // posts PageSelection for that tab.
                if (!wasSelected) {
                    (findViewCached(ViewIds.main_pager) as NoSwipePager).setCurrentItem(position, false)
                    
                    try {
                        AnalyticsLogger.logEventMap("cta_nav", mapOf("page" to tabs[position].name.toLowerRoot()))
                    } catch (e : Exception) {
                        AnalyticsLogger.logThrowable(e)
                    }
                } else {
                    try {
                        EventBus.getDefault().post(PageSelection(tabs[position]))
                    } catch (e : Exception) {
                        AnalyticsLogger.logThrowable(e)
                    }
                }
                
                // Returning true accepts the selection, so the bar shows the tapped tab as
                // selected.
                return true
            }
        })
    }
    
    /**
     * With swiping disabled, the bottom bar is the only way to change pages. offscreenPageLimit of
     * tabs.size - 1, here 4, keeps all five fragments alive.
     */
    private fun setupPager() {
        val fm = supportFragmentManager
        adapter = TabPagerAdapter(fm)
        
        adapter.addFragment(HoroscopeFragment())
        adapter.addFragment(ArticleFragment())
        adapter.addFragment(PollFragment())
        adapter.addFragment(TrendFragment())
        adapter.addFragment(PersonalFragment())
        
        val pager = findViewCached(ViewIds.main_pager) as NoSwipePager
        pager.setAdapter(adapter)
        
        (findViewCached(ViewIds.main_pager) as NoSwipePager).setSwipable(false)
        (findViewCached(ViewIds.main_pager) as NoSwipePager).offscreenPageLimit = tabs.size - 1
        
        (findViewCached(ViewIds.main_pager) as NoSwipePager).setCurrentItem(tabs.indexOf(currentTab), false)
    }
    
    private fun updatePersonalBadge() {
        // Equivalent to feedbackBadgeCount > 0 || messageBadgeCount > 0. For example, feedback 0
        // and messages 2 shows the badge, while feedback 0 and messages 0 clears it. A negative
        // feedback count falls back to the message count.
        setTabBadge(if (feedbackBadgeCount > 0) feedbackBadgeCount > 0 else messageBadgeCount > 0, MainTab.PERSONAL)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun onEventMainThread(evt: CountValue) {
        // Events are dropped while currentTab is ARTICLE. Otherwise any count above 0 shows the
        // dot, and 0 or less clears it.
        if (currentTab == MainTab.ARTICLE) return
        setTabBadge(evt.count > 0, MainTab.ARTICLE)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun onEventMainThread(evt: IndexValue) {
        // Same rule for the poll tab, using evt.index: above 0 shows the dot, and 0 or less clears
        // it.
        if (currentTab == MainTab.POLL) return
        setTabBadge(evt.index > 0, MainTab.POLL)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun onEventMainThread(evt: OffsetValue) {
        // Same rule for the trend tab, using evt.offset.
        if (currentTab == MainTab.TREND) return
        setTabBadge(evt.offset > 0, MainTab.TREND)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun onEventMainThread(evt: PageNumberValue) {
        // Replaces the count outright. MessageHolder and MessageReadEvent then adjust it by one.
        messageBadgeCount = evt.pageNumber
        updatePersonalBadge()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun onEventMainThread(evt: MessageHolder) {
        // Each MessageHolder adds one with no upper bound. For example, 2 becomes 3.
        messageBadgeCount += 1
        updatePersonalBadge()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun onEventMainThread(evt: MessageReadEvent) {
        // Clamped at zero, so a read event at 0 leaves the count at 0.
        messageBadgeCount = max(messageBadgeCount - 1, 0)
        updatePersonalBadge()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun onEventMainThread(evt: MessagesClearedEvent) {
        messageBadgeCount = 0
        updatePersonalBadge()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun onEventMainThread(evt: PersonalBadgeShown) {
        // Forces the dot on whatever the counts are. The next count event recomputes it through
        // updatePersonalBadge and may clear it.
        setTabBadge(true, MainTab.PERSONAL)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun onEventMainThread(evt: PositionValue) {
        // Replaces the feedback count outright; FeedbackHolder and FeedbackClearedEvent then
        // change it.
        feedbackBadgeCount = evt.position
        updatePersonalBadge()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun onEventMainThread(evt: FeedbackHolder) {
        feedbackBadgeCount += 1
        updatePersonalBadge()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun onEventMainThread(evt: FeedbackClearedEvent) {
        feedbackBadgeCount = 0
        updatePersonalBadge()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun onEventMainThread(evt: PageDetail) {
        try {
            // A page missing from tabs gives index -1. Any exception from the bar is logged
            // instead of being thrown.
            navigation.currentItem = tabs.indexOf(evt.page)
        } catch (e : Exception) {
            AnalyticsLogger.logThrowable(e)
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun onEventMainThread(evt: ActionHolder) {
        // Only SHOW_MENU is handled, so the CHANGE_SIZE events posted by applyFontSize are ignored
        // here.
        if (evt.action == ActionHolder.ActionKind.SHOW_MENU) {
            showFontSettings()
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun onEventMainThread(evt : HoroscopeShownEvent) {
        // Feature notification
        FeatureNotice.instance.scheduleNotice(this)
        
        // Survey popup
        if (SurveyPopup.instance.shouldShowPopup()) {
            // FeatureNotice scheduling happens on every HoroscopeShownEvent. The popup appears
            // only when shouldShowPopup returns true.
            SurveyPopup.instance.showPopup(this)
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun onEventMainThread(evt: SurveyBannerClickEvent) {
        // FeatureGate decides which survey screen the banner opens.
        if (FeatureGate.instance.isEnabled) {
            startActivityThrottled(ChoiceViewActivity::class.java)
        } else {
            startActivityThrottled(WebFormActivity::class.java)
        }
    }
    
    /**
     * Stores the size first, then moves the highlight: NORMAL to the start, LARGE to the center,
     * XLARGE to the end. Each branch removes the other two rules, so only one positioning rule
     * stays on the highlight. notify=false is used only to sync the highlight when the sheet
     * opens.
     */
    private fun applyFontSize(f : TextSize, notify : Boolean) {
        UserPrefs.setFontSize(f)
        when (f) {
            TextSize.NORMAL -> {
                val params = (findViewCached(ViewIds.font_setting_highlight).layoutParams as RelativeLayout.LayoutParams)
                params.removeRule(RelativeLayout.ALIGN_PARENT_END)
                params.removeRule(RelativeLayout.CENTER_IN_PARENT)
                params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)
                
                findViewCached(ViewIds.font_setting_highlight).layoutParams = params
            }
            TextSize.LARGE -> {
                val params = ((findViewCached(ViewIds.font_setting_highlight).layoutParams) as RelativeLayout.LayoutParams)
                params.removeRule(RelativeLayout.ALIGN_PARENT_END)
                params.removeRule(RelativeLayout.ALIGN_PARENT_START)
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                
                findViewCached(ViewIds.font_setting_highlight).layoutParams = params
            }
            TextSize.XLARGE -> {
                val params = ((findViewCached(ViewIds.font_setting_highlight).layoutParams) as RelativeLayout.LayoutParams)
                params.removeRule(RelativeLayout.ALIGN_PARENT_START)
                params.removeRule(RelativeLayout.CENTER_IN_PARENT)
                params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE)
                
                findViewCached(ViewIds.font_setting_highlight).layoutParams = params
            }
        }
        if (notify) {
            // Posted only for a user choice, so other subscribers react to real changes and not to
            // the initial sync.
            EventBus.getDefault().post(ActionHolder(ActionHolder.ActionKind.CHANGE_SIZE))
        }
    }
    
    private fun showFontSettings() {
        // The overlay starts fully transparent, then fades to 0.6 alpha over 240 ms while the
        // panel slides up over the same time.
        findViewCached(ViewIds.main_font_setting_dark).alpha = 0f
        (findViewCached(ViewIds.main_font_setting_layout) as RelativeLayout).visibility = View.VISIBLE
        
        val slideUp = AnimationUtils.loadAnimation(this, R.anim.view_slide_in_up)
        slideUp.duration = 240
        (findViewCached(ViewIds.main_font_setting_visible) as LinearLayout).startAnimation(slideUp)
        
        val alphaAnimator = AnimatorQueue()
        alphaAnimator.addAnimator(ObjectAnimator.ofFloat(findViewCached(ViewIds.main_font_setting_dark), "alpha", 0f, 0.6f))
        alphaAnimator.duration = 240
        
        // Every click handler and the highlight sync are set inside the block passed to
        // AnimatorQueue.start, not before the animation starts.
        alphaAnimator.start {
            findViewCached(ViewIds.main_font_setting_dark).setOnClickListener { hideFontSettings() }
            
            (findViewCached(ViewIds.main_font_setting_close) as LinearLayout).setOnClickListener { hideFontSettings() }
            
            applyFontSize(UserPrefs.getFontSize(), false)
            
            (findViewCached(ViewIds.font_setting_normal_dot) as LinearLayout).setOnClickListener { applyFontSize(TextSize.NORMAL, true) }
            (findViewCached(ViewIds.font_setting_normal_text) as LinearLayout).setOnClickListener { applyFontSize(TextSize.NORMAL, true) }
            (findViewCached(ViewIds.font_setting_large_dot) as LinearLayout).setOnClickListener { applyFontSize(TextSize.LARGE, true) }
            (findViewCached(ViewIds.font_setting_large_text) as LinearLayout).setOnClickListener { applyFontSize(TextSize.LARGE, true) }
            (findViewCached(ViewIds.font_setting_xlarge_dot) as LinearLayout).setOnClickListener { applyFontSize(TextSize.XLARGE, true) }
            (findViewCached(ViewIds.font_setting_xlarge_text) as LinearLayout).setOnClickListener { applyFontSize(TextSize.XLARGE, true) }
            
            (findViewCached(ViewIds.font_setting_decrease) as ImageView).setOnClickListener {
                // Steps down one level: XLARGE goes to LARGE and LARGE goes to NORMAL. NORMAL does
                // nothing.
                when (UserPrefs.getFontSize()) {
                    TextSize.LARGE -> applyFontSize(TextSize.NORMAL, true)
                    TextSize.XLARGE -> applyFontSize(TextSize.LARGE, true)
                    else -> {
                    }
                }
            }
            
            (findViewCached(ViewIds.font_setting_increase) as ImageView).setOnClickListener {
                // Steps up one level and stops at XLARGE.
                when (UserPrefs.getFontSize()) {
                    TextSize.NORMAL -> applyFontSize(TextSize.LARGE, true)
                    TextSize.LARGE -> applyFontSize(TextSize.XLARGE, true)
                    else -> {
                    }
                }
            }
        }
    }
    
    private fun hideFontSettings() {
        // Copies the stored size into fontSize whenever the two differ.
        if (fontSize != UserPrefs.getFontSize()) {
            fontSize = UserPrefs.getFontSize()
        }
        
        val slideDown = AnimationUtils.loadAnimation(this, R.anim.view_slide_out_down)
        slideDown.duration = 180
        (findViewCached(ViewIds.main_font_setting_visible) as LinearLayout).startAnimation(slideDown)
        
        val alphaAnimator = AnimatorQueue()
        alphaAnimator.addAnimator(ObjectAnimator.ofFloat(findViewCached(ViewIds.main_font_setting_dark), "alpha", 0.6f, 0f))
        alphaAnimator.duration = 180
        
        // Inside the start block, only the overlay and close listeners are removed before the
        // sheet is set to GONE. The size-option listeners stay attached to the hidden views.
        alphaAnimator.start {
            findViewCached(ViewIds.main_font_setting_dark).setOnClickListener(null)
            
            (findViewCached(ViewIds.main_font_setting_close) as LinearLayout).setOnClickListener(null)
            
            (findViewCached(ViewIds.main_font_setting_layout) as RelativeLayout).visibility = View.GONE
        }
    }
    
    override fun onBackPressed() {
        // Example: a press at t shows the toast. A press at t+2500 finishes the activity, but one
        // at t+3500 shows the toast again and resets the timer.
        if (System.currentTimeMillis() - lastBackPressTime <= 3000) {
            finishActivity()
        } else {
            Toast.makeText(this, getString(R.string.toast_double_press_to_exit), Toast.LENGTH_SHORT).show()
            lastBackPressTime = System.currentTimeMillis()
        }
    }
    
    /**
     * Filled lazily by findViewCached, with one entry per view id.
     */
    private val viewCache = HashMap<Int, View>()
    
    /**
     * The first lookup for an id calls findViewById and stores the result, and later lookups
     * return the stored View. The entries depend on the single setContentView call in onCreate.
     */
    private fun findViewCached(id : Int): View {
        val v = viewCache[id]
        return if (v != null) {
            v
        } else {
            val view = findViewById<View>(id)
            viewCache[id] = view
            view
        }
    }
}

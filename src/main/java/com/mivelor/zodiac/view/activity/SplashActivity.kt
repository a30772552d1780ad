/*
 * Runs the launch screen. It records launch counters, reads whether the app was opened from a push
 * or a deep link, starts preloading splash ads, and plays star and snow animations built from
 * Movement records. When the snow animation queue completes, checkAdAndProceed picks one exit: the
 * Facebook login panel for users without a chosen sign, a managed interstitial, an audience or
 * native ad card, or straight on to the next screen. launchNextScreen forwards push or link
 * targets to MainActivity as extras and sets finishing, after which StatusHolder events stop
 * updating startStatus. The ad flags set by ad callbacks must be in place before the snow
 * animations end, or the plain exit is taken.
 */
package com.mivelor.zodiac.view.activity

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import com.facebook.CallbackManager

import app.config.ViewIds
import app.config.toLowerRoot
import app.event.StatusHolder
import app.prefs.AppPrefs
import app.prefs.RatingPrefs
import app.prefs.UserPrefs
import app.analytics.ApiClient
import app.analytics.ApiClient.ResultStatus
import app.analytics.AppHelper
import app.analytics.AnalyticsLogger
import app.analytics.AnimatorQueue
import app.model.TextSize
import app.model.HoroscopePeriod
import app.notify.RemoteConfig
import app.notify.RemoteConfig.RemoteKey
import app.notify.ConversionTracker
import app.notify.TopicSubscriber.TopicType
import app.profile.UserProfile
import app.feed.PushNotifier
import app.modules.ModuleRegistry
import app.ads.units.AdUnits
import app.ad.audience.NativeAdManager
import app.ads.nativead.InterstitialAdTimer
import app.ads.nativead.NativeAdSlot
import app.ads.nativead2.FullscreenAdCard
import ads.core.AdManager
import ads.core.AdAction
import app.ui.activity.ImmersiveActivity
import app.ui.events.FacebookLoginCallback

import com.facebook.ads.NativeAdLayout
import com.facebook.login.LoginManager
import com.mivelor.zodiac.R
import com.mivelor.zodiac.view.custom.typeface.MediumTextView

import org.greenrobot.eventbus.Subscribe

import org.greenrobot.eventbus.ThreadMode

import java.util.Locale

class SplashActivity : ImmersiveActivity() {

    /**
     * Set when the audience ad has rendered into its container; checkAdAndProceed then only
     * reveals the holder.
     */
    private var splash_ad_shown = false
    /**
     * Set when the audience ad failed and managed ads were loaded instead, so the splash slot is
     * then read as a NativeAdSlot.
     */
    private var audienceAdFailed = false
    /**
     * True once an ad card with a close button is on screen; back then leaves through
     * launchNextScreen.
     */
    private var ad_close_enabled = false

    /**
     * True while the login panel is visible; back then goes to ZodiacActivity.
     */
    private var login_shown = false
    /**
     * Last status from StatusHolder events; it stays SUCC if none arrive, and only CLIENT_TOO_OLD
     * changes what launchNextScreen does.
     */
    private var startStatus = ApiClient.ResultStatus.SUCC

    /**
     * At most one of from_push and from_link ends up true, because parseLinkIntent clears
     * from_link when both are set.
     */
    private var from_push = false
    private var from_link = false

    /**
     * Set by launchNextScreen to freeze startStatus.
     */
    private var finishing = false

    /**
     * Receives the Facebook login results forwarded by onActivityResult.
     */
    private val callbackManager = CallbackManager.Factory.create()
    /**
     * Read fresh on every access. Every size and offset below is a dp value multiplied by it, e.g.
     * 264 dp at 3.0 becomes 792 px.
     */
    private val pxPerDp get() = densityUnit.toFloat()
    private val deviceHeight get() = screenHeight
    /**
     * Filled by setupStarsAndSnow. Both sets must be filled before any animation runs, since empty
     * sets give queues with no animators.
     */
    private val star_movements = mutableSetOf<Movement>()
    private val snow_movements = mutableSetOf<Movement>()

    /**
     * Finishes the splash before starting ZodiacActivity; used by the skip text and by back while
     * the login panel shows.
     */
    private fun goToZodiac() {
        finish()
        startActivityThrottled(ZodiacActivity::class.java)
    }

    /**
     * Stars play a first pass with all four movements, then once more with only the repeatable
     * ones (stars 1 to 3), and nothing follows the second pass. Snow plays at the same time, and
     * only its completion leads to checkAdAndProceed.
     */
    private fun playSplashSequence() {
        runMovements(false) { runMovements(true) }
        playStartAnimations()
    }

    /**
     * Marks a link launch for ACTION_VIEW intents whose path contains /post or /horoscope, e.g.
     * /post/42. It runs after handlePushIntent in onCreate, so from_push is already known here.
     */
    private fun parseLinkIntent() {
        val intent = intent
        if (intent != null && Intent.ACTION_VIEW == intent.action) {
            val data = this.intent.data
            if (data != null) {
                val path = data.path
                if (path != null && (path.contains("/post") || path.contains("/horoscope"))) from_link = true
            }
        }
        // A push launch wins: the link flag is dropped and the conflict is logged.
        if (from_link && from_push) {
            from_link = false
            AnalyticsLogger.logThrowable(java.lang.IllegalStateException("started from both link and push!"))
        }
    }

    /**
     * Treats the launch as a push when the enter_from extra equals PUSH, ignoring case. It then
     * logs the click and bumps the per-topic view counter in UserPrefs.
     */
    private fun handlePushIntent() {
        val intent = intent
        if (intent != null) {
            val enter_from = intent.getStringExtra("enter_from")?.uppercase()
            if (enter_from == "PUSH") {
                AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "push"))
                try {
                    // A missing topic becomes an empty string, which valueOf rejects, so control
                    // jumps to the catch with from_push still false; the cta_click event has
                    // already been logged by then.
                    val topic_str = (intent.getStringExtra("push_topic") ?: "").uppercase()
                    val topic = TopicType.valueOf(topic_str)
                    // Topic values with no branch here reach else: no counter changes, but
                    // from_push is still set.
                    when (topic) {
                        TopicType.HOROSCOPE -> {
                            AnalyticsLogger.logEventMap("cta_push", mapOf("click" to "horoscope"))
                            UserPrefs.pushHoroscopeViewCount = UserPrefs.pushHoroscopeViewCount + 1
                        }
                        TopicType.POST -> {
                            if (UserProfile.usesPostPreview()) {
                                AnalyticsLogger.logEventMap("cta_push", mapOf("click" to "preview"))
                            } else {
                                AnalyticsLogger.logEventMap("cta_push", mapOf("click" to "article"))
                            }
                            UserPrefs.pushArticleViewCount = UserPrefs.pushArticleViewCount + 1
                        }
                        TopicType.POLL -> {
                            AnalyticsLogger.logEventMap("cta_push", mapOf("click" to "poll"))
                            UserPrefs.pushPollViewCount = UserPrefs.pushPollViewCount + 1
                        }
                        TopicType.COMMENT_REPLY -> {
                            AnalyticsLogger.logEventMap("cta_push", mapOf("click" to "comment_reply"))
                            UserPrefs.pushCommentReplyViewCount = UserPrefs.pushCommentReplyViewCount + 1
                        }
                        TopicType.COMMENT_LIKE -> {
                            AnalyticsLogger.logEventMap("cta_push", mapOf("click" to "comment_like"))
                            UserPrefs.pushCommentLikeViewCount = UserPrefs.pushCommentLikeViewCount + 1
                        }
                        TopicType.PHOTO_COMMENT -> {
                            AnalyticsLogger.logEventMap("cta_push", mapOf("click" to "photo_comment"))
                            UserPrefs.pushPhotoCommentViewCount = UserPrefs.pushPhotoCommentViewCount + 1
                        }
                        TopicType.PHOTO_LIKE -> {
                            AnalyticsLogger.logEventMap("cta_push", mapOf("click" to "photo_like"))
                            UserPrefs.pushPhotoLikeViewCount = UserPrefs.pushPhotoLikeViewCount + 1
                        }
                        TopicType.FEEDBACK -> {
                            AnalyticsLogger.logEventMap("cta_push", mapOf("click" to "feedback"))
                            UserPrefs.pushFeedbackViewCount = UserPrefs.pushFeedbackViewCount + 1
                        }
                        else -> {

                        }
                    }
                    from_push = true
                } catch (e: Exception) {
                    // unknown or missing topic: the push is not counted
                }
            }
        }
    }

    /**
     * Updates launch counters in AppPrefs, UserPrefs and RatingPrefs on each splash creation, and
     * on the first launch sends one sys_new_user event.
     */
    private fun recordLaunchStats() {
        // openCount is still 0 only on the first launch, because the increment comes later in this
        // method.
        if (AppPrefs.instance.openCount == 0) {
            AppPrefs.instance.setFirstOpenTime(System.currentTimeMillis())
            UserPrefs.pushHoroscopeViewCount = 0
            UserPrefs.pushArticleViewCount = 0
            ConversionTracker.instance.isConversionUser = true
            var map = mutableListOf<Pair<String, Any>>()
            map.add("manufacturer" to Build.MANUFACTURER.toLowerRoot())
            // Each field keeps its default when the lookup throws: unknown for language, nan for
            // aspect ratio.
            var str = "unknown"
            try { str = Locale.getDefault().language.toLowerRoot() } catch (ignore: Exception) {}
            map.add("language" to str)
            str = "nan"
            // %.1f keeps one decimal, e.g. a ratio of 2.1666 is sent as 2.2.
            try { str = String.format("%.1f", AppHelper.instance.getScreenAspectRatio()).toLowerRoot() } catch (ignore: Exception) {}
            map.add("aspect_ratio" to str)
            map.add("version" to Build.VERSION.SDK_INT)
            map.add("timezone" to AppHelper.instance.getTimeZoneOffsetHours().toString())
            AnalyticsLogger.logEventMap("sys_new_user", map.toMap())
        }
        // 0 means no group yet; once assigned, the number is kept across launches.
        if (UserPrefs.group == 0) {
            UserPrefs.group = AppHelper.instance.randomBetween(1, 1000)
        }
        AppPrefs.instance.openCount = AppPrefs.instance.openCount + 1
        AppPrefs.instance.openCountToday = AppPrefs.instance.openCountToday + 1
        // openDays must not be null here. The stored set is copied, today's date is added and the
        // set is written back, so a second launch on the same day leaves its size unchanged.
        val days = AppPrefs.instance.openDays!!.toMutableSet()
        days.add(AppHelper.instance.formatCurrentDate())
        AppPrefs.instance.openDays = days
        // The first open of a day adds 3 to ratingWill and every tenth open that day adds 4, e.g.
        // opens 1, 10 and 20 give 3, 4 and 4, and the others add nothing.
        if (AppPrefs.instance.openCountToday == 1) {
            RatingPrefs.instance.ratingWill = RatingPrefs.instance.ratingWill + 3
        } else if (AppPrefs.instance.openCountToday % 10 == 0) {
            RatingPrefs.instance.ratingWill = RatingPrefs.instance.ratingWill + 4
        }
        AppPrefs.instance.lastVisibleTime = System.currentTimeMillis()
    }

    /**
     * Builds the snow animators from snow_movements the same way runMovements does for stars, and
     * continues to checkAdAndProceed from the queue's completion callback. For snow 3, translation
     * spans 1000 + 5000 ms, scale 2000 + 3000 ms and alpha 3000 + 3000 ms, so all its tracks reach
     * 6000 ms.
     */
    private fun playStartAnimations() {
        val animatorQueue = AnimatorQueue()
        for (movement in snow_movements) {
            val mView = movement.view()
            // A zero duration skips that property, leaving the view at the start value set in
            // setupStarsAndSnow.
            if (movement.dt > 0) {
                val translateX = ObjectAnimator.ofFloat(mView, View.TRANSLATION_X.name, movement.fx, movement.tx)
                val translateY = ObjectAnimator.ofFloat(mView, View.TRANSLATION_Y.name, movement.fy, movement.ty)
                // Durations and delays are divided by SPEED_FACTOR with Long division; at 1 they
                // are unchanged, and at 2 a 4000 ms move would take 2000 ms.
                translateX.duration = movement.dt / SPEED_FACTOR
                translateX.startDelay = movement.st / SPEED_FACTOR
                translateY.duration = movement.dt / SPEED_FACTOR
                translateY.startDelay = movement.st / SPEED_FACTOR
                animatorQueue.addAnimators(translateX, translateY)
            }
            if (movement.ds > 0) {
                val scaleX = ObjectAnimator.ofFloat(mView, View.SCALE_X.name, movement.fs, movement.ts)
                val scaleY = ObjectAnimator.ofFloat(mView, View.SCALE_Y.name, movement.fs, movement.ts)
                scaleX.duration = movement.ds / SPEED_FACTOR
                scaleX.startDelay = movement.ss / SPEED_FACTOR
                scaleY.duration = movement.ds / SPEED_FACTOR
                scaleY.startDelay = movement.ss / SPEED_FACTOR
                animatorQueue.addAnimators(scaleX, scaleY)
            }
            if (movement.da > 0) {
                val alpha = ObjectAnimator.ofFloat(mView, View.ALPHA.name, movement.fa, movement.ta)
                alpha.duration = movement.da / SPEED_FACTOR
                alpha.startDelay = movement.sa / SPEED_FACTOR
                animatorQueue.addAnimator(alpha)
            }
        }
        animatorQueue.start {
            checkAdAndProceed()
        }
    }

    /**
     * Branches are tested in order. Unless the activity is already going away, an unchosen sign
     * leads to login before any ad check, and a remotely disabled splash ad skips every ad path.
     */
    private fun checkAdAndProceed() {
        if (isFinishing || isDestroyed) {
            // the activity is already going away
        } else if (!AppPrefs.instance.isZodiacChosen) {
            showLoginScreen()
        } else if (!RemoteConfig.getBoolean(RemoteKey.AD_SPLASH_ENABLE)) {
            launchNextScreen()
        } else if (AdUnits.interstitialEnabled) {
            try {
                val ad = AdUnits.splashSlot.getAd(activityContext) as InterstitialAdTimer?
                if (ad != null && ad.isAdLoaded) {
                    // The screen then leaves through onEventMainThread when a CLOSE AdAction for
                    // the splash slot arrives.
                    showFullscreenAd(ad)
                } else {
                    launchNextScreen()
                }
            } catch (e: Exception) {
                AnalyticsLogger.logThrowable(e)
                launchNextScreen()
            }
        } else if (splash_ad_shown) {
            showAdHolder()
        } else if (audienceAdFailed) {
            try {
                val ad = AdUnits.splashSlot.getAd(activityContext) as NativeAdSlot?
                if (ad != null && ad.isLoaded) {
                    showNativeAd(ad)
                } else {
                    launchNextScreen()
                }
            } catch (e: Exception) {
                AnalyticsLogger.logThrowable(e)
                launchNextScreen()
            }
        } else {
            launchNextScreen()
        }
    }

    /**
     * With CLIENT_TOO_OLD only the dialog is shown and the activity is not finished here.
     * Otherwise MainActivity starts with entry extras if a sign is chosen, and the splash finishes
     * in either case.
     */
    private fun launchNextScreen() {
        // From here on, StatusHolder events no longer change startStatus.
        finishing = true
        when (startStatus) {
            ResultStatus.CLIENT_TOO_OLD -> AppHelper.instance.showTooOldDialog(this)
            else -> {
                if (AppPrefs.instance.isZodiacChosen) {
                    val pars = Bundle()
                    // Push extras pass through as they are: push_topic becomes jump_to,
                    // push_target becomes jump_target, and push_gallery defaults to false.
                    if (from_push) {
                        if (this.intent != null) {
                            pars.putString("enter_from", "PUSH")
                            pars.putString("jump_to", this.intent.getStringExtra("push_topic"))
                            pars.putString("jump_target", this.intent.getStringExtra("push_target"))
                            pars.putBoolean("gallery_mode", this.intent.getBooleanExtra("push_gallery", false))
                        }
                    } else if (from_link) {
                        val uri = intent?.data
                        if (uri?.path != null) {
                            val url = uri.path!!
                            // A path with /horoscope opens the weekly horoscope. The /post check
                            // runs afterwards, so a path holding both ends up with the post
                            // target.
                            if (url.contains("/horoscope")) {
                                pars.putString("enter_from", "LINK")
                                pars.putString("jump_to", TopicType.HOROSCOPE.name)
                                pars.putString("jump_target", HoroscopePeriod.WEEK.name)
                            }
                            if (url.contains("/post")) {
                                // The last path segment is the entity id, e.g. /post/42 gives
                                // jump_target POST_ENTITY_42.
                                val entity_id = intent?.data?.lastPathSegment
                                if (entity_id != null) {
                                    pars.putString("enter_from", "LINK")
                                    pars.putString("jump_to", TopicType.POST.name)
                                    pars.putString("jump_target", "POST_ENTITY_${entity_id}")
                                }
                            }
                        }
                    }
                    startActivityWithParams(MainActivity::class.java, pars)
                }
                finish()
            }
        }
    }

    /**
     * super is not called, so back does nothing during the animations. An open ad card takes
     * precedence over the login panel.
     */
    override fun onBackPressed() {
        if (ad_close_enabled) {
            launchNextScreen()
        } else if (login_shown) {
            goToZodiac()
        }
    }

    /**
     * Only a CLOSE action from the splash slot leaves the screen, e.g. after the interstitial from
     * showFullscreenAd is closed. launchNextScreen runs through runDelayed with 1 ms rather than
     * inside this handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AdAction) {
        if (event.holder == AdUnits.splashSlot && event.action == AdAction.ActionType.CLOSE) {
            AppHelper.instance.runDelayed(1L) {
                launchNextScreen()
            }
        }
    }

    private fun showFullscreenAd(ad: InterstitialAdTimer) {
        ad.showAd()
    }

    /**
     * Wires the close button, shows the ad holder and the native container, and lets the slot fill
     * that container with a FullscreenAdCard.
     */
    private fun showNativeAd(ad: NativeAdSlot) {
        ad_close_enabled = true
        findViewById<LinearLayout>(ViewIds.ad_close).setOnClickListener { launchNextScreen() }
        val ad_holder = findViewById<RelativeLayout>(ViewIds.splash_activity_ad_holder)
        ad_holder.visibility = View.VISIBLE
        var ads_container = findViewById<LinearLayout>(ViewIds.splash_admob_ad_container)
        ads_container.visibility = View.VISIBLE
        ads_container = findViewById(ViewIds.splash_admob_ad_container)
        ad.showIn(ads_container, FullscreenAdCard(activityContext))
    }

    /**
     * Reveals the holder that already contains the audience ad rendered in loadAudienceAd, with
     * the same close handling as showNativeAd.
     */
    private fun showAdHolder() {
        ad_close_enabled = true
        findViewById<LinearLayout>(ViewIds.ad_close).setOnClickListener { launchNextScreen() }
        val ads_container = findViewById<RelativeLayout>(ViewIds.splash_activity_ad_holder)
        ads_container.visibility = View.VISIBLE
    }

    /**
     * Sizes the title and snow images and fills both movement sets. It then puts each view at its
     * start state, so nothing jumps when the animators begin.
     */
    private fun setupStarsAndSnow() {
        var app_helper = AppHelper.instance
        val title = findViewById<ImageView>(ViewIds.splash_title)
        app_helper.setSize(title, (264 * pxPerDp).toInt(), (75 * pxPerDp).toInt())
        // The title sits a quarter of the screen height down, less 8 dp; with a 2000 px height at
        // 3.0 px per dp this gives 500 - 24 = 476 px.
        title.translationY = (deviceHeight / 4).toFloat() - pxPerDp * 8
        // Star 1 moves from (-36, -27) dp to (360, 214) dp over 1200 ms, and scales from 0.4 to
        // 1.0 over 800 ms after 400 ms. Alpha keeps its defaults, so no alpha animator is made.
        star_movements.add(Movement({ findViewById<ImageView>(ViewIds.splash_star_1) }, true, -36f * pxPerDp, 360f * pxPerDp, -27f * pxPerDp, 214f * pxPerDp, 1200, 0L, 0.4f, 1.0f, 800, 400))
        star_movements.add(Movement({ findViewById<ImageView>(ViewIds.splash_star_2) }, true, 66f * pxPerDp, 360f * pxPerDp, -32f * pxPerDp, 160f * pxPerDp, 1600, 700L, 0.4f, 0.8f, 700, 1200))
        star_movements.add(Movement({ findViewById<ImageView>(ViewIds.splash_star_3) }, true, 100f * pxPerDp, 360f * pxPerDp, -32f * pxPerDp, 142f * pxPerDp, 1000, 1500L, 0.4f, 0.8f, 500, 1800))
        // Star 4 is not repeatable and has a zero scale duration, so it only translates, and only
        // in the first pass.
        star_movements.add(Movement({ findViewById<ImageView>(ViewIds.splash_star_4) }, false, -40f * pxPerDp, 360f * pxPerDp, 192f * pxPerDp, 394f * pxPerDp, 1300, 2000L, 0.6f, 0.6f, 0L, 0L))

        for (movement in star_movements) {
            val mView = movement.view()
            mView.alpha = movement.fa
            mView.scaleX = movement.fs
            mView.scaleY = movement.fs
            mView.translationX = movement.fx
            mView.translationY = movement.fy
        }
        app_helper = AppHelper.instance
        val snow_1 = findViewById<ImageView>(ViewIds.splash_snow_1)
        app_helper.setSize(snow_1, (360 * pxPerDp).toInt(), (332 * pxPerDp).toInt())
        val snow_2 = findViewById<ImageView>(ViewIds.splash_snow_2)
        app_helper.setSize(snow_2, (360 * pxPerDp).toInt(), (470 * pxPerDp).toInt())
        val snow_3 = findViewById<ImageView>(ViewIds.splash_snow_3)
        app_helper.setSize(snow_3, (360 * pxPerDp).toInt(), (393 * pxPerDp).toInt())

        // Snow items pass the full set of values, so they also fade from 1.0 to 0.0, e.g. snow 1
        // fades over 2000 ms after a 2000 ms delay.
        snow_movements.add(Movement({ findViewById<ImageView>(ViewIds.splash_snow_1) }, true, -73f * pxPerDp, 0f * pxPerDp, -332f * pxPerDp, 643f * pxPerDp, 4000, 0L, 1.0f, 1.0f, 0L, 0L, 1.0f, 0.0f, 2000, 2000L))
        snow_movements.add(Movement({ findViewById<ImageView>(ViewIds.splash_snow_2) }, true, -98f * pxPerDp, -73f * pxPerDp, -471f * pxPerDp, 643f * pxPerDp, 4800, 400L, 1.0f, 1.0f, 0L, 0L, 1.0f, 0.0f, 2000, 2400L))
        snow_movements.add(Movement({ findViewById<ImageView>(ViewIds.splash_snow_3) }, true, 29f * pxPerDp, -210f * pxPerDp, -284f * pxPerDp, 620f * pxPerDp, 5000, 1000L, 0.4f, 0.8f, 3000, 2000L, 1.0f, 0.0f, 3000, 3000L))
        for (movement in snow_movements) {
            val mView = movement.view()
            mView.alpha = movement.fa
            mView.scaleX = movement.fs
            mView.scaleY = movement.fs
            mView.translationX = movement.fx
            mView.translationY = movement.fy
        }
    }

    /**
     * Only called when the splash ad is on and a sign is chosen. The interstitial setting picks
     * managed ads or the audience ad.
     */
    private fun initAds() {
        if (AdUnits.interstitialEnabled) {
            loadManagedAds()
        } else {
            loadAudienceAd()
        }
    }

    /**
     * Initializes the shared AdManager, clears what it holds and loads all units; it is also the
     * fallback when the audience ad fails.
     */
    private fun loadManagedAds() {
        val adManager = AdManager.getInstance()
        adManager.initialize(this, AppHelper.instance.isPaymentSupported())
        adManager.clearAll()
        adManager.loadAll(activityContext)
    }

    private fun loadAudienceAd() {
        // On failure the fallback runs only while the activity is alive, and then marks
        // audienceAdFailed.
        NativeAdManager.getInstance().withAd { ad, success ->
            if (success) {
                // checkAdAndProceed reads this later to reveal the ad holder instead of leaving at
                // once.
                splash_ad_shown = true
                val ad_container = findViewById<NativeAdLayout>(ViewIds.splash_audience_ad_container)
                ad.render(ad_container)
            } else if (!isDestroyed && !isFinishing) {
                audienceAdFailed = true
                loadManagedAds()
            }
        }
    }

    /**
     * Shows the mask and the login panel. The button starts a Facebook login asking for gender and
     * birthday, and the skip text goes to ZodiacActivity.
     */
    private fun showLoginScreen() {
        login_shown = true
        findViewById<View>(ViewIds.splash_mask).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.splash_login_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.splash_login_button).setOnClickListener {
            val loginManager = LoginManager.getInstance()
            // On success, a parsed birthday sets the sign and font size and opens MainActivity;
            // without a birthday the user picks a sign in ZodiacActivity. Cancel does nothing, and
            // an error shows a toast while the panel stays.
            loginManager.registerCallback(callbackManager, FacebookLoginCallback({
                val birthday = UserProfile.parseBirthday()
                if (birthday != null) {
                    AppPrefs.instance.isZodiacChosen = true
                    UserPrefs.zodiac = AppHelper.instance.getZodiacSign(birthday)
                    val age = AppHelper.instance.getAge(birthday)
                    // Age 45 to 59 gets LARGE and 60 or more gets XLARGE, e.g. 44 stays NORMAL and
                    // 60 gets XLARGE.
                    UserPrefs.fontSize = if (age in 45..59) TextSize.LARGE else if (age >= 60) TextSize.XLARGE else TextSize.NORMAL
                    // The user is synced only when api reports ready.
                    if (api.ready) {
                        api.profileUploader.uploadStatistics()
                    }
                    finish()
                    startActivityThrottled(MainActivity::class.java)
                } else {
                    Toast.makeText(this, getString(R.string.toast_facebook_birthday_failed), Toast.LENGTH_LONG).show()
                    finish()
                    startActivityThrottled(ZodiacActivity::class.java)
                }
            }, {}, {
                Toast.makeText(this, getString(R.string.toast_facebook_login_failed), Toast.LENGTH_LONG).show()
            }))
            loginManager.logInWithReadPermissions(this, listOf("user_gender", "user_birthday"))
        }
        findViewById<MediumTextView>(ViewIds.splash_login_skip_text).setOnClickListener { goToZodiac() }
    }

    /**
     * With repeat set, movements not marked repeatable are skipped. onStop runs from the queue's
     * completion callback and defaults to nothing.
     */
    private fun runMovements(repeat: Boolean, onStop: () -> Unit = {}) {
        val animatorQueue = AnimatorQueue()
        for (movement in star_movements) {
            if (repeat && !movement.repeatable) continue
            val mView = movement.view()
            if (movement.dt > 0) {
                val translateX = ObjectAnimator.ofFloat(mView, View.TRANSLATION_X.name, movement.fx, movement.tx)
                val translateY = ObjectAnimator.ofFloat(mView, View.TRANSLATION_Y.name, movement.fy, movement.ty)
                translateX.duration = movement.dt / SPEED_FACTOR
                translateX.startDelay = movement.st / SPEED_FACTOR
                translateY.duration = movement.dt / SPEED_FACTOR
                translateY.startDelay = movement.st / SPEED_FACTOR
                animatorQueue.addAnimators(translateX, translateY)
            }
            if (movement.ds > 0) {
                val scaleX = ObjectAnimator.ofFloat(mView, View.SCALE_X.name, movement.fs, movement.ts)
                val scaleY = ObjectAnimator.ofFloat(mView, View.SCALE_Y.name, movement.fs, movement.ts)
                scaleX.duration = movement.ds / SPEED_FACTOR
                scaleX.startDelay = movement.ss / SPEED_FACTOR
                scaleY.duration = movement.ds / SPEED_FACTOR
                scaleY.startDelay = movement.ss / SPEED_FACTOR
                animatorQueue.addAnimators(scaleX, scaleY)
            }
            if (movement.da > 0) {
                val alpha = ObjectAnimator.ofFloat(mView, View.ALPHA.name, movement.fa, movement.ta)
                alpha.duration = movement.da / SPEED_FACTOR
                alpha.startDelay = movement.sa / SPEED_FACTOR
                animatorQueue.addAnimator(alpha)
            }
        }
        animatorQueue.start {
            onStop()
        }
    }

    /**
     * Status updates arrive on the main thread. With a chosen sign, a SUCC status also triggers
     * the statistics upload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: StatusHolder) {
        if (!finishing) {
            startStatus = event.status
            if (startStatus == ResultStatus.SUCC && AppPrefs.instance.isZodiacChosen) {
                api.profileUploader.uploadStatistics()
            }
        }
    }

    /**
     * Forwards results to callbackManager so that the login callback from showLoginScreen is
     * called; results with no data are not forwarded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Call order matters. recordLaunchStats reads openCount before incrementing it,
     * handlePushIntent must precede parseLinkIntent, and setupStarsAndSnow must fill the movement
     * sets before playSplashSequence.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // True when no sign is chosen or splash ads are off remotely; then neither ad manager is
        // initialized here and no ad loads.
        val direct_to_horoscope = !AppPrefs.instance.isZodiacChosen || !RemoteConfig.getBoolean(RemoteKey.AD_SPLASH_ENABLE)
        // The audience ad manager is only initialized when initAds will take the audience path.
        if (!direct_to_horoscope && !AdUnits.interstitialEnabled) {
            NativeAdManager.getInstance().initialize(this)
        }
        ModuleRegistry.INSTANCE.reset()
        api.clearCaches()
        recordLaunchStats()
        handlePushIntent()
        parseLinkIntent()
        UserProfile.fetchAdvertisingId()
        UserProfile.migrateAvatarType()
        api.initialize()
        setupStarsAndSnow()
        playSplashSequence()
        PushNotifier.instance.createNotificationChannels(this)
        if (!direct_to_horoscope) {
            initAds()
        }
        RemoteConfig.fetchRemoteConfig()
    }

    // f/t = from/to, d = duration, s = start delay; x/y = translation, s = scale, a = alpha
    data class Movement(val view: () -> ImageView, val repeatable: Boolean = true,
                        val fx: Float, val tx: Float,
                        val fy: Float, val ty: Float,
                        val dt: Long, val st: Long,
                        val fs: Float = 1.0f, val ts: Float = 1.0f,
                        val ds: Long = 0, val ss: Long = 0,
                        val fa: Float = 1.0f, val ta: Float = 1.0f,
                        val da: Long = 0, val sa: Long = 0)

    /**
     * SPEED_FACTOR divides every duration and delay in the movement animators.
     */
    companion object {
        const val SPEED_FACTOR = 1
    }
}

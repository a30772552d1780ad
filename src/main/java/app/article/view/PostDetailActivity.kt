/*
 * Shows one post: it resolves the post from the launching intent, records reading stats, decides
 * whether to try an interstitial ad, and handles sharing and leaving the screen. handleIntent
 * checks sources in a fixed order: push entry, link entry, in-memory store, article cache, then
 * network. Each path ends in setPost followed by showPost, which advances the page counter and
 * sets the ARTICLE module flag. finishActivity later reads that flag to choose between a
 * fullscreen ad and a rating prompt. Subclasses supply the bottom-bar presenter, the loading view
 * and the retry step, and the presenter's edit mode is exited before back, share and pause.
 */
package app.article.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import app.modules.ModuleRegistry
import app.ad.audience.NativeAdManager
import app.ad.interstitial.InterstitialAdManager
import ads.core.AdManager
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.analytics.RatingPrompt
import app.billing.BillingCache
import app.billing.UnlockSource
import app.config.PreviewConfig
import app.dao.ArticleCache
import app.comment.cache.PostStore
import app.event.TextTarget
import app.model.FortuneType
import app.notify.ConversionTracker
import app.notify.RemoteConfig
import app.notify.ShareLinks
import app.prefs.AppPrefs
import app.prefs.RatingPrefs
import app.prefs.UserPrefs
import app.ui.activity.FinishOnBackActivity
import app.report.BottomActionBar
import com.mivelor.zodiac.R
import com.mivelor.zodiac.model.article.Post
import com.mivelor.zodiac.view.activity.FullscreenAdActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class PostDetailActivity : FinishOnBackActivity() {

    /**
     * Set only through setPost once a post resolves; sharePost dereferences it, and a null there
     * throws inside its try, so the failure toast is shown.
     */
    @JvmField
    var currentPost: Post? = null

    /**
     * Limits the share_native analytics event to once per activity instance, while every tap still
     * opens the chooser.
     */
    @JvmField
    var hasShared = false

    /**
     * May be null; every use goes through a safe call, so a subclass without a bottom bar just
     * skips counter updates and edit-mode exits.
     */
    abstract val presenter: BottomActionBar?

    abstract fun showLoadingState()

    abstract fun retryLoad(key: String)

    override fun getBillingModule(): UnlockSource = UnlockSource.ARTICLE

    override fun finishActivity() {
        // While the presenter is editing, a back press only exits edit mode and keeps the screen
        // open; the next press continues below.
        presenter?.takeIf { it.isEditing() }?.let {
            it.exitEditMode()
            return
        }

        // showPost leaves the ARTICLE flag false after trying an interstitial on page counts 1, 4
        // or 9; in that case, for non-personalized ads, leaving the screen shows a fullscreen ad
        // instead of the rating prompt.
        if (!AdManager.instance.isPersonalized && !ModuleRegistry.INSTANCE.isModuleEnabled(FortuneType.ARTICLE)) {
            // 返回时还没展示过文章广告，则先展示全屏广告
            ModuleRegistry.INSTANCE.setCurrentModule(FortuneType.ARTICLE)
            startActivityThrottled(FullscreenAdActivity::class.java)
            finish()
        } else {
            finish()

            // 有评价时间戳，或从未评价且打开天数超过 7 天时提示评价
            if (RatingPrefs.instance.ratingTimestamp <= 0L) {
                // Worked cases: timestamp 5000 skips both checks and prompts; -1 returns here; 0
                // with 8 open days prompts, and 0 with 7 returns.
                if (RatingPrefs.instance.ratingTimestamp != 0L) return
                if (AppPrefs.instance.openDays!!.size <= 7) return
            }

            RatingPrompt.instance.promptRating(this)
        }
    }

    override fun shouldCheckPurchase() = true

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The left header button goes through finishActivity, so it gets the same edit-mode, ad
        // and rating handling as back.
        findViewById<View>(R.id.header_left_button).also {
            it.show()
            it.setOnClickListener { finishActivity() }
        }
        // Stays invisible until showPost reveals it, so sharing cannot start before a post is
        // shown.
        findViewById<View>(R.id.header_right_button).also {
            it.invisible()
            it.setOnClickListener {
                // 分享前需要退出编辑状态
                presenter?.takeIf { it.isEditing() }?.let { it.exitEditMode() }
                sharePost()
            }
        }
        // Runs after onCreate, so the subclass views exist when showLoadingState or showPost touch
        // them.
        handleIntent(intent)
        ConversionTracker.instance.trackConversion()
    }

    /**
     * A new intent repeats the whole resolution, replacing currentPost and advancing the page
     * counter again in showPost.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        handleIntent(intent)
    }

    fun handleIntent(intent: Intent) {
        // A missing key becomes an empty string, so the lookups and loads below receive "" rather
        // than null.
        val postKey = intent.getStringExtra("post_key") ?: ""
        // Push and link entries are checked first, so their analytics and preview calls fire even
        // when the post is already in the store.
        if (isPushEntry(intent)) {
            if (PreviewConfig.isEnabled()) {
                AnalyticsLogger.logEventMap("cta_push", mapOf("enter" to "preview"))
            } else {
                AnalyticsLogger.logEventMap("cta_push", mapOf("enter" to "article"))
            }
            // A store miss shows the loading state and fetches from the network, while a hit
            // displays the post at once.
            val post = api.posts.query.getPost(postKey)
            if (post == null) {
                showLoadingState()
                loadPost(postKey)
            } else {
                setPost(post)
                showPost(post)
            }
            AnalyticsLogger.logEventMap("cta_article", mapOf("action" to "click"))
            AnalyticsLogger.logEventMap("cta_article", mapOf("from" to "push"))
            AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "content"))
            api.posts.loader.actions.preview(postKey)
        } else if (isFromLink(intent)) {
            // store 里找不到时再通过 key 去加载
            val post = api.posts.query.getPost(postKey)
            if (post == null) {
                showLoadingState()
                loadPost(postKey)
            } else {
                setPost(post)
                showPost(post)
            }
            AnalyticsLogger.logEventMap("cta_article", mapOf("action" to "click"))
            AnalyticsLogger.logEventMap("cta_article", mapOf("from" to "link"))
            AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "content"))
            api.posts.loader.actions.preview(postKey)
        } else if (isPostStored(intent)) {
            // The non-null assertion holds because isPostStored has just found this key in the
            // store.
            val post = api.posts.query.getPost(intent.getStringExtra("post_key") ?: "")!!
            setPost(post)
            showPost(post)
        } else if (isPostCached(intent)) {
            // Reached only when the store missed and the cache hit; counters are then refreshed
            // from the network and written back to the cache.
            val post = ArticleCache.loadPost(intent.getStringExtra("post_key") ?: "")!!
            setPost(post)
            showPost(post)
            // The callback changes the same Post instance that setPost stored, so currentPost also
            // carries the new counter.
            api.counters.fetchCounter(postKey) { counter ->
                post.counter = counter
                ArticleCache.updatePost(post)
                presenter?.also {
                    it.updateCommentCounter()
                    it.updateLikeCounter()
                    it.setShareCounter(counter.share)
                }
            }
        } else {
            // Reached when there is no key or no local copy; without a key the load is asked for
            // "".
            showLoadingState()
            loadPost(intent.getStringExtra("post_key") ?: "")
        }
    }

    /**
     * 检查自己状态中是否有该文章
     */
    fun isPostStored(intent: Intent?): Boolean {
        if (intent?.getStringExtra("post_key") != null) {
            val item = api.posts.query.getPost(intent.getStringExtra("post_key") ?: "")
            if (item != null) {
                return true
            }
        }
        return false
    }

    /**
     * 检查文章缓存中是否有该文章
     */
    fun isPostCached(intent: Intent?): Boolean {
        if (intent?.getStringExtra("post_key") != null) {
            val item = ArticleCache.loadPost(intent.getStringExtra("post_key") ?: "")
            if (item != null) {
                return true
            }
        }
        return false
    }

    /**
     * Matching ignores case, so "push" and "Push" both count; a push entry without post_key falls
     * to the final else, because every other check also needs the key.
     */
    private fun isPushEntry(intent: Intent?): Boolean {
        return intent?.getStringExtra("enter_from")?.uppercase() == "PUSH" && intent.getStringExtra("post_key") != null
    }

    fun isFromLink(intent: Intent?): Boolean {
        return intent?.getStringExtra("enter_from")?.uppercase() == "LINK" && intent.getStringExtra("post_key") != null
    }

    /**
     * Success follows the same setPost then showPost path as a local hit; failure hands the same
     * key to the subclass's retryLoad.
     */
    fun loadPost(key: String) {
        api.posts.loader.fetchPost(key,
            { post ->
                setPost(post)
                showPost(post)
            },
            { retryLoad(key) })
    }

    /**
     * Every call, including a repeat through onNewIntent, increments the read count and the page
     * counter.
     */
    open fun showPost(post: Post) {
        ArticleCache.recordView(post.key)
        ShareLinks.instance.shareArticle(post)

        // 记录阅读的次数
        UserPrefs.postReadCount = UserPrefs.postReadCount + 1

        // 记录阅读的日期
        val readSet = UserPrefs.getPostReadDays().toMutableSet()
        // Read days are kept as a set, so reading several posts on one day adds only one date.
        readSet.add(AppHelper.formatCurrentDate())
        UserPrefs.setPostReadDays(readSet)

        findViewById<View>(R.id.header_right_button).also {
            it.show()
        }

        val store = api.posts
        // Incremented before the subscription check, so the counter also advances for paying
        // users.
        store.page = store.page + 1

        // 付费用户不展示插屏广告
        if (BillingCache.getPurchasedSubscription() != null) return

        val count = api.posts.page
        // Example: the first post makes page 1, and with the remote flag on it tries an
        // interstitial (or a native ad if the interstitial isn't ready) and sets the flag false;
        // page 2 sets it true, and so does any page when the remote flag is off.
        if (count != 1 && count != 4 && count != 9) {
            ModuleRegistry.INSTANCE.setModuleEnabled(FortuneType.ARTICLE, true)
        } else if (RemoteConfig.getBoolean(RemoteConfig.RemoteKey.AD_ARTICLE_EXIT_ENABLE)) {
            if (InterstitialAdManager.isReady()) {
                InterstitialAdManager.instance.show(this)
            } else {
                // The empty callback means any returned ad is not used here.
                NativeAdManager.getInstance().withAd { _, _ -> }
            }
            ModuleRegistry.INSTANCE.setModuleEnabled(FortuneType.ARTICLE, false)
        } else {
            ModuleRegistry.INSTANCE.setModuleEnabled(FortuneType.ARTICLE, true)
        }
    }

    fun setPost(post: Post) {
        currentPost = post
    }

    fun getPost(): Post? {
        return currentPost
    }

    /**
     * Refreshes the comment counter only when the event target equals the shown post's key; events
     * arriving before a post loads are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: TextTarget) {
        val post = currentPost
        if (post != null) {
            val key = post.key
            if (key != null && event.target == key) {
                presenter?.updateCommentCounter()
            }
        }
    }

    /**
     * The share text is the title, a blank line, then the share URL; request code 9527 matches the
     * check in onActivityResult.
     */
    fun sharePost() {
        if (!hasShared) {
            hasShared = true
            AnalyticsLogger.logEventMap("cta_article", mapOf("action" to "share_native"))
        }
        try {
            val sendIntent = Intent()
            sendIntent.setAction(Intent.ACTION_SEND)
            sendIntent.setType("text/plain")
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                (currentPost!!.title
                        + "\n\n" + PostStore.helper.getShareUrl(currentPost!!)))
            startActivityForResult(Intent.createChooser(sendIntent, "Share using"), 9527)
            // Raised by 5 only once the chooser starts; if an earlier step throws, the catch skips
            // it.
            RatingPrefs.instance.ratingWill = RatingPrefs.instance.ratingWill + 5
        } catch (e: Exception) {
            Toast.makeText(activityContext, getString(R.string.toast_failed_to_share), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The presenter gets results only when data is non-null, but the share prompt below runs
        // whatever the resultCode.
        data?.also { presenter?.handleActivityResult(requestCode, resultCode, data) }
        if (requestCode == 9527) {
            // 分享过了之后提示评价
            RatingPrompt.instance.promptRating(this)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        super.onPause()
        // 退出编辑模式
        presenter?.takeIf { it.isEditing() }?.let { it.exitEditMode() }
    }

    override fun onBackPressed() {
        // Routes back through finishActivity instead of the default behaviour.
        finishActivity()
    }
}

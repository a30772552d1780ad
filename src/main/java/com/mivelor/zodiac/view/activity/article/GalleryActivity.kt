/*
 * Shows a loaded post as a swipeable gallery: a banner page, then one page per paragraph image,
 * and possibly a native ad page at the end. showPost fills the pager adapter, installs the page
 * listener and builds the bottom action bar. Selecting a page either calls showAd or
 * onPageChanged, and onPageChanged updates the header counter and the message text. Taps on an
 * image toggle the header, message and bottom bar together through toggleChrome. The flags
 * chromeHidden, chromePending, ctaSent and adLoaded carry state between these calls, and the ad
 * page is appended only by loadAd, which runs from showPost or later from a matching AdEvent.
 */
package com.mivelor.zodiac.view.activity.article

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import ads.core.AdEvent
import app.billing.BillingCache
import app.event.PageScrollEvent
import app.event.GalleryImageTapEvent
import app.event.GalleryMaskHideEvent
import app.event.GalleryMaskShowEvent
import app.modules.ModuleRegistry
import app.ads.nativead.NativeAdSlot
import app.ads.units.AdUnits
import app.model.FortuneType
import app.comment.cache.PostStore
import app.analytics.AnalyticsLogger
import app.analytics.AnimatorQueue
import app.analytics.AppHelper
import app.article.view.PostDetailActivity
import app.ui.events.ContentEvents
import app.ui.events.PageChangeEvents
import app.report.BottomActionBar
import app.typography.FontManager
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.model.Comment
import com.mivelor.zodiac.model.article.Paragraph
import com.mivelor.zodiac.model.article.Post
import com.mivelor.zodiac.view.activity.comment.CommentListActivity
import com.mivelor.zodiac.view.custom.typeface.MediumTextView
import com.mivelor.zodiac.view.custom.typeface.RegularTextView
import com.mivelor.zodiac.view.fragment.base.BaseFragment
import com.mivelor.zodiac.view.fragment.gallery.AdFragment
import com.mivelor.zodiac.view.fragment.gallery.GalleryFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GalleryActivity : PostDetailActivity() {
    /**
     * True while the header, message and bottom bar are hidden; toggleChrome picks its animation
     * direction from it and then flips it.
     */
    private var chromeHidden = false
    /**
     * Keeps the done analytics event and markDone to one send per activity instance, even when the
     * last page is revisited.
     */
    private var ctaSent = false
    /**
     * Set only by loadAd once the ad page is appended; showAd refuses to run without it, and
     * AdEvent handling stops calling loadAd once it is set.
     */
    private var adLoaded = false
    /**
     * Records that showAd hid the chrome, so that swiping back to the last content page shows it
     * again.
     */
    private var chromePending = false
    private var actionBar: BottomActionBar? = null
    /**
     * Pages are only ever appended to this adapter, so their order is the order in which showPost
     * and loadAd add them.
     */
    private val pagerAdapter = GalleryPagerAdapter(supportFragmentManager)
    /**
     * Passed to BottomActionBar in showPost, which reports visibility, enabled and content changes
     * through it.
     */
    private val pageListener = object : ContentEvents {
        override fun onVisibilityChanged(isVisible: Boolean) {
            if (isVisible) {
                hideViews(findViewById(R.id.gallery_message_layout))
            } else {
                showViews(findViewById(R.id.gallery_message_layout))
            }
        }

        // Relayed over EventBus as mask show and hide events for listeners outside this activity.
        override fun onEnabledChanged(isEnabled: Boolean) {
            if (isEnabled) {
                EventBus.getDefault().post(GalleryMaskShowEvent())
            } else {
                EventBus.getDefault().post(GalleryMaskHideEvent())
            }
        }

        // Content of any type other than Comment is ignored.
        override fun onContentChanged(content: Any) {
            if (content !is Comment) {
                return
            }
            openComments()
        }

        override fun onDismissed() {
            openComments()
        }
    }

    /**
     * Stays null until showPost creates the action bar.
     */
    override val presenter: BottomActionBar? get() = actionBar

    /**
     * Runs when the ad page is selected. Edit mode is left first because toggleChrome does not
     * animate the bottom bar while it is editing, and the bar would otherwise stay on top of the
     * ad.
     */
    fun showAd() {
        if (!adLoaded) {
            AnalyticsLogger.logThrowable(IllegalStateException("gallery tries to show ad without ad loaded"))
            return
        }
        actionBar?.takeIf { it.isEditing() }?.exitEditMode()
        if (!chromeHidden) {
            chromePending = true
            toggleChrome()
        }
        // turn on article
        ModuleRegistry.INSTANCE.setModuleEnabled(FortuneType.ARTICLE, true)
    }

    /**
     * Position is 0-based and the header shows it 1-based. For example, with total 5, position 4
     * shows "5" of "5", counts as the last page, restores chrome hidden by showAd, and marks the
     * post done if that has not happened yet.
     */
    fun onPageChanged(position: Int, post: Post, total: Int) {
        findViewById<MediumTextView>(R.id.header_title).text = getString(R.string.title_gallery, (position + 1).toString(), total.toString())
        updateMessage(position, post)
        if (position == total - 1) {
            if (chromePending) {
                chromePending = false
                toggleChrome()
            }
            // mark done
            if (!ctaSent) {
                ctaSent = true
                val event = mapOf("action" to "done")
                AnalyticsLogger.logEventMap("cta_article", event)
                api.posts.loader.actions.markDone(post.key)
            }
        }
    }

    fun openComments() {
        // Without a current post, nothing is opened.
        val currentPost = getPost() ?: return
        val arguments = Bundle().apply { putString("post_key", currentPost.key) }
        startActivityWithParams(CommentListActivity::class.java, arguments)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        // The status bar color set next only takes effect when the window draws the system bar
        // backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = AppHelper.instance.getColor(R.color.black)
    }

    /**
     * Fades the message and slides the header up and the bottom bar down by the toolbar height, or
     * reverses these moves. The flag flips right after the animations start rather than when they
     * end, so a quick second tap animates back the other way.
     */
    fun toggleChrome() {
        val message = findViewById<LinearLayout>(R.id.gallery_message_layout)
        val header = findViewById<RelativeLayout>(R.id.gallery_header)
        val bottom = actionBar
        val height = resources.getDimension(R.dimen.toolbar_height)
        val queue = AnimatorQueue()
        if (chromeHidden) {
            queue.addAnimator(ObjectAnimator.ofFloat(message, "alpha", 1.0f))
            queue.addAnimator(ObjectAnimator.ofFloat(header, "translationY", 0.0f))
            if (bottom != null && !bottom.isEditing()) {
                queue.addAnimator(ObjectAnimator.ofFloat(bottom, "translationY", 0.0f))
            }
        } else {
            queue.addAnimator(ObjectAnimator.ofFloat(message, "alpha", 0.0f))
            queue.addAnimator(ObjectAnimator.ofFloat(header, "translationY", -height))
            if (bottom != null && !bottom.isEditing()) {
                queue.addAnimator(ObjectAnimator.ofFloat(bottom, "translationY", height))
            }
        }
        queue.start {}
        chromeHidden = !chromeHidden
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: GalleryImageTapEvent) {
        val bottom = actionBar
        // While the action bar is editing, a tap only leaves edit mode and keeps the chrome as it
        // is.
        if (bottom != null && bottom.isEditing()) {
            bottom.exitEditMode()
        } else {
            toggleChrome()
        }
    }

    /**
     * Shows the disconnected state with a reload button. setOnClickListener replaces any earlier
     * listener, so repeated failures never stack reload handlers.
     */
    override fun retryLoad(key: String) {
        showViews(findViewById(R.id.gallery_status), findViewById(R.id.gallery_reload))
        hideViews(
            findViewById(R.id.gallery_loaded),
            findViewById(R.id.gallery_footer),
            findViewById(R.id.header_right_button),
            findViewById(R.id.gallery_loader))
        findViewById<RegularTextView>(R.id.gallery_status_text).text = getString(R.string.network_disconnected)
        findViewById<ImageView>(R.id.gallery_reload).setOnClickListener {
            showLoadingState()
            loadPost(key)
        }
    }

    /**
     * The banner page gets the full screen width and a 16:9 height by integer division; for
     * example, width 1080 gives 1080 * 9 / 16 = 607.
     */
    override fun showPost(post: Post) {
        super.showPost(post)
        showViews(
            findViewById(R.id.gallery_loaded),
            findViewById(R.id.header_right_button),
            findViewById(R.id.gallery_footer))
        hideViews(findViewById(R.id.gallery_status))
        // pageCount is the number the header shows as the total, and the page listener compares
        // positions with it to pick out the ad page.
        val pageCount = PostStore.helper.countImages(post.paragraphs)
        findViewById<MediumTextView>(R.id.header_title).text = getString(R.string.title_gallery, "1", pageCount.toString())
        val arguments = Bundle().apply {
            putString("image_url", post.banner)
            putInt("image_width", AppHelper.instance.getScreenWidth())
            putInt("image_height", AppHelper.instance.getScreenWidth() * 9 / 16)
        }
        pagerAdapter.addFragment(GalleryFragment().apply { setArguments(arguments) })
        updateMessage(0, post)
        post.paragraphs.forEach { item: Paragraph ->
            try {
                if (item.image != null) {
                    val itemArgs = Bundle().apply {
                        putString("image_url", item.image)
                        // A null width or height throws here; the catch below logs it and skips
                        // that paragraph, so it gets no page.
                        putInt("image_width", item.image_width!!)
                        putInt("image_height", item.image_height!!)
                    }
                    pagerAdapter.addFragment(GalleryFragment().apply { setArguments(itemArgs) })
                }
            } catch (ex: Exception) {
                AnalyticsLogger.logThrowable(ex)
            }
        }
        // Runs after all content pages are added, so an ad page found now comes after them.
        loadAd()
        findViewById<ViewPager>(R.id.gallery_pager).let {
            // Removing earlier listeners keeps a single listener per pager, even if showPost runs
            // again.
            it.clearOnPageChangeListeners()
            it.adapter = pagerAdapter
            it.addOnPageChangeListener(object : PageChangeEvents {
                override fun onPageSelected(position: Int) {
                    EventBus.getDefault().post(PageScrollEvent())
                    if (position == pageCount) { // show ad
                        showAd()
                    } else { // show content
                        onPageChanged(position, post, pageCount)
                    }
                }
            })
        }
        // The holder is cleared before the new bar is added, so only one bar is shown.
        actionBar = BottomActionBar(this, post, true, pageListener)
        findViewById<LinearLayout>(R.id.gallery_bottom_actionbar_holder).removeAllViews()
        findViewById<LinearLayout>(R.id.gallery_bottom_actionbar_holder).addView(actionBar)
    }

    override fun showLoadingState() {
        showViews(findViewById(R.id.gallery_status), findViewById(R.id.gallery_loader))
        hideViews(
            findViewById(R.id.gallery_loaded),
            findViewById(R.id.gallery_footer),
            findViewById(R.id.header_right_button),
            findViewById(R.id.gallery_reload))
        findViewById<RegularTextView>(R.id.gallery_status_text).text = getString(R.string.loading_gallery)
    }

    /**
     * Measures text in an offscreen TextView set up like the message: same maximum lines, regular
     * font and 16dp size, at most the screen width minus the default margin on each side, with
     * unbounded height. Null text measures as 0.
     */
    fun measureTextHeight(text: CharSequence?) : Int {
        if (text == null) {
            return 0
        }
        val tv = TextView(activityContext)
        tv.maxLines = resources.getInteger(R.integer.gallery_message_max_line)
        tv.typeface = FontManager.getTypeface(FontManager.FontStyle.REGULAR)
        tv.setText(text, TextView.BufferType.SPANNABLE)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        val padding = resources.getDimension(R.dimen.default_margin).toInt()
        tv.measure(
            View.MeasureSpec.makeMeasureSpec(AppHelper.instance.getScreenWidth() - padding * 2, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        return tv.measuredHeight
    }

    fun updateMessage(position: Int, post: Post) {
        // Page 0 shows the title, plus the subtitle on a second line when it is not blank. Page n
        // shows the body of the n-th paragraph with a page (an image and its size, as showPost
        // adds them). Null hides the message layout.
        val nextText = if (position == 0) {
            if (post.subtitle.isNullOrBlank()) {
                post.title
            } else {
                "${post.title}\n${post.subtitle}"
            }
        } else {
            // The filter matches the paragraphs that showPost turned into pages. For example, with
            // paragraphs [image, text only, image], position 2 gives the body of the third
            // paragraph.
            post.paragraphs.filter { it.image != null && it.image_width != null && it.image_height != null }
                .getOrNull(position - 1)?.body
        }
        val currText = findViewById<RegularTextView>(R.id.gallery_message_text).text
        val layout = findViewById<LinearLayout>(R.id.gallery_message_layout)
        // Visibility changes at once, while the height animates below.
        layout.visibility = if (nextText == null) View.GONE else View.VISIBLE
        try {
            // The text view height animates from the current text's height to the next text's
            // height over 300 ms. The text itself is swapped at 150 ms, halfway through, so the
            // content changes while the box is resizing.
            val animator = ValueAnimator.ofInt(measureTextHeight(currText), measureTextHeight(nextText))
            animator.addUpdateListener {
                val textView = findViewById<RegularTextView>(R.id.gallery_message_text)
                AppHelper.instance.setSize(textView, height = it.animatedValue as Int)
            }
            animator.duration = 300
            animator.start()
            ZodiacApp.mainHandler.postDelayed({ findViewById<RegularTextView>(R.id.gallery_message_text).text = nextText }, 150)
        } catch (ex: Exception) {
            // If measuring or animating fails, the text is set right away with no animation.
            findViewById<RegularTextView>(R.id.gallery_message_text).text = nextText
            AnalyticsLogger.logThrowable(ex)
        }
    }

    fun loadAd() {
        // Subscribers, and setups with interstitials enabled, never get a gallery ad page.
        if (BillingCache.getPurchasedSubscription() != null) {
            return
        }
        if (AdUnits.INSTANCE.isInterstitialEnabled) {
            return
        }
        val slot = AdUnits.articleGallerySlot.getAd(activityContext) as? NativeAdSlot
        // An ad page is only added for an ad that is already loaded; otherwise the AdEvent handler
        // calls this again later.
        if (slot != null && slot.isLoaded) {
            adLoaded = true
            pagerAdapter.addFragment(AdFragment().apply {
                // The callback passed to the ad fragment closes the activity.
                bindAd(slot) { finishActivity() }
            })
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AdEvent) {
        // Retries loadAd only while no ad page exists, the gallery slot's queue holds ads, and the
        // event comes from that same queue.
        if (!AdUnits.articleGallerySlot.queue.ads.isEmpty() && !adLoaded) {
            if (event.queue.id == AdUnits.articleGallerySlot.queue.id) {
                loadAd()
            }
        }
    }

    @SuppressLint("WrongConstant")
    inner class GalleryPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private val fragments = ArrayList<BaseFragment>()

        override fun getCount(): Int {
            return fragments.size
        }

        fun addFragment(fragment: BaseFragment) {
            fragments.add(fragment)
            // Notifying the adapter lets the pager pick up pages appended after it is attached,
            // such as an ad page that arrives late.
            notifyDataSetChanged()
        }

        override fun getItem(position: Int): BaseFragment {
            return fragments[position]
        }
    }
}

package com.mivelor.zodiac.view.fragment.horoscope

import android.graphics.Rect
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import app.analytics.AnalyticsLogger
import app.analytics.ApiClient
import app.analytics.AppHelper
import app.config.toLowerRoot
import app.event.ActionHolder
import app.event.HoroscopeHolder
import app.event.PageHolder
import app.event.SourceResolver
import app.event.StatusHolder
import app.event.HoroscopeLoadFailed
import app.event.HoroscopeRefreshEvent
import app.model.HoroscopePeriod
import app.model.TextSize
import app.model.TopicCategory
import app.prefs.UserPrefs
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.model.horoscope.Horoscope
import com.mivelor.zodiac.view.activity.PredictionActivity
import com.mivelor.zodiac.view.fragment.base.BaseFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class PeriodFragment : BaseFragment() {

    /**
     * Read once when the fragment is constructed. setTextById shows it whenever it is given null
     * text.
     */
    private val unavailableText =
        ZodiacApp.instance.applicationContext.getString(R.string.content_not_available)
    private var ctaTracked = false

    abstract val period: HoroscopePeriod

    /**
     * Called only after showContent has made the content layout visible, from updateFromState or
     * from a HoroscopeHolder event.
     */
    abstract fun renderHoroscope(horoscope: Horoscope)

    // BaseFragment.getRootView() is final, so each page hands its view over through getPageView().
    abstract fun getPageView(): View?
    private val rootView: View? @JvmName("periodRootView") get() = getPageView()

    override fun onResume() {
        super.onResume()

        // Both steps read the page view and do nothing if it does not exist yet. The text size
        // comes from the current UserPrefs.fontSize on every resume.
        this.applyLayoutDimensions()
        this.applyTextSizes(UserPrefs.fontSize)
    }

    /**
     * Every dimension is a multiple of unitSize. Both images get 240 by 173 units, so the loading
     * and failure states take the same space and the layout does not shift when they swap.
     */
    open fun applyLayoutDimensions() {
        val rootView = this.rootView ?: return
        val loadingImage: ViewGroup = rootView.findViewById(R.id.period_fragment_loading_image)
        val failureImage: ImageView = rootView.findViewById(R.id.period_fragment_failure_image)
        val statusText: TextView = rootView.findViewById(R.id.period_fragment_status_text)
        val retryButton: View = rootView.findViewById(R.id.period_fragment_retry_button)

        AppHelper.instance.also {
            it.setSize(failureImage, 240 * unitSize, 173 * unitSize)
            it.setSize(loadingImage, 240 * unitSize, 173 * unitSize)
            it.setSize(retryButton, 160 * unitSize)

            it.setMargins(loadingImage, top = 48 * unitSize)
            it.setMargins(failureImage, top = 48 * unitSize)
            it.setMargins(statusText, top = 12 * unitSize)
            it.setMargins(retryButton, top = 32 * unitSize)
        }
    }

    /**
     * Only null falls back to the unavailable text. Non-null text is trimmed but never replaced,
     * and a missing TextView is skipped silently.
     */
    fun setTextById(id: Int, text: String?) {
        this.rootView?.findViewById<TextView>(id)?.text = text?.trim() ?: unavailableText
    }

    /**
     * The checks run in order: while connecting, show loading. If the api is not ready, show
     * failure. While the loader is busy, show loading. If the data is loaded but the horoscope is
     * null, log and show failure. If it is loaded, show the content. Otherwise start a request.
     */
    fun updateFromState() {
        if (api.connecting) {
            this.showLoading()
        } else {
            if (api.ready) {
                if (api.horoscopes.loader.isLoading) {
                    this.showLoading()
                } else {
                    if (api.horoscopes.accessor.isLoaded) {
                        if (api.horoscopes.accessor.horoscope == null) {
                            AnalyticsLogger.logThrowable(IllegalStateException("horoscope loaded by data is still null"))
                            this.showFailure()
                        } else {
                            this.showContent()
                            renderHoroscope(api.horoscopes.accessor.horoscope!!)
                        }
                    } else {
                        // Reached when the api is ready, nothing is loading and nothing is loaded
                        // yet. A HoroscopeHolder or HoroscopeLoadFailed event finishes the cycle
                        // later.
                        this.requestHoroscopeIfNeeded()
                    }
                }
            } else {
                this.showFailure()
            }
        }
    }

    fun getCopyrightView(): View? {
        return this.rootView?.findViewById(R.id.period_fragment_copyright)
    }

    fun getContentLayout(): ScrollView? {
        return this.rootView?.findViewById(R.id.period_fragment_content_layout)
    }

    /**
     * Replaces the CTA-tracking scroll listener that showContent installed, so visibility checks
     * stop once the event has been logged.
     */
    private fun attachScrollListener() {
        this.getContentLayout()?.setOnScrollChangeListener(NoOpScrollListener)
    }

    /**
     * Sizes are in dip. The header is 18, 24 or 27 and the body is 16, 20 or 24 for NORMAL, LARGE
     * and XLARGE. Only the header lookup allows a layout without that view.
     */
    open fun applyTextSizes(size: TextSize) {
        val rootView = this.rootView ?: return

        val header = rootView.findViewById<TextView>(R.id.horoscope_general_label)
        header?.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            when (size) {
                TextSize.NORMAL -> 18f
                TextSize.LARGE -> 24f
                TextSize.XLARGE -> 27f
            },
        )

        rootView.findViewById<TextView>(R.id.horoscope_general).setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            when (size) {
                TextSize.NORMAL -> 16f
                TextSize.LARGE -> 20f
                TextSize.XLARGE -> 24f
            },
        )
    }

    /**
     * Scrolls back to the top and shows loading before fetching. A fetch starts only when the
     * loader is idle, so repeated refresh events do not stack requests.
     */
    private fun requestHoroscopeIfNeeded() {
        this.getContentLayout()?.scrollTo(0, 0)
        this.showLoading()

        if (!api.horoscopes.loader.isLoading) {
            api.horoscopes.loader.fetch()
        }
    }

    /**
     * Yearly and characteristic pages get no buttons. Every other period gets three topic buttons
     * plus either planets or money.
     */
    private fun bindMoreButtons() {
        val rootView = this.rootView ?: return
        val period = this.period
        if (period == HoroscopePeriod.YEAR || period == HoroscopePeriod.CHARACTERISTIC) return

        // One bundle is shared by all the click listeners. horoscope_period is written once, and
        // each click overwrites horoscope_field just before opening PredictionActivity.
        val bundle = Bundle()
        bundle.putString("horoscope_period", period.name)

        // 1. my love
        rootView.findViewById<View>(R.id.more_horoscope_love).setOnClickListener {
            bundle.putString("horoscope_field", TopicCategory.LOVE.name)
            this.openActivityWithParams(PredictionActivity::class.java, bundle)
        }

        // 2. my wellness
        rootView.findViewById<View>(R.id.more_horoscope_wellness).setOnClickListener {
            bundle.putString("horoscope_field", TopicCategory.WELLNESS.name)
            this.openActivityWithParams(PredictionActivity::class.java, bundle)
        }

        // 3. my career
        rootView.findViewById<View>(R.id.more_horoscope_career).setOnClickListener {
            bundle.putString("horoscope_field", TopicCategory.CAREER.name)
            this.openActivityWithParams(PredictionActivity::class.java, bundle)
        }

        val planetButton = rootView.findViewById<View>(R.id.more_horoscope_planets)
        val moneyButton = rootView.findViewById<View>(R.id.more_horoscope_money)
        // Exactly one of the planets and money buttons is visible: planets when this period comes
        // from the primary source, money otherwise.
        if (api.horoscopes.accessor.isPrimarySource(period)) {
            // 4. planetary alignment
            planetButton.visibility = View.VISIBLE
            moneyButton.visibility = View.GONE

            planetButton.setOnClickListener {
                bundle.putString("horoscope_field", TopicCategory.PLANETS.name)
                this.openActivityWithParams(PredictionActivity::class.java, bundle)
            }
        } else {
            // 4. my finance
            planetButton.visibility = View.GONE
            moneyButton.visibility = View.VISIBLE

            moneyButton.setOnClickListener {
                bundle.putString("horoscope_field", TopicCategory.MONEY.name)
                this.openActivityWithParams(PredictionActivity::class.java, bundle)
            }
        }
    }

    /**
     * This may run many times, and each time it rebinds the buttons and replaces the scroll
     * listener. After the CTA has been tracked, later calls install a listener that returns at
     * once because ctaTracked is true.
     */
    private fun showContent() {
        val rootView = this.rootView ?: return

        rootView.findViewById<View>(R.id.period_fragment_content_layout).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.period_fragment_loading_layout).visibility = View.GONE
        this.getContentLayout()?.also {
            it.setOnScrollChangeListener { _, _, _, _, _ ->
                this.trackCtaOnce {
                    this.attachScrollListener()
                }
            }

            this.bindMoreButtons()
        }
    }

    /**
     * Reuses the loading layout and shows the failure image, the network-disconnected message and
     * the retry button.
     */
    private fun showFailure() {
        val rootView = this.rootView ?: return

        rootView.findViewById<View>(R.id.period_fragment_content_layout).visibility = View.GONE
        rootView.findViewById<View>(R.id.period_fragment_loading_layout).visibility = View.VISIBLE
        rootView.findViewById<TextView>(R.id.period_fragment_status_text).text =
            getString(R.string.network_disconnected)

        val loadingImage = rootView.findViewById<ViewGroup>(R.id.period_fragment_loading_image)
        val failureImage = rootView.findViewById<ImageView>(R.id.period_fragment_failure_image)
        val retryButton = rootView.findViewById<View>(R.id.period_fragment_retry_button)

        loadingImage.visibility = View.GONE
        failureImage.visibility = View.VISIBLE
        retryButton.visibility = View.VISIBLE

        // Switches to loading at once, then fetches after runDelayed(300). The fetch is not
        // guarded by isLoading here, unlike requestHoroscopeIfNeeded.
        retryButton.setOnClickListener {
            this.showLoading()
            AppHelper.instance.runDelayed(300) {
                api.horoscopes.loader.fetch()
            }
        }
    }

    /**
     * The retry button is made INVISIBLE rather than GONE, so it still takes its space and the
     * status text does not move between the failure and loading states.
     */
    private fun showLoading() {
        val rootView = this.rootView ?: return

        rootView.findViewById<View>(R.id.period_fragment_content_layout).visibility = View.GONE
        rootView.findViewById<View>(R.id.period_fragment_loading_layout).visibility = View.VISIBLE
        rootView.findViewById<TextView>(R.id.period_fragment_status_text).text =
            getString(R.string.loading_horoscope)

        val loadingImage = rootView.findViewById<ViewGroup>(R.id.period_fragment_loading_image)
        val failureImage = rootView.findViewById<ImageView>(R.id.period_fragment_failure_image)
        val retryButton = rootView.findViewById<View>(R.id.period_fragment_retry_button)

        loadingImage.visibility = View.VISIBLE
        failureImage.visibility = View.GONE
        retryButton.visibility = View.INVISIBLE
    }

    private fun trackCtaOnce(doWithView: () -> Unit) {
        val rootView = this.rootView ?: return
        val copyRightView = this.getCopyrightView() ?: return
        if (ctaTracked) return
        val rect = Rect()
        rootView.getHitRect(rect)
        val visibleRect = copyRightView.getLocalVisibleRect(rect)

        if (visibleRect) {
            // The flag is set before the callback and the log call, so a scroll event fired during
            // them cannot log the event twice.
            ctaTracked = true
            doWithView()
            // The done value is the lower-cased enum name, so YEAR is logged as "year".
            AnalyticsLogger.logEventMap(
                "cta_horoscope", mapOf(
                    "done" to period.name.toLowerRoot(),
                )
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: StatusHolder) {
        // Network-type failures show the failure screen. Success ensures initialization and updates
        // the page, so a page waiting on the check loads; other statuses are ignored.
        when (event.status) {
            // Each of these statuses shows the failure screen, whatever the page's current state.
            ApiClient.ResultStatus.NO_INTERNET,
            ApiClient.ResultStatus.FAIL,
            ApiClient.ResultStatus.DENIED,
            -> {
                this.showFailure()
            }
            ApiClient.ResultStatus.SUCC -> {
                // Initialization comes first so that updateFromState sees the ready api state.
                AppHelper.instance.ensureInitialized()
                this.updateFromState()
            }
            else -> {}
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: HoroscopeHolder) {
        // Same null handling as updateFromState: the problem is logged as an IllegalStateException
        // and the failure screen replaces any content.
        if (event.horoscope == null) {
            AnalyticsLogger.logThrowable(IllegalStateException("horoscope loaded event called by data is still null"))
            this.showFailure()
        } else {
            this.showContent()
            renderHoroscope(event.horoscope)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: HoroscopeLoadFailed) {
        this.showFailure()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: HoroscopeRefreshEvent) {
        this.requestHoroscopeIfNeeded()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: SourceResolver) {
    }

    /**
     * Only the page whose period matches reacts. If it is scrolled more than 240 px, it jumps to
     * the top, moves the view up 240 px and animates it back down over 240 ms. Otherwise it just
     * scrolls to the top.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PageHolder) {
        if (event.page != this.period) return
        getContentLayout()?.run {
            if (scrollY > 240) {
                scrollTo(0, 0)
                y = -240f
                animate().yBy(240f).setDuration(240).start()
            } else {
                scrollTo(0, 0)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ActionHolder) {
        // Other action kinds are ignored. CHANGE_SIZE reapplies the saved font size at once,
        // without waiting for onResume.
        if (event.action == ActionHolder.ActionKind.CHANGE_SIZE) {
            applyTextSizes(UserPrefs.fontSize)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * A stateless singleton, so every page installs the same instance after its CTA has been
     * tracked.
     */
    private object NoOpScrollListener : View.OnScrollChangeListener {
        override fun onScrollChange(
            v: View?,
            scrollX: Int,
            scrollY: Int,
            oldScrollX: Int,
            oldScrollY: Int,
        ) {
        }
    }
}

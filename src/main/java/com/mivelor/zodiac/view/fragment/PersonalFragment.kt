/*
 * Builds the personal tab screen: onCreateView inflates the layout into rootView, and each
 * onResume rebinds the header, the menu rows and the message icon from current profile, billing
 * and inbox state. Menu rows log a click event and open another activity; the share row starts a
 * chooser whose result is handled in onActivityResult. EventBus subscribers run on the main thread
 * and keep two counters, for messages and feedback, that drive the badges. They also react to
 * new-version and subscription changes. onResume needs rootView already set, while the subscribers
 * check it for null before touching views.
 */
package com.mivelor.zodiac.view.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.analytics.RatingPrompt
import app.analytics.RestrictionManager
import app.billing.UnlockSource
import app.event.FeedbackClearedEvent
import app.event.FeedbackHolder
import app.event.MessageHolder
import app.event.MessageList
import app.event.MessageReadEvent
import app.event.MessagesClearedEvent
import app.event.NewVersionEvent
import app.event.PageNumberValue
import app.event.PositionValue
import app.event.SubscriptionClearedEvent
import app.event.SubscriptionSavedEvent
import app.facebook.FacebookPage
import app.prefs.RatingPrefs
import app.profile.UserProfile
import app.ui.activity.BaseActivity
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.view.activity.AboutActivity
import com.mivelor.zodiac.view.activity.FeedbackActivity
import com.mivelor.zodiac.view.activity.ProfileActivity
import com.mivelor.zodiac.view.activity.PurchaseActivity
import com.mivelor.zodiac.view.activity.SettingsActivity
import com.mivelor.zodiac.view.activity.message.MessageListActivity
import com.mivelor.zodiac.view.activity.trend.mine.MyPhotosActivity
import com.mivelor.zodiac.view.fragment.base.BaseFragment
import org.greenrobot.eventbus.Subscribe
import kotlin.math.max
import org.greenrobot.eventbus.ThreadMode

class PersonalFragment : BaseFragment() {

    /**
     * Message badge count. PageNumberValue sets it outright, MessageHolder adds one,
     * MessageReadEvent subtracts one but never goes below zero, and MessagesClearedEvent resets it
     * to zero.
     */
    private var messageCount = 0
    /**
     * Feedback badge count. PositionValue sets it, FeedbackHolder adds one and
     * FeedbackClearedEvent resets it; no event lowers it by one.
     */
    private var feedbackCount = 0
    /**
     * Its level and isAllowed() decide whether the VIP row is shown, both when menus are bound and
     * on SubscriptionClearedEvent.
     */
    private val billingManager = RestrictionManager.getInstance()

    /**
     * Because everything is rebound on each resume, the name, avatar, completeness badge and VIP
     * row show current values after returning from another activity such as ProfileActivity.
     */
    override fun onResume() {
        super.onResume()

        // Throws if onCreateView has not assigned rootView yet.
        val rootView = rootView!!
        // bindHeaderClicks calls bindHeader first, so the header text and avatar are refreshed
        // here too.
        bindHeaderClicks(rootView)
        bindMenuItems(rootView)
        bindMessageIcon(rootView)
    }

    private fun bindHeader(rootView: View) {
        rootView.findViewById<TextView>(R.id.personal_name).let { textView ->
            textView.text = UserProfile.getDisplayName()
        }
        // The loading view is shown before the avatar load starts and hidden only from the load
        // callback.
        rootView.findViewById<View>(R.id.personal_avatar_loading).let { progressBar ->
            showView(progressBar)
            rootView.findViewById<ImageView>(R.id.personal_avatar).let { iv ->
                UserProfile.loadAvatar(iv) {
                    hideView(progressBar)
                }
            }
        }
    }

    private fun bindHeaderClicks(rootView: View) {
        bindHeader(rootView)
        rootView.findViewById<TextView>(R.id.personal_name).setOnClickListener {
            openActivity(ProfileActivity::class.java)
        }
        rootView.findViewById<ImageView>(R.id.personal_avatar).setOnClickListener {
            openActivity(ProfileActivity::class.java)
        }
    }

    /**
     * The click listener is set every time, but visibility is decided from the inbox state at this
     * moment.
     */
    private fun bindMessageIcon(rootView: View) {
        val icon = rootView.findViewById<View>(R.id.personal_message_icon)
        icon.setOnClickListener {
            openActivity(MessageListActivity::class.java)
        }

        // Shown only once the inbox has loaded at least one message. A later MessageList
        // event can show it but nothing here hides it again.
        if (api.messages.syncState.isLoaded && api.messages.messageCache.messages.isNotEmpty()) {
            showView(icon)
        } else {
            hideView(icon)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindMenuItems(rootView: View) {
        // This left margin is applied to most rows. bindVipEntry computes the same value, so the
        // VIP row lines up with the others.
        val touchMargin = 56*unitSize

        // 我的资料
        rootView.findViewById<View>(R.id.personal_profile).apply {
            setOnClickListener {
                AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "profile"))
                openActivity(ProfileActivity::class.java)
            }
            AppHelper.setMargins(this, left = touchMargin)
        }
        // A complete profile hides the progress badge. Otherwise the badge shows the completeness
        // as a percentage, e.g. 80 becomes "80%".
        if (UserProfile.isProfileComplete()) {
            rootView.findViewById<View>(R.id.personal_profile_progress_badge).let {
                hideView(it)
            }
        } else {
            rootView.findViewById<View>(R.id.personal_profile_progress_badge).let {
                showView(it)
            }
            rootView.findViewById<TextView>(R.id.personal_profile_progress_text).let { textView ->
                textView.text = "${UserProfile.getProfileCompleteness()}%"
            }
        }

        // 设置
        rootView.findViewById<View>(R.id.personal_settings).apply {
            setOnClickListener {
                AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "settings"))
                openActivity(SettingsActivity::class.java)
            }
            AppHelper.setMargins(this, left = touchMargin)
        }

        // 我的照片
        rootView.findViewById<View>(R.id.personal_photos).apply {
            setOnClickListener {
                openActivity(MyPhotosActivity::class.java)
            }
            AppHelper.setMargins(this, left = touchMargin)
        }

        // 反馈
        rootView.findViewById<View>(R.id.personal_feedback).apply {
            setOnClickListener {
                AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "feedback"))
                openActivity(FeedbackActivity::class.java)
            }
            AppHelper.setMargins(this, left = touchMargin)
        }

        // Facebook
        rootView.findViewById<View>(R.id.personal_facebook).apply {
            setOnClickListener {
                FacebookPage.instance.openFacebookPage(context)
            }
        }
        rootView.findViewById<View>(R.id.personal_feedback).apply {
            AppHelper.setMargins(this, left = touchMargin)
        }
        // The row is shown only when the Facebook app is installed, but its click listener is
        // attached either way.
        if (FacebookPage.instance.isFacebookInstalled()) {
            rootView.findViewById<View>(R.id.personal_facebook).let {
                showView(it)
            }
        } else {
            rootView.findViewById<View>(R.id.personal_facebook).let {
                hideView(it)
            }
        }

        // 分享
        rootView.findViewById<View>(R.id.personal_share).apply {
            setOnClickListener {
                AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "share_app"))
                shareApp()
            }
            AppHelper.setMargins(this, left = touchMargin)
        }

        // 关于
        rootView.findViewById<View>(R.id.personal_about).apply {
            setOnClickListener {
                AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "about"))
                openActivity(AboutActivity::class.java)
            }
            AppHelper.setMargins(this, left = touchMargin)
        }

        // 应用内购买
        if (billingManager.level == RestrictionManager.RestrictionLevel.BILLING
            && billingManager.isAllowed()
        ) {
            bindVipEntry(rootView)
        } else {
            rootView.findViewById<View>(R.id.personal_vip).let {
                hideView(it)
            }
        }

        // The debug row is hidden every time the menus are bound.
        rootView.findViewById<View>(R.id.personal_debug).apply {
            hideView(this)
            AppHelper.setMargins(this, left = touchMargin)
        }

        // 新版本
        if (ZodiacApp.newerVersion != null) {
            showNewerVersionBadge()
        }
    }

    /**
     * The shared text is the app name, a blank line, then a URL. The URL is the base string
     * formatted with the package name, then "&" and the params string.
     */
    private fun shareApp() {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            val applicationContext = ZodiacApp.instance.applicationContext
            var url = getString(R.string.app_share_url_base, applicationContext.packageName)
            url += "&" + getString(R.string.app_share_url_params)
            intent.putExtra(
                Intent.EXTRA_TEXT,
                getString(R.string.app_name) + "\n\n" + url
            )
            // Request code 9527 is matched in onActivityResult to decide whether to prompt for a
            // rating.
            startActivityForResult(Intent.createChooser(intent, "Share using"), 9527)
            // Each time the chooser starts, ratingWill goes up by 10, e.g. 0 becomes 10. If
            // anything above throws first, no increment happens and a toast is shown instead.
            val ratingWill = RatingPrefs.instance.ratingWill + 10
            RatingPrefs.instance.ratingWill = ratingWill
        } catch (e: Exception) {
            Toast.makeText(context, getString(R.string.toast_failed_to_share), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The null checks on rootView and on the badge let this run from the event handler when the
     * view is not present; in that case it does nothing.
     */
    private fun showNewerVersionBadge() {
        rootView?.let { rootView ->
            rootView.findViewById<View>(R.id.personal_newer_version_badge)?.let {
                showView(it)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is kept in rootView because onResume and every event handler look views up
        // through it.
        rootView = inflater.inflate(R.layout.fragment_personal, container, false)
        return rootView!!
    }

    /**
     * Called when a newer version is reported after binding; shows the same badge as
     * bindMenuItems.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: NewVersionEvent) {
        showNewerVersionBadge()
    }

    /**
     * The message icon is always made visible. The badge shows "99+" above 99 and the exact count
     * from 1 to 99, e.g. 150 shows "99+" and 5 shows "5". At 0 the badge is hidden but the icon
     * stays. The function returns the view or Unit, and callers ignore the result.
     */
    @SuppressLint("SetTextI18n")
    private fun updateMessageBadge() = rootView?.also { rootView ->
        val icon = rootView.findViewById<View>(R.id.personal_message_icon)
        showView(icon)
        val badge = rootView.findViewById<View>(R.id.personal_message_badge_icon)
        val text = rootView.findViewById<TextView>(R.id.personal_message_badge_text)

        showView(badge)
        if (messageCount > 99) {
            text.text = "99+"
        } else if (messageCount > 0) {
            text.text = "$messageCount"
        } else {
            hideView(badge)
        }
    } ?: Unit

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: PageNumberValue) {
        // The event's pageNumber is taken as the full message count, replacing any earlier
        // increments.
        messageCount = action.pageNumber
        updateMessageBadge()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: MessageHolder) {
        messageCount++
        updateMessageBadge()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: MessageReadEvent) {
        // Clamped at zero, so extra read events with a count of 0 leave it at 0.
        messageCount =  max(messageCount - 1 , 0)
        updateMessageBadge()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: MessagesClearedEvent) {
        messageCount = 0
        updateMessageBadge()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: MessageList) {
        rootView?.also { rootView ->
            val icon = rootView.findViewById<View>(R.id.personal_message_icon)
            if (action.messages.isNotEmpty()) {
                showView(icon)
            }
        }
    }

    /**
     * Same caps as the message badge: "99+" above 99, hidden at 0. There is no separate icon to
     * keep visible.
     */
    @SuppressLint("SetTextI18n")
    private fun updateFeedbackBadge() = rootView?.also { rootView ->
        val badge = rootView.findViewById<View>(R.id.personal_feedback_badge)
        val count = rootView.findViewById<TextView>(R.id.personal_feedback_count)

        showView(badge)
        if (feedbackCount > 99) {
            count.text = "99+"
        } else if (feedbackCount > 0) {
            count.text = "$feedbackCount"
        } else {
            hideView(badge)
        }
    } ?: Unit

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: PositionValue) {
        // The event's position is taken as the full feedback count.
        feedbackCount = action.position
        updateFeedbackBadge()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: FeedbackHolder) {
        feedbackCount++
        updateFeedbackBadge()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: FeedbackClearedEvent) {
        feedbackCount = 0
        updateFeedbackBadge()
    }

    /**
     * A saved subscription hides the VIP row regardless of the billing level.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: SubscriptionSavedEvent) {
        rootView?.also { rootView ->
            rootView.findViewById<View>(R.id.personal_vip).let {
                hideView(it)
            }
        }
    }

    /**
     * The row comes back only if billing still applies and is allowed; otherwise it stays as it
     * was.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: SubscriptionClearedEvent) {
        rootView?.also { rootView ->
            if ((billingManager.level == RestrictionManager.RestrictionLevel.BILLING
                        && billingManager.isAllowed())
            ) {
                bindVipEntry(rootView)
            }
        }
    }

    /**
     * Shows the VIP row and sets its margin and click handler. A click logs the event and opens
     * PurchaseActivity with "enter_from" set to UnlockSource.PROFILE.
     */
    private fun bindVipEntry(rootView: View) {
        val touchMargin = 56*unitSize
        rootView.findViewById<View>(R.id.personal_vip).let { btnVip ->
            showView(btnVip)
            btnVip.setOnClickListener {
                AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "purchase_vip"))
                val bundle = Bundle()
                bundle.putSerializable("enter_from", UnlockSource.PROFILE)
                openActivityWithParams(PurchaseActivity::class.java, bundle)
            }
            AppHelper.setMargins(btnVip, left = touchMargin)
        }
    }

    /**
     * resultCode is not checked, so the rating prompt runs whether the user shared or cancelled
     * the chooser.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returning from the share chooser may prompt for a rating
        if (requestCode == 9527) {
            try {
                // The cast fails if the host is not a BaseActivity or is null. That exception is
                // caught and logged instead of crashing.
                RatingPrompt.instance.promptRating(activity as BaseActivity)
            } catch (e: Exception) {
                AnalyticsLogger.logThrowable(e)
            }
        }
    }
}

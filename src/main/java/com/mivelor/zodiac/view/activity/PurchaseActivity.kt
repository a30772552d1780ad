/*
 * Runs the unlimited-access purchase screen, which offers up to two subscription buttons and a
 * rewarded-ad button. PurchaseStatus owns a full-screen overlay (mask, spinner or result icon,
 * message) plus a status field. BillingHelper's listener callbacks and the purchase and reward
 * flows write that status, and handleBackAction reads it to decide whether back or close finishes
 * the screen, resets the overlay or is ignored. Purchase buttons are filled in as
 * BillingHelper.loadUnlimitedAccess answers for one recurrence at a time. The rewarded ad starts
 * loading in onCreate; a tap before loading completes sets rewardPending, and the load callback
 * then shows the ad.
 */
package com.mivelor.zodiac.view.activity

import android.os.Bundle
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.cardview.widget.CardView

import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import com.budiyev.android.circularprogressbar.CircularProgressBar
import com.mivelor.zodiac.R
import com.mivelor.zodiac.model.billing.UnlimitedAccess
import com.mivelor.zodiac.view.custom.typeface.BoldTextView
import com.mivelor.zodiac.view.custom.typeface.MediumTextView

import ads.core.AdManager
import app.ads.units.AdUnits
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.analytics.RestrictionManager
import app.analytics.RestrictionManager.RestrictionLevel.*
import app.billing.BillingHelper
import app.billing.UnlockSource
import app.billing.PurchaseListener
import app.billing.PurchaseState
import app.billing.PurchaseState.*
import app.billing.SubscriptionManager
import app.model.Recurrence
import app.config.setLayoutSize
import app.ui.activity.ImmersiveActivity

class PurchaseActivity: ImmersiveActivity() {

    /**
     * Time in ms of the last accepted purchase tap; startPurchase drops taps that come within 3000
     * ms of it, and failure paths reset it to 0 so a retry is accepted at once.
     */
    var lastClickTime = 0L

    /**
     * Assigned in onCreate; being lateinit, any read before that throws.
     */
    lateinit var mBillingManager: BillingHelper

    private var rewardedAd: RewardedAd? = null
    /**
     * True from loadRewardAd until rewardAdCallback reports success or failure; a loadRewardAd
     * call in that window returns without starting a second load.
     */
    var adLoading = false
    /**
     * Set while the user has tapped the reward button but the ad has not been shown; the load
     * callback shows the ad only if it is still set, and back during LOADING_REWARD_AD clears it.
     */
    var rewardPending = false
    /**
     * Set once the ad reports an earned reward; read when the ad closes to decide whether the
     * reward dialog appears.
     */
    var rewardGranted = false

    /**
     * statusVisible tracks whether the overlay is meant to be up, while status is the state read
     * by handleBackAction and written by the billing and ad callbacks.
     */
    inner class PurchaseStatus {

        var statusVisible = false

        var status = PurchaseState.NOT_STARTED

        fun hideStatus() {
            // Returns early when the flag is clear or the layout is already GONE, so repeated
            // calls from onPause, back handling and callbacks do nothing extra.
            if (!statusVisible || findViewById<LinearLayout>(R.id.purchase_status_layout).visibility == View.GONE) return

            statusVisible = false
            findViewById<View>(R.id.purchase_mask).apply {
                hide()
            }
            findViewById<LinearLayout>(R.id.purchase_status_layout).apply {
                hide()
            }
        }

        fun showStatus() {
            // The reverse guard: when the overlay is already up, the mask keeps its alpha and the
            // fade-in does not restart.
            if (statusVisible || findViewById<LinearLayout>(R.id.purchase_status_layout).visibility == View.VISIBLE) return

            statusVisible = true
            findViewById<View>(R.id.purchase_mask).apply {
                alpha = 0f
                show()
                animate().alpha(1f).start()
            }
            findViewById<LinearLayout>(R.id.purchase_status_layout).apply {
                show()
            }
        }

        /**
         * Sets the state and message, then shows the overlay. Tapping the mask runs callback, and
         * passing none replaces any earlier handler with one that does nothing, so in-progress
         * states can't be dismissed by a tap. Example: FAILED with hideStatus as callback shows
         * the fail icon, and a tap hides it.
         */
        fun updateStatus(status: PurchaseState, message: String, callback: (() -> Unit)? = null) {
            this.status = status
            findViewById<BoldTextView>(R.id.purchase_status_message).apply {
                text = message
            }
            findViewById<View>(R.id.purchase_mask).setOnClickListener {
                callback?.invoke()
            }
            when (status) {
                // In-progress states show the spinner and hide the result icon.
                NOT_STARTED, STARTED, PAID, LOADING_REWARD_AD, VERIFIED -> {
                    findViewById<CircularProgressBar>(R.id.purchase_status_spinner).apply {
                        show()
                    }
                    findViewById<ImageView>(R.id.purchase_status_icon).apply {
                        hide()
                    }
                }
                // Finished states swap the spinner for an icon: the success drawable only for
                // ACKNOWLEDGED, the fail drawable for PENDING and FAILED.
                PENDING, ACKNOWLEDGED, FAILED -> {
                    findViewById<CircularProgressBar>(R.id.purchase_status_spinner).apply {
                        hide()
                    }
                    findViewById<ImageView>(R.id.purchase_status_icon).apply {
                        show()
                        setImageResource(
                            if (status == ACKNOWLEDGED)
                                R.drawable.ic_purchase_succ
                            else
                                R.drawable.ic_purchase_fail
                        )
                    }
                }
                else -> {
                    // ignore
                }
            }
            showStatus()
        }

    }

    /**
     * One controller for the whole activity; its status persists while the overlay is hidden, for
     * example after onPause.
     */
    val statusManager = PurchaseStatus()

    companion object {
        // Sends the close button down the same path as the system back key.
        fun handleCloseClick(activity: PurchaseActivity) {
            activity.handleBackAction()
        }
    }

    /**
     * Chooses by status: NOT_STARTED logs a cancel event and closes, PENDING or ACKNOWLEDGED
     * close, FAILED dismisses the overlay back to NOT_STARTED. STARTED, PAID and VERIFIED fall to
     * else, so back is ignored while a purchase is in progress.
     */
    fun handleBackAction() {
        when (statusManager.status) {
            NOT_STARTED -> {
                AnalyticsLogger.logEventMap("cta_billing", mapOf("action" to "cancel_unlimited_access"))
                finish()
            }
            PENDING, ACKNOWLEDGED -> {
                finish()
            }
            FAILED -> {
                statusManager.hideStatus()
                statusManager.status = NOT_STARTED
            }
            LOADING_REWARD_AD -> {
                // Clearing rewardPending first means the later load callback will not show an ad
                // the user backed out of.
                rewardPending = false
                statusManager.hideStatus()
                statusManager.status = NOT_STARTED
            }
            else -> {
                // ignore
            }
        }
    }

    override fun onBackPressed() {
        handleBackAction()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)

        // The banner fills the screen width less one margin on each side, with height at a 102:16
        // ratio; for example, a 1080 px screen and a 48 px margin give 984 by 154 px.
        val margin = resources.getDimension(R.dimen.default_margin)
        val imageWidth = (AppHelper.instance.getScreenWidth() - margin * 2).toFloat()
        AppHelper.instance.setSize(
            findViewById<ImageView>(R.id.purchase_banner),
            imageWidth.toInt(),
            (imageWidth * 16f / 102f).toInt()
        )

        // Each callback maps a billing event to an overlay state. FAILED ones pass hideStatus as
        // the tap action, ACKNOWLEDGED and PENDING pass finish, and PAID and VERIFIED pass
        // nothing, so they keep the spinner with no tap action.
        mBillingManager = BillingHelper(this, BillingHelper.ProductType.UNLIMITED_ACCESS, object :
            PurchaseListener {

            override fun onProductsLoaded() {
                // Resetting the debounce lets a purchase button be tapped again right away.
                lastClickTime = 0L
                val label = getString(R.string.status_payment_failure)
                statusManager.updateStatus(FAILED, label) {
                    statusManager.hideStatus()
                }
            }

            override fun onBillingConnected() {
                // Resets to NOT_STARTED before hiding, so the next back press logs the cancel
                // event and closes the screen, then shows the cancelled toast.
                statusManager.status = NOT_STARTED
                statusManager.hideStatus()
                Toast.makeText(
                    this@PurchaseActivity,
                    getString(R.string.toast_cancelled),
                    Toast.LENGTH_LONG
                ).show()
            }

            override fun onBillingDisconnected() {
                val label = getString(R.string.status_payment_verify)
                statusManager.updateStatus(VERIFIED, label)
            }

            override fun onBillingError() {
                lastClickTime = 0L
                val label = getString(R.string.status_network_failure)
                statusManager.updateStatus(FAILED, label) {
                    statusManager.hideStatus()
                }
            }

            override fun onPurchaseSuccess(purchase: Purchase) {
                val label = getString(R.string.status_payment_verify)
                statusManager.updateStatus(PAID, label)
            }

            override fun onPurchaseAcknowledged() {
                val label = getString(R.string.status_payment_success)
                statusManager.updateStatus(ACKNOWLEDGED, label) { finish() }
            }

            override fun onPurchaseError(purchase: Purchase) {
                val label = getString(R.string.status_payment_failure)
                statusManager.updateStatus(FAILED, label) {
                    statusManager.hideStatus()
                }
            }

            override fun onPurchaseCancelled() {
                val label = getString(R.string.status_payment_pending)
                statusManager.updateStatus(PENDING, label) {
                    finish()
                }
            }

            override fun onPurchaseFailed(purchase: Purchase) {
                val label = getString(R.string.status_payment_failure)
                statusManager.updateStatus(FAILED, label) {
                    statusManager.hideStatus()
                }
            }
        })

        findViewById<LinearLayout>(R.id.purchase_close).setOnClickListener {
            handleCloseClick(this@PurchaseActivity)
        }

        setupPurchaseButtons()

        // The extra is cast to UnlockSource; if it is missing or of another type, the cast throws
        // and the exception is logged instead of stopping onCreate.
        try {
            intent.getSerializableExtra("enter_from") as UnlockSource
        } catch (t: Exception) {
            AnalyticsLogger.logThrowable(t)
        }

        // Loading starts here so a later tap on the reward button can often show the ad at once.
        loadRewardAd()

        findViewById<CardView>(R.id.purchase_button_reward).setOnClickListener {
            startRewardFlow()
        }
        // The reward dialog stays hidden until showRewardDialog runs.
        findViewById<RelativeLayout>(R.id.purchase_reward_layout).apply {
            hide()
        }

        statusManager.hideStatus()
    }

    override fun onPause() {
        // Only the overlay is hidden; status is kept, so back after returning still follows the
        // last state.
        super.onPause()
        statusManager.hideStatus()
    }

    /**
     * Both outcomes first run setupRewardButton, which restores the tap listener removed by
     * startRewardFlow, clears adLoading and resets status.
     */
    private val rewardAdCallback = object: RewardedAdLoadCallback() {
        override fun onRewardedAdFailedToLoad(errorCode: Int) {
            setupRewardButton()
            // The failure toast is shown only when the user is waiting on this load.
            if (rewardPending) {
                Toast.makeText(
                    this@PurchaseActivity,
                    getString(R.string.toast_reward_ad_failure),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        override fun onRewardedAdLoaded() {
            setupRewardButton()
            // Completes a pending tap; showRewardAd clears rewardPending before showing.
            if (rewardPending) {
                showRewardAd()
            }
        }
        private fun setupRewardButton() {
            findViewById<CardView>(R.id.purchase_button_reward).setOnClickListener {
                startRewardFlow()
            }
            if (rewardPending) {
                statusManager.hideStatus()
            }
            adLoading = false
            statusManager.status = NOT_STARTED
        }
    }

    fun loadRewardAd() {
        if (adLoading) return

        adLoading = true

        val loadCallback = rewardAdCallback
        // Each call builds a new RewardedAd for the reward unit with a request from AdManager,
        // replacing the previous instance.
        rewardedAd = RewardedAd(this, AdUnits.INSTANCE.rewardText).apply {
            loadAd(AdManager.getInstance().createAdRequest(), loadCallback)
        }
    }

    fun startRewardFlow() {
        rewardedAd?: return

        // Removing the listener keeps repeated taps from starting a second flow; the load callback
        // or the ad's close puts it back.
        findViewById<CardView>(R.id.purchase_button_reward).setOnClickListener(null)
        rewardPending = true

        // If isLoaded is false, the loading status stays up until rewardAdCallback runs; that callback
        // shows the ad only while rewardPending is still true.
        if (rewardedAd!!.isLoaded) {
            showRewardAd()
        } else {
            val label = getString(R.string.label_loading)
            statusManager.updateStatus(LOADING_REWARD_AD, label)
            // If a load is already running, loadRewardAd returns, and the running load's callback
            // completes the flow.
            loadRewardAd()
        }
    }

    fun showRewardAd() {
        rewardedAd?: return
        if (!rewardedAd!!.isLoaded) return
        // The load callback can arrive after the screen has started closing, and showing the ad
        // needs a live activity.
        if (isFinishing || isDestroyed) return

        // Cleared before showing so a later load callback does not show the ad a second time.
        rewardPending = false
        rewardedAd!!.show(this, object: RewardedAdCallback() {
            override fun onRewardedAdClosed() {
                // Restores the reward button tap that startRewardFlow removed.
                findViewById<CardView>(R.id.purchase_button_reward).setOnClickListener {
                    startRewardFlow()
                }
                // rewardGranted is set only in onUserEarnedReward, so the dialog appears only after that callback
                // has fired.
                if (rewardGranted) {
                    showRewardDialog()
                }
            }

            override fun onRewardedAdFailedToShow(errorCode: Int) {
                Toast.makeText(
                    this@PurchaseActivity,
                    getString(R.string.toast_reward_ad_failure),
                    Toast.LENGTH_LONG
                ).show()
            }

            override fun onUserEarnedReward(reward: RewardItem) {
                rewardGranted = true
                // The daily reward is recorded as soon as onUserEarnedReward fires, before the ad is closed.
                RestrictionManager.instance.claimRewardToday()
            }
        })
    }

    /**
     * Checks run in order: a null sku only shows a toast, then the 3000 ms debounce applies, then
     * the restriction level picks the action.
     */
    fun startPurchase(sku: String?) {
        if (null == sku) {
            Toast.makeText(this, getString(R.string.purchase_no_subscription), Toast.LENGTH_SHORT).show()
            return
        }
        val now = System.currentTimeMillis()
        // Example: after a tap accepted at 10000 ms, a tap at 12500 ms gives 2500 < 3000 and is
        // dropped, while one at 13000 ms passes.
        if (now - lastClickTime < 3000) return
        lastClickTime = now

        when (RestrictionManager.instance.level) {
            // FREE throws, so this screen must not be opened at that level.
            FREE -> throw IllegalStateException("should never see purchase view in FREE mode.")
            REWARD -> Toast.makeText(
                this@PurchaseActivity,
                getString(R.string.toast_payment_not_supported),
                Toast.LENGTH_LONG
            ).show()
            BILLING -> {
                // Hiding first clears statusVisible, so the following updateStatus re-runs the
                // mask fade-in even if an overlay was already up.
                statusManager.hideStatus()
                val label = getString(R.string.label_loading)
                statusManager.updateStatus(STARTED, label)

                // On success the overlay is removed before the store flow opens. On failure or a
                // missing product, the debounce is reset and a network-failure overlay that hides
                // on tap is shown.
                mBillingManager.checkProductAvailable(sku) { success, product ->
                    if (success && product != null) {
                        statusManager.hideStatus()
                        mBillingManager.launchBillingFlow(product)
                    } else {
                        lastClickTime = 0L
                        val label = getString(R.string.status_network_failure)
                        statusManager.updateStatus(FAILED, label) {
                            statusManager.hideStatus()
                        }
                    }
                }
            }
        }
    }

    fun setupPurchaseButtons() {
        // With BILLING, the billing buttons sit below a 100 dp reward button whose text is hidden;
        // otherwise the reward button sits below the billing buttons at 147 dp with its text
        // shown.
        val isBilling = RestrictionManager.instance.level == BILLING
        if (isBilling) {
            findViewById<LinearLayout>(R.id.purchase_billing_buttons_layout).apply view@{
                (this.layoutParams as RelativeLayout.LayoutParams).apply {
                    addRule(RelativeLayout.BELOW, R.id.purchase_button_reward)
                    this@view.layoutParams = this
                }
            }
            findViewById<ImageView>(R.id.purchase_button_reward_bg).apply {
                setLayoutSize(height = AppHelper.instance.dpToPx(100f))
            }
            findViewById<View>(R.id.purchase_button_reward_text_holder).apply {
                hide()
            }
        } else {
            findViewById<CardView>(R.id.purchase_button_reward).apply view@{
                (this.layoutParams as RelativeLayout.LayoutParams).apply {
                    addRule(RelativeLayout.BELOW, R.id.purchase_billing_buttons_layout)
                    this@view.layoutParams = this
                }
            }
            findViewById<ImageView>(R.id.purchase_button_reward_bg).apply {
                setLayoutSize(height = AppHelper.instance.dpToPx(147f))
            }
            findViewById<View>(R.id.purchase_button_reward_text_holder).apply {
                show()
            }
        }

        // Position of the next purchase button to fill: 1 = left, 2 = right.
        var index = 1
        // Fills the left slot, then the right; a third call reaches else and returns without
        // incrementing index, so further products get no button. Both prices are formatted through
        // purchase_button_price from the real and full amounts.
        fun setupButton(item: UnlimitedAccess) {
            var price = getString(R.string.purchase_button_price, item.real.toString())
            var fullPrice = getString(R.string.purchase_button_price, item.full.toString())
            val period = SubscriptionManager.instance.periodLabel(item.period)
            when (index) {
                1 -> {
                    findViewById<CardView>(R.id.purchase_button_left).apply {
                        show()
                    }
                    findViewById<CardView>(R.id.purchase_button_left).setOnClickListener {
                        startPurchase(item.sku)
                    }
                    findViewById<BoldTextView>(R.id.purchase_button_left_real_price).apply {
                        text = price
                    }
                    findViewById<MediumTextView>(R.id.purchase_button_left_full_price).apply {
                        text = fullPrice
                    }
                    findViewById<MediumTextView>(R.id.purchase_button_left_period).apply {
                        text = period
                    }
                }
                2 -> {
                    // The separator appears only once a second product takes the right slot.
                    findViewById<View>(R.id.purchase_button_separate).apply {
                        show()
                    }
                    findViewById<CardView>(R.id.purchase_button_right).apply {
                        show()
                    }
                    findViewById<CardView>(R.id.purchase_button_right).setOnClickListener {
                        startPurchase(item.sku)
                    }
                    findViewById<BoldTextView>(R.id.purchase_button_right_real_price).apply {
                        text = price
                    }
                    findViewById<MediumTextView>(R.id.purchase_button_right_full_price).apply {
                        text = fullPrice
                    }
                    findViewById<MediumTextView>(R.id.purchase_button_right_period).apply {
                        text = period
                    }
                }
                else -> return
            }
            index += 1
        }

        // This order decides placement: the first two activated products in this order take the
        // left and right slots.
        val recurrences = listOf(
            Recurrence.YEARLY, Recurrence.QUARTERLY, Recurrence.MONTHLY, Recurrence.WEEKLY)

        // Loads one recurrence at a time and starts the next only from the previous callback, so
        // setupButton calls, and thus index, follow list order. It stops when getOrNull passes the
        // last index. Example: with YEARLY inactive and QUARTERLY and MONTHLY active, QUARTERLY
        // goes left, MONTHLY right, and an active WEEKLY gets no button.
        fun checkProductRecursive(index: Int) {
            val recurrence = recurrences.getOrNull(index) ?: return
            BillingHelper.loadUnlimitedAccess(recurrence, true) { success, account ->
                if (success && account != null && account.activated) {
                    setupButton(account)
                }
                checkProductRecursive(index + 1)
            }
        }

        checkProductRecursive(0)
    }

    /**
     * After a 320 ms delay, the backdrop fades in from transparent and the dialog scales up from
     * zero with an overshoot.
     */
    fun showRewardDialog() {
        // Show reward dialog after some delay.
        AppHelper.instance.runDelayed(320) {
            findViewById<RelativeLayout>(R.id.purchase_reward_layout).apply {
                alpha = 0f
            }
            findViewById<LinearLayout>(R.id.purchase_reward_dialog).apply {
                scaleX = 0f
                scaleY = 0f
            }
            findViewById<RelativeLayout>(R.id.purchase_reward_layout).apply {
                show()
                animate().alpha(1f).start()
            }
            findViewById<LinearLayout>(R.id.purchase_reward_dialog).apply {
                animate().scaleX(1f).scaleY(1f).setInterpolator(OvershootInterpolator())
                    .withEndAction {
                        this@PurchaseActivity.findViewById<RelativeLayout>(R.id.purchase_reward_layout).apply {
                            setOnClickListener {
                                finish()
                            }
                        }
                }.start()
            }
        }
    }

}

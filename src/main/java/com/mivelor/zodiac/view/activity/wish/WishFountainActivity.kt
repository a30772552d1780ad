package com.mivelor.zodiac.view.activity.wish

import android.animation.ValueAnimator
import android.graphics.PathMeasure
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.analytics.LikeToggle
import app.analytics.ModuleImages
import app.billing.BillingHelper
import app.billing.PurchaseListener
import app.config.fadeIn
import app.model.MembershipTier
import app.prefs.ModulePrefs
import app.profile.UserProfile
import app.ui.events.AnimationEvents
import app.ui.activity.BaseActivity
import app.wish.bullet.WishBullet
import app.wish.bullet.WishBulletQueue
import app.wish.bullet.WishFountainEntrance

import com.android.billingclient.api.Purchase
import com.mivelor.zodiac.R
import com.mivelor.zodiac.model.billing.BillingProduct
import com.mivelor.zodiac.model.billing.Wish

class WishFountainActivity : BaseActivity() {

    /**
     * ENTRANCE while the intro pages are shown, FOUNTAIN once the wishes float across the screen.
     */
    enum class Mode {
        ENTRANCE, FOUNTAIN
    }

    private var mode = Mode.ENTRANCE

    private val wish_bottom_card by lazy { findViewById<View>(R.id.wish_bottom_card) }
    private val wish_card_button by lazy { findViewById<View>(R.id.wish_card_button) }
    private val wish_coin_button by lazy { findViewById<View>(R.id.wish_coin_button) }
    private val wish_list_icon by lazy { findViewById<ImageView>(R.id.wish_list_icon) }

    // The coin products per tier, as /wishcoin/available lists them.
    private val coinProducts = mutableMapOf<MembershipTier, BillingProduct>()

    // One bullet queue per tier, made on first use.
    private val queues = mutableMapOf<MembershipTier, WishBulletQueue>()

    private lateinit var billing: BillingHelper

    // The bought coin that has not been spent on a wish yet; it is consumed once the wish is sent.
    private var coinPurchase: Purchase? = null

    private class ClickInvoker(val action: () -> Unit): View.OnClickListener {
        override fun onClick(v: View) {
            action()
        }
    }

    private object NoOpAction: () -> Unit {
        override fun invoke() {}
    }

    private object EmptyAction: () -> Unit {
        override fun invoke() {}
    }

    private class AnimationEndListener(val action: () -> Unit): AnimationEvents {
        override fun onAnimationEnd(animation: Animation) {
            action()
        }
    }

    private class LikeToggleHandler(val bullet: WishBullet): (Boolean) -> Unit {
        override fun invoke(value: Boolean) {
            // The like animation plays for both like and unlike; only the logged action differs.
            reportLikeAction(value)
        }

        private fun reportLikeAction(value: Boolean) {
            bullet.postLikeAnimation()

            AnalyticsLogger.logEventMap("cta_wish", mapOf(
                "action" to if (value) { "like" } else { "like_cancel" }
            ))
        }
    }

    // Moves the view along the measured path as the animator advances.
    private class PathAnimationListener(
        private val m: PathMeasure,
        private val v: ImageView
    ) : ValueAnimator.AnimatorUpdateListener {

        override fun onAnimationUpdate(animation: ValueAnimator) {
            val value = animation.animatedValue as Float
            val pos = FloatArray(2)
            // value is a distance along the path. Only the x,y position is needed, so the tangent
            // output is null.
            m.getPosTan(value, pos, null)

            v.translationX = pos[0]
            v.translationY = pos[1]
        }
    }

    // Slides the bottom card in if hidden, then wires its buttons and fills every tier's queue.
    private inner class ShowBottomCardAction: () -> Unit {
        override fun invoke() {
            if (wish_bottom_card.visibility == View.GONE) {
                wish_bottom_card.show()
                wish_bottom_card.startAnimation(AnimationUtils.loadAnimation(this@WishFountainActivity, R.anim.view_slide_in_up))
            }
            // The delay always applies, even if the card was already visible. The buttons are
            // wired and the queues filled only after one medium animation time.
            AppHelper.runDelayed(resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()) {
                wish_card_button.setOnClickListener { showPurchase() }
                wish_coin_button.setOnClickListener { showPurchase() }

                for (tier in MembershipTier.values()) {
                    val queue = queueFor(tier)
                    // The refill hook is set before the first fill. A drained queue then loads
                    // more wishes for its own tier and appends them.
                    queue.setOnQueueEmpty {
                        api.wishes.api.loadWishes(tier, { wishes ->
                            for (wish in wishes) {
                                queue.addBullet(createBullet(tier, wish))
                            }
                        })
                    }
                    api.wishes.wishView.getWishesFor(tier).forEach {
                        queue.addBullet(createBullet(tier, it))
                    }
                }

                showBottomCard()
            }
        }
    }

    // Fades in the wish list shortcut when there are wishes; otherwise shows the bottom card.
    private inner class WishListIconAction: () -> Unit {
        override fun invoke() {
            if (hasWishList()) {
                // Alpha is set to 0 first so the fade starts from invisible. Taps do nothing until
                // the fade completes.
                wish_list_icon.alpha = 0f
                ModuleImages.loadImage("wishv2_button_list.webp", wish_list_icon)

                val icon = wish_list_icon
                icon.fadeIn {
                    icon.setOnClickListener {
                        startActivityThrottled(WishListActivity::class.java)
                    }
                }
            } else {
                showBottomCard()
            }
        }
    }

    inner class CoinsLoadCallback(
        private val retries: Int
    ) : (Boolean, Map<MembershipTier, BillingProduct>) -> Unit {

        override operator fun invoke(loadSuccess: Boolean, coins: Map<MembershipTier, BillingProduct>) {
            if (loadSuccess) {
                // Products are copied into coinProducts per tier, replacing any earlier product
                // for that tier.
                for ((tier, product) in coins) {
                    this@WishFountainActivity.coinProducts[tier] = product
                }
            } else if (retries > 0) {
                // A failure with retries left calls loadCoins again after 3 s with one fewer. Once
                // none are left, the failure is logged instead.
                AppHelper.runDelayed(3 * 1000L) {
                    loadCoins(retries - 1)
                }
            } else {
                AnalyticsLogger.logThrowable(RuntimeException("failed to load wish coins"))
            }
        }
    }

    private inner class WishesCallback(
        private val tier: MembershipTier
    ) : (Array<Wish>) -> Unit {

        override operator fun invoke(wishes: Array<Wish>) {
            // Wishes that arrive after the screen has left fountain mode are dropped.
            if (mode == Mode.FOUNTAIN) {
                for (wish in wishes) {
                    queueFor(tier).addBullet(createBullet(tier, wish))
                }
            }
        }
    }

    // Maps the billing outcomes of a coin purchase onto the screen, the same way PurchaseActivity
    // reads them.
    private inner class CoinPurchaseListener : PurchaseListener {
        override fun onPurchaseAcknowledged() {
            // The acknowledged coin is looked up again, which also stores its tier as the coin held.
            billing.queryWishPurchases { purchase ->
                coinPurchase = purchase
                runOnUiThread { onCoinBought() }
            }
        }

        override fun onPurchaseError(purchase: Purchase) {
            showToast(R.string.status_payment_failure)
        }

        override fun onPurchaseFailed(purchase: Purchase) {
            showToast(R.string.status_payment_failure)
        }

        override fun onPurchaseCancelled() {
            showToast(R.string.status_payment_pending)
        }

        override fun onBillingConnected() {
            showToast(R.string.toast_cancelled)
        }

        override fun onProductsLoaded() {
            showToast(R.string.status_payment_failure)
        }

        override fun onBillingDisconnected() {
            showToast(R.string.status_payment_verify)
        }

        override fun onBillingError() {
            showToast(R.string.status_network_failure)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wish_fountain)
        // The fountain is drawn full screen, under its own header.
        supportActionBar?.hide()

        findViewById<View>(R.id.wish_header_back).setOnClickListener(ClickInvoker { finish() })
        AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "feature"))

        billing = BillingHelper(this, BillingHelper.ProductType.WISH, CoinPurchaseListener())
        // A coin bought earlier and not spent yet is picked up again.
        billing.queryWishPurchases { purchase -> coinPurchase = purchase }
        loadCoins(3)

        // The first pages load while the intro runs; the fountain takes them from the cache.
        for (tier in MembershipTier.values()) {
            api.wishes.api.loadWishes(tier, WishesCallback(tier))
        }

        // The intro pages come first, and the fountain starts once they are done or skipped.
        WishFountainEntrance(
            findViewById(R.id.wish_fountain_root_view),
            AppHelper.getScreenWidth().toFloat(),
            AppHelper.getScreenHeight().toFloat()
        ) { enterFountain() }
    }

    override fun onPause() {
        super.onPause()
        pauseQueues()
    }

    override fun onResume() {
        super.onResume()
        resumeQueues()
    }

    override fun onBackPressed() {
        // An open panel closes first. Back leaves the screen only when no panel is open.
        val panels = listOf(R.id.wish_info_view, R.id.wish_purchase_view, R.id.wish_edit_view)
            .map { findViewById<View>(it) }
            .filter { it.visibility == View.VISIBLE }
        if (panels.isEmpty()) {
            super.onBackPressed()
        } else {
            panels.forEach { closePanel(it) }
        }
    }

    private fun enterFountain() {
        mode = Mode.FOUNTAIN
        // The intro has been seen once, so from now on it can be skipped.
        ModulePrefs.instance.setWishSkipShown(true)
        findViewById<View>(R.id.wish_fountain_main_layout).show()
        ShowBottomCardAction().invoke()
        // The list icon waits for the user's own wishes.
        api.wishes.api.loadMyWishes({ WishListIconAction().invoke() }, { WishListIconAction().invoke() })
    }

    // Puts the bottom card in view with the coin the user holds, if any.
    private fun showBottomCard() {
        wish_bottom_card.show()
        val coin = ModulePrefs.instance.wishCoin
        findViewById<TextView>(R.id.wish_coin_count).text = if (coin == null) "0" else "1"
        if (coin != null) {
            ModuleImages.loadImage(coinImage(coin), findViewById(R.id.wish_coin_icon))
        }
    }

    // True once the user has sent wishes of their own.
    private fun hasWishList(): Boolean {
        return api.wishes.wishView.getAllWishes().isNotEmpty()
    }

    private fun queueFor(tier: MembershipTier): WishBulletQueue {
        return queues.getOrPut(tier) {
            val holder = findViewById<ViewGroup>(when (tier) {
                MembershipTier.GOLD -> R.id.wish_queue_gold
                MembershipTier.SILVER -> R.id.wish_queue_silver
                MembershipTier.COPPER -> R.id.wish_queue_copper
            })
            WishBulletQueue(holder, tier)
        }
    }

    private fun createBullet(tier: MembershipTier, wish: Wish): WishBullet {
        return WishBullet(this, tier, { bullet, coin, item -> showWishInfo(bullet, coin, item) }, wish)
    }

    private fun loadCoins(retries: Int) {
        BillingHelper.loadWishProducts(true, CoinsLoadCallback(retries))
    }

    // With a coin in hand the wish editor opens; otherwise the coins are offered for sale.
    private fun showPurchase() {
        val coin = ModulePrefs.instance.wishCoin
        if (coin != null) {
            showWishEditor(coin)
            return
        }
        AnalyticsLogger.logEventMap("cta_wish", mapOf("action" to "purchase"))
        val panel = findViewById<View>(R.id.wish_purchase_view)
        openPanel(panel)
        panel.setOnClickListener(ClickInvoker { closePanel(panel) })
        // Without products loaded, the panel says so instead of offering coins.
        findViewById<View>(R.id.wish_purchase_empty).visibility =
            if (coinProducts.isEmpty()) View.VISIBLE else View.GONE
        for (tier in MembershipTier.values()) {
            val product = coinProducts[tier]
            val (buttonId, priceId) = when (tier) {
                MembershipTier.GOLD -> R.id.wish_purchase_gold_button to R.id.wish_purchase_gold_price
                MembershipTier.SILVER -> R.id.wish_purchase_silver_button to R.id.wish_purchase_silver_price
                MembershipTier.COPPER -> R.id.wish_purchase_copper_button to R.id.wish_purchase_copper_price
            }
            findViewById<TextView>(priceId).text =
                if (product == null) "" else getString(R.string.purchase_button_price, product.price.toString())
            findViewById<View>(buttonId).setOnClickListener(ClickInvoker {
                if (product != null) buyCoin(product)
            })
        }
    }

    private fun buyCoin(product: BillingProduct) {
        billing.checkProductAvailable(product.sku) { success, details ->
            if (success && details != null) {
                billing.launchBillingFlow(details)
            } else {
                showToast(R.string.status_network_failure)
            }
        }
    }

    private fun onCoinBought() {
        closePanel(findViewById(R.id.wish_purchase_view))
        showBottomCard()
        ModulePrefs.instance.wishCoin?.let { showWishEditor(it) }
    }

    // The wish is written here and sent with the coin held.
    private fun showWishEditor(coin: MembershipTier) {
        openPanel(findViewById(R.id.wish_edit_view))
        findViewById<View>(R.id.wish_edit_button).setOnClickListener(ClickInvoker {
            val content = findViewById<EditText>(R.id.wish_edit_input).text.toString().trim()
            if (content.isEmpty()) {
                showToast(R.string.toast_wish_empty)
            } else {
                sendWish(coin, content)
            }
        })
    }

    // The coin is spent only once the server has the wish; a failed send keeps it for a retry.
    private fun sendWish(coin: MembershipTier, content: String) {
        findViewById<View>(R.id.wish_edit_button).setOnClickListener(null)
        api.wishes.api.sendWish(content, UserProfile.profileUserName ?: "", coin, { wish ->
            coinPurchase?.let { billing.consume(it) }
            coinPurchase = null
            ModulePrefs.instance.setWishCoin(null)
            findViewById<EditText>(R.id.wish_edit_input).setText("")
            closePanel(findViewById(R.id.wish_edit_view))
            queueFor(coin).addBullet(createBullet(coin, wish), true)
            showBottomCard()
            WishListIconAction().invoke()
        }, {
            showWishEditor(coin)
            showToast(R.string.status_network_failure)
        })
    }

    // A tapped wish opens in the info card, where it can be liked.
    private fun showWishInfo(bullet: WishBullet, tier: MembershipTier, wish: Wish) {
        val panel = findViewById<View>(R.id.wish_info_view)
        openPanel(panel)
        val avatarRes = AppHelper.getResourceId("zodiac_avatar_${wish.zodiac.name.lowercase()}", "drawable")
        findViewById<ImageView>(R.id.wish_info_avatar).setImageResource(avatarRes)
        findViewById<TextView>(R.id.wish_info_author).text =
            if (wish.author.isEmpty()) getString(R.string.label_anonymous_user) else wish.author
        findViewById<TextView>(R.id.wish_info_content).text = wish.content
        ModuleImages.loadImage(coinImage(tier), findViewById(R.id.wish_info_coin))
        LikeToggle.factory.create(wish.key, wish,
            findViewById(R.id.wish_info_like_icon), findViewById(R.id.wish_info_like_text),
            findViewById(R.id.wish_info_like), R.color.red04, R.color.darken_color,
            false, false, false, LikeToggleHandler(bullet))
        findViewById<View>(R.id.wish_info_mask).setOnClickListener(ClickInvoker { closePanel(panel) })
    }

    // The queues stand still while a panel is open.
    private fun openPanel(panel: View) {
        panel.show()
        pauseQueues()
    }

    private fun closePanel(panel: View) {
        panel.hide()
        resumeQueues()
    }

    private fun pauseQueues() {
        queues.values.forEach { it.pause() }
    }

    private fun resumeQueues() {
        queues.values.forEach { it.resume() }
    }

    private fun coinImage(tier: MembershipTier): String {
        return when (tier) {
            MembershipTier.GOLD -> "wishv2_coin_gold.png"
            MembershipTier.SILVER -> "wishv2_coin_silver.png"
            MembershipTier.COPPER -> "wishv2_coin_copper.png"
        }
    }

}

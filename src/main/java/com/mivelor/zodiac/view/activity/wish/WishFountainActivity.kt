package com.mivelor.zodiac.view.activity.wish

import android.animation.ValueAnimator
import android.graphics.PathMeasure
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.analytics.ModuleImages
import app.core.base.fadeIn
import app.model.MembershipTier
import app.ui.events.AnimationEvents
import app.ui.activity.BaseActivity
import app.wish.bullet.WishBullet

import com.mivelor.zodiac.R
import com.mivelor.zodiac.model.billing.BillingProduct
import com.mivelor.zodiac.model.billing.Wish

import kotlinx.android.synthetic.main.activity_wish_fountain.*

class WishFountainActivity : BaseActivity() {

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
                show(wish_bottom_card)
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
                        getSettings().wishRepository.loader.loadWishes(tier, { wishes ->
                            for (wish in wishes) {
                                queue.addBullet(createBullet(tier, wish))
                            }
                        })
                    }
                    getSettings().wishRepository.api.getWishesByKey(tier).forEach {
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

}

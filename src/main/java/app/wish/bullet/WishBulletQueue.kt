/*
 * Runs one horizontal lane of scrolling WishBullet views for a single tier. showNext adds the
 * bullet at position to the container and, after layout, places it at the right edge;
 * animateBullet then slides it left at the tier speed. Once it is far enough in, position advances
 * and the next bullet starts, so several can be on screen at once, and the list loops back to the
 * start. onQueueEmpty asks for more bullets near the end of the list or while the list stays
 * empty. pause cancels the animators and resume restarts them from where they stopped.
 */
package app.wish.bullet

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.model.MembershipTier
import app.ui.events.AnimatorEvents
import com.mivelor.zodiac.R

@SuppressLint("InflateParams")
class WishBulletQueue(parent: ViewGroup, private val coin: MembershipTier) {

    companion object {
        /**
         * Speeds in pixels per second; a tier missing from the map falls back to 300.
         */
        private val coinSpeeds = mapOf(
            MembershipTier.GOLD to 75,
            MembershipTier.SILVER to 150,
            MembershipTier.COPPER to 200
        )
    }

    val container: ViewGroup
    private val bullets = mutableListOf<WishBullet>()
    /**
     * One animator per on-screen bullet; entries stay while paused so resume can restart them.
     */
    val animators = mutableMapOf<WishBullet, ObjectAnimator>()
    /**
     * Index into bullets of the bullet launched last.
     */
    private var position: Int = 0
    /**
     * Key of the bullet shown last, used to avoid showing the same wish twice in a row.
     */
    private var lastKey: String? = null
    private var paused = false
    /**
     * Counts scheduleNext calls in a row without a bullet being added.
     */
    private var retryCount = 0
    private var onQueueEmpty: (() -> Unit)? = null
    private var bulletWidth = 0f
    val queueWidth: Float
    val isPaused get() = paused

    /**
     * Whether the launch chain is active; addBullet restarts it only when this is false.
     */
    private var running = false

    init {
        container = LayoutInflater.from(parent.context).inflate(R.layout.include_wish_bullet_queue, null, false) as ViewGroup
        parent.addView(container)
        AppHelper.setSize(container, AppHelper.getScreenWidth(), parent.context.resources.getDimension(R.dimen.wish_bullet_queue_height).toInt())
        // The first check runs after one second, so a callback set with setOnQueueEmpty soon after
        // construction is still used.
        checkEmpty()
        queueWidth = AppHelper.getScreenWidth().toFloat()
    }

    private fun log(msg: Any?) {
    }

    fun addBullet(bullet: WishBullet, next: Boolean = false) {
        try {
            // Duplicates are ignored. With next true the bullet goes right after the current one;
            // an out-of-range index throws, and the exception is caught and logged.
            if (bullets.contains(bullet)) return
            if (next) {
                bullets.add(position + 1, bullet)
            } else {
                bullets.add(bullet)
            }
        } catch (ex: Exception) {
            AnalyticsLogger.logThrowable(ex)
        }
        if (!running) showNext()
    }

    internal fun animateBullet(bullet: WishBullet) {
        // Starting from the current translationX lets a resumed bullet continue from where it was
        // cancelled.
        val translationX = bullet.translationX
        bulletWidth = bullet.measuredWidth.toFloat()
        val animator = ObjectAnimator.ofFloat(bullet, "translationX", translationX, -bulletWidth)
        try {
            animators[bullet] = animator
        } catch (ex: Exception) {
            AnalyticsLogger.logThrowable(ex)
        }
        // Distance still to travel until the bullet is fully off the left edge
        val remainDistance = bulletWidth + translationX
        val speed = coinSpeeds[coin] ?: 300
        animator.duration = (remainDistance / speed * 1000).toLong()
        animator.interpolator = LinearInterpolator()

        // Show next at right
        val insertMargin = AppHelper.dpToPx(40f)
        animator.addUpdateListener {
            val x = it.animatedValue as Float
            // The next bullet launches once the left edge passes queueWidth minus width minus
            // margin, meaning the right edge is 40 dp inside the lane; followed makes this happen
            // once per pass.
            if (x < queueWidth - bulletWidth - insertMargin && !bullet.followed) {
                bullet.followed = true
                position++
                showNext()
            }
        }

        animator.addListener(object : AnimatorEvents {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // cancel also fires onAnimationEnd; returning here while paused keeps the bullet
                // and its animator for resume.
                if (isPaused) return
                try {
                    animators.remove(bullet)
                } catch (ex: Exception) {
                    AnalyticsLogger.logThrowable(ex)
                }
                container.removeView(bullet)
            }
        })
        animator.start()
    }

    private fun nextBullet(): WishBullet? {
        var res : WishBullet? = null
        try {
            // Wrapping to zero makes the bullets replay in a loop.
            if (position == bullets.size) position = 0
            res = bullets.getOrNull(position)
        } catch (ex: Exception) {
            AnalyticsLogger.logThrowable(ex)
        }
        return res
    }

    fun pause() {
        if (paused) return
        paused = true
        try {
            // paused is set before cancel, so the end listener returns early and does not remove
            // the bullets.
            animators.entries.map { entry -> entry.value }.toSet().forEach {
                it.cancel()
            }
        } catch (ex: Exception) {
            AnalyticsLogger.logThrowable(ex)
        }
    }

    fun resume() {
        if (!paused) return
        paused = false
        try {
            // Keys are copied into a list first, because animateBullet replaces map entries during
            // the loop.
            animators.entries.map { entry -> entry.key }.forEach {
                animateBullet(it)
            }
        } catch (ex: Exception) {
            AnalyticsLogger.logThrowable(ex)
        }
    }

    fun scheduleNext(delay: Long = 0) {
        // After four failed tries in a row the chain stops and running becomes false, so the next
        // addBullet starts it again.
        if (retryCount > 3) {
            running = false
            retryCount = 0
            return
        }
        position++
        retryCount++
        if (delay > 0) {
            AppHelper.runDelayed(delay) {
                showNext()
            }
        } else showNext()
    }

    private fun showNext() {
        val bullet = nextBullet()
        if (bullet == null) {
            scheduleNext()
            return
        }
        // With a single bullet, each try wraps back to the same key and the queue retries until
        // retryCount runs out.
        if (bullet.key == lastKey) {
            scheduleNext()
            return
        }
        running = true
        try {
            container.addView(bullet)
            lastKey = bullet.key
            retryCount = 0
        } catch (ex: Exception) {
            AnalyticsLogger.logThrowable(ex)
            // If adding the view fails, the next try comes after 30 seconds.
            scheduleNext(30000)
            return
        }
        log("Queue $coin running ${position+1} / ${bullets.size}")
        // onQueueEmpty fires when position is among the last three indices; with 10 bullets that
        // is positions 7 to 9.
        if (bullets.size > 1 && position > bullets.size - 3 - 1) {
            onQueueEmpty?.invoke()
        }
        // Waiting for layout gives a real measuredWidth. The listener removes itself so it runs
        // only once per show.
        bullet.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                bullet.viewTreeObserver.removeOnGlobalLayoutListener(this)
                bullet.translationX = queueWidth
                bullet.followed = false
                animateBullet(bullet)
            }
        })
    }

    fun setOnQueueEmpty(callback: () -> Unit) {
        onQueueEmpty = callback
    }

    fun checkEmpty(interval: Int = 1) {
        // While the queue stays empty, request more bullets with a doubling interval
        AppHelper.runDelayed(interval * 1000L) {
            if (bullets.isEmpty()) {
                onQueueEmpty?.invoke()
                checkEmpty(interval * 2)
            }
        }
    }
}

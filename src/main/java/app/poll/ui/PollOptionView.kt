/*
 * Shows one poll option as a row that can switch between a plain label and a result bar with a
 * vote percentage. The constructor inflates the layout and fills in the option text. For zodiac
 * polls it also adds an avatar icon, and if the row starts selected it shows results at once
 * through a non-animated setChecked. setChecked and unselect share the animating flag, which drops
 * calls made while an animation runs. They also share currentFillWidth, which is where the next
 * grow or shrink of the bar starts. The selected field decides whether the result block fades in
 * on the next reveal.
 */
package app.poll.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.analytics.AnalyticsLogger
import app.analytics.AnimatorQueue
import app.analytics.AppHelper
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.model.poll.Option
import com.mivelor.zodiac.model.poll.Poll
import java.util.Locale

@SuppressLint("ViewConstructor")
class PollOptionView(context: Context, selected: Boolean, private val poll: Poll, private val option: Option, private val onClick: () -> Unit) : LinearLayout(context) {

    val optionId get() = option.id

    private var selected = selected
    /**
     * While true, setChecked and unselect return at once. Calls made during the 400 ms animation
     * are dropped, not queued.
     */
    private var animating = false

    private val defaultMargin = context.resources.getDimension(R.dimen.default_margin).toInt()

    private val minFillWidth = AppHelper.dpToPx(4f)
    /**
     * Holds the bar's current width and is the start value for the next fill animation. Every path
     * in this class sets it to at least minFillWidth.
     */
    private var currentFillWidth = minFillWidth

    private val borderLayout: View
    private val fillView: View
    private val resultLayout: View
    private val checkIcon: ImageView
    private val numberText: TextView
    private val shownLayout: View
    private val shownText: TextView
    private val shownIcon: ImageView
    private val leftLayout: View
    private val leftText: TextView
    private val leftIcon: ImageView
    private val centerLayout: View
    private val centerText: TextView
    private val centerIcon: ImageView

    init {
        setBackgroundColor(AppHelper.getColor(R.color.transparent))

        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.include_poll_option, this, true)

        borderLayout = view.findViewById(R.id.poll_option_root)
        fillView = view.findViewById(R.id.poll_option_bg)
        resultLayout = view.findViewById(R.id.poll_option_result)
        checkIcon = view.findViewById(R.id.poll_option_check)
        numberText = view.findViewById(R.id.poll_option_number)
        shownLayout = view.findViewById(R.id.poll_option_shown)
        shownText = view.findViewById(R.id.poll_option_shown_text)
        shownIcon = view.findViewById(R.id.poll_option_shown_icon)
        leftLayout = view.findViewById(R.id.poll_option_left)
        leftText = view.findViewById(R.id.poll_option_left_text)
        leftIcon = view.findViewById(R.id.poll_option_left_icon)
        centerLayout = view.findViewById(R.id.poll_option_center)
        centerText = view.findViewById(R.id.poll_option_center_text)
        centerIcon = view.findViewById(R.id.poll_option_center_icon)

        shownText.text = option.text
        leftText.text = option.text
        centerText.text = option.text

        // Icons start hidden and are shown only if the drawable lookup below succeeds. Any
        // exception is logged, and the row stays text-only.
        hideViews(shownIcon, leftIcon, centerIcon)
        if (poll.zodiac_poll) {
            try {
                // The key is the option text lowercased with Locale.ROOT, so an option "Aries"
                // looks up the drawable "zodiac_avatar_aries".
                val resId = AppHelper.getResourceId("zodiac_avatar_${option.text.toAvatarKey()}", "drawable")
                shownIcon.setImageResource(resId)
                leftIcon.setImageResource(resId)
                centerIcon.setImageResource(resId)
                showViews(shownIcon, leftIcon, centerIcon)
                shownIcon.x = leftIcon.x
            } catch (e: Exception) {
                AnalyticsLogger.logThrowable(e)
            }
        }

        view.setOnClickListener {
            onClick.invoke()
        }

        // The checked state comes from the stored vote for this poll key: the row shows as checked
        // only when that stored value equals this option's id.
        val votes = PollStore.INSTANCE.votes
        if (selected) {
            setChecked(votes.containsKey(poll.key) && votes[poll.key] == option.id, false)
        }
    }

    /**
     * Reveals results and runs the shared 400 ms sequence: slide the label from its center to its
     * left position, fade in the results if needed, and resize the bar. Calling it with animated
     * false sets the final state directly.
     */
    fun setChecked(checked: Boolean, animated: Boolean) {
        if (animating)
            return

        applyColors(checked)

        val api = ZodiacApp.apiClient
        val counter = api.counters.getCounter(poll.key)

        // If the total is zero the share is 1, so the bar spans the full width. For example, with
        // 30 of 120 votes on a 1080 px screen and a 32 px margin, the share is 0.25 and the width
        // is (1080 - 64) * 0.25 = 254.
        val votePercent = if (counter.vote == 0) 1f else (option.vote.toFloat() / counter.vote.toFloat())
        val fillWidth = ((AppHelper.getScreenWidth() - defaultMargin * 2) * votePercent).toInt()

        numberText.text = option.vote.formatVotePercent(counter.vote)

        if (animated) {
            animating = true

            val animatorQueue = AnimatorQueue()

            // Only the first reveal fades the results in from transparent. A row that is already
            // selected keeps its result block visible while it re-animates.
            if (!selected) {
                resultLayout.alpha = 0f
            }
            showViews(fillView, resultLayout)

            val slidingAnimator = ObjectAnimator.ofFloat(shownLayout, "x", shownLayout.x, leftLayout.x)
            animatorQueue.addAnimator(slidingAnimator)

            if (!selected) {
                val resultFadeInAnimator = ObjectAnimator.ofFloat(resultLayout, "alpha", 0f, 1f)
                animatorQueue.addAnimator(resultFadeInAnimator)
            }

            var hideAtEnd = false
            // The bar grows only when its target is wider than the minimum. Otherwise a bar wider
            // than the minimum shrinks to it and is hidden when the queue ends, and a bar already
            // at the minimum is hidden at once.
            if (fillWidth > minFillWidth) {
                val fillExpandingAnim = ValueAnimator.ofInt(currentFillWidth, fillWidth)
                fillExpandingAnim.addUpdateListener {
                    currentFillWidth = it.animatedValue as Int
                    AppHelper.setSize(fillView, currentFillWidth)
                }
                animatorQueue.addAnimator(fillExpandingAnim)
            } else {
                if (currentFillWidth > minFillWidth) {
                    hideAtEnd = true
                    val fillShrinkingAnim = ValueAnimator.ofInt(currentFillWidth, minFillWidth)
                    fillShrinkingAnim.addUpdateListener {
                        currentFillWidth = it.animatedValue as Int
                        AppHelper.setSize(fillView, currentFillWidth)
                    }
                    animatorQueue.addAnimator(fillShrinkingAnim)
                } else {
                    currentFillWidth = minFillWidth
                    hideViews(fillView)
                }
            }
            animatorQueue.duration = 400L
            animatorQueue.interpolator = LinearInterpolator()
            animatorQueue.start {
                // The _full background variant is applied only when this option holds every vote.
                if (option.vote == counter.vote) {
                    fillView.setBackgroundResource(if (checked) R.drawable.bg_poll_option_fill_checked_full else R.drawable.bg_poll_option_fill_normal_full)
                }
                animating = false
                if (hideAtEnd) {
                    hideViews(fillView)
                }
            }
        } else {
            showViews(fillView, resultLayout)
            // View x positions are only valid after layout, so the jump to the left position is
            // deferred until then.
            AppHelper.runAfterLayout(shownLayout) {
                shownLayout.x = leftLayout.x
            }

            if (fillWidth > minFillWidth) {
                currentFillWidth = fillWidth
                AppHelper.setSize(fillView, currentFillWidth)
                if (option.vote == counter.vote) {
                    fillView.setBackgroundResource(if (checked) R.drawable.bg_poll_option_fill_checked_full else R.drawable.bg_poll_option_fill_normal_full)
                }
            } else {
                currentFillWidth = minFillWidth
                hideViews(fillView)
            }
        }

        // This is set even on the non-animated path, so a later setChecked skips the fade-in.
        selected = true
    }

    /**
     * Reverses a reveal. The results are hidden at once, the label slides from left back to
     * center, and the bar shrinks to the minimum and is then hidden.
     */
    fun unselect() {
        if (animating)
            return

        applyColors(false)
        hideViews(resultLayout)
        animating = true

        val animatorQueue = AnimatorQueue()

        val slidingAnimator = ObjectAnimator.ofFloat(shownLayout, "x", leftLayout.x, centerLayout.x)
        animatorQueue.addAnimator(slidingAnimator)

        if (currentFillWidth > minFillWidth) {
            val fillShrinkingAnim = ValueAnimator.ofInt(currentFillWidth, minFillWidth)
            fillShrinkingAnim.addUpdateListener {
                currentFillWidth = it.animatedValue as Int
                AppHelper.setSize(fillView, currentFillWidth)
            }
            animatorQueue.addAnimator(fillShrinkingAnim)
        } else {
            // With no shrink needed, the width is only reset so the next reveal animates from the
            // minimum.
            currentFillWidth = minFillWidth
        }

        animatorQueue.duration = 400L
        animatorQueue.interpolator = LinearInterpolator()
        animatorQueue.start {
            hideViews(fillView)
            animating = false
        }

        // Cleared so that the next setChecked fades the results in again.
        selected = false
    }

    private fun applyColors(checked: Boolean) {
        if (checked) {
            borderLayout.setBackgroundResource(R.drawable.bg_poll_option_border_checked)
            borderLayout.elevation = AppHelper.dpToPx(4f).toFloat()
            fillView.setBackgroundResource(R.drawable.bg_poll_option_fill_checked)
            shownText.setTextColor(context.getColor(R.color.poll_option_checked))
            numberText.setTextColor(context.getColor(R.color.poll_option_checked))
            showViews(checkIcon)
        } else {
            borderLayout.elevation = 0f
            borderLayout.setBackgroundResource(R.drawable.bg_poll_option_border_normal)
            fillView.setBackgroundResource(R.drawable.bg_poll_option_fill_normal)
            shownText.setTextColor(context.getColor(R.color.poll_option_normal))
            numberText.setTextColor(context.getColor(R.color.poll_option_normal))
            hideViews(checkIcon)
        }
    }

    private fun hideViews(vararg views: View) {
        for (v in views) {
            v.visibility = View.GONE
        }
    }

    private fun showViews(vararg views: View) {
        for (v in views) {
            v.visibility = View.VISIBLE
        }
    }

    private fun String.toAvatarKey() = lowercase(Locale.ROOT)

    /**
     * Formats the option's share with one decimal, for example 30 of 120 gives "25.0%", and a zero
     * total gives "0.0%". String.format uses the default locale here, so the decimal separator can
     * be a comma.
     */
    private fun Int.formatVotePercent(total: Int): String {
        if (total == 0)
            return "0.0%"
        return String.format("%.1f", this.toFloat() * 100 / total) + "%"
    }
}

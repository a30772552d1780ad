/*
 * Runs a magic eight-ball screen where a tap on the ball or button, or a shake reported by
 * ShakeDetector, draws one answer. shake() swaps the ball image, repeats a vibrate animation while
 * the device vibrates for a random duration, then scales the ball up and calls showAnswer().
 * showAnswer() fades in a random answer image and pulses it until the next shake or onPause. The
 * isAnimating, isReady and answerShowing flags and the answerGeneration counter stop overlapping
 * runs and stale pulse loops. onResume registers the accelerometer listener and onPause removes
 * it.
 */
package com.mivelor.zodiac.view.activity.module

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.config.ViewIds
import app.analytics.AnalyticsLogger
import app.analytics.AnimatorQueue
import app.analytics.AppHelper
import app.analytics.ModuleImages
import app.model.FortuneType
import app.tarot.mapping.AdGatedActivity
import app.ui.events.AnimationEvents
import app.ui.events.AnimatorEvents
import app.ui.events.ShakeDetector
import com.mivelor.zodiac.R
import com.mivelor.zodiac.view.custom.typeface.MediumTextView

class MagicBallActivity : AdGatedActivity() {

    override fun getFortuneType() = FortuneType.MAGIC8

    companion object {
        /**
         * showAnswer reads this map's size (19) to draw the answer key.
         */
        private val ANSWERS = mapOf(
            1 to "Ask later",
            2 to "Certainly",
            3 to "Definitely",
            4 to "Doubtful",
            5 to "For sure",
            6 to "Give it up",
            7 to "It's fate",
            8 to "It depends",
            9 to "Maybe",
            10 to "Most likely",
            11 to "No",
            12 to "Yes",
            13 to "Not yet",
            14 to "Of course",
            15 to "Outlook bad",
            16 to "Perhaps",
            17 to "Play it cool",
            18 to "Possibly",
            19 to "Probably"
        )
    }

    private var sensorManager: SensorManager? = null
    private var sensor: Sensor? = null

    /**
     * True from the start of shake until the answer is shown; shakes in between are ignored.
     */
    var isAnimating = false
    /**
     * Keeps the answer pulse loop alive; clearing it in shake or onPause ends the loop.
     */
    var answerShowing = false
    /**
     * Incremented by each showAnswer so listeners from an older answer see a mismatch and stop.
     */
    private var answerGeneration = 0
    /**
     * Set 500 ms after onPostCreate; until then shake returns at once.
     */
    private var isReady = false

    private val shakeDetector = ShakeDetector()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skips all setup if the activity is already finishing or destroyed once the superclass
        // onCreate returns.
        if (isFinishing || isDestroyed) return

        setContentView(R.layout.activity_magic_ball)
        setHeaderTitleRes(R.string.title_magic_ball)

        AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "feature"))

        ModuleImages.loadImage("magic_ball_front.jpg", findViewById(ViewIds.magic_ball_activity_ball))

        findViewById<ImageView>(ViewIds.magic_ball_activity_ball).setOnClickListener {
            shake()
        }

        findViewById<LinearLayout>(ViewIds.magic_ball_activity_button).setOnClickListener {
            shake()
        }

        configureHeaderButtons(showLeftIcon = true, showRightButton = false)

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Every detected shake, whatever its count, goes through the same guarded shake().
        shakeDetector.setShakeListener(object : ShakeDetector.OnShakeListener {
            override fun onShake(count: Int) {
                shake()
            }
        })
    }

    override fun onPause() {
        if (answerShowing) {
            answerShowing = false
        }
        // Pairs with the registration in onResume, so sensor events arrive between resume and
        // pause.
        sensorManager?.unregisterListener(shakeDetector)
        super.onPause()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        AppHelper.runDelayed(500L) {
            isReady = true
        }
    }

    override fun onResume() {
        super.onResume()
        sensorManager?.registerListener(shakeDetector, sensor, SensorManager.SENSOR_DELAY_UI)
        // Posting defers the reset until the view's queue runs, so each resume returns the ball to
        // its front image and small scale.
        findViewById<LinearLayout>(ViewIds.magic_ball_activity_buttons).post { this@MagicBallActivity.resetBall() }
    }

    fun shake() {
        if (isAnimating || !isReady) return
        answerShowing = false
        // resetBall shows the front image at small scale, and the back image is loaded just below,
        // so each run starts shrunk and showing the back.
        resetBall()
        isAnimating = true
        resetButton()

        findViewById<ImageView>(ViewIds.magic_ball_activity_answer_icon).clearAnimation()
        findViewById<ImageView>(ViewIds.magic_ball_activity_answer_icon).visibility = View.GONE
        ModuleImages.loadImage("magic_ball_back.jpg", findViewById(ViewIds.magic_ball_activity_ball))

        // The vibrate animation repeats until the delayed callback below clears the flag
        var vibrateAnimRepeat = true
        // Makes the scale-up and showAnswer run at most once per shake.
        var endHandled = false
        val anim = AnimationUtils.loadAnimation(this, R.anim.magic_ball_vibrate)
        anim.setAnimationListener(object : AnimationEvents {
            override fun onAnimationEnd(animation: Animation) {
                // While the flag holds, the same Animation is restarted at each end; the first end
                // after the timer clears it grows the ball from its reset scale to 1.
                if (vibrateAnimRepeat) {
                    findViewById<ImageView>(ViewIds.magic_ball_activity_ball).startAnimation(animation)
                } else if (!endHandled) {
                    endHandled = true
                    val animatorQueue = AnimatorQueue()
                    ObjectAnimator.ofFloat(findViewById<ImageView>(ViewIds.magic_ball_activity_ball), "scaleX", 0.714285714f, 1f)
                        .also { animatorQueue.addAnimator(it) }
                    ObjectAnimator.ofFloat(findViewById<ImageView>(ViewIds.magic_ball_activity_ball), "scaleY", 0.714285714f, 1f)
                        .also { animatorQueue.addAnimator(it) }
                    animatorQueue.start {
                        showAnswer()
                        isAnimating = false
                    }
                }
            }
        })
        findViewById<ImageView>(ViewIds.magic_ball_activity_ball).startAnimation(anim)

        // One random duration drives both the device vibration and the timer that stops the
        // vibrate loop; the ball still finishes its current cycle before scaling.
        val duration = AppHelper.randomBetween(500, 1000).toLong()
        AppHelper.vibrate(duration)
        AppHelper.runDelayed(duration) {
            vibrateAnimRepeat = false
        }
    }

    private fun resetBall() {
        ModuleImages.loadImage("magic_ball_front.jpg", findViewById(ViewIds.magic_ball_activity_ball))
        findViewById<ImageView>(ViewIds.magic_ball_activity_answer_icon).visibility = View.GONE
        findViewById<ImageView>(ViewIds.magic_ball_activity_ball).scaleX = 0.714285714f
        findViewById<ImageView>(ViewIds.magic_ball_activity_ball).scaleY = 0.714285714f
        resetButton()
    }

    fun showAnswer() {
        val generation = ++answerGeneration
        // The key falls between 1 and ANSWERS.size; key 7 loads magic_ball_answer_7.png.
        val key = AppHelper.randomBetween(1, ANSWERS.size)
        val fileName = "magic_ball_answer_$key.png"
        ModuleImages.loadImage(fileName, findViewById(ViewIds.magic_ball_activity_answer_icon))
        findViewById<ImageView>(ViewIds.magic_ball_activity_answer_icon).visibility = View.VISIBLE

        // Fades in from 0 to 1 over 1000 ms, alongside the delayed loop below.
        val appear = ObjectAnimator.ofFloat(findViewById<ImageView>(ViewIds.magic_ball_activity_answer_icon), "alpha", 0f, 1f)
        appear.duration = 1000
        appear.start()

        val disappear =
            ObjectAnimator.ofFloat(findViewById<ImageView>(ViewIds.magic_ball_activity_answer_icon), "alpha", 1f, 0.3f)
        disappear.duration = 1000
        // The delay stays on the animator, so each restart waits 3 s, fades to 0.3 over 1 s, then
        // reappear restores it over 1 s: a 5 s cycle.
        disappear.startDelay = 3000
        val reappear =
            ObjectAnimator.ofFloat(findViewById<ImageView>(ViewIds.magic_ball_activity_answer_icon), "alpha", 0.3f, 1f)
        reappear.duration = 1000

        // disappear and reappear restart each other only while answerShowing is true and no newer
        // answer has been shown. Setting it false in shake or onPause ends the loop.
        disappear.addListener(object : AnimatorEvents {
            override fun onAnimationEnd(animation: Animator) {
                if (answerShowing && generation == answerGeneration) {
                    reappear.start()
                }
            }
        })

        reappear.addListener(object : AnimatorEvents {
            override fun onAnimationEnd(animation: Animator) {
                if (answerShowing && generation == answerGeneration) {
                    disappear.start()
                }
            }
        })
        // Set before the loop starts, since both listeners check it at each end.
        answerShowing = true

        disappear.start()
    }

    private fun resetButton() {
        findViewById<LinearLayout>(ViewIds.magic_ball_activity_button).background =
            ContextCompat.getDrawable(this, R.drawable.button_solid_normal)
        findViewById<MediumTextView>(ViewIds.magic_ball_activity_button_text).text =
            getString(R.string.button_magic_ball_shake)
    }
}

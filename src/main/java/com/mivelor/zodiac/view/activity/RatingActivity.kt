/*
 * Shows a five-star rating dialog sized from the screen width and, on opening, stores the current
 * time in RatingPrefs. Tapping the fifth star saves a score of 5 and, after a short delay, opens
 * the app's store page for a result. onActivityResult then counts a quick return as a give-up and
 * may clear that score. Tapping a lower star arms the submit button: its first tap saves the score
 * and swaps the stars for a feedback field, and its second tap sends the text. updateStars flips
 * each changed star with a two-step scale animation and uses the view tag to track which image it
 * shows.
 */
package com.mivelor.zodiac.view.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import app.analytics.AppHelper
import app.prefs.RatingPrefs
import app.ui.activity.BaseActivity

import com.mivelor.zodiac.R
import com.mivelor.zodiac.view.custom.ImeDetectiveEditText
import com.mivelor.zodiac.view.custom.typeface.MediumTextView
import com.mivelor.zodiac.view.custom.typeface.RegularTextView

import kotlin.math.abs

class RatingActivity : BaseActivity() {

    /**
     * Star buttons keyed by their position from 1 to 5; updateStars compares each key with the
     * selected score.
     */
    private val starViews = mutableMapOf<Int, ImageView>()
    /**
     * Set when the store page is launched; onActivityResult measures the time away from it.
     */
    private var marketTime = 0L
    /**
     * Last score below 5 that was tapped; the submit listener reads this field when it fires, not
     * when it is set.
     */
    private var rating = 0

    private fun dismiss() {
        finish()
    }

    /**
     * Every result ends the activity, whatever its request code. For request 9527, a return within
     * ten seconds of marketTime adds one to ratingGiveup, and the score is reset to 0 while the
     * new count is below 3. For example, a stored count of 1 becomes 2 and clears the score, while
     * a count of 2 becomes 3 and leaves the score at 5.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            9527 -> {
                // Came back from the store within 10 seconds
                if (abs(System.currentTimeMillis() - marketTime) < 10000) {
                    RatingPrefs.instance.ratingGiveup = RatingPrefs.instance.ratingGiveup + 1
                    if (RatingPrefs.instance.ratingGiveup < 3) {
                        RatingPrefs.instance.ratingScore = 0
                    }
                }
            }
        }
        finish()
    }

    override fun onBackPressed() {
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_rating)

        // Each opening clears ratingWill.
        RatingPrefs.instance.ratingWill = 0

        // Update rating time
        RatingPrefs.instance.ratingTimestamp = System.currentTimeMillis()

        val ratingBody = findViewById<LinearLayout>(R.id.rating_body)

        // The body is 280/360 of the screen width, so a 1080 px screen gives 840 px.
        AppHelper.setSize(ratingBody, (screenWidth * 280 / 360))

        starViews[1] = findViewById<ImageButton>(R.id.rating_star_1)
        starViews[2] = findViewById<ImageButton>(R.id.rating_star_2)
        starViews[3] = findViewById<ImageButton>(R.id.rating_star_3)
        starViews[4] = findViewById<ImageButton>(R.id.rating_star_4)
        starViews[5] = findViewById<ImageButton>(R.id.rating_star_5)

        // Each star gets a square side of 32/360 of the screen width, e.g. 96 px on a 1080 px
        // screen.
        val starSize = screenWidth * 32 / 360
        for ((ix, view) in starViews) {
            AppHelper.setSize(view, starSize, starSize)
            // Each star passes its map key as the score, so tapping star 3 selects 3.
            view.setOnClickListener { onRatingSelected(ix) }
        }

        // Until a star is picked, submit is drawn gray and only shows a toast; onRatingSelected
        // replaces this listener for scores below 5.
        this.findViewById<MediumTextView>(R.id.rating_submit).apply {
            setTextColor(getColor(R.color.gray10))
            setOnClickListener {
                Toast.makeText(this@RatingActivity, getString(R.string.toast_rating_click_star_first), Toast.LENGTH_SHORT).show()
            }
        }

        this.findViewById<MediumTextView>(R.id.rating_cancel).apply {
            setOnClickListener {
                dismiss()
            }
        }
    }

    private fun onRatingSelected(rating: Int) {
        updateStars(rating)
        if (rating == 5) {
            // submit
            RatingPrefs.instance.ratingScore = 5
            // The 200 ms delay is longer than the two 80 ms halves of a star flip, so the flip
            // finishes before the store opens.
            AppHelper.runDelayed(200L) {
                // Set just before the launch, so the ten-second window in onActivityResult counts
                // from here.
                marketTime = System.currentTimeMillis()

                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                    startActivityForResult(intent, 9527)
                } catch (x: ActivityNotFoundException) {
                    // When no app handles the market scheme, the web store page is opened with the
                    // same request code, so onActivityResult treats both launches alike.
                    startActivityForResult(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")), 9527)
                }
            }
        } else {
            this.rating = rating
            this.findViewById<MediumTextView>(R.id.rating_submit).apply {
                setTextColor(getColor(R.color.purple04))
                // The first tap saves the score and swaps the stars for the feedback form. The
                // second tap, through the listener this one sets on rating_submit, sends the text.
                setOnClickListener {
                    // Reads the field rather than the parameter, so the latest low star tapped
                    // before submitting is the one saved.
                    RatingPrefs.instance.ratingScore = this@RatingActivity.rating

                    this@RatingActivity.findViewById<MediumTextView>(R.id.rating_title).visibility = View.GONE
                    this@RatingActivity.findViewById<LinearLayout>(R.id.rating_star_container).visibility = View.GONE
                    this@RatingActivity.findViewById<RegularTextView>(R.id.rating_hint).visibility = View.VISIBLE

                    this@RatingActivity.findViewById<ImeDetectiveEditText>(R.id.rating_input).visibility = View.VISIBLE
                    this@RatingActivity.findViewById<ImeDetectiveEditText>(R.id.rating_input)!!.onFocusChangeListener = object : View.OnFocusChangeListener {
                        override fun onFocusChange(v: View, hasFocus: Boolean) {
                            // The hint is blank while the field has focus and returns to
                            // feedback_hint when focus leaves.
                            this@RatingActivity.findViewById<ImeDetectiveEditText>(R.id.rating_input)?.hint = if (hasFocus) "" else
                                getString(R.string.feedback_hint)
                        }
                    }

                    this@RatingActivity.findViewById<MediumTextView>(R.id.rating_submit).setOnClickListener {
                        val input = this@RatingActivity.findViewById<ImeDetectiveEditText>(R.id.rating_input)
                        // The text is trimmed and a null text becomes empty, so input made only of
                        // spaces closes the dialog without sending anything.
                        val inputString = input.text?.trim() ?: ""

                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        // Focus is cleared and the keyboard hidden before either branch runs.
                        input.clearFocus()
                        imm.hideSoftInputFromWindow(input.windowToken, 0)

                        if (inputString.isEmpty()) {
                            finish()
                        } else {
                            // On success a thank-you toast shows and the activity closes; on
                            // failure only a toast shows and the form stays open, so submit can be
                            // tapped again.
                            api.feedback.loader.submitFeedback(inputString.toString(), {
                                Toast.makeText(this@RatingActivity, "Thanks for your suggestion!", Toast.LENGTH_SHORT).show()
                                finish()
                            }, {
                                Toast.makeText(this@RatingActivity, R.string.toast_failed_send, Toast.LENGTH_SHORT).show()
                            })
                        }
                    }
                }
            }
        }
    }

    /**
     * Stars at or below the selected score should be filled. Only stars whose tag shows the other
     * state are animated, so going from 4 to 2 flips stars 3 and 4 only. A star whose tag is
     * neither string is left unchanged.
     */
    private fun updateStars(selected: Int) {
        for ((index, view) in starViews) {
            val shouldFill = index <= selected

            if (view.tag == "full" && !shouldFill || view.tag == "empty" && shouldFill) {
                val animation1 = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0f)
                val animation2 = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f)

                animation1.interpolator = DecelerateInterpolator()
                animation2.interpolator = AccelerateDecelerateInterpolator()

                // The image and tag are swapped only when scaleX reaches 0, hiding the change
                // before animation2 grows the star back.
                animation1.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        view.setImageResource(if (shouldFill) R.drawable.ic_rating_star_full else R.drawable.ic_rating_star_empty)
                        view.tag = if (shouldFill) "full" else "empty"
                        animation2.start()
                    }
                })

                animation1.duration = 80
                animation2.duration = 80

                animation1.start()
            }
        }
    }
}

/*
 * Shows one survey design full screen under a header that selects it. onCreate reads the card
 * number, the chosen flag and the image index from the intent extras. It fills the title and the
 * radio indicators, then sizes the picture to the screen width with getPictureResource and
 * getImageScale. onPostCreate then moves the header below the status bar. Picking the design posts
 * a SurveyChoice carrying the card number on the default EventBus.
 */
package com.mivelor.zodiac.view.activity.survey.s10607

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.mivelor.zodiac.R
import app.config.ViewIds
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.config.setRenderCallback
import app.ui.activity.FinishOnBackActivity
import survey.popup.SurveyChoice
import com.mivelor.zodiac.view.custom.typeface.MediumTextView
import org.greenrobot.eventbus.EventBus

class ChoiceViewActivity : FinishOnBackActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey_10607_choice_view)

        findViewById<LinearLayout>(ViewIds.choice_view_header_left_button).setOnClickListener {
            finishActivity()
        }

        // The card number defaults to 1 when the extra is absent, and it feeds both the title
        // format argument and the posted SurveyChoice.
        val card = intent.getIntExtra("arg_card", 1)
        findViewById<MediumTextView>(ViewIds.choice_view_header_title).text = getString(R.string.label_survey_10607_design, card)

        if (intent.getBooleanExtra("arg_chosen", false)) {
            findViewById<View>(ViewIds.choice_view_header_radio_normal).hide()
            findViewById<View>(ViewIds.choice_view_header_radio_chosen).show()
        } else {
            findViewById<View>(ViewIds.choice_view_header_radio_normal).show()
            findViewById<View>(ViewIds.choice_view_header_radio_chosen).hide()
        }

        val image = intent.getIntExtra("arg_image", 1)

        // Once the normal indicator's visibility is GONE the click is ignored, so picking an
        // already chosen design neither logs nor posts again.
        findViewById<LinearLayout>(ViewIds.choice_view_header_radio).setOnClickListener { _ ->
            if (findViewById<View>(ViewIds.choice_view_header_radio_normal).visibility == View.GONE) return@setOnClickListener

            AnalyticsLogger.logEventMap("sys_test", mapOf("survey2" to "pick_fullscreen_$image"))
            findViewById<View>(ViewIds.choice_view_header_radio_normal).hide()
            findViewById<View>(ViewIds.choice_view_header_radio_chosen).show()
            EventBus.getDefault().post(SurveyChoice(card))
        }

        val width = AppHelper.getScreenWidth()
        // Height follows the scale at full width: for image 1 on a 1080 px wide screen, 1080 *
        // 2560 / 1080 gives 2560 px.
        val height = width * getImageScale(image)
        val imageView = findViewById<ImageView>(ViewIds.choice_view_image)
        imageView.setImageResource(getPictureResource(image))
        // The size is applied inside the render callback, which looks the view up again by id.
        imageView.setRenderCallback {
            val imageView2 = findViewById<ImageView>(ViewIds.choice_view_image)
            AppHelper.setSize(imageView2, width, height.toInt())
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        findViewById<LinearLayout>(ViewIds.choice_view_header).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                // Assigning layoutParams back afterwards makes the view lay out again with the new
                // top margin.
                setMargins(0, statusBarHeight, 0, 0)
            }.also { layoutParams = it }
        }
    }

    fun getPictureResource(index: Int): Int {
        return when (index) {
            1 -> R.drawable.pic_survey_10607_origin_2
            2 -> R.drawable.pic_survey_10607_origin_4
            3 -> R.drawable.pic_survey_10607_origin_5
            else -> R.drawable.pic_survey_10607_origin_6
        }
    }

    /**
     * Returns height per unit of width for each image index; any index outside 1 to 3 takes the
     * else branch, as getPictureResource does.
     */
    fun getImageScale(index: Int): Float {
        val numerator = when (index) {
            1 -> 2560
            2 -> 2220
            3 -> 2007
            else -> 2285
        }
        return numerator / 1080f
    }
}

/*
 * Builds a settings screen where the user picks one of three text sizes and switches eight
 * push-notification categories on or off. Every font control leads into applyFontSize, which
 * writes the choice to UserPrefs first and then moves the highlight marker, realigns the indicator
 * row and resizes a sample text. This keeps the stored preference and the on-screen state in step.
 * Each switch is seeded from its UserPrefs flag before its listener is attached, and it writes
 * straight back to that flag when toggled.
 */
package com.mivelor.zodiac.view.activity

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.SwitchCompat
import app.config.ViewIds
import app.model.TextSize
import app.prefs.UserPrefs
import app.ui.activity.HeaderActivity
import com.mivelor.zodiac.R
import com.mivelor.zodiac.view.custom.typeface.RegularTextView

class SettingsActivity : HeaderActivity() {
    /**
     * Snapshot of the stored text size, taken when the activity is constructed; applyFontSize
     * writes only to UserPrefs, so navigateBack refreshes this copy before leaving.
     */
    private var fontSize = UserPrefs.fontSize

    override fun navigateBack() {
        if (fontSize != UserPrefs.fontSize) {
            fontSize = UserPrefs.fontSize
        }
        super.navigateBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        setHeaderTitleRes(R.string.label_personal_settings)

        // Run once with the saved value so the highlight, indicator and sample text match the
        // preference on open; this also writes the same value back to UserPrefs.
        applyFontSize(UserPrefs.fontSize)
        // Each size has two tap targets, a dot and a label, and both lead to the same size.
        findViewById<LinearLayout>(ViewIds.font_setting_normal_dot).setOnClickListener {
            applyFontSize(TextSize.NORMAL)
        }
        findViewById<LinearLayout>(ViewIds.font_setting_normal_text).setOnClickListener {
            applyFontSize(TextSize.NORMAL)
        }
        findViewById<LinearLayout>(ViewIds.font_setting_large_dot).setOnClickListener {
            applyFontSize(TextSize.LARGE)
        }
        findViewById<LinearLayout>(ViewIds.font_setting_large_text).setOnClickListener {
            applyFontSize(TextSize.LARGE)
        }
        findViewById<LinearLayout>(ViewIds.font_setting_xlarge_dot).setOnClickListener {
            applyFontSize(TextSize.XLARGE)
        }
        findViewById<LinearLayout>(ViewIds.font_setting_xlarge_text).setOnClickListener {
            applyFontSize(TextSize.XLARGE)
        }
        // Steps down from the stored value rather than from any view state: XLARGE goes to LARGE,
        // LARGE to NORMAL, and a tap at NORMAL is ignored.
        findViewById<ImageView>(ViewIds.font_setting_decrease).setOnClickListener {
            when (UserPrefs.fontSize) {
                TextSize.LARGE -> applyFontSize(TextSize.NORMAL)
                TextSize.XLARGE -> applyFontSize(TextSize.LARGE)
                else -> {}
            }
        }
        // Mirror of decrease: NORMAL goes to LARGE, LARGE to XLARGE, and a tap at XLARGE is
        // ignored.
        findViewById<ImageView>(ViewIds.font_setting_increase).setOnClickListener {
            when (UserPrefs.fontSize) {
                TextSize.NORMAL -> applyFontSize(TextSize.LARGE)
                TextSize.LARGE -> applyFontSize(TextSize.XLARGE)
                else -> {}
            }
        }

        // isChecked is set before the listener is attached, so seeding the initial state does not
        // fire a write back to UserPrefs; the same order holds for every switch below.
        findViewById<SwitchCompat>(ViewIds.setting_horoscope_switch).apply {
            isChecked = UserPrefs.isHoroscopePushEnabled
            setOnCheckedChangeListener { _, b ->
                UserPrefs.isHoroscopePushEnabled = b
            }
        }
        findViewById<SwitchCompat>(ViewIds.setting_article_switch).apply {
            isChecked = UserPrefs.isArticlePushEnabled
            setOnCheckedChangeListener { _, b ->
                UserPrefs.isArticlePushEnabled = b
            }
        }
        findViewById<SwitchCompat>(ViewIds.setting_poll_switch).apply {
            isChecked = UserPrefs.isPollPushEnabled
            setOnCheckedChangeListener { _, b ->
                UserPrefs.isPollPushEnabled = b
            }
        }
        findViewById<SwitchCompat>(ViewIds.setting_comment_reply_switch).apply {
            isChecked = UserPrefs.isCommentReplyPushEnabled
            setOnCheckedChangeListener { _, b ->
                UserPrefs.isCommentReplyPushEnabled = b
            }
        }
        findViewById<SwitchCompat>(ViewIds.setting_comment_like_switch).apply {
            isChecked = UserPrefs.isCommentLikePushEnabled
            setOnCheckedChangeListener { _, b ->
                UserPrefs.isCommentLikePushEnabled = b
            }
        }
        findViewById<SwitchCompat>(ViewIds.setting_photo_comment_switch).apply {
            isChecked = UserPrefs.isPhotoCommentPushEnabled
            setOnCheckedChangeListener { _, b ->
                UserPrefs.isPhotoCommentPushEnabled = b
            }
        }
        findViewById<SwitchCompat>(ViewIds.setting_photo_like_switch).apply {
            isChecked = UserPrefs.isPhotoLikePushEnabled
            setOnCheckedChangeListener { _, b ->
                UserPrefs.isPhotoLikePushEnabled = b
            }
        }
        findViewById<SwitchCompat>(ViewIds.setting_feedback_switch).apply {
            isChecked = UserPrefs.isFeedbackPushEnabled
            setOnCheckedChangeListener { _, b ->
                UserPrefs.isFeedbackPushEnabled = b
            }
        }

        // The source setting row is hidden every time the screen is created.
        findViewById<LinearLayout>(ViewIds.setting_source_layout).visibility = View.GONE
    }

    /**
     * Persists the size first and then updates the layout, so the increase and decrease buttons,
     * which read UserPrefs, see the new value on their next tap.
     */
    fun applyFontSize(size: TextSize) {
        UserPrefs.fontSize = size

        val lp: RelativeLayout.LayoutParams
        // The same LayoutParams object keeps rules from earlier calls, so each branch removes the
        // other two horizontal rules before adding its own. For example, moving from XLARGE to
        // NORMAL must drop ALIGN_PARENT_END, or it would clash with ALIGN_PARENT_START.
        when (size) {
            TextSize.NORMAL -> {
                lp =
                    findViewById<View>(ViewIds.font_setting_highlight).layoutParams as RelativeLayout.LayoutParams
                lp.removeRule(RelativeLayout.ALIGN_PARENT_END)
                lp.removeRule(RelativeLayout.CENTER_IN_PARENT)
                lp.addRule(RelativeLayout.ALIGN_PARENT_START)
                // Assigning layoutParams back makes the view request a new layout, so the changed
                // rules take effect.
                findViewById<View>(ViewIds.font_setting_highlight).layoutParams = lp
                findViewById<LinearLayout>(ViewIds.setting_font_indicator).gravity = Gravity.START
            }
            TextSize.LARGE -> {
                lp =
                    findViewById<View>(ViewIds.font_setting_highlight).layoutParams as RelativeLayout.LayoutParams
                lp.removeRule(RelativeLayout.ALIGN_PARENT_END)
                lp.removeRule(RelativeLayout.ALIGN_PARENT_START)
                lp.addRule(RelativeLayout.CENTER_IN_PARENT)
                findViewById<View>(ViewIds.font_setting_highlight).layoutParams = lp
                findViewById<LinearLayout>(ViewIds.setting_font_indicator).gravity = Gravity.CENTER
            }
            TextSize.XLARGE -> {
                lp =
                    findViewById<View>(ViewIds.font_setting_highlight).layoutParams as RelativeLayout.LayoutParams
                lp.removeRule(RelativeLayout.ALIGN_PARENT_START)
                lp.removeRule(RelativeLayout.CENTER_IN_PARENT)
                lp.addRule(RelativeLayout.ALIGN_PARENT_END)
                findViewById<View>(ViewIds.font_setting_highlight).layoutParams = lp
                findViewById<LinearLayout>(ViewIds.setting_font_indicator).gravity = Gravity.END
            }
        }

        // Sample sizes are in dp: 16, 20 and 24 for NORMAL, LARGE and XLARGE. COMPLEX_UNIT_DIP
        // scales them by screen density, so 20 dp becomes 40 px at density 2.
        val textSize = when (size) {
            TextSize.NORMAL -> 16f
            TextSize.LARGE -> 20f
            TextSize.XLARGE -> 24f
        }
        findViewById<RegularTextView>(ViewIds.setting_demo_text).setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            textSize
        )
    }
}

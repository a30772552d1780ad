/*
 * Runs a screen where the user picks two zodiac signs, watches each pick fly into one of two
 * slots, then requests and shows a compatibility result with a star rating and section texts. The
 * mode field names the slot the next sign tap fills, and selections keeps the picked tag for each
 * slot. The fetching flag blocks sign taps and repeat submits while a request is open. The
 * resultShown flag decides whether back returns to picking or leaves the screen. onCreate sets the
 * layout, onPostCreate posts layoutViews, and flyToSlot, bindSubmitButton, the two callbacks and
 * showResultPanel then hand control to each other.
 */
package com.mivelor.zodiac.view.activity.module

import android.animation.ObjectAnimator
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import app.model.FortuneType
import app.model.TextSize
import app.model.ZodiacSign
import app.prefs.UserPrefs
import app.tarot.mapping.AdGatedActivity
import app.analytics.AnalyticsLogger
import app.analytics.AnimatorQueue
import app.analytics.AppHelper
import app.analytics.ModuleImages
import app.modules.ModuleRegistry
import com.mivelor.zodiac.R
import com.mivelor.zodiac.model.feature.Compatible
import com.mivelor.zodiac.view.custom.typeface.MediumTextView
import com.mivelor.zodiac.view.custom.typeface.RegularTextView
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

class CompatibleActivity : AdGatedActivity() {

    /**
     * True only between showResultPanel and the next resetSelection; navigateBack reads it to
     * choose between resetting and leaving, and resetSelection reads it to decide whether to play
     * the slide-out.
     */
    private var resultShown = false
    /**
     * The sign listeners read this field at tap time rather than capturing it, so a change made by
     * selectSlot takes effect on the very next tap.
     */
    private var mode = ActivityMode.FIRST
    /**
     * Holds the tag string picked for each slot; selectSlot writes null for the slot it activates,
     * and flyToSlot treats null or empty as not chosen.
     */
    private var selections = mutableMapOf<ActivityMode, String?>()
    /**
     * Starts as the stored preference; only hideFontSettings writes it, copying the preference
     * back in after the panel closes.
     */
    private var fontSize = UserPrefs.fontSize
    /**
     * Set when a submit starts and cleared by both request callbacks, so sign taps and further
     * submits do nothing while a request is open.
     */
    private var fetching = false

    /**
     * Used by the base class and as the key that setAdGate passes to ModuleRegistry.
     */
    override fun getFortuneType() = FortuneType.COMPATIBLE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If super.onCreate already ended the activity, the rest of setup is skipped and no layout
        // is set.
        if (isFinishing || isDestroyed) {
            return
        }

        setContentView(R.layout.activity_commpatible)
        setHeaderTitleRes(R.string.title_compatibility)
        setRightButton(R.drawable.ic_font_setting) {
            showFontSettings()
        }
        // Begins in the non-punctual state, which setAdGate turns into an enabled module.
        setAdGate(punctual = false)

        val eventParams = mapOf("click" to "feature")
        AnalyticsLogger.logEventMap("cta_click", eventParams)

        loadImages()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Posting to a view's queue delays layoutViews to a later main-thread pass. As a result,
        // setSlotClicksEnabled below runs before the sizing and the first selectSlot call.
        findViewById<View>(R.id.compatible_submit).post { layoutViews() }
        setSlotClicksEnabled(true)
    }

    /**
     * While a result is shown, back closes the panel and focuses slot two instead of leaving. The
     * selections and the armed submit listener are kept, so submit asks again for the same pair.
     * resetSelection clears resultShown, so the next back leaves the screen.
     */
    override fun navigateBack() {
        if (resultShown) {
            resetSelection()
            setHolderFocused(ActivityMode.SECOND, true)
        } else {
            super.navigateBack()
        }
    }

    // -------------------------------------------------------------------------
    // Private helpers — images
    // -------------------------------------------------------------------------

    private fun loadImages() {
        // Both slot backgrounds start with the still image; setHolderFocused later swaps in the
        // animated one for the active slot.
        ModuleImages.loadImage("compatible_vs_image.png", findViewById(R.id.compatible_vs_image))
        ModuleImages.loadImage("compatible_holder_freeze.png", findViewById(R.id.compatible_1st_bg))
        ModuleImages.loadImage("compatible_holder_freeze.png", findViewById(R.id.compatible_2nd_bg))
    }

    // -------------------------------------------------------------------------
    // Private helpers — layout
    // -------------------------------------------------------------------------

    private fun layoutViews() {
        // Every sign cell and both slots use this square size, so a sign copied into a slot shows
        // at the size it left.
        val signSize = densityUnit * 42
        val prefix = "compatible"

        // Ids are built from the prefix, the lowercased constant name and a suffix, so a constant
        // named ABC resolves compatible_abc_holder, compatible_abc_bg and so on; each constant
        // needs all five ids in the layout.
        ZodiacSign.values().forEach { zodiac ->
            val tag = zodiac.name.lowercase()

            val holder = findViewById<View>(
                AppHelper.getResourceId("${prefix}_${tag}_holder", "id")
            )
            val bg = findViewById<ImageView>(
                AppHelper.getResourceId("${prefix}_${tag}_bg", "id")
            )
            val sign = findViewById<ImageView>(
                AppHelper.getResourceId("${prefix}_${tag}_sign", "id")
            )
            val name = findViewById<TextView>(
                AppHelper.getResourceId("${prefix}_${tag}_name", "id")
            )
            val period = findViewById<TextView>(
                AppHelper.getResourceId("${prefix}_${tag}_period", "id")
            )

            AppHelper.setSize(bg, signSize, signSize)
            AppHelper.setSize(sign, signSize, signSize)

            // Passes the sign image, not the holder, because flyToSlot reads its tag, drawable and
            // screen position.
            holder.setOnClickListener { if (!fetching) flyToSlot(sign, mode) }

            AppHelper.setTextSizeInPixels(name, densityUnit * 14)
            AppHelper.setTextSizeInPixels(period, densityUnit * 11)
            AppHelper.setMargins(name, top = densityUnit * 0)
        }

        val compVsImage = findViewById<ImageView>(R.id.compatible_vs_image)
        // Height is scaled to keep a 164:288 width-to-height ratio; with a densityUnit of 2 the
        // size is 120 wide and 120*288/164, about 210, high.
        AppHelper.setSize(compVsImage, densityUnit * 60, densityUnit * 60 * 288 / 164)

        val first = findViewById<ImageView>(R.id.compatible_1st_sign)
        AppHelper.setSize(first, signSize, signSize)
        val second = findViewById<ImageView>(R.id.compatible_2nd_sign)
        AppHelper.setSize(second, signSize, signSize)

        val labelDivider = findViewById<View>(R.id.compatible_label_divider)
        AppHelper.setMargins(labelDivider, top = densityUnit * 60)

        val firstHolder = findViewById<RelativeLayout>(R.id.compatible_1st_holder)
        // Slots are square at 124 units, bigger than the 42-unit sign placed inside them.
        AppHelper.setSize(firstHolder, densityUnit * 124, densityUnit * 124)
        val secondHolder = findViewById<RelativeLayout>(R.id.compatible_2nd_holder)
        AppHelper.setSize(secondHolder, densityUnit * 124, densityUnit * 124)

        val firstBg = findViewById<ImageView>(R.id.compatible_1st_bg)
        // 350 degrees equals minus 10, so the two slot backgrounds tilt by the same amount in
        // opposite directions.
        firstBg.rotation = 350f
        val secondBg = findViewById<ImageView>(R.id.compatible_2nd_bg)
        secondBg.rotation = 10f

        val firstLabel = findViewById<MediumTextView>(R.id.compatible_1st_label)
        // The top margin matches the 124-unit slot height.
        AppHelper.setMargins(firstLabel, top = densityUnit * 124)
        val secondLabel = findViewById<MediumTextView>(R.id.compatible_2nd_label)
        AppHelper.setMargins(secondLabel, top = densityUnit * 124)

        // These lookups return the same label views as the margin step above; only their text size
        // is set here.
        val firstLabelText = findViewById<MediumTextView>(R.id.compatible_1st_label)
        AppHelper.setTextSizeInPixels(firstLabelText, densityUnit * 16)
        val secondLabelText = findViewById<MediumTextView>(R.id.compatible_2nd_label)
        AppHelper.setTextSizeInPixels(secondLabelText, densityUnit * 16)

        // mode is still FIRST here, so the first run clears slot one, focuses it and leaves submit
        // in its not-ready state. The saved font size is then applied to the result texts and the
        // highlight dot.
        selectSlot(mode)
        applyFontSize(UserPrefs.fontSize)
    }

    // -------------------------------------------------------------------------
    // Private helpers — UI state
    // -------------------------------------------------------------------------

    private fun resetSelection() {
        // Returns to picking: enables the module gate again and shows the sign list and bottom
        // bar. The slide-out plays only when a result was visible, so the call from every
        // selectSlot hides the panel silently the rest of the time.
        setAdGate(punctual = false)
        findViewById<View>(R.id.compatible_zodiac_list).visibility = View.VISIBLE
        findViewById<View>(R.id.compatible_bottom_bar).visibility = View.VISIBLE

        if (resultShown) {
            findViewById<View>(R.id.compatible_result_layout).startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.view_slide_out_down)
            )
        }
        findViewById<View>(R.id.compatible_result_layout).visibility = View.GONE
        resultShown = false
    }

    /**
     * Clearing the slot's selection and binding submit as not ready means submit cannot be armed
     * again until flyToSlot fills this slot. The other slot keeps its sign and label.
     */
    private fun selectSlot(slotMode: ActivityMode) {
        resetSelection()
        mode = slotMode
        selections[slotMode] = null

        bindSubmitButton(false)

        when (slotMode) {
            ActivityMode.FIRST -> {
                findViewById<ImageView>(R.id.compatible_1st_sign).visibility = View.INVISIBLE
                findViewById<MediumTextView>(R.id.compatible_1st_label).text = ""

                setHolderFocused(ActivityMode.FIRST, true)
                setHolderFocused(ActivityMode.SECOND, false)
            }

            ActivityMode.SECOND -> {
                findViewById<ImageView>(R.id.compatible_2nd_sign).visibility = View.INVISIBLE
                findViewById<MediumTextView>(R.id.compatible_2nd_label).text = ""

                setHolderFocused(ActivityMode.FIRST, false)
                setHolderFocused(ActivityMode.SECOND, true)
            }
        }
    }

    /**
     * A focused slot gets the animated gif, but that load is skipped while the activity is
     * finishing or destroyed. An unfocused slot first stops any running Animatable drawable, then
     * gets the still png.
     */
    private fun setHolderFocused(slot: ActivityMode, focused: Boolean) {
        val bg = when (slot) {
            ActivityMode.FIRST -> findViewById<ImageView>(R.id.compatible_1st_bg)
            ActivityMode.SECOND -> findViewById<ImageView>(R.id.compatible_2nd_bg)
        }

        if (focused) {
            if (!isFinishing && !isDestroyed) {
                ModuleImages.loadImage("compatible_holder_focused.gif", bg)
            }
        } else {
            (bg.drawable as? Animatable)?.stop()
            ModuleImages.loadImage("compatible_holder_freeze.png", bg)
        }
    }

    /**
     * A punctual gate shows the exit ad on the next back press; otherwise back skips it.
     */
    private fun setAdGate(punctual: Boolean) {
        // Inverts the flag: onCreate and resetSelection pass false, which enables the module,
        // while showResultPanel passes true, which disables it.
        ModuleRegistry.INSTANCE.setModuleEnabled(getFortuneType(), !punctual)
    }

    /**
     * These are the two slot holders, not the sign cells; disabling them during a fetch stops
     * selectSlot from clearing a selection the request still needs.
     */
    private fun setSlotClicksEnabled(enabled: Boolean) {
        if (enabled) {
            findViewById<RelativeLayout>(R.id.compatible_1st_holder)
                .setOnClickListener { selectSlot(ActivityMode.FIRST) }
            findViewById<RelativeLayout>(R.id.compatible_2nd_holder)
                .setOnClickListener { selectSlot(ActivityMode.SECOND) }
        } else {
            findViewById<RelativeLayout>(R.id.compatible_1st_holder).setOnClickListener(null)
            findViewById<RelativeLayout>(R.id.compatible_2nd_holder).setOnClickListener(null)
        }
    }

    /**
     * Each call replaces the submit listener, and ready is captured at bind time. Because of this,
     * the text and the click behaviour always match the latest call, and a not-ready button only
     * shows a toast.
     */
    private fun bindSubmitButton(ready: Boolean) {
        val submitText = findViewById<MediumTextView>(R.id.compatible_submit_text)
        submitText.text = getString(if (ready) R.string.button_submit else R.string.button_choose_zodiac)

        findViewById<RelativeLayout>(R.id.compatible_submit).setOnClickListener {
            if (ready) {
                // Guards against a second tap while the first request is still open, since the
                // listener stays bound as ready.
                if (fetching) return@setOnClickListener
                fetching = true
                setSlotClicksEnabled(false)
                setHolderFocused(ActivityMode.FIRST, false)
                setHolderFocused(ActivityMode.SECOND, false)

                findViewById<MediumTextView>(R.id.compatible_submit_text)
                    .setText(getString(R.string.label_loading))
                val submitSpinner = findViewById<ImageView>(R.id.compatible_submit_spinner)
                submitSpinner.visibility = View.VISIBLE
                submitSpinner.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely)
                )

                // The not-null assertions rely on ready being bound true only in flyToSlot after
                // the other slot was found non-empty; any later selectSlot rebinds submit as not
                // ready before a slot can be cleared.
                val first = selections[ActivityMode.FIRST]!!
                val second = selections[ActivityMode.SECOND]!!
                // Exactly one of the two lambdas is expected to run; both callbacks clear fetching
                // and stop the spinner.
                api.compatibility.requester.fetchCompatibility(
                    first, second,
                    { model -> onCompatibleLoaded(model) },
                    { onCompatibleFailed() }
                )
            } else {
                Toast.makeText(this, getString(R.string.toast_compatible_choose_both), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Records the tapped sign for the slot and moves focus or arms submit at once. It then
     * animates a copy of the sign from the list to the slot, and the real slot image appears only
     * when the flight ends.
     */
    private fun flyToSlot(view: ImageView, slot: ActivityMode) {
        val targetImage = when (slot) {
            ActivityMode.FIRST -> findViewById<ImageView>(R.id.compatible_1st_sign)
            ActivityMode.SECOND -> findViewById<ImageView>(R.id.compatible_2nd_sign)
        }
        val targetLabel = when (slot) {
            ActivityMode.FIRST -> findViewById<MediumTextView>(R.id.compatible_1st_label)
            ActivityMode.SECOND -> findViewById<MediumTextView>(R.id.compatible_2nd_label)
        }
        targetImage.visibility = View.INVISIBLE
        // The tag is the selection value sent to the request and, capitalized, the slot label
        // text.
        selections[slot] = view.tag.toString()

        // Filling one slot while the other is empty moves focus and mode to the empty slot;
        // filling it while the other is set arms submit. Choosing slot one first therefore makes
        // the next tap fill slot two.
        when (slot) {
            ActivityMode.FIRST -> {
                if (selections[ActivityMode.SECOND].isNullOrEmpty()) {
                    selectSlot(ActivityMode.SECOND)
                } else {
                    bindSubmitButton(true)
                }
            }

            ActivityMode.SECOND -> {
                if (selections[ActivityMode.FIRST].isNullOrEmpty()) {
                    selectSlot(ActivityMode.FIRST)
                } else {
                    bindSubmitButton(true)
                }
            }
        }

        // Both positions are read in screen coordinates and set directly as the copy's x and y in
        // the animation layer.
        val sourceLoc = IntArray(2).also { view.getLocationOnScreen(it) }
        val fromX = sourceLoc[0].toFloat()
        val fromY = sourceLoc[1].toFloat()

        val targetLoc = IntArray(2).also { targetImage.getLocationOnScreen(it) }
        val toX = targetLoc[0].toFloat()
        val toY = targetLoc[1].toFloat()

        val animLayer = findViewById<FrameLayout>(R.id.compatible_animation_layer)
        // The copy reuses the source drawable and layout params, so it starts at the same size as
        // the tapped sign.
        val flyingClone = ImageView(this).also {
            it.setImageDrawable(view.drawable)
            it.layoutParams = view.layoutParams
            it.x = fromX
            it.y = fromY
        }
        animLayer.addView(flyingClone)

        // Longer flights move faster, so the duration grows less than the distance
        val distance = sqrt(((toX - fromX).pow(2) + (toY - fromY).pow(2)).toDouble()).toInt()
        // Speed rises in distance bands, and duration is distance divided by speed in
        // milliseconds. A distance of 500 gives 3.0 and 166 ms, 1000 gives 4.8 and 208 ms, and 400
        // gives 200 ms while 401 gives 133 ms at the band edge.
        val speed = when (distance) {
            in 0..400 -> 2.0f
            in 401..600 -> 3.0f
            in 601..800 -> 3.6f
            else -> 4.8f
        }
        val duration = (distance / speed).toLong()

        val flyAnimator = flyingClone.animate()
            .x(toX)
            .y(toY)
            .setDuration(duration)
            .withEndAction {
                flyingClone.visibility = View.INVISIBLE
                targetImage.visibility = View.VISIBLE
                targetImage.setImageDrawable(view.drawable)

                val animLabelX = ObjectAnimator.ofFloat(targetLabel, "scaleX", 0.0f, 1.0f)
                val animLabelY = ObjectAnimator.ofFloat(targetLabel, "scaleY", 0.0f, 1.0f)
                val animImageX = ObjectAnimator.ofFloat(view, "scaleX", 0.0f, 1.0f)
                val animImageY = ObjectAnimator.ofFloat(view, "scaleY", 0.0f, 1.0f)

                val queue = AnimatorQueue()
                queue.addAnimators(animLabelX, animLabelY, animImageX, animImageY)
                queue.setInterpolator(OvershootInterpolator())
                queue.start {}
            }

        flyAnimator.interpolator = AccelerateDecelerateInterpolator()
        // The tapped sign and the label are shrunk to zero before the flight starts. That way both
        // appear to pop in only when the end action scales them back.
        view.scaleX = 0.0f
        view.scaleY = 0.0f
        targetLabel.text = AppHelper.capitalize(view.tag.toString())
        targetLabel.scaleX = 0.0f
        targetLabel.scaleY = 0.0f
        flyAnimator.start()
    }

    // -------------------------------------------------------------------------
    // Private helpers — result panel
    // -------------------------------------------------------------------------

    private fun showResultPanel() {
        // Disables the module gate while a result is on screen, then scrolls to the top so a new
        // result never opens at the previous scroll position.
        setAdGate(punctual = true)

        findViewById<ScrollView>(R.id.compatible_result_scroll).scrollTo(0, 0)
        findViewById<View>(R.id.compatible_result_layout).visibility = View.VISIBLE
        findViewById<View>(R.id.compatible_result_layout).startAnimation(
            AnimationUtils.loadAnimation(this, R.anim.view_slide_in_up)
        )
        findViewById<View>(R.id.compatible_zodiac_list).visibility = View.GONE
        findViewById<View>(R.id.compatible_bottom_bar).visibility = View.GONE
        resultShown = true

        // Restores the slot clicks that submit turned off; the failure callback does the same on
        // its own path.
        setSlotClicksEnabled(true)
    }

    /**
     * Every star is reset to empty first, so stars from a previous result never remain.
     */
    private fun fillResult(model: Compatible) {
        val starMap = mapOf(
            1 to findViewById<ImageView>(R.id.compatible_star_1),
            2 to findViewById<ImageView>(R.id.compatible_star_2),
            3 to findViewById<ImageView>(R.id.compatible_star_3),
            4 to findViewById<ImageView>(R.id.compatible_star_4),
            5 to findViewById<ImageView>(R.id.compatible_star_5)
        )
        starMap.values.forEach { ModuleImages.loadImage("compatible_star_none.png", it) }

        // summary_rate is divided by 20, so 100 maps to five stars. For 70 the rate is 3.5, giving
        // full stars 1 to 3, and since roundToInt gives 4, which is above 3.5, star 4 is half. For
        // 65 the rate is 3.25, giving 3 full stars and no half star, because 3 is not above 3.25.
        val rate = model.summary_rate / 20.0
        val flooredRate = Math.floor(rate).toInt()
        // When the floored rate is 0 the range 1..0 is empty, and no full star is drawn.
        for (i in 1..flooredRate) {
            ModuleImages.loadImage("compatible_star_full.png", starMap.getValue(i))
        }
        if (rate.roundToInt() > rate) {
            ModuleImages.loadImage(
                "compatible_star_half.png",
                starMap.getValue(rate.roundToInt())
            )
        }

        // Each section body is filled from the matching field of the model; the titles are set
        // only for size in applyFontSize.
        findViewById<RegularTextView>(R.id.compatible_sexual).text =
            AppHelper.trimToEmpty(model.sexual_text)
        findViewById<RegularTextView>(R.id.compatible_trust).text =
            AppHelper.trimToEmpty(model.trust_text)
        findViewById<RegularTextView>(R.id.compatible_communication).text =
            AppHelper.trimToEmpty(model.communication_text)
        findViewById<RegularTextView>(R.id.compatible_emotions).text =
            AppHelper.trimToEmpty(model.emotions_text)
        findViewById<RegularTextView>(R.id.compatible_values).text =
            AppHelper.trimToEmpty(model.values_text)
        findViewById<RegularTextView>(R.id.compatible_activities).text =
            AppHelper.trimToEmpty(model.activities_text)
        findViewById<RegularTextView>(R.id.compatible_summary).text =
            AppHelper.trimToEmpty(model.summary_text)

        findViewById<RegularTextView>(R.id.compatible_activity_copyright).text =
            getString(R.string.copyright_from, getString(R.string.extra_data_source))
    }

    // -------------------------------------------------------------------------
    // Private helpers — font settings
    // -------------------------------------------------------------------------

    private fun showFontSettings() {
        // The dim layer starts transparent and fades to 0.6 over 240 ms while the sheet slides up
        // for the same time. Every option listener is attached only in the block passed to
        // queue.start.
        findViewById<View>(R.id.compatible_font_setting_dark).alpha = 0.0f
        findViewById<View>(R.id.compatible_font_setting_layout).visibility = View.VISIBLE

        val slideIn = AnimationUtils.loadAnimation(this, R.anim.view_slide_in_up)
        slideIn.duration = 240
        findViewById<View>(R.id.compatible_font_setting_visible).startAnimation(slideIn)

        val queue = AnimatorQueue()
        queue.addAnimator(
            ObjectAnimator.ofFloat(
                findViewById<View>(R.id.compatible_font_setting_dark), "alpha",
                0.0f, 0.6f
            )
        )
        queue.duration = 240
        queue.start {
            findViewById<View>(R.id.compatible_font_setting_dark).setOnClickListener {
                hideFontSettings()
            }
            findViewById<LinearLayout>(R.id.compatible_font_setting_close).setOnClickListener {
                hideFontSettings()
            }

            findViewById<LinearLayout>(R.id.font_setting_normal_dot)
                .setOnClickListener { applyFontSize(TextSize.NORMAL) }
            findViewById<LinearLayout>(R.id.font_setting_normal_text)
                .setOnClickListener { applyFontSize(TextSize.NORMAL) }
            findViewById<LinearLayout>(R.id.font_setting_large_dot)
                .setOnClickListener { applyFontSize(TextSize.LARGE) }
            findViewById<LinearLayout>(R.id.font_setting_large_text)
                .setOnClickListener { applyFontSize(TextSize.LARGE) }
            findViewById<LinearLayout>(R.id.font_setting_xlarge_dot)
                .setOnClickListener { applyFontSize(TextSize.XLARGE) }
            findViewById<LinearLayout>(R.id.font_setting_xlarge_text)
                .setOnClickListener { applyFontSize(TextSize.XLARGE) }

            // Steps one size down; NORMAL is the lower bound and does nothing. The increase button
            // mirrors this with XLARGE as the upper bound.
            findViewById<ImageView>(R.id.font_setting_decrease).setOnClickListener {
                when (UserPrefs.fontSize) {
                    TextSize.LARGE -> applyFontSize(TextSize.NORMAL)
                    TextSize.XLARGE -> applyFontSize(TextSize.LARGE)
                    else -> Unit
                }
            }
            findViewById<ImageView>(R.id.font_setting_increase).setOnClickListener {
                when (UserPrefs.fontSize) {
                    TextSize.NORMAL -> applyFontSize(TextSize.LARGE)
                    TextSize.LARGE -> applyFontSize(TextSize.XLARGE)
                    else -> Unit
                }
            }
        }
    }

    /**
     * Mirrors showFontSettings in 180 ms. The block then detaches only the dim and close listeners
     * and hides the panel, while the size option listeners stay bound.
     */
    private fun hideFontSettings() {
        if (fontSize != UserPrefs.fontSize) {
            fontSize = UserPrefs.fontSize
        }

        val slideOut = AnimationUtils.loadAnimation(this, R.anim.view_slide_out_down)
        slideOut.duration = 180
        findViewById<View>(R.id.compatible_font_setting_visible).startAnimation(slideOut)

        val queue = AnimatorQueue()
        queue.addAnimator(
            ObjectAnimator.ofFloat(
                findViewById<View>(R.id.compatible_font_setting_dark), "alpha",
                0.6f, 0.0f
            )
        )
        queue.duration = 180
        queue.start {
            findViewById<View>(R.id.compatible_font_setting_dark).setOnClickListener(null)
            findViewById<LinearLayout>(R.id.compatible_font_setting_close).setOnClickListener(null)
            findViewById<View>(R.id.compatible_font_setting_layout).visibility = View.GONE
        }
    }

    /**
     * The preference is saved before anything else, so the step buttons, which read
     * UserPrefs.fontSize, see the new size at once.
     */
    private fun applyFontSize(size: TextSize) {
        UserPrefs.fontSize = size

        val dotParams = findViewById<View>(R.id.font_setting_highlight).layoutParams
                as RelativeLayout.LayoutParams
        // Each branch removes the other two alignment rules, because RelativeLayout rules
        // accumulate.
        when (size) {
            TextSize.NORMAL -> {
                dotParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
                dotParams.removeRule(RelativeLayout.CENTER_IN_PARENT)
                dotParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)
                // Assigning the changed params back makes the highlight view lay itself out again
                // at the new alignment.
                findViewById<View>(R.id.font_setting_highlight).layoutParams = dotParams
            }

            TextSize.LARGE -> {
                dotParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
                dotParams.removeRule(RelativeLayout.ALIGN_PARENT_START)
                dotParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                findViewById<View>(R.id.font_setting_highlight).layoutParams = dotParams
            }

            TextSize.XLARGE -> {
                dotParams.removeRule(RelativeLayout.ALIGN_PARENT_START)
                dotParams.removeRule(RelativeLayout.CENTER_IN_PARENT)
                dotParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE)
                findViewById<View>(R.id.font_setting_highlight).layoutParams = dotParams
            }
        }

        val titles = listOf(
            findViewById<MediumTextView>(R.id.compatible_sexual_title),
            findViewById<MediumTextView>(R.id.compatible_trust_title),
            findViewById<MediumTextView>(R.id.compatible_communication_title),
            findViewById<MediumTextView>(R.id.compatible_emotions_title),
            findViewById<MediumTextView>(R.id.compatible_values_title),
            findViewById<MediumTextView>(R.id.compatible_activities_title),
            findViewById<MediumTextView>(R.id.compatible_summary_title)
        )
        // Titles use 18, 24 and 27 dip and bodies 16, 20 and 24 dip, so at each size the title
        // stays larger than its body text.
        for (title in titles) {
            title.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP, when (size) {
                    TextSize.NORMAL -> 18f
                    TextSize.LARGE -> 24f
                    TextSize.XLARGE -> 27f
                }
            )
        }

        val bodies = listOf(
            findViewById<RegularTextView>(R.id.compatible_sexual),
            findViewById<RegularTextView>(R.id.compatible_trust),
            findViewById<RegularTextView>(R.id.compatible_communication),
            findViewById<RegularTextView>(R.id.compatible_emotions),
            findViewById<RegularTextView>(R.id.compatible_values),
            findViewById<RegularTextView>(R.id.compatible_activities),
            findViewById<RegularTextView>(R.id.compatible_summary)
        )
        for (body in bodies) {
            body.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP, when (size) {
                    TextSize.NORMAL -> 16f
                    TextSize.LARGE -> 20f
                    TextSize.XLARGE -> 24f
                }
            )
        }
    }

    // -------------------------------------------------------------------------
    // Callbacks
    // -------------------------------------------------------------------------

    private fun onCompatibleLoaded(result: Compatible) {
        // Clears the loading state first, then fills the result before showing it, so the panel
        // slides in with its content already set.
        fetching = false
        findViewById<MediumTextView>(R.id.compatible_submit_text)
            .text = getString(R.string.button_submit)
        findViewById<ImageView>(R.id.compatible_submit_spinner).clearAnimation()
        findViewById<ImageView>(R.id.compatible_submit_spinner).visibility = View.GONE

        fillResult(result)
        showResultPanel()
    }

    /**
     * Leaves the selections and the armed submit listener in place, so another submit retries the
     * same pair. Slot clicks come back here, but both slots stay unfocused, as submit left them.
     */
    private fun onCompatibleFailed() {
        fetching = false
        setSlotClicksEnabled(true)
        findViewById<MediumTextView>(R.id.compatible_submit_text)
            .text = getString(R.string.button_submit)
        findViewById<ImageView>(R.id.compatible_submit_spinner).clearAnimation()
        findViewById<ImageView>(R.id.compatible_submit_spinner).visibility = View.GONE

        Toast.makeText(this, getString(R.string.toast_fail_to_load), Toast.LENGTH_SHORT).show()
    }

    // -------------------------------------------------------------------------
    // Models
    // -------------------------------------------------------------------------

    private enum class ActivityMode { FIRST, SECOND }
}

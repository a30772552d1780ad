/*
 * Runs a fortune-cookie pick as a chain of view animations: the cookies fly in, the user taps one,
 * it moves to the centre, grows, splits into two halves and crumbs, and a paper slip opens with a
 * fortune text. onResume posts resetState once. resetState either rebuilds the pick scene through
 * resetViews, loadCookies and showCookies, or, when five fortunes are already saved, jumps to
 * showResult. A tap runs onCookieClicked, then splitPieces, then animateOpen, and each step starts
 * the next from its completion callback. Positions are anchor-relative Attribute offsets that
 * toAbsoluteX and toAbsoluteY turn into translations against the container size, and several steps
 * share the single animations queue.
 */
package com.mivelor.zodiac.view.activity.module

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import app.config.ViewIds
import app.event.FortuneCookieUpdatedEvent
import app.model.FortuneType
import app.prefs.ModulePrefs
import app.analytics.AnalyticsLogger
import app.analytics.AnimatorQueue
import app.analytics.AppHelper
import app.analytics.ModuleImages
import app.tarot.mapping.AdGatedActivity
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.view.custom.typeface.MediumTextView
import com.mivelor.zodiac.view.custom.typeface.RegularTextView
import org.greenrobot.eventbus.EventBus

class FortuneCookieActivity : AdGatedActivity() {

    override fun getFortuneType() = FortuneType.COOKIE

    companion object {
        /**
         * Companion var, so one value is shared by all instances. onCreate replaces the resource
         * default with screenWidth / 2.891, and toAbsoluteX/Y, centerX, centerY and the half
         * endings read the replaced value.
         */
        var iconSize: Float =
            ZodiacApp.instance.resources.getDimension(R.dimen.fortune_cookie_icon_default_size)

        /**
         * Starts from the default icon size and is replaced in onCreate by screenWidth * 0.901.
         * Both onCreate and paperY take the paper height as 0.424 of this width.
         */
        var paperWidth: Float = iconSize * 0.901f

        /**
         * Loaded once when the companion is first touched. currentWordIndex and every entry saved
         * in cookieState.words are indices into this array.
         */
        val fortuneWords: Array<String> =
            ZodiacApp.instance.resources.getStringArray(R.array.fortune_cookie_words)

        // Built once from the default icon size, before onCreate rescales it
        val startPositions = mapOf(
            1 to Position(
                start = Attribute(
                    anchor = Anchor.LEFT_TOP,
                    x = 0f - iconSize,
                    y = 0f,
                    angle = -20f
                ),
                stop = Attribute(
                    anchor = Anchor.CENTER,
                    x = 0f - iconSize * 1.28f,
                    y = 0f - iconSize * 1.2f,
                    angle = 70f
                )
            ),
            2 to Position(
                start = Attribute(
                    anchor = Anchor.LEFT_CENTER,
                    x = 0f - iconSize,
                    y = iconSize * 0.23f,
                    angle = 260f
                ),
                stop = Attribute(
                    anchor = Anchor.CENTER,
                    x = 0f - iconSize / 2f,
                    y = 0f - iconSize * 0.2f,
                    angle = 350f
                )
            ),
            3 to Position(
                start = Attribute(
                    anchor = Anchor.LEFT_BOTTOM,
                    x = 0f - iconSize,
                    y = 0f,
                    angle = 225f
                ),
                stop = Attribute(
                    anchor = Anchor.CENTER,
                    x = 0f - iconSize * 0.78f,
                    y = iconSize * 1.05f,
                    angle = 135f
                )
            ),
            4 to Position(
                start = Attribute(
                    anchor = Anchor.RIGHT_TOP,
                    x = iconSize,
                    y = iconSize * 0.5f,
                    angle = 150f
                ),
                stop = Attribute(
                    anchor = Anchor.CENTER,
                    x = iconSize * 0.7f,
                    y = 0f - iconSize * 1.1f,
                    angle = 30f
                )
            ),
            5 to Position(
                start = Attribute(
                    anchor = Anchor.RIGHT_BOTTOM,
                    x = iconSize,
                    y = 0f - iconSize,
                    angle = 140f
                ),
                stop = Attribute(
                    anchor = Anchor.CENTER,
                    x = iconSize * 0.66f,
                    y = iconSize * 0.4f,
                    angle = 260f
                )
            )
        )

        /**
         * Flight paths of the five crumbs after the split, keyed like pieceViews. Each starts at
         * the centre anchor shifted right by half an icon and ends around the cookie. Pieces 1 to
         * 4 spin two full turns, while piece 5 goes from angle 0 to 0. Like startPositions, these
         * offsets use the default icon size.
         */
        val endPositions = mapOf(
            1 to Position(
                start = Attribute(
                    anchor = Anchor.CENTER,
                    x = iconSize / 2,
                    y = 0f,
                    angle = 0f
                ),
                stop = Attribute(
                    anchor = Anchor.CENTER_TOP,
                    x = 0f - iconSize * 0.3f,
                    y = 0f - iconSize * 0.1f,
                    angle = 2 * 360f
                )
            ),
            2 to Position(
                start = Attribute(
                    anchor = Anchor.CENTER,
                    x = iconSize / 2,
                    y = 0f,
                    angle = 0f
                ),
                stop = Attribute(
                    anchor = Anchor.RIGHT_TOP,
                    x = iconSize * 0.1f,
                    y = 0f - iconSize * 0.3f,
                    angle = 2 * 360f
                )
            ),
            3 to Position(
                start = Attribute(
                    anchor = Anchor.CENTER,
                    x = iconSize / 2,
                    y = 0f,
                    angle = 0f
                ),
                stop = Attribute(
                    anchor = Anchor.RIGHT_TOP,
                    x = iconSize * 1.2f,
                    y = 0f - iconSize * 0.2f,
                    angle = 2 * 360f
                )
            ),
            4 to Position(
                start = Attribute(
                    anchor = Anchor.CENTER,
                    x = iconSize / 2,
                    y = 0f,
                    angle = 0f
                ),
                stop = Attribute(
                    anchor = Anchor.CENTER,
                    x = 0f - iconSize / 2,
                    y = iconSize * 4 / 5,
                    angle = 2 * 360f
                )
            ),
            5 to Position(
                start = Attribute(
                    anchor = Anchor.CENTER,
                    x = iconSize / 2,
                    y = 0f,
                    angle = 0f
                ),
                stop = Attribute(
                    anchor = Anchor.RIGHT_CENTER,
                    x = 0f - iconSize * 2 / 5,
                    y = iconSize * 3 / 5,
                    angle = 0f
                )
            )
        )
    }

    /**
     * Cookies still offered for picking, keyed 1 to 5 so the keys match startPositions.
     * loadCookies rebuilds it and drops every index that cookieState marks as opened.
     */
    private val cookieViews = mutableMapOf<Int, ImageView>()
    /**
     * Crumb images keyed 1 to 5. animateOpen and showResult look each key up in endPositions with
     * getValue, which throws if a key has no entry.
     */
    private val pieceViews = mutableMapOf<Int, ImageView>()
    /**
     * The two cookie halves and their shadow copies. splitPieces moves and scales them as one
     * group, and resetViews hides them.
     */
    private val flyingPieces = mutableSetOf<ImageView>()

    /**
     * One queue reused by showCookies, updateButton, splitPieces and onCookieClicked; each of them
     * calls clear before adding its own animators.
     */
    private val animations = AnimatorQueue()
    /**
     * Read from ModulePrefs when the activity is constructed. status maps a cookie index to
     * whether it was opened, and words lists the indices of fortunes already shown, appended in
     * pick order. Five or more words means no pick is left.
     */
    private var cookieState = ModulePrefs.instance.getFortuneCookie()

    /**
     * Index of the fortune that the next tapped cookie reveals. resetState redraws it when it is
     * already in cookieState.words, and the tap listener saves it before the animation shows it.
     */
    private var currentWordIndex =
        AppHelper.instance.randomBetween(0, fortuneWords.size - 1)

    /**
     * Set once the first resetState has been scheduled, so later resumes keep the current scene.
     */
    private var isStateLoaded = false

    /**
     * Reference point inside the container that an Attribute offset is measured from. The first
     * word picks the horizontal edge or centre for toAbsoluteX, the second picks the vertical one
     * for toAbsoluteY, and bare CENTER means centre on both axes.
     */
    enum class Anchor {
        CENTER,
        CENTER_TOP,
        CENTER_BOTTOM,
        LEFT_TOP,
        LEFT_CENTER,
        LEFT_BOTTOM,
        RIGHT_TOP,
        RIGHT_CENTER,
        RIGHT_BOTTOM
    }

    /**
     * One pose of a view: x and y are pixel offsets from the anchor and angle is the rotation in
     * degrees. For the half endings, x and y are already absolute translations.
     */
    data class Attribute(
        val anchor: Anchor,
        val x: Float,
        val y: Float,
        val angle: Float,
    )

    /**
     * A from/to pair of poses that an animation runs between.
     */
    data class Position(
        val start: Attribute,
        val stop: Attribute,
    )

    /**
     * Turns an anchor-relative x into a translationX inside the container, lining up the icon's
     * left edge, centre or right edge with the container's. It looks the container up on each call
     * and reads its laid-out width, so cw is 0 before layout. Example with cw = 1080 and iconSize
     * ≈ 373.6: CENTER with x = 0 gives 540 − 186.8 ≈ 353.2, and RIGHT_TOP with x = 0 gives ≈
     * 706.4. cw is an Int, so cw / 2 drops the half pixel of an odd width.
     */
    private fun toAbsoluteX(anchor: Anchor, x: Float): Float {
        val container = findViewById<FrameLayout>(ViewIds.fortune_cookie_activity_container)
        val cw = container.width
        val ce = iconSize
        return when (anchor) {
            Anchor.LEFT_TOP,
            Anchor.LEFT_CENTER,
            Anchor.LEFT_BOTTOM -> x

            Anchor.CENTER,
            Anchor.CENTER_TOP,
            Anchor.CENTER_BOTTOM -> x + (cw / 2) - (ce / 2)

            Anchor.RIGHT_TOP,
            Anchor.RIGHT_CENTER,
            Anchor.RIGHT_BOTTOM -> x + cw - ce
        }
    }

    /**
     * Same mapping on the vertical axis, using the container height. With ch = 1603 (the height
     * onCreate sets for a 1080 px screen) and iconSize ≈ 373.6, CENTER with y = 0 gives 801 −
     * 186.8 ≈ 614.2, and a BOTTOM anchor with y = 0 gives ≈ 1229.4.
     */
    private fun toAbsoluteY(anchor: Anchor, y: Float): Float {
        val container = findViewById<FrameLayout>(ViewIds.fortune_cookie_activity_container)
        val ch = container.height
        val ce = iconSize

        return when (anchor) {
            Anchor.LEFT_TOP,
            Anchor.CENTER_TOP,
            Anchor.RIGHT_TOP -> y

            Anchor.LEFT_CENTER,
            Anchor.CENTER,
            Anchor.RIGHT_CENTER -> y + (ch / 2) - (ce / 2)

            Anchor.LEFT_BOTTOM,
            Anchor.CENTER_BOTTOM,
            Anchor.RIGHT_BOTTOM -> y + ch - ce
        }
    }

    /**
     * translationX that centres one icon horizontally in the container; the chosen cookie is moved
     * here before it splits.
     */
    private val centerX: Float
        get() = toAbsoluteX(
            anchor = Anchor.CENTER,
            x = 0f
        )

    /**
     * The vertical centre minus a further half icon, so an icon placed here sits half its height
     * above the container's middle. With ch = 1603 and iconSize ≈ 373.6 that is 801 − 186.8 −
     * 186.8 ≈ 427.4.
     */
    private val centerY: Float
        get() = toAbsoluteY(
            anchor = Anchor.CENTER,
            y = (0 - iconSize / 2).toFloat()
        )

    /**
     * centerX + iconSize / 2 is the container's horizontal middle, so the paper is centred on the
     * cookie's axis. With a 1080 px width and paperWidth ≈ 973.1 this gives 540 − 486.5 ≈ 53.5.
     */
    private val paperX: Float
        get() = centerX + (iconSize / 2) - paperWidth / 2

    /**
     * Aligns the paper's vertical middle with the middle of a cookie placed at centerY, taking
     * 0.424 × paperWidth as the paper height, which is the height onCreate gives it.
     */
    private val paperY: Float
        get() = centerY + (iconSize / 2) - (paperWidth * 0.424f) / 2

    /**
     * Resting pose of the left half after the split: against the container's left edge, at the
     * cookie's centerY height, upright. animateOpen and showResult use x and y directly as
     * translations, so the anchor here is not passed through toAbsoluteX/Y.
     */
    private fun getLeftHalfEnding(): Attribute {
        return Attribute(
            anchor = Anchor.LEFT_CENTER,
            x = 0f,
            y = centerY,
            angle = 0f
        )
    }

    /**
     * Resting pose of the right half, tilted 15 degrees. Because onCreate sets iconSize to
     * screenWidth / 2.891, the term 2.891 × iconSize is about the screen width, so x lands about
     * 0.8 icon widths left of the right edge. y is the container's middle raised by half an icon
     * plus a third of an icon.
     */
    private fun getRightHalfEnding(): Attribute {
        val anchor = Anchor.CENTER
        return Attribute(
            anchor = anchor,
            x = 2.891f * iconSize - 4 * iconSize / 5,
            y = toAbsoluteY(
                anchor = anchor,
                y = (0 - iconSize / 3).toFloat()
            ),
            angle = 15f
        )
    }

    /**
     * Sizes the scene from the screen width before anything is positioned. The container and
     * background get a height of width × 1.485, iconSize becomes width / 2.891 and paperWidth
     * becomes width × 0.901. Every anchor calculation in resetState reads these values, and
     * onResume posts resetState so it runs after this.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Skips all view setup if the activity is already finishing or destroyed once
        // super.onCreate returns.
        if (isFinishing || isDestroyed)
            return

        setContentView(R.layout.activity_fortune_cookie)
        setHeaderTitleRes(R.string.title_fortune_cookie)

        // Logs a cta_click event with click = feature each time the screen is created.
        AnalyticsLogger.logEventMap(
            "cta_click",
            mapOf("click" to "feature")
        )

        // Runs right after the layout is inflated, since loadImages looks up each target view by
        // id.
        loadImages()

        // Crumb views are mapped once here; unlike cookieViews, nothing removes entries from this
        // map.
        pieceViews.apply {
            put(1, findViewById(ViewIds.fortune_cookie_activity_piece_1))
            put(2, findViewById(ViewIds.fortune_cookie_activity_piece_2))
            put(3, findViewById(ViewIds.fortune_cookie_activity_piece_3))
            put(4, findViewById(ViewIds.fortune_cookie_activity_piece_4))
            put(5, findViewById(ViewIds.fortune_cookie_activity_piece_5))
        }

        flyingPieces.apply {
            add(findViewById(ViewIds.fortune_cookie_activity_left))
            add(findViewById(ViewIds.fortune_cookie_activity_left_shadow))
            add(findViewById(ViewIds.fortune_cookie_activity_right))
            add(findViewById(ViewIds.fortune_cookie_activity_right_shadow))
        }

        // The container and background get the same size, for example 1080 × 1603 on a 1080 px
        // wide screen.
        findViewById<FrameLayout>(ViewIds.fortune_cookie_activity_container).apply {
            layoutParams.let {
                it.width = screenWidth
                it.height = (screenWidth * 1.485f).toInt()
                layoutParams = it
            }
        }

        findViewById<ImageView>(ViewIds.fortune_cookie_activity_bg).apply {
            layoutParams.let {
                it.width = screenWidth
                it.height = (screenWidth * 1.485f).toInt()
                layoutParams = it
            }
        }

        // Overwrites the shared companion value. The cookie and half views sized below use the
        // truncated intSize, while the positioning math keeps the fractional iconSize; at 1080 px,
        // iconSize ≈ 373.6 and intSize = 373.
        iconSize = screenWidth / 2.891f
        val intSize = iconSize.toInt()

        listOf<ImageView>(
            findViewById(ViewIds.fortune_cookie_activity_cookie_1),
            findViewById(ViewIds.fortune_cookie_activity_cookie_2),
            findViewById(ViewIds.fortune_cookie_activity_cookie_3),
            findViewById(ViewIds.fortune_cookie_activity_cookie_4),
            findViewById(ViewIds.fortune_cookie_activity_cookie_5)
        ).forEach {
            it.layoutParams.let { layoutParams ->
                layoutParams.width = intSize
                layoutParams.height = intSize
                it.layoutParams = layoutParams
            }
        }

        // The text margins scale with the icon: half an icon on the left and a quarter on the
        // right. The cast assumes the text sits in a RelativeLayout and throws otherwise.
        findViewById<RegularTextView>(ViewIds.fortune_cookie_activity_text).apply {
            layoutParams.let {
                it as RelativeLayout.LayoutParams
                it.leftMargin = (iconSize / 2).toInt()
                it.rightMargin = (iconSize / 4).toInt()
                layoutParams = it
            }
        }

        flyingPieces.forEach {
            it.layoutParams.let { layoutParams ->
                layoutParams.width = intSize
                layoutParams.height = intSize
                it.layoutParams = layoutParams
            }
        }

        // The paper is 0.901 of the screen width wide and 0.424 of that tall, about 973 × 412 at
        // 1080 px.
        paperWidth = screenWidth * 0.901f
        findViewById<RelativeLayout>(ViewIds.fortune_cookie_activity_paper).apply {
            layoutParams.let {
                it.width = paperWidth.toInt()
                it.height = (paperWidth * 0.424f).toInt()
                layoutParams = it
            }
        }

        // The prompt starts transparent but visible so showCookies can fade it in. Tapping it
        // pulses the cookies again, which also reattaches their pick listeners.
        findViewById<MediumTextView>(ViewIds.fortune_cookie_activity_desc).apply {
            alpha = 0f
            visibility = View.VISIBLE
        }

        findViewById<MediumTextView>(ViewIds.fortune_cookie_activity_desc)
            .setOnClickListener {
                pulseCookies()
            }

        findViewById<MediumTextView>(ViewIds.fortune_cookie_activity_desc).apply {
            // Pushes the prompt down by screenHeight less navBarHeight from its layout position.
            translationY = screenHeight.toFloat() - navBarHeight
        }

        configureHeaderButtons(true, false)
    }

    /**
     * Runs resetState only on the first resume, so returning from another screen keeps the current
     * scene. Posting to the container moves the call out of onResume, because the anchor math in
     * resetState needs the container's measured width and height.
     */
    override fun onResume() {
        super.onResume()

        if (isStateLoaded)
            return
        isStateLoaded = true
        findViewById<FrameLayout>(ViewIds.fortune_cookie_activity_container)
            .post {
                resetState()
            }
    }

    /**
     * Binds each bundled image to its view through ModuleImages by file name. Piece 3 reuses the
     * first piece image, and all five cookie views get the whole-cookie image, which loadCookies
     * loads again.
     */
    private fun loadImages() {
        ModuleImages.loadImage(
            "fortune_cookie_bg.jpg",
            findViewById<ImageView>(ViewIds.fortune_cookie_activity_bg)
        )

        ModuleImages.loadImage(
            "fortune_cookie_paper.png",
            findViewById<ImageView>(ViewIds.fortune_cookie_activity_paper_bg)
        )

        ModuleImages.loadImage(
            "fortune_cookie_piece_1.png",
            findViewById<ImageView>(ViewIds.fortune_cookie_activity_piece_1)
        )

        ModuleImages.loadImage(
            "fortune_cookie_piece_2.png",
            findViewById<ImageView>(ViewIds.fortune_cookie_activity_piece_2)
        )

        ModuleImages.loadImage(
            "fortune_cookie_piece_1.png",
            findViewById<ImageView>(ViewIds.fortune_cookie_activity_piece_3)
        )

        ModuleImages.loadImage(
            "fortune_cookie_piece_3.png",
            findViewById<ImageView>(ViewIds.fortune_cookie_activity_piece_4)
        )

        ModuleImages.loadImage(
            "fortune_cookie_piece_4.png",
            findViewById<ImageView>(ViewIds.fortune_cookie_activity_piece_5)
        )

        ModuleImages.loadImage(
            "fortune_cookie_full.png",
            findViewById<ImageView>(ViewIds.fortune_cookie_activity_cookie_1)
        )

        ModuleImages.loadImage(
            "fortune_cookie_full.png",
            findViewById<ImageView>(ViewIds.fortune_cookie_activity_cookie_2)
        )

        ModuleImages.loadImage(
            "fortune_cookie_full.png",
            findViewById<ImageView>(ViewIds.fortune_cookie_activity_cookie_3)
        )

        ModuleImages.loadImage(
            "fortune_cookie_full.png",
            findViewById<ImageView>(ViewIds.fortune_cookie_activity_cookie_4)
        )

        ModuleImages.loadImage(
            "fortune_cookie_full.png",
            findViewById<ImageView>(ViewIds.fortune_cookie_activity_cookie_5)
        )

        ModuleImages.loadImage(
            "fortune_cookie_left.png",
            findViewById<ImageView>(ViewIds.fortune_cookie_activity_left)
        )

        ModuleImages.loadImage(
            "fortune_cookie_right.png",
            findViewById<ImageView>(ViewIds.fortune_cookie_activity_right)
        )

        ModuleImages.loadImage(
            "fortune_cookie_left_shadow.png",
            findViewById<ImageView>(ViewIds.fortune_cookie_activity_left_shadow)
        )

        ModuleImages.loadImage(
            "fortune_cookie_right_shadow.png",
            findViewById<ImageView>(ViewIds.fortune_cookie_activity_right_shadow)
        )
    }

    /**
     * Rebuilds cookieViews for a new round: put replaces any earlier entry for the same index, and
     * each cookie view gets the whole-cookie image again before opened indices are dropped.
     */
    private fun loadCookies() {
        cookieViews.apply {
            put(1, findViewById(ViewIds.fortune_cookie_activity_cookie_1))
            put(2, findViewById(ViewIds.fortune_cookie_activity_cookie_2))
            put(3, findViewById(ViewIds.fortune_cookie_activity_cookie_3))
            put(4, findViewById(ViewIds.fortune_cookie_activity_cookie_4))
            put(5, findViewById(ViewIds.fortune_cookie_activity_cookie_5))
        }

        cookieViews.values.forEach { ModuleImages.loadImage("fortune_cookie_full.png", it) }

        // Cookies already opened are not offered again
        cookieState.status.forEach { (k, v) ->
            if (v)
                cookieViews.remove(k)
        }
    }

    /**
     * Returns the scene to empty before a round. It hides the cookies in cookieViews and restores
     * their alpha after the fade in onCookieClicked, hides crumbs, halves, shadows and paper,
     * clears the text, then reloads the cookie map. On the first call cookieViews is still empty,
     * so only the other views are touched there.
     */
    private fun resetViews() {
        cookieViews.values.forEach {
            it.apply {
                visibility = View.INVISIBLE
                alpha = 1f
            }
        }

        pieceViews.values.forEach {
            it.apply {
                visibility = View.INVISIBLE
            }
        }

        flyingPieces.forEach {
            it.apply {
                visibility = View.INVISIBLE
            }
        }

        findViewById<RelativeLayout>(ViewIds.fortune_cookie_activity_paper).apply {
            visibility = View.INVISIBLE
        }

        findViewById<RegularTextView>(ViewIds.fortune_cookie_activity_text).apply {
            text = ""
        }

        loadCookies()
    }

    /**
     * Gives each remaining cookie a 75 ms grow to 1.02 and a 75 ms shrink back. Only when the
     * shrink ends does it set the click listener that records the pick, so cookies cannot be
     * picked until a pulse has finished. Each cookie gets its own AnimatorQueue, separate from the
     * shared one.
     */
    private fun pulseCookies() {
        cookieViews.forEach { (i, icon) ->
            val pulseUp = AnimatorQueue()
            pulseUp.addAnimator(
                ObjectAnimator.ofFloat(icon, "scaleX", 1f, 1.02f)
            )

            pulseUp.addAnimator(
                ObjectAnimator.ofFloat(icon, "scaleY", 1f, 1.02f)
            )

            pulseUp.duration = 75L
            pulseUp.start {
                val pulseDown = AnimatorQueue()
                pulseDown.addAnimator(
                    ObjectAnimator.ofFloat(icon, "scaleX", 1.02f, 1f)
                )

                pulseDown.addAnimator(
                    ObjectAnimator.ofFloat(icon, "scaleY", 1.02f, 1f)
                )

                pulseDown.duration = 75L
                pulseDown.start {
                    // The pick is stored before any animation plays. status[i] marks the cookie
                    // opened so loadCookies drops it later, currentWordIndex joins words, the
                    // state is saved and a FortuneCookieUpdatedEvent is posted on the default
                    // EventBus; then onCookieClicked plays the opening.
                    icon.setOnClickListener {
                        cookieState.status[i] = true
                        cookieState.words.add(currentWordIndex)
                        ModulePrefs.instance.saveFortuneCookie(cookieState)
                        EventBus.getDefault().post(FortuneCookieUpdatedEvent())
                        onCookieClicked(icon)
                    }
                }
            }
        }
    }

    /**
     * Flies each remaining cookie from its startPositions start pose to its stop pose, rotating
     * between the two angles, in one 650 ms batch. When the batch ends, the prompt fades in and
     * pulseCookies makes the cookies tappable. With D as the default icon size, cookie 1 goes from
     * translation (−D, 0) at the top-left corner to the centre-anchored (−1.28D, −1.2D) while
     * turning from −20 to 70 degrees.
     */
    private fun showCookies() {
        animations.clear()

        cookieViews.forEach { (i, icon) ->
            val attrs = startPositions.getValue(i)
            icon.visibility = View.VISIBLE

            // Animating scale from 1 to 1 resets any 1.6 scale left on a cookie by splitPieces in
            // an earlier round.
            animations.addAnimator(
                ObjectAnimator.ofFloat(icon, "scaleX", 1f, 1f)
            )

            animations.addAnimator(
                ObjectAnimator.ofFloat(icon, "scaleY", 1f, 1f)
            )

            animations.addAnimator(
                ObjectAnimator.ofFloat(
                    icon,
                    "rotation",
                    attrs.start.angle,
                    attrs.stop.angle
                )
            )

            animations.addAnimator(
                ObjectAnimator.ofFloat(
                    icon,
                    "translationX",
                    toAbsoluteX(attrs.start.anchor, attrs.start.x),
                    toAbsoluteX(attrs.stop.anchor, attrs.stop.x)
                )
            )

            animations.addAnimator(
                ObjectAnimator.ofFloat(
                    icon,
                    "translationY",
                    toAbsoluteY(attrs.start.anchor, attrs.start.y),
                    toAbsoluteY(attrs.stop.anchor, attrs.stop.y)
                )
            )
        }

        animations.duration = 650L
        animations.start {
            findViewById<MediumTextView>(ViewIds.fortune_cookie_activity_desc).animate().alpha(1f)
                .start()
            pulseCookies()
        }
    }

    /**
     * Starts each round; it is called from onResume and from the pick-again button. resetViews
     * rebuilds the cookie map, then the saved result is shown if five or more fortunes exist, or
     * else a fresh word is drawn and the cookies fly in.
     */
    private fun resetState() {
        resetViews()

        if (cookieState.words.size >= 5)
            showResult()
        else {
            // The pre-decremented counter allows at most ten redraws: i runs from 9 down to 0
            // while the word is still a repeat, and the loop stops when --i reaches −1, keeping
            // the last draw even if it was already used. A draw that is not in words ends the loop
            // at once without touching i.
            var i = 10

            // A few tries to pick a word that has not been shown yet
            while (cookieState.words.contains(currentWordIndex) && --i >= 0) {
                currentWordIndex =
                    AppHelper.instance.randomBetween(0, fortuneWords.size - 1)
            }

            showCookies()
        }
    }

    /**
     * Sets the bottom button's look from the pick count, then shows or hides its container.
     * offYPosition is the screen height, and onYPosition sits two button heights above it. Like
     * every other user of the shared animations queue, it clears the queue first.
     */
    private fun updateButton(isOn: Boolean, animated: Boolean) {
        animations.clear()

        val offYPosition = screenHeight.toFloat()
        val onYPosition = offYPosition - resources.getDimension(R.dimen.common_button_height) * 2

        // With five or more fortunes the button gets the disabled background and the no-more text,
        // and its listener is removed. With fewer, the hint is hidden and the button gets the pick
        // text and the normal background.
        if (cookieState.words.size >= 5) {
            findViewById<RegularTextView>(ViewIds.fortune_cookie_activity_hint).visibility =
                View.VISIBLE

            findViewById<LinearLayout>(ViewIds.fortune_cookie_activity_button).apply {
                background = ContextCompat.getDrawable(
                    this@FortuneCookieActivity,
                    R.drawable.button_solid_disabled
                )
            }

            findViewById<MediumTextView>(ViewIds.fortune_cookie_activity_button_text).apply {
                text = getString(R.string.button_fortune_cookie_no_more)
            }

            findViewById<LinearLayout>(ViewIds.fortune_cookie_activity_button).apply {
                setOnClickListener(null)
            }
        } else {
            findViewById<RegularTextView>(ViewIds.fortune_cookie_activity_hint).visibility =
                View.GONE

            findViewById<LinearLayout>(ViewIds.fortune_cookie_activity_button).apply {
                background = ContextCompat.getDrawable(
                    this@FortuneCookieActivity,
                    R.drawable.button_solid_normal
                )
            }

            findViewById<MediumTextView>(ViewIds.fortune_cookie_activity_button_text).apply {
                text = getString(R.string.button_fortune_cookie_pick)
            }
        }

        if (animated) {
            if (isOn) {
                findViewById<LinearLayout>(ViewIds.fortune_cookie_activity_button_container)
                    .apply {
                        visibility = View.VISIBLE
                    }

                animations.addAnimator(
                    ObjectAnimator.ofFloat(
                        findViewById<LinearLayout>(ViewIds.fortune_cookie_activity_button_container),
                        "translationY",
                        offYPosition,
                        onYPosition,
                    ).apply {
                        interpolator = OvershootInterpolator()
                    }
                )

                animations.duration = 500L
                // The click listener is set only after the slide-in ends. It is attached even when
                // five fortunes exist, but its size check makes it do nothing then. Otherwise it
                // first removes itself so a second tap cannot start another round, then slides the
                // button out and calls resetState.
                animations.start {
                    findViewById<LinearLayout>(ViewIds.fortune_cookie_activity_button)
                        .setOnClickListener {
                            if (cookieState.words.size < 5) {
                                findViewById<LinearLayout>(ViewIds.fortune_cookie_activity_button)
                                    .setOnClickListener(null)

                                updateButton(isOn = false, animated = true)
                                resetState()
                            }
                        }
                }
            } else {
                animations.addAnimator(
                    ObjectAnimator.ofFloat(
                        findViewById<LinearLayout>(ViewIds.fortune_cookie_activity_button_container),
                        "translationY",
                        onYPosition,
                        offYPosition
                    )
                )

                // Sliding out takes 166 ms from onYPosition to offYPosition, and the container is
                // set GONE only once it is off screen.
                animations.duration = 166L
                animations.start {
                    findViewById<LinearLayout>(ViewIds.fortune_cookie_activity_button_container)
                        .apply {
                            visibility = View.GONE
                        }
                }
            }
        } else {
            // Without animation the container jumps straight to its final place and visibility, as
            // showResult needs when restoring a finished scene.
            findViewById<LinearLayout>(ViewIds.fortune_cookie_activity_button_container).apply {
                translationY = if (isOn) {
                    onYPosition
                } else {
                    offYPosition
                }

                visibility = if (isOn) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }
    }

    /**
     * Starts three queues one after another without waiting, so they run together: the halves
     * swing to their endings in 150 ms, the paper pops in over 300 ms and the crumbs fly for 600
     * ms. The single-value ObjectAnimator calls animate from each half's current values, which
     * splitPieces set to the cookie's position.
     */
    private fun animateOpen() {
        val firstPart = AnimatorQueue()

        firstPart.addAnimator(
            ObjectAnimator.ofFloat(
                findViewById<ImageView>(ViewIds.fortune_cookie_activity_left),
                "rotation",
                getLeftHalfEnding().angle
            )
        )

        firstPart.addAnimator(
            ObjectAnimator.ofFloat(
                findViewById<ImageView>(ViewIds.fortune_cookie_activity_left),
                "translationX",
                getLeftHalfEnding().x
            )
        )

        firstPart.addAnimator(
            ObjectAnimator.ofFloat(
                findViewById<ImageView>(ViewIds.fortune_cookie_activity_left),
                "translationY",
                getLeftHalfEnding().y
            )
        )

        firstPart.addAnimator(
            ObjectAnimator.ofFloat(
                findViewById<ImageView>(ViewIds.fortune_cookie_activity_right),
                "rotation",
                getRightHalfEnding().angle
            )
        )

        firstPart.addAnimator(
            ObjectAnimator.ofFloat(
                findViewById<ImageView>(ViewIds.fortune_cookie_activity_right),
                "translationX",
                getRightHalfEnding().x
            )
        )

        firstPart.addAnimator(
            ObjectAnimator.ofFloat(
                findViewById<ImageView>(ViewIds.fortune_cookie_activity_right),
                "translationY",
                getRightHalfEnding().y
            )
        )

        firstPart.duration = 150L
        // At the end, each shadow copies its half's final rotation and translation and becomes
        // visible, and the half is hidden. The scale already matches because splitPieces scaled
        // all four views together.
        firstPart.start {
            findViewById<ImageView>(ViewIds.fortune_cookie_activity_left_shadow).apply {
                rotation = this@FortuneCookieActivity.findViewById<ImageView>(ViewIds.fortune_cookie_activity_left).rotation
                translationX = this@FortuneCookieActivity.findViewById<ImageView>(ViewIds.fortune_cookie_activity_left).translationX
                translationY = this@FortuneCookieActivity.findViewById<ImageView>(ViewIds.fortune_cookie_activity_left).translationY
                visibility = View.VISIBLE
            }

            findViewById<ImageView>(ViewIds.fortune_cookie_activity_left).apply {
                visibility = View.INVISIBLE
            }

            findViewById<ImageView>(ViewIds.fortune_cookie_activity_right_shadow).apply {
                rotation = this@FortuneCookieActivity.findViewById<ImageView>(ViewIds.fortune_cookie_activity_right).rotation
                translationX = this@FortuneCookieActivity.findViewById<ImageView>(ViewIds.fortune_cookie_activity_right).translationX
                translationY = this@FortuneCookieActivity.findViewById<ImageView>(ViewIds.fortune_cookie_activity_right).translationY
                visibility = View.VISIBLE
            }

            findViewById<ImageView>(ViewIds.fortune_cookie_activity_right).apply {
                visibility = View.INVISIBLE
            }
        }

        val animateInPaper = AnimatorQueue()
        // The paper is made visible before its scale animation starts from 0, so it grows from
        // nothing at the paperX and paperY spot set in splitPieces.
        findViewById<RelativeLayout>(ViewIds.fortune_cookie_activity_paper).visibility = View.VISIBLE

        animateInPaper.addAnimator(
            ObjectAnimator.ofFloat(
                findViewById<RelativeLayout>(ViewIds.fortune_cookie_activity_paper),
                "scaleX",
                0f,
                1f
            ).apply {
                interpolator = OvershootInterpolator()
            }
        )

        animateInPaper.addAnimator(
            ObjectAnimator.ofFloat(
                findViewById<RelativeLayout>(ViewIds.fortune_cookie_activity_paper),
                "scaleY",
                0f,
                1f
            ).apply {
                interpolator = OvershootInterpolator()
            }
        )

        animateInPaper.duration = 300L
        // The fortune text is set only after the paper finishes opening, and the pick-again button
        // slides in 500 ms later through AppHelper.runDelayed.
        animateInPaper.start {
            findViewById<RegularTextView>(ViewIds.fortune_cookie_activity_text).text =
                fortuneWords[currentWordIndex]

            AppHelper.instance.runDelayed(500L) {
                updateButton(isOn = true, animated = true)
            }
        }

        val animateEnd = AnimatorQueue()

        // Each crumb flies from its endPositions start pose to its stop pose; a crumb going from 0
        // to 720 degrees makes two full turns in the 600 ms.
        pieceViews.forEach { (i, icon) ->
            val attrs = endPositions.getValue(i)
            icon.visibility = View.VISIBLE

            animateEnd.addAnimator(
                ObjectAnimator.ofFloat(
                    icon,
                    "rotation",
                    attrs.start.angle,
                    attrs.stop.angle
                )
            )

            animateEnd.addAnimator(
                ObjectAnimator.ofFloat(
                    icon,
                    "translationX",
                    toAbsoluteX(attrs.start.anchor, attrs.start.x),
                    toAbsoluteX(attrs.stop.anchor, attrs.stop.x)
                )
            )

            animateEnd.addAnimator(
                ObjectAnimator.ofFloat(
                    icon,
                    "translationY",
                    toAbsoluteY(attrs.start.anchor, attrs.start.y),
                    toAbsoluteY(attrs.stop.anchor, attrs.stop.y)
                )
            )
        }

        animateEnd.duration = 600L
        animateEnd.start {}
    }

    /**
     * Stacks the halves and shadows on the chosen cookie, which onCookieClicked has already moved
     * to centerX and centerY, and parks the hidden paper at paperX and paperY. It then grows the
     * cookie and all four flying images from 1 to 1.6 over 350 ms. Because they share position and
     * scale, the cookie is swapped for the two halves at the same place and size when the growth
     * ends, and animateOpen continues from there.
     */
    private fun splitPieces(cookieView: ImageView) {
        flyingPieces.forEach {
            it.apply {
                translationX = cookieView.translationX
                translationY = cookieView.translationY
            }
        }

        findViewById<RelativeLayout>(ViewIds.fortune_cookie_activity_paper).apply {
            translationX = paperX
            translationY = paperY
        }

        animations.clear()

        animations.addAnimator(
            ObjectAnimator.ofFloat(cookieView, "scaleX", 1f, 1.6f)
        )

        animations.addAnimator(
            ObjectAnimator.ofFloat(cookieView, "scaleY", 1f, 1.6f)
        )

        flyingPieces.forEach { piece ->
            animations.addAnimator(
                ObjectAnimator.ofFloat(piece, "scaleX", 1f, 1.6f)
            )

            animations.addAnimator(
                ObjectAnimator.ofFloat(piece, "scaleY", 1f, 1.6f)
            )
        }

        animations.duration = 350L
        animations.start {
            findViewById<ImageView>(ViewIds.fortune_cookie_activity_left).apply {
                visibility = View.VISIBLE
            }

            findViewById<ImageView>(ViewIds.fortune_cookie_activity_right).apply {
                visibility = View.VISIBLE
            }

            cookieView.apply {
                visibility = View.INVISIBLE
            }

            animateOpen()
        }
    }

    /**
     * Restores the finished scene without animation when five fortunes are already saved. The
     * button shows its no-more state, the prompt is hidden, the paper shows the last saved
     * fortune, the shadows sit at the half endings at scale 1.6, and each crumb rests at its
     * endPositions stop pose. The last element of words exists because resetState calls this only
     * when there are five or more.
     */
    private fun showResult() {
        updateButton(isOn = true, animated = false)

        findViewById<MediumTextView>(ViewIds.fortune_cookie_activity_desc).apply {
            visibility = View.GONE
        }

        // The paper is positioned here because splitPieces, which places it during a pick, does
        // not run on this path.
        findViewById<RelativeLayout>(ViewIds.fortune_cookie_activity_paper).apply {
            translationX = paperX
            translationY = paperY
        }

        findViewById<RegularTextView>(ViewIds.fortune_cookie_activity_text).apply {
            text = fortuneWords[cookieState.words[cookieState.words.size - 1]]
        }

        findViewById<RelativeLayout>(ViewIds.fortune_cookie_activity_paper).apply {
            visibility = View.VISIBLE
        }

        findViewById<RegularTextView>(ViewIds.fortune_cookie_activity_text).apply {
            visibility = View.VISIBLE
        }

        findViewById<ImageView>(ViewIds.fortune_cookie_activity_left).apply {
            visibility = View.GONE
        }

        findViewById<ImageView>(ViewIds.fortune_cookie_activity_left_shadow).apply {
            rotation = getLeftHalfEnding().angle
            translationX = getLeftHalfEnding().x
            translationY = getLeftHalfEnding().y
            scaleX = 1.6f
            scaleY = 1.6f
            visibility = View.VISIBLE
        }

        findViewById<ImageView>(ViewIds.fortune_cookie_activity_right).apply {
            visibility = View.GONE
        }

        findViewById<ImageView>(ViewIds.fortune_cookie_activity_right_shadow).apply {
            rotation = getRightHalfEnding().angle
            translationX = getRightHalfEnding().x
            translationY = getRightHalfEnding().y
            scaleX = 1.6f
            scaleY = 1.6f
            visibility = View.VISIBLE
        }

        // Only the stop pose is applied here; the start pose is used only by animateOpen.
        pieceViews.forEach { (i, icon) ->
            val attrs = endPositions.getValue(i)
            icon.apply {
                visibility = View.VISIBLE
                rotation = attrs.stop.angle
                translationX = toAbsoluteX(attrs.stop.anchor, attrs.stop.x)
                translationY = toAbsoluteY(attrs.stop.anchor, attrs.stop.y)
            }
        }
    }

    /**
     * Plays the move to the centre after a pick. The prompt fades over 450 ms, the other remaining
     * cookies fade over 225 ms, and the chosen one turns upright and slides to centerX and centerY
     * over 450 ms. At the end the prompt is hidden and splitPieces is called. Each animator
     * carries its own duration, since the queue's duration is not set here.
     */
    private fun onCookieClicked(cookieView: ImageView) {
        animations.clear()

        val fadeQuestion = ObjectAnimator.ofFloat(
            findViewById<MediumTextView>(ViewIds.fortune_cookie_activity_desc),
            "alpha",
            1f,
            0f
        ).setDuration(450L)

        animations.addAnimator(fadeQuestion)

        cookieViews.forEach { (_, icon) ->
            icon.apply {
                // Every cookie, the chosen one included, gets the no-op listener, so further taps
                // during and after the animation do nothing.
                setOnClickListener(EmptyClickListener)
            }

            if (icon != cookieView) {
                val animateBack = ObjectAnimator.ofFloat(
                    icon,
                    "alpha",
                    1f,
                    0f
                ).setDuration(225L)

                animations.addAnimator(animateBack)
            } else {
                // Brings the angle into the range −180 to 180 so the return to 0 takes the short
                // way. Cookie 2 rests at 350 degrees, so it turns from −10 to 0 rather than
                // spinning back 350 degrees; cookie 5 at 260 turns from −100.
                val currentRotation =
                    if (icon.rotation > 180) icon.rotation - 360 else icon.rotation

                val animateRotation = ObjectAnimator.ofFloat(
                    icon,
                    "rotation",
                    currentRotation,
                    0f
                ).setDuration(450L)

                animations.addAnimator(animateRotation)

                val animateTranslationX = ObjectAnimator.ofFloat(
                    icon,
                    "translationX",
                    centerX
                ).setDuration(450L)

                animations.addAnimator(animateTranslationX)

                val animateTranslationY = ObjectAnimator.ofFloat(
                    icon,
                    "translationY",
                    centerY
                ).setDuration(450L)

                animations.addAnimator(animateTranslationY)
            }
        }

        animations.start {
            findViewById<MediumTextView>(ViewIds.fortune_cookie_activity_desc).visibility =
                View.GONE

            splitPieces(cookieView)
        }
    }

    /**
     * Does nothing on click. Setting it instead of null keeps the cookie views clickable, so they
     * still consume taps while ignoring them.
     */
    object EmptyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }
}

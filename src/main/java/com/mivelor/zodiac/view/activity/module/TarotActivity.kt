/*
 * Runs a three-card tarot screen. Each dimension (fortune, love, career) has a card in a
 * left/center/right carousel, and the user draws a card from a fanned deck for whichever dimension
 * is centered. Drawn cards live in the ModulePrefs tarot state held in cardStore. onCreate sizes
 * the views, setupCards flips already drawn cards face up and centers a dimension, and then either
 * the result text or the deck animation is shown. Swipes and taps go through moveCardTo, which
 * rearranges all three cards and records slots in positionMap, while the animating flag blocks
 * input during motion. A deck tap runs drawCard, a fly-in, flipCard, and then showResult or a move
 * to a dimension that has no card yet.
 */
package com.mivelor.zodiac.view.activity.module

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.GestureDetectorCompat
import app.config.ViewIds
import app.prefs.ModulePrefs
import app.model.FortuneType
import app.analytics.AnalyticsLogger
import app.analytics.AnimatorQueue
import app.analytics.AppHelper
import app.analytics.ModuleImages
import app.tarot.mapping.AdGatedActivity
import app.ui.events.SwipeGestureDetector
import app.ui.events.SwipeGestureDetector.SwipeDirection
import com.mivelor.zodiac.R
import com.mivelor.zodiac.view.custom.typeface.MediumTextView
import kotlin.math.cos
import kotlin.math.sin

/**
 * The touch listeners below consume events without calling performClick, which is what this lint
 * suppression covers.
 */
@SuppressLint("ClickableViewAccessibility")
class TarotActivity : AdGatedActivity() {

    /**
     * Each constant's lowercase name builds view ids such as tarot_card_fortune and string keys,
     * so renaming one needs matching resources. The number of constants is also what isAllPicked
     * compares against.
     */
    enum class Dimension {
        FORTUNE, LOVE, CAREER,
    }

    /**
     * DOWN draws the card art rotated 180 degrees. The lowercase side name is part of the result
     * string key.
     */
    enum class Side {
        UP, DOWN
    }

    /**
     * id picks the image tarot_card_<id>.jpg and the title and content strings in
     * updateResultText.
     */
    data class Card(
        val id: Int,
        val side: Side,
    )

    /**
     * CENTER is the horizontally centered slot drawn on top at full size and opacity. LEFT and
     * RIGHT are the shrunken, half-transparent side slots.
     */
    enum class Position {
        LEFT, CENTER, RIGHT
    }

    /**
     * Stays 0 until layoutCards runs, so every positioning call must come after it.
     */
    private var cardWidth = 0

    private var cardHeight = 0

    /**
     * Set true when moveCardTo, showCardStack or onCardTapped starts. Cleared only when their
     * animation chains finish, and it blocks swipes and taps in the meantime.
     */
    private var animating: Boolean = false

    /**
     * Changes only when a card finishes moving to CENTER. drawCard stores the new card under this
     * dimension.
     */
    private var currentDimension: Dimension = Dimension.FORTUNE

    /**
     * Read once when the activity is constructed. drawCard mutates it and saves the whole state
     * after every draw, so a relaunch restores the picks.
     */
    private var cardStore: ModulePrefs.TarotState = ModulePrefs.instance.getTarot()

    override fun getFortuneType(): FortuneType =
        FortuneType.TAROT

    fun setAnimating(animating: Boolean) {
        this.animating = animating
    }

    fun isAnimating(): Boolean {
        return animating
    }

    /**
     * Records which dimension occupies each slot, written as each card's move finishes. It starts
     * empty, so the first moveCardTo is never skipped.
     */
    private val positionMap: MutableMap<Position, Dimension> = mutableMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the base class already finished or destroyed the activity during super.onCreate, no
        // views are built.
        if (isFinishing || isDestroyed) return

        setContentView(R.layout.activity_tarot)
        setHeaderTitleRes(R.string.title_tarot)

        bindCardImages()

        // layoutCards must run before setupCards, because card positions are computed from
        // cardWidth and cardHeight.
        layoutCards()
        setupCards()

        val gestureDetector = GestureDetectorCompat(activityContext,
            object : SwipeGestureDetector() {
                // A left swipe centers the previous dimension, which sits on the right, and a
                // right swipe centers the next one, which sits on the left. While a move is
                // running, the swipe is reported as unhandled.
                override fun onSwipe(direction: SwipeDirection): Boolean {
                    if (isAnimating()) return false
                    when (direction) {
                        SwipeDirection.LEFT -> {
                            moveCardTo(previousDimension(), Position.CENTER, true)
                        }

                        SwipeDirection.RIGHT -> {
                            moveCardTo(nextDimension(), Position.CENTER, true)
                        }

                        else -> return false
                    }
                    return true
                }
            })

        // when tapping on side cards, move that card to middle
        val tapListener = View.OnTouchListener { v, event ->
            if (!gestureDetector.onTouchEvent(event)) {
                // Runs only when the gesture detector did not take the event as a swipe. On
                // finger-up, a view tag such as "love" uppercases to LOVE, and that card is
                // centered. A tag that names no Dimension makes valueOf throw, and the empty catch
                // ignores it.
                if (event.action == MotionEvent.ACTION_UP) {
                    if (v.tag != null && !isAnimating()) {
                        try {
                            val dimension = Dimension.valueOf(v.tag.toString().uppercase())
                            moveCardTo(dimension, Position.CENTER, true)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
            // Returning true for the other views consumes the whole touch sequence, so ACTION_UP
            // reaches this listener. Returning false for the scroll view lets it keep scrolling.
            v != findViewById<ScrollView>(ViewIds.tarot_scroll_layout)
        }
        findViewById<View>(ViewIds.tarot_space_layout).setOnTouchListener(tapListener)
        findViewById<FrameLayout>(ViewIds.tarot_picked_layout).setOnTouchListener(tapListener)
        findViewById<ScrollView>(ViewIds.tarot_scroll_layout).setOnTouchListener(tapListener)
        // Each card frame and its label are looked up by resource name and share the same tap
        // listener.
        for (dimension in Dimension.values()) {
            val name = dimension.name.lowercase()
            val frameId = AppHelper.getResourceId("tarot_card_$name", "id")
            findViewById<View>(frameId).setOnTouchListener(tapListener)
            val labelId = AppHelper.getResourceId("tarot_label_$name", "id")
            findViewById<View>(labelId).setOnTouchListener(tapListener)
        }

        configureHeaderButtons(true, false)
    }

    /**
     * All three cards get the same frame and back image. The deck's center card also shows the
     * back.
     */
    private fun bindCardImages() {
        ModuleImages.loadImage("tarot_bg.png", findViewById(ViewIds.tarot_bg))
        ModuleImages.loadImage("tarot_bg_light.png", findViewById(ViewIds.tarot_bg_light))

        ModuleImages.loadImage("tarot_card_bg.png", findViewById(ViewIds.tarot_card_fortune_frame))
        ModuleImages.loadImage("tarot_card_back.png", findViewById(ViewIds.tarot_card_fortune_back))
        ModuleImages.loadImage("tarot_card_bg.png", findViewById(ViewIds.tarot_card_love_frame))
        ModuleImages.loadImage("tarot_card_back.png", findViewById(ViewIds.tarot_card_love_back))
        ModuleImages.loadImage("tarot_card_bg.png", findViewById(ViewIds.tarot_card_career_frame))
        ModuleImages.loadImage("tarot_card_back.png", findViewById(ViewIds.tarot_card_career_back))

        ModuleImages.loadImage("tarot_card_back.png", findViewById(ViewIds.tarot_stack_center_card))
    }

    private fun layoutCards() {
        // The width is a fixed fraction of the screen width, and the height keeps a fixed aspect
        // ratio. For example, a 1080 px screen gives width 329 and height 556.
        cardWidth = (screenWidth * 0.30555555f).toInt()
        cardHeight = (cardWidth * 1.6909091f).toInt()
        val statusBarHeight = statusBarHeight
        val toolbarHeight = resources.getDimension(R.dimen.toolbar_height)
        val actualHeight = screenHeight - statusBarHeight - toolbarHeight
        val titleHeight = AppHelper.dpToPx(20.0f)
        val labelHeight = AppHelper.dpToPx(24.0f)

        // not too high
        if (cardHeight + titleHeight + labelHeight > actualHeight * 4 / 10) {
            cardHeight = (actualHeight * 4 / 10 - titleHeight - labelHeight).toInt()
            cardWidth = (cardHeight / 1.6909091f).toInt()
        }

        // set light bg
        val bgLightHeight = screenWidth * 656 / 1080
        var view: View = findViewById<ImageView>(ViewIds.tarot_bg_light)
        AppHelper.setSize(view, screenWidth, bgLightHeight)
        view.translationY = (cardHeight - bgLightHeight / 2).toFloat()

        // set cards
        for (dimension in Dimension.values()) {
            val name = dimension.name.lowercase()

            // frame
            view = findViewById(AppHelper.getResourceId("tarot_card_$name", "id"))
            AppHelper.setSize(view, cardWidth, cardHeight)
            view.translationY = 0f

            // content
            view = findViewById(AppHelper.getResourceId("tarot_card_${name}_content", "id"))
            AppHelper.setSize(view, cardWidth, cardHeight)
            // The artwork is drawn at 94% inside a frame of the same size, so a margin of the
            // frame stays visible around it.
            view.scaleX = 0.94f
            view.scaleY = 0.94f

            // label
            view = findViewById(AppHelper.getResourceId("tarot_label_$name", "id"))
            AppHelper.setSize(view, cardWidth)
            // Places the label under the card, below the title gap.
            view.translationY = (cardHeight + titleHeight).toFloat()

            // front (frame + content)
            view = findViewById(AppHelper.getResourceId("tarot_card_${name}_front", "id"))
            AppHelper.setSize(view, cardWidth, cardHeight)

            // frame
            view = findViewById(AppHelper.getResourceId("tarot_card_${name}_frame", "id"))
            AppHelper.setSize(view, cardWidth, cardHeight)

            // back
            view = findViewById(AppHelper.getResourceId("tarot_card_${name}_back", "id"))
            AppHelper.setSize(view, cardWidth, cardHeight)
        }
    }

    private fun setupCards() {
        // init dimensions according to store
        for (entry in cardStore.cards) {
            // Non-animated flips only swap images, so restored cards appear face up immediately.
            flipCard(entry.key, entry.value, false)
        }

        // All picked or fortune missing centers FORTUNE. Otherwise career missing centers CAREER,
        // and otherwise LOVE. For example, with fortune and career picked, LOVE is centered.
        if (isAllPicked() || !cardStore.cards.containsKey(Dimension.FORTUNE)) {
            // With animated false, every move finishes synchronously, and the arrangement's
            // callback clears animating before this method continues.
            moveCardTo(Dimension.FORTUNE, Position.CENTER, false)
        } else if (!cardStore.cards.containsKey(Dimension.CAREER)) {
            moveCardTo(Dimension.CAREER, Position.CENTER, false)
        } else {
            moveCardTo(Dimension.LOVE, Position.CENTER, false)
        }

        // if already all picked, show result
        if (isAllPicked()) {
            showResult()
        } else {
            showCardStack()
        }

        AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "feature"))
    }

    /**
     * Draws a random id from randomBetween(1, 22) and redraws while the id is already in
     * cardStore.ids. The counter allows ten redraws: it goes 9 down to 0, and the next decrement
     * reaches -1 and breaks, keeping whatever id was last drawn even if it repeats.
     */
    private fun drawCard(tag: Any?): Card {
        var number = 10
        var randomCardId = AppHelper.randomBetween(1, 22)
        while (cardStore.ids.contains(randomCardId)) {
            number--
            if (number < 0) break
            randomCardId = AppHelper.randomBetween(1, 22)
        }

        val sideDouble = AppHelper.randomBetween(1, 100)
        // A roll of 51 to 100 gives DOWN and 1 to 50 gives UP. The first check is true only for a
        // value below 1.
        val side = if (1 > sideDouble || 50 < sideDouble) {
            Side.DOWN
        } else {
            Side.UP
        }

        val card = Card(randomCardId, side)
        // The card is stored under the centered dimension, not under the deck card that was
        // tapped. The deck card's tag, such as "left_3", is recorded so that showCardStack leaves
        // that card out later.
        cardStore.cards[currentDimension] = card
        cardStore.ids.add(card.id)
        if (tag != null) {
            cardStore.tags.add(tag.toString())
        }

        ModulePrefs.instance.saveTarot(cardStore)

        return card
    }

    private fun isAllPicked(): Boolean {
        // True once every dimension has a key, meaning three cards are drawn.
        return cardStore.cards.size == Dimension.values().size
    }

    private fun updateResultText(dimension: Dimension) {
        // Without a card for this dimension, the previously shown text stays.
        val card = cardStore.cards[dimension] ?: return
        val dimensionName = dimension.name.lowercase()
        val sideName = card.side.name.lowercase()

        var view: TextView = findViewById(ViewIds.tarot_title)
        // Keys are built from the card, for example tarot_title_7 and, for love drawn DOWN,
        // tarot_love_down_7.
        view.text = getString(AppHelper.getResourceId("tarot_title_${card.id}", "string"))
        view = findViewById(ViewIds.tarot_content)
        view.text = getString(
            AppHelper.getResourceId(
                "tarot_${dimensionName}_${sideName}_${card.id}", "string"
            )
        )
    }

    /**
     * Cycles FORTUNE, LOVE, CAREER, FORTUNE relative to currentDimension. previousDimension walks
     * the same cycle backwards.
     */
    fun nextDimension(): Dimension {
        return when (currentDimension) {
            Dimension.FORTUNE -> Dimension.LOVE
            Dimension.LOVE -> Dimension.CAREER
            Dimension.CAREER -> Dimension.FORTUNE
        }
    }

    fun previousDimension(): Dimension {
        return when (currentDimension) {
            Dimension.FORTUNE -> Dimension.CAREER
            Dimension.LOVE -> Dimension.FORTUNE
            Dimension.CAREER -> Dimension.LOVE
        }
    }

    /**
     * Every call repositions all three cards into one of three fixed arrangements, chosen so that
     * the requested dimension lands in the requested slot. The callback is attached to the last
     * card moved. In animated mode, each card runs its own 360 ms queue, all started together.
     */
    fun moveCardTo(
        dimension: Dimension, position: Position,
        animated: Boolean = false, callback: () -> Unit = {},
    ) {
        // no redundant animation, skip
        if (positionMap[position] == dimension) return

        animating = true

        fun motionCard(
            cardDimension: Dimension, toPosition: Position,
            doneCallback: () -> Unit = {},
        ) {
            // For example, a 1080 px screen with 329 px cards puts LEFT at 0, CENTER at 375 and
            // RIGHT at 751.
            val toX: Float = when (toPosition) {
                Position.LEFT -> 0
                Position.CENTER -> (screenWidth - cardWidth) / 2
                Position.RIGHT -> screenWidth - cardWidth
            }.toFloat()
            val toZ = when (toPosition) {
                Position.LEFT -> 0
                // The high z keeps the centered card and label above the side cards.
                Position.CENTER -> 99
                Position.RIGHT -> 0
            }.toFloat()
            val toScale: Float = when (toPosition) {
                // Side cards shrink to 9/11, about 0.82, and fade to half opacity.
                Position.LEFT -> 9f / 11
                Position.CENTER -> 1f
                Position.RIGHT -> 9f / 11
            }
            val toAlpha: Float = when (toPosition) {
                Position.LEFT -> 0.5f
                Position.CENTER -> 1f
                Position.RIGHT -> 0.5f
            }
            val name = cardDimension.name.lowercase()
            val frameId = AppHelper.getResourceId("tarot_card_$name", "id")
            val frame = findViewById<View>(frameId)
            val labelId = AppHelper.getResourceId("tarot_label_${name}", "id")
            val label = findViewById<View>(labelId)

            fun moving() {
                // z is set at once rather than animated, so the incoming center card is on top for
                // the whole move.
                frame.z = toZ
                label.z = toZ

                fun moveDone() {
                    // currentDimension is set to the requested dimension. For CENTER requests this
                    // is the card placed in the center, and the result text follows it.
                    if (toPosition == Position.CENTER) {
                        currentDimension = dimension
                        updateResultText(dimension)
                    }
                    positionMap[toPosition] = cardDimension

                    doneCallback()
                }

                if (animated) {
                    val animatorQueue = AnimatorQueue()
                    animatorQueue.addAnimator(
                        ObjectAnimator.ofFloat(frame, "translationX", frame.translationX, toX)
                    )
                    animatorQueue.addAnimator(
                        ObjectAnimator.ofFloat(frame, "scaleX", frame.scaleX, toScale)
                    )
                    animatorQueue.addAnimator(
                        ObjectAnimator.ofFloat(frame, "scaleY", frame.scaleY, toScale)
                    )
                    animatorQueue.addAnimator(
                        ObjectAnimator.ofFloat(frame, "alpha", frame.alpha, toAlpha)
                    )
                    animatorQueue.addAnimator(
                        ObjectAnimator.ofFloat(label, "translationX", label.translationX, toX)
                    )
                    animatorQueue.addAnimator(
                        ObjectAnimator.ofFloat(label, "scaleX", label.scaleX, toScale)
                    )
                    animatorQueue.addAnimator(
                        ObjectAnimator.ofFloat(label, "scaleY", label.scaleY, toScale)
                    )
                    animatorQueue.addAnimator(
                        ObjectAnimator.ofFloat(label, "alpha", label.alpha, toAlpha)
                    )
                    // All eight property animators share the 360 ms duration, so frame and label
                    // move together.
                    animatorQueue.setDuration(360)
                    animatorQueue.start {
                        moveDone()
                    }
                } else {
                    frame.translationX = toX
                    frame.scaleX = toScale
                    frame.scaleY = toScale
                    frame.alpha = toAlpha
                    label.translationX = toX
                    label.scaleX = toScale
                    label.scaleY = toScale
                    label.alpha = toAlpha

                    moveDone()
                }
            }

            moving()
        }

        // LOVE on the left, FORTUNE in the center and CAREER on the right. In all three
        // arrangements the left slot holds the center's next dimension and the right slot its
        // previous one. The flag is cleared before callback runs.
        fun leftCentralRightSequenced() {
            motionCard(Dimension.LOVE, Position.LEFT)
            motionCard(Dimension.FORTUNE, Position.CENTER)
            motionCard(Dimension.CAREER, Position.RIGHT) {
                setAnimating(false)
                callback()
            }
        }

        // FORTUNE on the left, CAREER in the center, LOVE on the right.
        fun centerLeftRightSequenced() {
            motionCard(Dimension.FORTUNE, Position.LEFT)
            motionCard(Dimension.CAREER, Position.CENTER)
            motionCard(Dimension.LOVE, Position.RIGHT) {
                setAnimating(false)
                callback()
            }
        }

        // CAREER on the left, LOVE in the center, FORTUNE on the right.
        fun rightCentralLeftSequenced() {
            motionCard(Dimension.CAREER, Position.LEFT)
            motionCard(Dimension.LOVE, Position.CENTER)
            motionCard(Dimension.FORTUNE, Position.RIGHT) {
                setAnimating(false)
                callback()
            }
        }

        // Picks the arrangement that puts the dimension in the requested slot. For example, LOVE
        // to RIGHT picks the arrangement with FORTUNE on the left, CAREER in the center and LOVE
        // on the right.
        when (dimension) {
            Dimension.FORTUNE -> {
                when (position) {
                    Position.CENTER -> leftCentralRightSequenced()
                    Position.LEFT -> centerLeftRightSequenced()
                    Position.RIGHT -> rightCentralLeftSequenced()
                }
            }

            Dimension.LOVE -> {
                when (position) {
                    Position.CENTER -> rightCentralLeftSequenced()
                    Position.LEFT -> leftCentralRightSequenced()
                    Position.RIGHT -> centerLeftRightSequenced()
                }
            }

            Dimension.CAREER -> {
                when (position) {
                    Position.CENTER -> centerLeftRightSequenced()
                    Position.LEFT -> rightCentralLeftSequenced()
                    Position.RIGHT -> leftCentralRightSequenced()
                }
            }
        }

    }

    /**
     * When animated, the frame is squeezed horizontally to zero in 160 ms, the faces are swapped
     * while it is edge-on, and then it widens back in 240 ms before callback runs. The
     * non-animated path swaps faces only and never calls callback.
     */
    private fun flipCard(dimension: Dimension, card: Card, animated: Boolean, callback: () -> Unit = {}) {
        val dimensionName = dimension.name.lowercase()

        val frameId = AppHelper.getResourceId("tarot_card_$dimensionName", "id")
        val frame = findViewById<View>(frameId)
        val frontId = AppHelper.getResourceId("tarot_card_${dimensionName}_front", "id")
        val front = findViewById<View>(frontId)
        val contentId = AppHelper.getResourceId("tarot_card_${dimensionName}_content", "id")
        val content = findViewById<ImageView>(contentId)
        val backId = AppHelper.getResourceId("tarot_card_${dimensionName}_back", "id")
        val back = findViewById<ImageView>(backId)

        fun changeSides() {
            // change side image
            ModuleImages.loadImage("tarot_card_${card.id}.jpg", content)
            // Reversed cards are shown by turning the art upside down.
            content.rotation = if (card.side == Side.DOWN) 180f else 0f

            front.visibility = View.VISIBLE
            back.visibility = View.GONE
        }

        if (animated) {
            val animatorQueue = AnimatorQueue()
            animatorQueue.addAnimator(
                ObjectAnimator.ofFloat(frame, "scaleX", 1f, 0f)
            )
            animatorQueue.setInterpolator(DecelerateInterpolator())
            animatorQueue.setDuration(160)
            animatorQueue.start {
                changeSides()
                // The same queue is cleared and reused for the second half of the flip.
                animatorQueue.clear()
                animatorQueue.addAnimator(
                    ObjectAnimator.ofFloat(frame, "scaleX", 0f, 1f)
                )
                animatorQueue.setInterpolator(AccelerateDecelerateInterpolator())
                animatorQueue.setDuration(240)
                animatorQueue.start {
                    callback()
                }
            }
        } else {
            changeSides()
        }
    }

    /**
     * Hides the result and brings the deck up from below the screen. The center card starts at
     * 5/11 scale, offset by one card height below the bottom edge. It then rises to stackHeight,
     * for example 4/9 of a 1800 px screen plus a 60 px status bar, which is 860.
     */
    private fun showCardStack() {
        val animationLayout = findViewById<FrameLayout>(ViewIds.tarot_animation_layout)
        animationLayout.visibility = View.VISIBLE
        val scrollLayout = findViewById<LinearLayout>(ViewIds.tarot_result_layout)
        scrollLayout.visibility = View.INVISIBLE

        val stackHeight = (screenHeight * 4 / 9 + statusBarHeight).toFloat()
        val centerCard = findViewById<ImageView>(ViewIds.tarot_stack_center_card)
        AppHelper.setSize(centerCard, cardWidth, cardHeight)
        centerCard.translationX = ((screenWidth - cardWidth) / 2).toFloat()
        centerCard.translationY = (screenHeight + cardHeight).toFloat()
        centerCard.scaleX = 5.0f / 11.0f
        centerCard.scaleY = 5.0f / 11.0f
        centerCard.visibility = View.VISIBLE
        // No tag is assigned to this card here, so drawing from it records a tag only if the
        // layout gives one.
        centerCard.setOnClickListener {
            onCardTapped(findViewById<ImageView>(ViewIds.tarot_stack_center_card))
        }

        // Blocks input until the hint has faded in at the end of the chain.
        animating = true

        val animatorQueue = AnimatorQueue()
        animatorQueue.addAnimator(
            ObjectAnimator.ofFloat(centerCard, "translationY", centerCard.translationY, stackHeight)
        )
        animatorQueue.setDuration(320)
        animatorQueue.start {
            fun showCards() {
                // distance the stack fans out over
                val spreadRadius = screenHeight * 8 / 9 - stackHeight
                val centerCard = findViewById<ImageView>(ViewIds.tarot_stack_center_card)
                centerCard.z = 50.0f

                animatorQueue.clear()

                val cardCount = 10
                for (index: Int in 1..cardCount) {
                    // Ten pairs of cards are spread from 2.4 to 24 degrees along a circle of
                    // radius spreadRadius. At index 10 with radius 740, sideX is sin 24° × 740,
                    // about 301, and sideY is 740 − cos 24° × 740, about 64, so outer cards fan
                    // sideways and dip slightly.
                    val angle = 2.4f * index.toFloat()
                    val sideX = (sin(Math.toRadians(angle.toDouble())) * spreadRadius).toFloat()
                    val sideY = (spreadRadius - cos(Math.toRadians(angle.toDouble())) * spreadRadius).toFloat()

                    run {
                        // left card
                        val card = ImageView(this)
                        ModuleImages.loadImage("tarot_card_back.png", card)
                        card.layoutParams = centerCard.layoutParams
                        card.scaleX = 5.0f / 11.0f
                        card.scaleY = 5.0f / 11.0f
                        card.translationX = centerCard.translationX
                        card.translationY = centerCard.translationY
                        // Left cards stack below the center card and right cards above it, which
                        // gives the fan its overlapping order.
                        card.z = centerCard.z - index.toFloat()
                        card.tag = "left_$index"

                        // A card whose tag was already drawn is created but never added or
                        // animated, so picked slots stay empty after a relaunch.
                        if (!cardStore.tags.contains("left_$index")) {
                            card.setOnClickListener {
                                onCardTapped(card)
                            }
                            findViewById<FrameLayout>(ViewIds.tarot_animation_layout).addView(card)

                            // animation to left
                            animatorQueue.addAnimator(
                                ObjectAnimator.ofFloat(card, "translationX", centerCard.translationX, centerCard.translationX - sideX)
                            )
                            animatorQueue.addAnimator(
                                ObjectAnimator.ofFloat(card, "translationY", centerCard.translationY, centerCard.translationY + sideY)
                            )
                            // Starting from 360 makes the resting rotation between 336 and 357.6.
                            // onCardTapped then sees a value of at least 180 and straightens the
                            // card to 360 rather than spinning it back through zero.
                            animatorQueue.addAnimator(
                                ObjectAnimator.ofFloat(card, "rotation", 360.0f, 360 - angle)
                            )
                        }
                    }
                    run {
                        // right card
                        val card = ImageView(this)
                        ModuleImages.loadImage("tarot_card_back.png", card)
                        card.layoutParams = centerCard.layoutParams
                        card.scaleX = 5.0f / 11.0f
                        card.scaleY = 5.0f / 11.0f
                        card.translationX = centerCard.translationX
                        card.translationY = centerCard.translationY
                        card.z = centerCard.z + index.toFloat()
                        card.tag = "right_$index"

                        if (!cardStore.tags.contains("right_$index")) {
                            card.setOnClickListener {
                                onCardTapped(card)
                            }
                            findViewById<FrameLayout>(ViewIds.tarot_animation_layout).addView(card)

                            // animation to right
                            animatorQueue.addAnimator(
                                ObjectAnimator.ofFloat(card, "translationX", centerCard.translationX, centerCard.translationX + sideX)
                            )
                            animatorQueue.addAnimator(
                                ObjectAnimator.ofFloat(card, "translationY", centerCard.translationY, centerCard.translationY + sideY)
                            )
                            animatorQueue.addAnimator(
                                ObjectAnimator.ofFloat(card, "rotation", 0.0f, angle)
                            )
                        }
                    }
                }
                // The whole fan opens over 640 ms. After that, the hint is placed under the stack
                // and fades in, and only then is animating cleared.
                animatorQueue.setDuration(640)
                animatorQueue.start {
                    val textView = findViewById<MediumTextView>(ViewIds.tarot_hint)
                    textView.translationY = stackHeight + cardHeight
                    textView.alpha = 0.0f
                    textView.visibility = View.VISIBLE

                    animatorQueue.clear()
                    animatorQueue.addAnimator(
                        ObjectAnimator.ofFloat(textView, "alpha", 0.0f, 1.0f)
                    )
                    animatorQueue.start{
                        animating = false
                    }
                }
            }

            showCards()
        }
    }

    /**
     * Replaces the deck with the result layout, fading it in from transparent and showing the text
     * for the centered dimension.
     */
    private fun showResult() {
        val animationLayout = findViewById<FrameLayout>(ViewIds.tarot_animation_layout)
        animationLayout.visibility = View.GONE
        val scrollLayout = findViewById<LinearLayout>(ViewIds.tarot_result_layout)
        scrollLayout.setAlpha(0.0f)
        scrollLayout.visibility = View.VISIBLE

        updateResultText(currentDimension)

        val animatorQueue = AnimatorQueue()
        animatorQueue.addAnimator(
            ObjectAnimator.ofFloat(scrollLayout, "alpha", 0.0f, 1.0f)
        )
        animatorQueue.start {}
    }

    private fun onCardTapped(view: View) {
        // A tap during any move or deck animation is ignored.
        if (animating) return

        animating = true

        // Draws a card, flies the tapped deck card onto the centered dimension's frame, hides it,
        // flips the frame face up, and then either shows the result or moves on.
        fun showCard() {
            // moveCardTo clears the flag just before invoking its callback, so it is set again
            // here for the fly-in.
            animating = true
            val card = drawCard(view.tag)
            val dimensionName = currentDimension.name.lowercase()
            val frameId = AppHelper.getResourceId("tarot_card_$dimensionName", "id")
            val frame = findViewById<View>(frameId)
            // The target is the frame's on-screen top-left: the AppHelper view offsets plus the
            // frame's own translation.
            val absoluteTop = AppHelper.getTopOfView(frame) + frame.translationY
            val absoluteLeft = AppHelper.getLeftOfView(frame) + frame.translationX

            val animatorQueue = AnimatorQueue()
            animatorQueue.addAnimator(
                ObjectAnimator.ofFloat(view, "translationX", view.translationX, absoluteLeft)
            )
            animatorQueue.addAnimator(
                ObjectAnimator.ofFloat(view, "translationY", view.translationY, absoluteTop)
            )
            animatorQueue.addAnimator(
                ObjectAnimator.ofFloat(view, "rotation", view.rotation, if (view.rotation < 180) 0f else 360f)
            )
            // The deck card grows from deck scale to full size, so it matches the frame when it
            // lands.
            val localCardScale = 5.0f / 11.0f
            animatorQueue.addAnimator(
                ObjectAnimator.ofFloat(view, "scaleX", localCardScale, 1.0f)
            )
            animatorQueue.addAnimator(
                ObjectAnimator.ofFloat(view, "scaleY", localCardScale, 1.0f)
            )
            animatorQueue.setDuration(320)
            animatorQueue.setInterpolator(AccelerateInterpolator())
            animatorQueue.start {
                view.visibility = View.GONE

                AppHelper.runDelayed(160) {
                    flipCard(currentDimension, card, true) {
                        // After the last card, the flag is cleared here. Otherwise it stays set
                        // until the following moveCardTo finishes.
                        if (isAllPicked()) {
                            showResult()

                            setAnimating(false)
                        } else {
                            // move on to a dimension that has no card yet
                            AppHelper.runDelayed(160) {
                                // For example, just after drawing FORTUNE with CAREER, the
                                // previous dimension, still empty, CAREER is centered. When the
                                // previous dimension is already drawn, the next one is taken,
                                // which is still empty unless all three are picked.
                                if (cardStore.cards.containsKey(previousDimension())) {
                                    moveCardTo(nextDimension(), Position.CENTER, true)
                                } else {
                                    moveCardTo(previousDimension(), Position.CENTER, true)
                                }
                            }
                        }
                    }
                }
            }
        }

        // If the centered dimension already has a card, the carousel first turns to a neighbour
        // and the draw happens in the callback. For example, with LOVE centered and both LOVE and
        // FORTUNE picked, CAREER is centered before drawing.
        if (cardStore.cards.containsKey(currentDimension)) {
            if (cardStore.cards.containsKey(previousDimension())) {
                moveCardTo(nextDimension(), Position.CENTER, true) {
                    showCard()
                }
            } else {
                moveCardTo(previousDimension(), Position.CENTER, true) {
                    showCard()
                }
            }
        } else {
            showCard()
        }
    }

}

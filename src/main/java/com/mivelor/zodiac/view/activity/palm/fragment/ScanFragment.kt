/*
 * Runs the palm-scan screen. It loads the captured photo, or in DIY mode the user's drawing, and
 * hands it to a PalmScanner together with a palm region derived from the hand mask, while laser
 * and halo animations play. The scanner's callback keeps the lines that are long enough in a
 * per-type map. When the scan finishes, switchMode stops the animations and either classifies
 * those lines into patterns or shows a hint snackbar. EventBus events tie this to the DIY
 * description dialog, and the scanning flag makes startScan and switchMode alternate once per
 * scan.
 */
package com.mivelor.zodiac.view.activity.palm.fragment

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import app.event.DialogDetail
import app.event.DialogHolder
import app.event.DiyConfirmedEvent
import app.event.DiyModeEnteredEvent
import app.event.FileHolder
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.palm.Hand.DOMINANT
import app.palm.Hand.PASSIVE
import app.palm.LineType
import app.palm.ScanMode as PalmDialog
import app.palm.PalmLine
import app.palm.PalmPrefs
import app.palm.PalmScanner
import app.palm.PalmScannerConfig
import app.palm.PalmType
import app.palm.RegionOfInterest
import app.config.angleBetween
import app.config.clearUploads
import app.config.copyFile
import app.config.fadeIn
import app.config.fadeOut
import app.config.getPalmFile
import app.config.hide
import app.config.loadOrientedBitmap
import app.config.saveViewAsImage
import app.config.setLayoutSize
import app.config.setRenderCallback
import app.config.setSize
import app.config.show
import app.config.slideIn
import app.config.uploadPalmPhotos

import com.mivelor.zodiac.R
import com.mivelor.zodiac.view.activity.palm.canvas.DetectorCanvas
import com.mivelor.zodiac.view.activity.palm.canvas.DiyCanvas
import com.mivelor.zodiac.view.activity.palm.canvas.ResultCanvas

import java.util.concurrent.Executors

import kotlin.math.absoluteValue

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ScanFragment : PalmBaseFragment() {

    /**
     * Kept so switchMode can cancel the endless laser loop; replaced each time animateLaser's
     * render callback fires.
     */
    private var laserAnimator: ObjectAnimator? = null
    /**
     * Kept for the same reason as laserAnimator, for the halo loop started in animateHalo.
     */
    private var haloAnimator: ValueAnimator? = null

    /**
     * Scanner for the current run; replaced by each startScan and stopped on retry, on entering
     * DIY mode and in onDestroy.
     */
    private var analyzer: PalmScanner? = null

    /**
     * Becomes true once the scanner callback has stored at least one line; saveScan refuses
     * without it, and switchMode uses it to choose between classifying and showing the hint.
     */
    private var hasLines = false

    /**
     * PHOTO scans the bitmap loaded from temp_photo.jpg, DIY scans the DiyCanvas bitmap; the value
     * is also passed to PalmScanner as its target.
     */
    enum class ScanMode {
        PHOTO, DIY
    }

    /**
     * Set by startScan and cleared by switchMode, so a second startScan during a run and a second
     * switchMode for the same run both return early.
     */
    private var scanning = false
    /**
     * Top of the palm region in pixels, set by the mask's render callback; used as the DIY halo's
     * maximum height and as the offset taken from the DIY laser's travel.
     */
    private var diyLaserY = 0
    /**
     * Generation counter for the hint snackbar: each showing bumps it, so the delayed auto-hide of
     * an earlier showing sees a different value and does nothing.
     */
    private var snackbarId = 0

    private var mode = ScanMode.PHOTO
    /**
     * Palm region given to the scanner and used to normalise every classification measure; all
     * zero until the mask's render callback fills it in.
     */
    private var gridRect = RegionOfInterest(0, 0, 0, 0)
    /**
     * Accepted lines of the current scan by type; a later long-enough line of the same type
     * overwrites the earlier one.
     */
    private val lines = mutableMapOf<PalmType, PalmLine>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_palm_scan, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so DialogHolder events arrive for the
        // whole fragment lifetime, also while its view is torn down.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        analyzer?.stop()
        super.onDestroy()
    }

    override fun initRootView(root: View) {
        // The mask and grid artwork is mirrored horizontally for PASSIVE, so one drawing serves
        // both hands.
        root.findViewById<View>(R.id.palm_scan_main_mask).scaleX = when (palmType) {
            DOMINANT -> 1f
            PASSIVE -> -1f
        }

        root.findViewById<View>(R.id.palm_scan_main_grid).let {
            it.fadeIn(0.5f)
            it.scaleX = when (palmType) {
                DOMINANT -> 1f
                PASSIVE -> -1f
            }
        }

        // The palm box can only be computed once the mask has a real width and height, hence the
        // render callback.
        root.findViewById<ImageView>(R.id.palm_scan_main_mask).let { imageView ->
            imageView.setRenderCallback {
                // scale the mask's reference layout (1360 px high) to the view and derive the palm region
                val scale = imageView.height / 1360f
                // The reference box is 792 by 736 units, starting 562 units down; scale turns
                // units into pixels. Example: a mask 2720 high gives scale 2, so a 1800-wide mask
                // has a 1584-wide box and a horizontal margin of 108.
                val hMargin = (imageView.width - 792f * scale) / 2
                // Turns the scaled 562-unit offset into a screen y by adding the screen height and
                // subtracting the mask height and the action bar height.
                val yMin = (562f * scale + AppHelper.getScreenHeight() -
                        imageView.height - imageView.resources.getDimension(R.dimen.palm_reading_actionbar_height)).toInt()
                // Continuing the example: xMin 108, xMax 108 + 1584 = 1692, and yMax is yMin +
                // 1472.
                val xMin = hMargin.toInt()
                val xMax = (xMin + 792f * scale).toInt()
                val yMax = (yMin + 736f * scale).toInt()

                // DiyCanvas receives the box as two corner points packed into Size objects, with x
                // in width and y in height.
                root.findViewById<DiyCanvas>(R.id.palm_scan_diy_canvas).setBounds(
                    Size(xMin, yMin),
                    Size(xMax, yMax)
                )

                diyLaserY = yMin

                // A quarter of the box width is cut off one side: the right for DOMINANT, the left
                // for PASSIVE. With the example box, sub is 396, so DOMINANT keeps x from 108 to
                // 1296. RegionOfInterest takes the y bounds first, then the x bounds.
                val sub = ((xMax - xMin).absoluteValue * 0.25).toInt()
                gridRect = when (palmType) {
                    DOMINANT -> RegionOfInterest(yMin, yMax, xMin, xMax - sub)
                    PASSIVE -> RegionOfInterest(yMin, yMax, xMin + sub, xMax)
                }
            }
        }

        // Clears any result drawing left from an earlier scan before the first scan starts.
        root.findViewById<ResultCanvas>(R.id.palm_scan_result_canvas).clear()

        setOf(
            R.id.palm_scan_retry, R.id.palm_scan_confirm, R.id.palm_scan_diy, R.id.palm_scan_diy_info,
            R.id.palm_scan_diy_reset, R.id.palm_scan_diy_mode, R.id.palm_scan_diy_confirm
        ).forEach {
            root.findViewById<View>(it).setOnClickListener(clickListener)
        }

        // mode starts as PHOTO, so the first scan analyses the captured photo.
        startScan()
    }

    /**
     * Only a DialogHolder carrying DIY_DESC matters here; it enters DIY mode unless the fragment
     * is already in it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DialogHolder) {
        if (event.dialog == PalmDialog.DIY_DESC) {
            if (mode != ScanMode.DIY) {
                switchToDiyMode()
            }
        }
    }

    private val clickListener = View.OnClickListener { view ->
        when (view.id) {
            // Any visible hint snackbar fades out first. The first tap ever stores the shown flag
            // and then opens the DIY description dialog; every later tap enters DIY mode directly.
            R.id.palm_scan_diy -> {
                getView()?.apply {

                    findViewById<View>(R.id.palm_scan_snackbar)?.apply {
                        if (alpha > 0) {
                            fadeOut()
                        }
                    }

                }

                if (!PalmPrefs.INSTANCE.isDiyDialogShown) {
                    PalmPrefs.INSTANCE.isDiyDialogShown = true
                    EventBus.getDefault().post(DialogDetail(PalmDialog.DIY_DESC))
                } else {
                    switchToDiyMode()
                }
            }

            // Saves the drawing to save_diy.png, hides the DIY action bar, then rescans while mode
            // is still DIY, so the canvas bitmap is what gets analysed.
            R.id.palm_scan_diy_confirm -> {
                getView()?.apply {
                    findViewById<DiyCanvas>(R.id.palm_scan_diy_canvas)?.apply {
                        saveViewAsImage(
                            file = getPalmFile("save_diy.png"),
                            format = Bitmap.CompressFormat.PNG
                        )
                    }
                    findViewById<View>(R.id.palm_scan_actionbar_diy)?.apply {
                        hide()
                    }
                }
                startScan()
                EventBus.getDefault().post(DiyConfirmedEvent())
            }

            R.id.palm_scan_diy_info -> {
                EventBus.getDefault().post(DialogDetail(PalmDialog.DIY_DESC))
            }

            R.id.palm_scan_diy_mode -> {
                toggleDiyMode()
            }

            R.id.palm_scan_diy_reset -> {
                AnalyticsLogger.logEventMap(
                    "cta_palm",
                    mapOf(
                        "action" to "diy_reset",
                    )
                )
                resetDiyCanvas()
            }


            // Stops the running scanner before leaving for the camera, so its callbacks do not
            // keep firing.
            R.id.palm_scan_retry -> {
                analyzer?.stop()
                AnalyticsLogger.logEventMap(
                    "cta_palm",
                    mapOf(
                        "action" to "retry_scan",
                    )
                )
                navigateTo(R.id.action_scan_to_camera)
            }

            R.id.palm_scan_confirm -> {
                saveScan()
            }
        }
    }

    /**
     * Does nothing until a line was accepted. Otherwise it stores the patterns and hand type in
     * PalmPrefs, copies the temp photo and line image to their saved names, starts the upload with
     * clearUploads as its callback, and opens the result screen.
     */
    private fun saveScan() {
        if (!hasLines) {
            return
        }

        PalmPrefs.INSTANCE.savedPatterns = patterns
        PalmPrefs.INSTANCE.savedType = palmType

        copyFile(getPalmFile("temp_photo.jpg"), getPalmFile("save_photo.jpg"))
        copyFile(getPalmFile("temp_lines.png"), getPalmFile("save_lines.png"))

        uploadPalmPhotos {
            clearUploads()
        }

        navigateTo(R.id.action_scan_to_result)
    }

    /**
     * Shown after a scan that accepted no lines; the confirm button is dimmed to 0.5, matching
     * saveScan's refusal, and classifyLines restores it to 1.
     */
    private fun showHintSnackbar() {
        getView()?.apply {
            val id = ++snackbarId

            findViewById<View>(R.id.palm_scan_snackbar).let {
                it.fadeIn()

                it.setOnClickListener { _ ->
                    it.fadeOut()
                }

                // Hides the snackbar after 10 seconds only if no newer showing has bumped
                // snackbarId since and it is still visible.
                AppHelper.runDelayed(10000L) {
                    if (id == snackbarId && it.alpha > 0) {
                        it.fadeOut(720L)
                    }
                }
            }

            findViewById<View>(R.id.palm_scan_confirm).alpha = 0.5f
        }
    }

    /**
     * Clears the drawing and resets the label and icon to eraser, the same ones toggleDiyMode
     * shows when the canvas returns to PAINT.
     */
    private fun resetDiyCanvas() {
        getView()?.apply {
            findViewById<DiyCanvas>(R.id.palm_scan_diy_canvas).clear()
            findViewById<TextView>(R.id.palm_scan_diy_mode_text).apply {
                text = getString(R.string.label_eraser)
            }
            findViewById<ImageView>(R.id.palm_scan_diy_mode_icon).apply {
                setImageResource(R.drawable.ic_eraser)
            }
        }
    }

    /**
     * Returns early while a scan runs. The bitmap comes from the photo file or from the DIY
     * canvas, and the method stops if none is available.
     */
    private fun startScan() {
        if (scanning) {
            return
        }
        scanning = true

        getView()?.apply {
            val bitmap = when (mode) {
                ScanMode.PHOTO -> loadOrientedBitmap(file = getPalmFile("temp_photo.jpg"))
                ScanMode.DIY -> findViewById<DiyCanvas>(R.id.palm_scan_diy_canvas)?.bitmap
            } ?: return

            // With the scanner config enabled, the drawing canvas is hidden while its bitmap is
            // scanned, and the main layout is made fully transparent below.
            if (mode == ScanMode.DIY && PalmScannerConfig.enabled) {
                findViewById<View>(R.id.palm_scan_diy_canvas).hide()
            }

            when (mode) {
                // The PHOTO halo and laser both use the frame's laid-out height; the DIY ones use
                // diyLaserY, and the DIY grid is shown again before they start.
                ScanMode.PHOTO -> findViewById<View>(R.id.palm_scan_main_frame).apply {
                    setRenderCallback {
                        val height = this.height
                        animateHalo(findViewById(R.id.palm_scan_main_halo), height)
                        animateLaser(findViewById(R.id.palm_scan_main_laser), height)
                    }
                }

                ScanMode.DIY -> findViewById<View>(R.id.palm_scan_diy_frame).apply {
                    findViewById<View>(R.id.palm_scan_diy_grid).let {
                        it.show()
                    }
                    setRenderCallback {
                        animateHalo(findViewById(R.id.palm_scan_diy_halo), diyLaserY)
                        animateLaser(findViewById(R.id.palm_scan_diy_laser), diyLaserY)
                    }
                }
            }

            if (PalmScannerConfig.enabled) {
                findViewById<View>(R.id.palm_scan_main_layout).apply {
                    alpha = 0f
                }
            }

            val detectorHolder = findViewById<ViewGroup>(R.id.palm_scan_detector_holder)
            val detectorBkg = findViewById<DetectorCanvas>(R.id.palm_scan_detector_canvas_bg)
            val detectorFrt = findViewById<DetectorCanvas>(R.id.palm_scan_detector_canvas_fg)
            val resultCanvas = findViewById<ResultCanvas>(R.id.palm_scan_result_canvas)

            // Holder, both detector canvases and the result canvas all get snapshotSize, so their
            // drawings line up with each other.
            val canvas_size = snapshotSize

            detectorHolder.setLayoutSize(canvas_size.width, canvas_size.height)
            detectorBkg.setLayoutSize(canvas_size.width, canvas_size.height)
            detectorFrt.setLayoutSize(canvas_size.width, canvas_size.height)
            resultCanvas.setLayoutSize(canvas_size.width, canvas_size.height)

            // Posted, so this runs later on the UI thread, after the sizes above have been
            // requested; lines, patterns and hasLines are reset so a rescan starts clean.
            resultCanvas.post {
                lines.clear()
                patterns.clear()
                hasLines = false

                analyzer = PalmScanner(
                    target = mode,
                    bitmap = bitmap,
                    roi = gridRect,
                    palm = palmType,
                    holder = detectorHolder,
                    background = detectorBkg,
                    foreground = detectorFrt,
                    result = resultCanvas,
                    callback = { line ->
                        if (line.isLongEnough) {
                            // Each long-enough line is logged as a success and stored by type;
                            // shorter ones are only logged as failures. hasLines is recomputed
                            // after every line, so it stays true once anything was stored.
                            AnalyticsLogger.logEventMap(
                                "cta_palm",
                                mapOf(
                                    "action" to "succ",
                                )
                            )
                            lines[line.type] = line
                        } else {
                            AnalyticsLogger.logEventMap(
                                "cta_palm",
                                mapOf(
                                    "action" to "fail",
                                )
                            )
                        }

                        hasLines = lines.isNotEmpty()
                    }
                ).apply {
                    // On finish, switchMode reads the fragment's mode at that moment. Only the
                    // photo bitmap is recycled; in DIY mode the bitmap came from the canvas.
                    start(onFinished = {
                        switchMode(this@ScanFragment.mode)
                        if (this@ScanFragment.mode == ScanMode.PHOTO) {
                            bitmap.recycle()
                        }
                    })
                }
            }
        }
    }

    /**
     * toggleMode returns the new mode, and the button then names the other tool: eraser while
     * painting, pencil while erasing. Only switching to erase is logged.
     */
    private fun toggleDiyMode() {
        getView()?.apply {
            findViewById<DiyCanvas>(R.id.palm_scan_diy_canvas).let {
                when (it.toggleMode()) {
                    DiyCanvas.Mode.PAINT -> {
                        findViewById<TextView>(R.id.palm_scan_diy_mode_text).apply {
                            text = getString(R.string.label_eraser)
                        }
                        findViewById<ImageView>(R.id.palm_scan_diy_mode_icon).apply {
                            setImageResource(R.drawable.ic_eraser)
                        }
                    }

                    DiyCanvas.Mode.ERASE -> {
                        findViewById<TextView>(R.id.palm_scan_diy_mode_text).apply {
                            text = getString(R.string.label_pencil)
                        }
                        findViewById<ImageView>(R.id.palm_scan_diy_mode_icon).apply {
                            setImageResource(R.drawable.ic_pencil)
                        }

                        AnalyticsLogger.logEventMap(
                            "cta_palm",
                            mapOf(
                                "action" to "diy_erase",
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Clears stored lines, sets DIY mode, stops the scanner and clears all three canvases. The DIY
     * canvas is shown only after the DIY layout finishes fading in. resetDiyCanvas runs even when
     * the view is null.
     */
    private fun switchToDiyMode() {
        getView()?.apply {
            lines.clear()
            mode = ScanMode.DIY

            analyzer?.stop()

            EventBus.getDefault().post(DiyModeEnteredEvent())

            AnalyticsLogger.logEventMap(
                "cta_palm",
                mapOf(
                    "action" to "diy_enter",
                )
            )

            findViewById<ResultCanvas>(R.id.palm_scan_result_canvas).clear()
            findViewById<DetectorCanvas>(R.id.palm_scan_detector_canvas_bg).clear()
            findViewById<DetectorCanvas>(R.id.palm_scan_detector_canvas_fg).clear()
            findViewById<View>(R.id.palm_scan_actionbar_confirm).hide()
            findViewById<View>(R.id.palm_scan_diy_grid).hide()
            findViewById<View>(R.id.palm_scan_diy_layout).fadeIn {
                findViewById<View>(R.id.palm_scan_diy_canvas).show()
            }
            findViewById<View>(R.id.palm_scan_actionbar_diy).slideIn()
        }

        resetDiyCanvas()
    }

    /**
     * Acts once per scan because of the scanning guard. It cancels both animators, hides the laser
     * and halo of the mode that ran, hides the drawing canvas and slides in the confirm bar before
     * classifying or showing the hint.
     */
    private fun switchMode(targetMode: ScanMode) {
        getView()?.apply {
            if (!scanning) {
                return
            }
            scanning = false

            laserAnimator?.cancel()
            haloAnimator?.cancel()

            when (targetMode) {
                ScanMode.PHOTO -> {
                    findViewById<View>(R.id.palm_scan_main_laser).hide()
                    findViewById<View>(R.id.palm_scan_main_halo).hide()
                    findViewById<View>(R.id.palm_scan_main_layout).fadeOut()
                }

                ScanMode.DIY -> {
                    findViewById<View>(R.id.palm_scan_diy_laser).hide()
                    findViewById<View>(R.id.palm_scan_diy_halo).hide()
                    findViewById<View>(R.id.palm_scan_diy_layout).fadeOut()
                }
            }

            findViewById<View>(R.id.palm_scan_diy_canvas).hide()

            findViewById<View>(R.id.palm_scan_actionbar_confirm).slideIn()

            if (hasLines) {
                classifyLines()
            } else {
                showHintSnackbar()
            }
        }
    }

    /**
     * The halo starts at a quarter of maxHeight and swings between that and maxHeight every 1.2
     * seconds, forever. Example: maxHeight 800 gives heights from 200 to 800.
     */
    private fun animateHalo(view: View, maxHeight: Int) {
        val minHeight = maxHeight / 4
        view.setLayoutSize(height = minHeight)
        view.fadeIn()
        view.setRenderCallback {
            haloAnimator = ValueAnimator.ofInt(minHeight, maxHeight).apply {
                addUpdateListener {
                    view.setLayoutSize(height = it.animatedValue as Int)
                }
                duration = 1200L
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()

                start()
            }
        }
    }

    /**
     * The laser moves from its rest position down by its own height minus yMin and back, every 1.2
     * seconds, forever; if yMin exceeds the view height, the travel is negative and the laser
     * moves up instead.
     */
    private fun animateLaser(view: View, yMin: Int) {
        view.translationY = 0f
        view.fadeIn()
        view.setRenderCallback {
            laserAnimator = ObjectAnimator.ofFloat(
                view,
                "translationY",
                0f,
                (view.height - yMin).toFloat()
            ).apply {
                duration = 1200L
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()

                start()
            }
        }
    }

    /**
     * When a life line with positive length exists, the distance between the two lines' first
     * points is divided by PalmLine.distanceInt between the grid's top-right and bottom-right
     * corners. Example: starts 480 apart over a measure of 1200 give 0.4, which is above 0.33, so
     * the head line is classed as separated.
     */
    private fun classifyHead(head: PalmLine, life: PalmLine?) {
        if (life != null &&
            life.length > 0) {
            val distance = PalmLine.distanceBetween(
                head.points.first(),
                life.points.first(),
            ) / PalmLine.distanceInt(
                gridRect.right,
                gridRect.top,
                gridRect.right,
                gridRect.bottom,
            )
            if (distance > 0.33f) {
                patterns[PalmType.HEAD] = LineType.HEAD_SEPARATED_FROM_LIFE
                return
            }
        }

        // The horizontal span is the x distance between the first and last points divided by the
        // grid width. Example: 500 over 1000 gives 0.5, which falls into the middle band and is
        // decided by the angle. A span of exactly 0 falls to the else branch.
        val start = head.points.first()
        val end = head.points.last()
        val span = (end.x - start.x).absoluteValue.toFloat() / gridRect.width

        patterns[PalmType.HEAD] = when {
            span > 0 && span <= 0.36f -> {
                LineType.HEAD_STRAIGHT_SHORT
            }

            span > 0.36f && span <= 0.64f -> {
                // For PASSIVE the angle is taken as 180 minus the measured one, mirroring the hand
                // so the same 36-degree threshold holds.
                val angle = when (palmType) {
                    DOMINANT -> end.angleBetween(start)
                    PASSIVE -> 180 - end.angleBetween(start)
                }
                val isSloping = angle > 36.0

                when {
                    isSloping -> LineType.HEAD_CURVY_SLOPING
                    else -> LineType.HEAD_DEEP_LONG
                }
            }

            else -> {
                LineType.HEAD_STRAIGHT_LONG
            }
        }
    }

    /**
     * The gap is measured from the line's end to the grid's right edge for DOMINANT and from the
     * grid's left edge for PASSIVE. Example: right 1000, end x 850, width 1000 give 0.15, below
     * 0.21, so the life line runs close to the thumb.
     */
    private fun classifyLife(life: PalmLine) {
        val end = life.points.last()

        val xEnd = when (palmType) {
            DOMINANT -> gridRect.right
            PASSIVE -> end.x
        }
        val xBase = when (palmType) {
            DOMINANT -> end.x
            PASSIVE -> gridRect.left
        }

        val distance = (xEnd - xBase).absoluteValue.toFloat() / gridRect.width
        if (distance < 0.21f) {
            patterns[PalmType.LIFE] = LineType.LIFE_RUNS_CLOSE_TO_THUMB
            return
        }

        // How far down the line reaches from the grid top, as a share of the grid height. Example:
        // an end 900 below the top of a 1000-high grid gives 0.9, so the line is LIFE_LONG_DEEP;
        // below 0.85 the choice is between curved and straight.
        val span = (end.y - gridRect.top).absoluteValue.toFloat() / gridRect.height

        patterns[PalmType.LIFE] = when {
            span > 0.85f -> LineType.LIFE_LONG_DEEP
            else -> when {
                life.isCurved -> LineType.LIFE_LONG_CURVY
                else -> LineType.LIFE_LONG_STRAIGHT
            }
        }
    }

    /**
     * Length is measured against the grid width. Example: 250 over 1000 gives 0.25, which is below
     * 0.3, so the heart line is short and no further checks run.
     */
    private fun classifyHeart(heart: PalmLine) {
        val span = heart.length / gridRect.width

        if (span < 0.3f) {
            patterns[PalmType.HEART] = LineType.HEART_STRAIGHT_SHORT
            return
        }

        // The line's end is measured from the grid's left edge for DOMINANT and its right edge for
        // PASSIVE. Example: 550 from the edge in a 1000-wide grid gives 0.55, the middle-finger
        // band. Beyond 0.7, or exactly 0, the choice is between curved and index finger.
        val xEnd = heart.points.last().x
        val xStart = when (palmType) {
            DOMINANT -> gridRect.left
            PASSIVE -> gridRect.right
        }

        val distance = (xEnd - xStart).absoluteValue.toFloat() / gridRect.width
        patterns[PalmType.HEART] = when {
            distance > 0 && distance <= 0.4f -> {
                LineType.HEART_BEGIN_IN_MIDDLE
            }

            distance > 0.4f && distance <= 0.7f -> {
                LineType.HEART_BEGIN_MIDDLE_FINGER
            }

            else -> {
                if (heart.isCurved) {
                    LineType.HEART_LONG_CURVY
                } else {
                    LineType.HEART_BEGIN_INDEX_FINGER
                }
            }
        }
    }

    /**
     * Saves the result canvas as temp_lines.png and posts its FileHolder on a worker thread while
     * the lines are classified on the UI thread. The head line is classified with the life line,
     * which may be null, and the confirm button returns to full opacity.
     */
    private fun classifyLines() {
        getView()?.apply {
            // A new cached thread pool is created on each call, just to run this single save.
            Executors.newCachedThreadPool().execute {
                findViewById<ResultCanvas>(R.id.palm_scan_result_canvas).apply {
                    val file = getPalmFile("temp_lines.png")
                    saveViewAsImage(
                        file = file,
                        format = Bitmap.CompressFormat.PNG
                    )

                    EventBus.getDefault().post(FileHolder(file))
                }
            }

            lines[PalmType.HEART]?.let {
                classifyHeart(heart = it)
            }
            lines[PalmType.HEAD]?.let {
                classifyHead(head = it, life = lines[PalmType.LIFE])
            }
            lines[PalmType.LIFE]?.let {
                classifyLife(life = it)
            }

            findViewById<View>(R.id.palm_scan_confirm).alpha = 1f
        }
    }
}

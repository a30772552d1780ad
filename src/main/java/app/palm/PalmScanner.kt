/*
 * Finds three palm lines in a photo shown on screen and animates them onto a result canvas.
 * start() runs a GPUImage filter chain on a worker thread and shows the filtered bitmap. Once it
 * has rendered, startDetection() samples bright grid points inside roi and traces the heart, head
 * and life lines in that order, because head tracing avoids the heart track and life tracing
 * avoids both. Each trace grows lines by recursive fan searches in traceBranch and keeps the
 * longest one. Two timers and the detection thread all call maybeFinish, which posts onFinished
 * once.
 */
package app.palm

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageView
import app.analytics.AppHelper
import app.config.hide
import app.config.makeInvisible
import app.config.replaceWithImageView
import app.config.setRenderCallback
import app.config.show
import app.palm.PalmUtilsKt.angleBetweenPoints
import app.palm.PalmUtilsKt.degToRad
import app.palm.PalmUtilsKt.luminance
import app.palm.PalmUtilsKt.offsetPoint
import app.palm.Hand.DOMINANT
import app.palm.Hand.PASSIVE
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.view.activity.palm.canvas.DetectorCanvas
import com.mivelor.zodiac.view.activity.palm.canvas.ResultCanvas
import com.mivelor.zodiac.view.activity.palm.fragment.ScanFragment
import java.util.concurrent.Executors
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

/**
 * One scan session. The canvases are written from worker threads only through post, while
 * detection itself runs on worker threads.
 */
class PalmScanner(
    private val target: ScanFragment.ScanMode,
    private val bitmap: Bitmap,
    private val roi: RegionOfInterest,
    private val palm: Hand,
    private val holder: ViewGroup,
    private val background: DetectorCanvas,
    private val foreground: DetectorCanvas,
    private val result: ResultCanvas,
    private val callback: (PalmLine) -> Unit
) {
    /**
     * Set by stop() or by the 12_000 ms timer. Every detection loop polls it and returns early,
     * and maybeFinish ignores calls once it is set.
     */
    private var stopped = false

    /**
     * Set when the detection thread has passed through all its stages, even if stopped skipped
     * some of them.
     */
    private var detectionDone = false

    /**
     * Becomes true when the 12_000 ms timer fires, which lets maybeFinish finish without detection
     * results.
     */
    private var resultReady = false

    /**
     * Set by maybeFinish just before it posts onFinished, so later calls return without posting
     * again.
     */
    private var scheduled = false

    private var onFinished: () -> Unit = {}

    /**
     * True during the first 2_400 ms. While it is set, a finished detection still waits, so the
     * result never arrives sooner than that.
     */
    private var initialPass = true

    /**
     * Resets the session flags, arms both timers, then filters the bitmap off the main thread.
     * Detection starts only after the ImageView reports a render, because collectSkinPoints reads
     * its drawable and imageMatrix.
     */
    fun start(onFinished: () -> Unit) {
        stopped = false
        detectionDone = false
        this.onFinished = onFinished
        initialPass = true
        AppHelper.runDelayed(2_400L) {
            initialPass = false
            maybeFinish()
        }
        resultReady = false
        AppHelper.runDelayed(12_000L) {
            resultReady = true
            maybeFinish()
            // stopped is set after maybeFinish because maybeFinish returns at once when stopped is
            // true. The same flag then makes the detection thread abandon its remaining work.
            stopped = true
        }
        // The detector canvases show the intermediate search only when PalmScannerConfig.enabled
        // is set. Otherwise they are hidden and the draw helpers below do nothing.
        if (PalmScannerConfig.enabled) {
            foreground.show()
            background.show()
        } else {
            foreground.hide()
            background.hide()
        }
        holder.removeAllViews()
        val view = holder.replaceWithImageView()
        // Reassigned on the worker thread by each filter pass, so the posted block sees the fully
        // filtered result.
        var image = bitmap
        Executors.newCachedThreadPool().execute {
            // PHOTO mode chains grayscale, contrast 2, gamma 3 and sharpness 3, while DIY applies
            // grayscale only.
            val iterable: Iterable<GPUImageFilter> = when (target) {
                ScanFragment.ScanMode.PHOTO -> {
                    val filters = arrayOf<GPUImageFilter>(
                        GPUImageGrayscaleFilter(),
                        GPUImageContrastFilter(2f),
                        GPUImageGammaFilter(3f),
                        GPUImageSharpenFilter().apply { setSharpness(3f) }
                    )
                    filters.toList()
                }
                ScanFragment.ScanMode.DIY -> listOf(GPUImageGrayscaleFilter())
            }
            // apply the filters one after another to the working bitmap
            for (filter in iterable) {
                // A fresh GPUImage per filter takes the previous pass's output as its input, so
                // the filters compose in list order.
                val gpu = GPUImage(view.context)
                gpu.setImage(image)
                gpu.setFilter(filter)
                image = gpu.bitmapWithFilterApplied
            }
            post {
                if (!PalmScannerConfig.enabled) {
                    // Without debug drawing the filtered image is made invisible, but it is still
                    // set and its render callback still starts detection.
                    view.makeInvisible()
                }
                view.setImageBitmap(image)
                // Detection waits for the render so that imageMatrix reflects where the bitmap
                // sits in the view.
                view.setRenderCallback { startDetection(view) }
            }
        }
    }

    /**
     * Clears earlier drawings, then runs the four stages in sequence on a worker thread, checking
     * stopped before each. The order is required: traceHeadLine excludes heartTrack, and
     * traceLifeLine excludes heartTrack and headTrack.
     */
    private fun startDetection(view: ImageView) {
        if (PalmScannerConfig.enabled) {
            background.clear()
            foreground.clear()
        }
        result.clear()
        Executors.newCachedThreadPool().execute(
            object : Runnable {
                override fun run() {
                    if (!stopped) {
                        collectSkinPoints(view)
                    }
                    if (!stopped) {
                        traceHeartLine()
                    }
                    if (!stopped) {
                        traceHeadLine()
                    }
                    if (!stopped) {
                        traceLifeLine()
                    }
                    // Set even when stopped skipped stages. In that case maybeFinish returns at
                    // once because stopped is true.
                    detectionDone = true
                    maybeFinish()
                }
            }
        )
    }

    /**
     * Only raises the flag. Running loops notice it at their next check, and pending timers still
     * run.
     */
    fun stop() {
        stopped = true
    }

    /**
     * Called by both timers and by the detection thread. Example: if detection finishes at 1 s, it
     * waits until the 2_400 ms timer clears initialPass. If detection is still running at 12_000
     * ms, it finishes through resultReady.
     */
    fun maybeFinish() {
        if (stopped) return
        if (scheduled) return
        // finish after detection once the initial pass is over, or when the timeout has fired first
        val ready = if (detectionDone) !initialPass else resultReady
        if (!ready) return
        // Set before posting, so a second caller arriving before onFinished runs is turned away.
        scheduled = true
        post {
            onFinished()
        }
    }

    /**
     * Bright grid points in view coordinates, filled by collectSkinPoints. Each trace copies them
     * into its own set, so points consumed in one trace remain available to the others.
     */
    private val candidates = LinkedHashSet<Point>()
    /**
     * Best line found per type. copyFrom overwrites a track with any longer candidate, and later
     * traces read heartTrack and headTrack as exclusions.
     */
    private val heartTrack = PalmLine(PalmType.HEART, palm)
    private val headTrack = PalmLine(PalmType.HEAD, palm)
    private val lifeTrack = PalmLine(PalmType.LIFE, palm)


    /**
     * Worked region, with roi left 100, right 600, top 0, bottom 1000: rows 200..600, and columns
     * 100..250 for DOMINANT or 450..600 for PASSIVE. Columns are scanned from that roi edge inward
     * and rows bottom-up, and every candidate in the region seeds traceBranch.
     */
    private fun traceHeartLine() {
        val regionWidth = abs(roi.right - roi.left)
        val regionHeight = abs(roi.bottom - roi.top)

        val region = RegionOfInterest(
            /* top */ (roi.top + regionHeight * 0.2f).toInt(),
            /* bottom */ (roi.top + regionHeight * 0.6f).toInt(),
            /* left */ (
                when (palm) {
                    DOMINANT -> roi.left + regionWidth * 0.0f
                    PASSIVE -> roi.right - regionWidth * 0.3f
                }
                ).toInt(),
            /* right */ (
                when (palm) {
                    DOMINANT -> roi.left + regionWidth * 0.3f
                    PASSIVE -> roi.right - regionWidth * 0.0f
                }
                ).toInt()
        )

        val widthRange = when (palm) {
            DOMINANT -> region.left..region.right
            PASSIVE -> region.right downTo region.left
        }

        val scratchLines = mutableSetOf<PalmLine>()
        val scratchPoints = mutableSetOf<Point>()
        scratchPoints.addAll(candidates)

        // Ten grid spacings. It sets both the path length handed to offsetPoint and the distance
        // used by isNearPoint.
        val maxSteps = PalmScannerConfig.stepCount * 10
        for (x in widthRange) {
            for (y in region.bottom downTo region.top) {
                if (stopped) return

                val next = Point(x, y)
                if (candidates.contains(next)) {
                    val branch = PalmLine(PalmType.HEART, palm)
                    when (palm) {
                        // The fan starts at 3 and widens by 12, covering 3..15 degrees; PASSIVE
                        // mirrors it to 165..177. roi is the boundary where tracing stops, while
                        // region only limits the seeds and is drawn in debug mode.
                        DOMINANT -> traceBranch(
                            roi, region, scratchPoints, emptySet(), branch, scratchLines,
                            next, next,
                            startAngle = 3, angleStep = 12, maxSteps = maxSteps
                        )
                        PASSIVE -> traceBranch(
                            roi, region, scratchPoints, emptySet(), branch, scratchLines,
                            next, next,
                            startAngle = 177, angleStep = -12, maxSteps = maxSteps
                        )
                    }
                    // scratchLines keeps every finished branch from all seeds so far, so the track
                    // ends up as the longest by compareLength.
                    for (line in scratchLines) {
                        if (line.compareLength(heartTrack) > 0) {
                            heartTrack.copyFrom(line)
                        }
                    }
                }
            }
        }

        // Points are posted one at a time with a 6 ms pause on this worker thread, which animates
        // the line on the result canvas without blocking the main thread.
        for (point in heartTrack.points) {
            post { result.addPoint(heartTrack.color, point) }
            Thread.sleep(6L)
        }
        // The callback receives the track object itself, queued after all of its points.
        post { callback(heartTrack) }
    }

    /**
     * With the same roi (100..600 by 0..1000), the region covers rows 100..600, and columns
     * 350..550 for DOMINANT or 150..350 for PASSIVE.
     */
    private fun traceLifeLine() {
        val regionWidth = abs(roi.right - roi.left)
        val regionHeight = abs(roi.bottom - roi.top)

        val region = RegionOfInterest(
            /* top */ (roi.top + regionHeight * 0.1f).toInt(),
            /* bottom */ (roi.top + regionHeight * 0.6f).toInt(),
            /* left */ (
                when (palm) {
                    DOMINANT -> roi.right - regionWidth * 0.5f
                    PASSIVE -> roi.left + regionWidth * 0.1f
                }
                ).toInt(),
            /* right */ (
                when (palm) {
                    DOMINANT -> roi.right - regionWidth * 0.1f
                    PASSIVE -> roi.left + regionWidth * 0.5f
                }
                ).toInt()
        )

        val widthRange = when (palm) {
            DOMINANT -> region.right downTo region.left
            PASSIVE -> region.left..region.right
        }

        val scratchLines = mutableSetOf<PalmLine>()
        val scratchPoints = mutableSetOf<Point>()
        scratchPoints.addAll(candidates)

        val maxSteps = PalmScannerConfig.stepCount * 10
        for (x in widthRange) {
            for (y in region.bottom downTo region.top) {
                if (stopped) return

                val next = Point(x, y)
                if (candidates.contains(next)) {
                    val branch = PalmLine(PalmType.LIFE, palm)
                    when (palm) {
                        // The first pass searches 210..225 degrees (PASSIVE 315..330) and excludes
                        // heartTrack and headTrack.
                        DOMINANT -> traceBranch(
                            roi, region, scratchPoints, setOf(heartTrack, headTrack), branch, scratchLines,
                            next, next,
                            startAngle = 210, angleStep = 15, maxSteps = maxSteps
                        )
                        PASSIVE -> traceBranch(
                            roi, region, scratchPoints, setOf(heartTrack, headTrack), branch, scratchLines,
                            next, next,
                            startAngle = 330, angleStep = -15, maxSteps = maxSteps
                        )
                    }
                    for (line in scratchLines) {
                        if (line.compareLength(lifeTrack) > 0) {
                            lifeTrack.copyFrom(line)
                        }
                    }
                }
            }
        }

        // second pass over the same area with a steeper starting angle
        for (x in widthRange) {
            for (y in region.bottom downTo region.top) {
                val next = Point(x, y)
                if (candidates.contains(next)) {
                    val branch = PalmLine(PalmType.LIFE, palm)
                    when (palm) {
                        // The steeper fan is 255..270 (PASSIVE 270..285). scratchPoints and
                        // scratchLines carry over, so points taken in the first pass are not
                        // reused and its lines still compete.
                        DOMINANT -> traceBranch(
                            roi, region, scratchPoints, setOf(heartTrack, headTrack), branch, scratchLines,
                            next, next,
                            startAngle = 255, angleStep = 15, maxSteps = maxSteps
                        )
                        PASSIVE -> traceBranch(
                            roi, region, scratchPoints, setOf(heartTrack, headTrack), branch, scratchLines,
                            next, next,
                            startAngle = 285, angleStep = -15, maxSteps = maxSteps
                        )
                    }
                    for (line in scratchLines) {
                        if (line.compareLength(lifeTrack) > 0) {
                            lifeTrack.copyFrom(line)
                        }
                    }
                }
            }
        }

        for (point in lifeTrack.points) {
            post { result.addPoint(lifeTrack.color, point) }
            Thread.sleep(6L)
        }
        post { callback(lifeTrack) }
    }

    // Follows a line from nextPoint through candidate points inside the angle fan, recursing on each hit.
    private fun traceBranch(
        searchArea: RegionOfInterest,
        exclusionArea: RegionOfInterest,
        nearbyPoints: MutableSet<Point>,
        excludedLines: Set<PalmLine>,
        currentLine: PalmLine,
        outputLines: MutableSet<PalmLine>,
        initialPoint: Point,
        nextPoint: Point,
        startAngle: Int,
        angleStep: Int,
        maxSteps: Int
    ) {
        // Leaving searchArea ends this branch, and the branch is kept only if isLongEnough accepts
        // it.
        if (!searchArea.containsPoint(nextPoint)) {
            if (currentLine.isLongEnough()) {
                outputLines.add(currentLine)
            }
            return
        }

        // Example: startAngle 177 with angleStep -12 gives endAngle 165, so the fan is 165..177
        // and angleRange is 12.
        val endAngle = startAngle + angleStep
        val minAngle = min(startAngle, endAngle)
        val maxAngle = max(startAngle, endAngle)

        var branchFound = false
        val angleRange = maxAngle - minAngle

        val searchPaths = buildPaths(nextPoint, minAngle, angleRange, maxSteps)
        // Debug drawing clears the foreground and shows the seed region, the fan's paths and the
        // seed point in red. It then sleeps 1 ms so each step stays visible.
        if (PalmScannerConfig.enabled) {
            post { foreground.clear() }
            drawRegion(currentLine.color, exclusionArea, false)
            for (path in searchPaths) {
                drawPoints(currentLine.color, path.toSet(), false)
            }
            drawPoint(Color.RED, initialPoint, false)
            Thread.sleep(1L)
        }

        // Paths are tried starting from the startAngle side of the fan: ascending for positive
        // steps, reversed for negative ones.
        for (pathIndex in searchPaths.indices.let { if (angleStep > 0) it else it.reversed() }) {
            val path = searchPaths[pathIndex]
            for (p in path) {
                if (stopped) return
                if (p == nextPoint) continue
                if (nearbyPoints.contains(p)) {
                    val angle = angleBetweenPoints(nextPoint, p)
                    // Discretised path pixels can fall slightly outside the fan, so the angle from
                    // nextPoint is checked again.
                    if (angle < minAngle) continue
                    if (angle > maxAngle) continue
                    // A point extends the line only when rejectsAngle() returns false for its
                    // angle measured from initialPoint.
                    if (!currentLine.rejectsAngle(angleBetweenPoints(initialPoint, p).toInt())) {
                        var isValid = true
                        if (currentLine.type == PalmType.LIFE) {
                            for (line in excludedLines) {
                                // For the life line, points lying above the first point of a long
                                // enough head line (smaller y) are refused.
                                if (line.type == PalmType.HEAD && line.isLongEnough() && line.points.first().y > p.y) {
                                    isValid = false
                                }
                            }
                        }
                        if (!isValid) continue
                        var nearExistingLine = false
                        for (line in excludedLines) {
                            if (line.length <= 0) continue
                            // Points within maxSteps of any nonempty excluded line are skipped,
                            // which keeps this line off tracks already found.
                            if (line.isNearPoint(p, maxSteps)) {
                                nearExistingLine = true
                            }
                        }
                        if (nearExistingLine) continue
                        // The copy lets sibling branches from this point grow independently.
                        // Removing p from the shared set stops any later branch or seed in this
                        // trace from claiming it.
                        val branchLine = currentLine.copy()
                        branchLine.addPoint(p)
                        nearbyPoints.remove(p)
                        // The next fan starts halfway between the current start and the hit.
                        // Example: start 3 with a hit at 11 degrees gives 7, so the recursive fan
                        // is 7..19.
                        val newStart = (startAngle.toDouble() + (angle.toDouble() - startAngle.toDouble()) / 2.0).toInt()
                        traceBranch(searchArea, exclusionArea, nearbyPoints, excludedLines, branchLine, outputLines, initialPoint, p, newStart, angleStep, maxSteps)
                        branchFound = true
                    }
                }
            }
        }
        // A branch with no extension is a dead end and is kept if long enough. Branches that did
        // extend are recorded by their deeper calls instead.
        if (!branchFound && currentLine.isLongEnough()) {
            outputLines.add(currentLine)
        }
    }

    /**
     * The inverted imageMatrix maps each view-space grid point to bitmap pixels, so sampling
     * follows how the bitmap is scaled in the view, while candidates stay in view coordinates for
     * the tracers.
     */
    private fun collectSkinPoints(view: ImageView) {
        val bitmap = (view.drawable as BitmapDrawable).bitmap
        val matrix = Matrix()
        view.imageMatrix.invert(matrix)

        candidates.clear()
        drawRegion(Color.WHITE, roi, true)

        // Only every stepCount-th pixel is sampled, so all candidates lie on this grid, and only
        // path pixels on it can match them.
        for (x in roi.left until roi.right step PalmScannerConfig.stepCount) {
            for (y in roi.top until roi.bottom step PalmScannerConfig.stepCount) {
                if (stopped) return

                // map view coordinates to bitmap pixels
                val coords = floatArrayOf(x.toFloat(), y.toFloat())
                matrix.mapPoints(coords)

                val px = coords[0].toInt()
                val py = coords[1].toInt()

                // getPixel throws for coordinates outside the bitmap, and such grid points are
                // skipped silently.
                try {
                    val brightness = luminance(bitmap.getPixel(px, py))
                    if (brightness > 0.114f) {
                        candidates.add(Point(x, y))
                    }
                } catch (ignore: Exception) {
                }
            }
        }

        // In debug mode the full candidate set is drawn once on the background canvas.
        drawPoints(Color.WHITE, candidates, true)
    }

    /**
     * Seeds come from the top half of roi within the 20% strip at its right edge (DOMINANT) or
     * left edge (PASSIVE). With roi 100..600 by 0..1000, that is columns 500..600 or 100..200 and
     * rows 0..500. Unlike the other traces, rows are scanned top-down.
     */
    private fun traceHeadLine() {
        val regionWidth = abs(roi.right - roi.left)
        val regionHeight = abs(roi.bottom - roi.top)

        val region = RegionOfInterest(
            /* top */ (roi.top + regionHeight * 0.0f).toInt(),
            /* bottom */ (roi.top + regionHeight * 0.5f).toInt(),
            /* left */ (
                when (palm) {
                    DOMINANT -> roi.right - regionWidth * 0.2f
                    PASSIVE -> roi.left + regionWidth * 0.0f
                }
                ).toInt(),
            /* right */ (
                when (palm) {
                    DOMINANT -> roi.right - regionWidth * 0.0f
                    PASSIVE -> roi.left + regionWidth * 0.2f
                }
                ).toInt()
        )

        val widthRange = when (palm) {
            DOMINANT -> region.right downTo region.left
            PASSIVE -> region.left..region.right
        }

        val scratchLines = mutableSetOf<PalmLine>()
        val scratchPoints = mutableSetOf<Point>()
        scratchPoints.addAll(candidates)

        val maxSteps = PalmScannerConfig.stepCount * 10

        for (x in widthRange) {
            for (y in region.top..region.bottom) {
                if (stopped) return

                val next = Point(x, y)
                if (candidates.contains(next)) {
                    val branch = PalmLine(PalmType.HEAD, palm)
                    when (palm) {
                        // Fans are 195..210 (PASSIVE 330..345). Only heartTrack is excluded, since
                        // the life line has not been traced yet.
                        DOMINANT -> traceBranch(
                            roi, region, scratchPoints, setOf(heartTrack), branch, scratchLines,
                            next, next,
                            startAngle = 195, angleStep = 15, maxSteps = maxSteps
                        )
                        PASSIVE -> traceBranch(
                            roi, region, scratchPoints, setOf(heartTrack), branch, scratchLines,
                            next, next,
                            startAngle = 345, angleStep = -15, maxSteps = maxSteps
                        )
                    }
                    for (line in scratchLines) {
                        if (line.compareLength(headTrack) > 0) {
                            headTrack.copyFrom(line)
                        }
                    }
                }
            }
        }

        for (point in headTrack.points) {
            post { result.addPoint(headTrack.color, point) }
            Thread.sleep(6L)
        }

        post { callback(headTrack) }
    }

    // One straight path of points from origin per whole-degree angle in the range.
    private fun buildPaths(
        origin: Point,
        startAngle: Int,
        angleRange: Int,
        maxSteps: Int
    ): MutableList<List<Point>> {
        val paths = mutableListOf<List<Point>>()
        // angleRange comes from max minus min in traceBranch, so it is never negative. Zero falls
        // to the else branch and yields a single angle, and both ends are inclusive, so a
        // 15-degree fan gives 16 paths.
        val angles = if (angleRange > 0) {
            IntRange(startAngle, startAngle + angleRange)
        } else {
            IntRange(startAngle + angleRange, startAngle)
        }

        for (angle in angles) {
            val end = offsetPoint(origin, maxSteps, angle)
            val linePoints = mutableListOf<Point>()

            // Vertical angles are walked along y, because tan is unbounded there and stepping
            // along x would give no spread.
            if (angle == 90 || angle == 270) {
                val range = if (origin.y < end.y) {
                    IntRange(origin.y, end.y)
                } else {
                    IntRange(end.y, origin.y)
                }
                for (y in range) {
                    linePoints.add(Point(origin.x, y))
                }
            } else {
                val range = if (origin.x < end.x) {
                    IntRange(origin.x, end.x)
                } else {
                    IntRange(end.x, origin.x)
                }
                for (x in range) {
                    // y grows upward on screen: a positive tan with x right of origin lowers y, so
                    // a small positive angle rises to the right. Steep angles skip rows between
                    // successive x values.
                    val y = origin.y - (tan(degToRad(angle)) * (x - origin.x)).toInt()
                    linePoints.add(Point(x, y))
                }
            }
            paths.add(linePoints)
        }
        return paths
    }


    /**
     * Each draw helper returns at once unless debug drawing is enabled. Otherwise it posts the
     * change, so worker threads do not touch the canvas directly.
     */
    private fun drawPoint(color: Int, point: Point, onBackground: Boolean) {
        if (!PalmScannerConfig.enabled) return
        post {
            (if (onBackground) background else foreground).addPoint(color, point)
        }
    }

    private fun drawRegion(color: Int, area: RegionOfInterest, onBackground: Boolean) {
        if (!PalmScannerConfig.enabled) return
        post {
            (if (onBackground) background else foreground).addRegion(color, area)
        }
    }

    private fun drawPoints(color: Int, points: Set<Point>, onBackground: Boolean) {
        if (!PalmScannerConfig.enabled) return
        post {
            (if (onBackground) background else foreground).addPoints(color, points)
        }
    }

    /**
     * Worker-thread code changes views and invokes callbacks only through this helper, which
     * queues the action on ZodiacApp.mainHandler.
     */
    private fun post(action: () -> Unit) {
        ZodiacApp.mainHandler.post { action() }
    }
}

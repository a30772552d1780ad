/*
 * Kotlin view, string and date helpers, plus pass-through functions under the names their callers
 * use, some of which forward to Java statics in app.palm. show, hide, fadeIn, slideIn and slideOut
 * change visibility, and the animated ones set it before or after starting the animation.
 * setRenderCallback and transition defer work: one until the next layout pass, the other through
 * AppHelper after a fixed delay.
 */
@file:JvmName("ViewExtensionsKt")

package app.config

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.TransitionDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.palm.PalmUtilsKt
import java.io.File
import com.mivelor.zodiac.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Add ripple effect to views
 */
fun View.addRippleEffect() {
    // Resolves the theme's selectableItemBackground attribute to a resource id, so the ripple
    // matches the current theme.
    val outValue = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    setBackgroundResource(outValue.resourceId)
}

/**
 * Replace all non alphanumeric characters with _
 */
fun String.escape(): String {
    // Each non-matching character becomes one underscore, so "a-b c" becomes "a_b_c".
    return replace("[^A-Za-z0-9]".toRegex(), "_")
}

fun View.fadeIn(
    targetAlpha: Float = 1f, duration: Long = 360L,
    complete: () -> Unit = {}
) {
    // Alpha is set to 0 before the view becomes visible, so it never shows at full opacity before
    // the animation starts.
    alpha = 0f
    show()
    this.animate().alpha(targetAlpha).setDuration(duration).withEndAction(complete)
        .start()
}

/**
 * Fade out view
 */
fun View.fadeOut(duration: Long = 360L, complete: () -> Unit = {}) {
    this.animate().alpha(0f).setDuration(duration).withEndAction(complete).start()
}

/**
 * Format date util
 */
fun Date.format(format: String): String {
    val dateFormat = SimpleDateFormat(format, Locale.getDefault())
    return dateFormat.format(this)
}

/**
 * Hide view
 */
fun View.hide() {
    visibility = View.GONE
}

/**
 * Convert hump string to underline
 */
fun String.humpToUnderline(): String {
    // An empty string is returned unchanged. For "myValueX", underscores are inserted before V and
    // X, and the result is lowercased to "my_value_x"; a leading capital gets no underscore.
    if (isNotEmpty()) {
        try {
            val tempStr = StringBuilder(this)
            var count = 0
            var inserted = 0
            for (i in 0 until length) {
                val c = this[i]
                count++
                if (count > 1 && Character.isUpperCase(c)) {
                    // The insert index is shifted by the number of underscores already added,
                    // because each insert moves later characters one place right.
                    tempStr.insert(count - 1 + inserted, '_')
                    inserted++
                }
            }
            return tempStr.toString().lower()
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
    }
    return this
}

fun String.lower() = lowercase(Locale.ROOT)

/**
 * Scroll to the bottom of the scroll view
 */
fun ScrollView.scrollToBottom() {
    val lastChild = getChildAt(childCount - 1)
    val bottom = lastChild.bottom + paddingBottom
    // For example, with the last child's bottom plus padding at 2000, scrollY at 500 and height at
    // 1200, the view scrolls down by 300.
    val deltaY = bottom - (scrollY + height)
    smoothScrollBy(0, deltaY)
}

/**
 * Wait for the view to render
 */
fun View.setRenderCallback(callback: () -> Unit) {
    val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removed first, so the callback runs once on the first layout pass after
            // registration.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            callback()
        }
    }
    viewTreeObserver.addOnGlobalLayoutListener(listener)
}

/**
 * Show view
 */
fun View.show() {
    visibility = View.VISIBLE
}

/**
 * Set single child for the view group
 */
fun ViewGroup.single(child: View?) {
    // A null child leaves the group empty.
    removeAllViews()
    child?.let { addView(it) }
}

/**
 * Set size of view
 */
fun View.size(width: Int = 0, height: Int = 0) {
    AppHelper.instance.setSize(this, width, height)
}

/**
 * Slide in view
 */
fun View.slideIn() {
    show()
    startAnimation(
        AnimationUtils.loadAnimation(
            this.context,
            R.anim.view_slide_in_up
        )
    )
}

/**
 * Slide out view
 */
fun View.slideOut() {
    startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.view_slide_out_down))
    hide()
}

/**
 * Transition background image
 */
fun View.transition(
    id: Int,
    callback: () -> Unit
) {
    // Clearing to 0 first makes the background reload even when the same resource id is set again.
    setBackgroundResource(0)
    setBackgroundResource(id)
    // Runs 2000 ms later. If the background is not a TransitionDrawable, the error is logged and
    // the callback still runs.
    val action = {
        try {
            (background as TransitionDrawable).startTransition(360)
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
        callback.invoke()
    }
    AppHelper.instance.runDelayed(2000L, action)
}

// The same helpers under the names that their callers use; the palm ones live in app/palm as Java
// statics (ViewExtensionsKt, PalmUtilsKt).

fun ViewGroup.setSingleChild(child: View?) = single(child)

/**
 * Same as size(); the zero defaults are passed on to AppHelper.setSize.
 */
fun View.setLayoutSize(width: Int = 0, height: Int = 0) = size(width, height)

fun setSize(view: View, width: Int = 0, height: Int = 0) = view.size(width, height)

fun transitionBackground(view: View, id: Int, callback: () -> Unit) = view.transition(id, callback)

fun Date.formatDate(format: String) = format(format)

fun String.toLowerRoot() = lower()

fun toast(fragment: Fragment, message: Any) = app.palm.ViewExtensionsKt.toast(fragment, message)

fun Fragment.runOnUiThread(action: () -> Unit) = app.palm.ViewExtensionsKt.runOnUiThread(this, action)

fun setImageFromFile(imageView: ImageView, file: File) = app.palm.ViewExtensionsKt.setImageFromFile(imageView, file)

fun copyFile(source: File, target: File) = app.palm.ViewExtensionsKt.copyFile(source, target)

fun getPalmFile(filename: String): File = PalmUtilsKt.getPalmFile(filename)

fun clearUploads() = PalmUtilsKt.clearUploads()

fun uploadPalmPhotos(complete: () -> Unit) = PalmUtilsKt.uploadPalmPhotos(complete)

fun loadOrientedBitmap(file: File): Bitmap? = PalmUtilsKt.loadOrientedBitmap(file)

fun View.saveViewAsImage(file: File, format: Bitmap.CompressFormat) = PalmUtilsKt.saveViewAsImage(this, file, format)

fun Point.angleBetween(other: Point) = PalmUtilsKt.angleBetweenPoints(this, other)

fun View.makeInvisible() = app.palm.ViewExtensionsKt.makeInvisible(this)

fun ViewGroup.replaceWithImageView(): ImageView = app.palm.ViewExtensionsKt.replaceWithImageView(this)

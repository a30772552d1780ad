/*
 * Builds a custom header bar, with title, left back button and optional right action button, on
 * top of BaseActivity, in place of the action bar. Subclasses call configureHeaderButtons,
 * setRightButton and the title setters, normally during onCreate. Each of those records a flag,
 * and onPostCreate reads the flags to decide which defaults to apply. Views are looked up once and
 * then reused from a map keyed by id.
 */
package app.ui.activity

import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.analytics.AppHelper
import app.config.ViewIds
import com.mivelor.zodiac.R
import com.mivelor.zodiac.view.custom.typeface.MediumTextView

abstract class HeaderActivity : BaseActivity() {

    /**
     * These flags let onPostCreate tell what the subclass already set up, so its defaults don't
     * overwrite it.
     */
    private var customBackClick = false
    private var rightButtonSet = false
    private var headerConfigured = false

    // Views already looked up, keyed by id
    private var viewCache: HashMap<Int, View?>? = null

    protected fun setHeaderTitleRes(@StringRes titleRes: Int) {
        val view: TextView = findCachedViewById(ViewIds.header_title) as MediumTextView
        view.text = getString(titleRes)
    }

    protected fun setHeaderTitle(title: String) {
        val view: TextView = findCachedViewById(ViewIds.header_title) as MediumTextView
        view.text = title
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestFeature must come before content is added, so subclasses must call setContentView
        // after this super.onCreate.
        window.requestFeature(Window.FEATURE_ACTION_BAR)
        supportActionBar?.hide()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val lp: LinearLayout.LayoutParams =
            (findCachedViewById(ViewIds.header) as LinearLayout).layoutParams as LinearLayout.LayoutParams
        // Pushes the header down by the status bar height read in BaseActivity.onCreate.
        lp.setMargins(0, statusBarHeight, 0, 0)
        (findCachedViewById(ViewIds.header) as LinearLayout).layoutParams = lp

        // Without a prior configureHeaderButtons call, the header shows the left button and hides
        // the right one.
        if (!headerConfigured) {
            (findCachedViewById(ViewIds.header_left_button) as LinearLayout).visibility = View.VISIBLE
            (findCachedViewById(ViewIds.header_right_button) as LinearLayout).visibility = View.GONE
        }
        // The default left-button action is navigateBack, matching the hardware back key.
        if (!customBackClick) {
            (findCachedViewById(ViewIds.header_left_button) as LinearLayout).setOnClickListener {
                navigateBack()
            }
        }
        // Clears any right-button listener unless setRightButton supplied one.
        if (!rightButtonSet) {
            (findCachedViewById(ViewIds.header_right_button) as LinearLayout).setOnClickListener(null)
        }
    }

    /**
     * Back presses, and the toolbar up button via BaseActivity, all go through navigateBack so a
     * subclass can override them in one place.
     */
    override fun onBackPressed() {
        navigateBack()
    }

    protected open fun navigateBack() {
        finish()
    }

    protected fun configureHeaderButtons(showLeftIcon: Boolean = true, showRightButton: Boolean = false) {
        headerConfigured = true

        (findCachedViewById(ViewIds.header_left_button) as LinearLayout).visibility = View.VISIBLE
        (findCachedViewById(ViewIds.header_left_icon) as ImageView).visibility =
            if (showLeftIcon) View.VISIBLE else View.GONE
        // Without an icon, the left button is sized to the title-bar side margin, and the title
        // gets the same margin further down.
        if (!showLeftIcon) {
            AppHelper.setSize(findCachedViewById(ViewIds.header_left_button) as LinearLayout,
                resources.getDimension(R.dimen.titlebar_side_margin).toInt())
        }
        (findCachedViewById(ViewIds.header_right_button) as LinearLayout).visibility =
            if (showRightButton) View.VISIBLE else View.GONE
        if (!showLeftIcon) {
            val margin = resources.getDimension(R.dimen.titlebar_side_margin).toInt()
            AppHelper.setMargins(findCachedViewById(ViewIds.header_title) as MediumTextView, margin)
        }
    }

    protected fun setRightButton(@DrawableRes iconRes: Int, click: () -> Unit) {
        rightButtonSet = true
        (findCachedViewById(ViewIds.header_right_icon) as ImageView).setImageResource(iconRes)
        (findCachedViewById(ViewIds.header_right_button) as LinearLayout).setOnClickListener(ClickListener(click))
    }

    /**
     * A null result is cached as null, and the next call treats it as a miss and looks the view up
     * again.
     */
    open fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Adapts a Kotlin lambda to View.OnClickListener; the clicked view is ignored.
     */
    private class ClickListener(private val click: () -> Unit) : View.OnClickListener {
        override fun onClick(v: View?) {
            click.invoke()
        }
    }
}

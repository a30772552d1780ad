/*
 * Wraps a given view in a non-cancelable MaterialDialog and forces the dialog window to the
 * supplied width.
 */
package app.report

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Dialog that layout its content with given fixed width
 */
internal class FixedWidthDialog(context: Context, width: Int, status: View) : MaterialDialog(MaterialDialog.Builder(context).apply {
    cancelable(false)
    customView(status, false)
}) {

    init {
        // The attributes are read, edited and assigned back so that the window applies the new
        // width.
        val params = window!!.attributes
        params.width = width
        window!!.attributes = params
    }
}

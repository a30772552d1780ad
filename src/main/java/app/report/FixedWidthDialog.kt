package app.report

import android.content.Context
import android.view.View
import c.a.a.f_2

/**
 * Dialog that layout its content with given fixed width
 */
internal class FixedWidthDialog(context: Context, width: Int, status: View) : f_2(f_2.d_2(context).apply {
    d(false)
    k(status, false)
}) {

    init {
        // Reassigning the attributes applies the width after the dialog is built.
        val params = window!!.attributes
        params.width = width
        window!!.attributes = params
    }
}

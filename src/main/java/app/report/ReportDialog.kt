/*
 * Shows a report dialog where the user toggles any number of report reasons and may type free
 * text, then submits both for the given target and content type. The constructor inflates the
 * layout, wires up cancel, the character counter and submit, and shows the dialog. Laying out the
 * reason buttons is deferred to the holder's render callback. Each button adds or removes its
 * reason from one shared set, which sendReport reads when it submits.
 */
package app.report

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.analytics.AppHelper
import app.config.setRenderCallback
import app.model.ContentType
import app.model.ReportReason
import app.ui.events.TextChangeEvents
import com.afollestad.materialdialogs.MaterialDialog
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp

@SuppressLint("InflateParams")
class ReportDialog(val context: Context, private val target: String, private val reportType: ContentType) {

    /**
     * Insertion-ordered, so reasons are passed to submit in the order they were switched on. A
     * reason cannot appear twice, because its button only adds it when selected and removes it
     * when deselected.
     */
    private val selectedViolations = LinkedHashSet<ReportReason>()

    class ViolationButton(context: Context, violation: ReportReason, clicked: (Boolean) -> Unit) : LinearLayout(context) {

        private val contentView: View = LayoutInflater.from(context).inflate(R.layout.include_report_button, this, true)

        // Starts unselected and flips on every click, before the colors change and the callback
        // receives the new state.
        private var selected = false

        init {
            setBackgroundColor(AppHelper.instance.getColor(R.color.transparent))
            val text = contentView.findViewById<TextView>(R.id.report_button_text)
            text.text = violation.label
            contentView.setOnClickListener {
                selected = !selected
                text.setTextColor(context.getColor(when (selected) {
                    true -> R.color.white
                    false -> R.color.black_60
                }))
                contentView.findViewById<View>(R.id.report_button_bg).setBackgroundResource(when (selected) {
                    true -> R.drawable.bg_button_report_checked
                    false -> R.drawable.bg_button_report_normal
                })
                clicked(selected)
            }
        }

    }

    init {

        val view = LayoutInflater.from(context).inflate(R.layout.include_report_dialog, null)
        val builder = MaterialDialog.Builder(context)
        builder.customView(view, false)
        val dialog = builder.build()

        view.findViewById<View>(R.id.report_cancel).setOnClickListener { dialog.dismiss() }

        val input = view.findViewById<EditText>(R.id.report_input)
        val counter = view.findViewById<TextView>(R.id.report_input_counter)

        // Builds the "count/max" label. When the length equals the configured maximum, the count
        // is drawn in a highlight color, and the plain label is used if parseHtml returns null.
        val updateCounter = { count: Int ->
            val max = context.resources.getInteger(R.integer.report_max_input_length)
            val text = context.getString(R.string.label_text_count, count, max)
            if (count == max) {
                counter.text = AppHelper.instance.parseHtml("<font color='#FF7953'>$count</font>/$max")
                        ?: text
            } else {
                counter.text = text
            }
        }

        input.addTextChangedListener(object : TextChangeEvents {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateCounter(s?.length ?: 0)
            }
        })

        view.findViewById<View>(R.id.report_submit).setOnClickListener { sendReport(dialog, input) }

        dialog.show()

        val group = view.findViewById<ViewGroup>(R.id.report_button_holder)
        // Wrapping rows needs the holder's real width, which is presumably not known yet during
        // construction.
        group.setRenderCallback { layoutButtons(group) }

    }

    private fun layoutButtons(group: ViewGroup) {

        val viewGroups = ArrayList<LinearLayout>()

        val newRow = { LinearLayout(group.context).apply { orientation = LinearLayout.HORIZONTAL } }

        var width = 0
        ReportReason.values().forEach { violation ->
            if (width == 0) viewGroups.add(newRow())
            val characterButton = ViolationButton(group.context, violation) {
                if (it)
                    selectedViolations += violation
                else
                    selectedViolations -= violation
            }
            // Passing 0 for both specs measures unspecified, so measuredWidth is the button's
            // natural width.
            characterButton.measure(0, 0)
            val widthBuffer = characterButton.measuredWidth
            // Worked example: holder width 300 and buttons of 120 each. The first two share a row
            // (240 < 300). The third would reach 360, so it starts a new row and width resets to
            // 120.
            when {
                width + widthBuffer < group.width -> {
                    viewGroups.last().addView(characterButton)
                    width += widthBuffer
                }
                else -> {
                    viewGroups += newRow().also { l -> l.addView(characterButton) }
                    width = widthBuffer
                }
            }
        }

        viewGroups.forEach { vg -> group.addView(vg) }

    }

    private fun sendReport(dialog: MaterialDialog, text: EditText) {
        val input = text.text.toString().trim()

        // A report needs at least one reason or some non-blank text. Whitespace-only text counts
        // as empty because of the trim.
        if (selectedViolations.isEmpty() && input.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.toast_empty_report), Toast.LENGTH_LONG)
                    .show()
            return
        }

        // The dialog closes only on success. On failure it stays open with the selections and text
        // intact, so the user can try again.
        ZodiacApp.apiClient.reports
                .submit(target, reportType, selectedViolations, input) { success ->
                    if (success) {
                        Toast.makeText(context, R.string.toast_report_sent, Toast.LENGTH_LONG)
                                .show()
                        dialog.dismiss()
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_fail_to_post), Toast.LENGTH_LONG)
                                .show()
                    }
                }
    }

}

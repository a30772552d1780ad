/*
 * Builds a year, month and day picker from three NumberPickers, where index 0 of each wheel shows
 * "--" for a part not yet chosen. The year wheel lists the yearCount years ending with
 * currentYear, and getYearPickerValue and toYearPickerValue convert between a wheel index and a
 * calendar year. Changing the year or month calls updateDayPicker, which resizes the day wheel to
 * the month's length once both are set. attachTo inserts the view into a parent on its first
 * visible layout, and getDate reads the three wheels back into a Date or null.
 */
package app.report

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.NumberPicker
import app.analytics.AppHelper
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

@SuppressLint("ViewConstructor")
class DatePickerView(private val yearCount: Int, private val curYearIdx: Int, initDate: Date?) : LinearLayout(ZodiacApp.instance.applicationContext) {

    companion object {
        /**
         * Read once when the class is loaded, so the year list and both conversions keep that year
         * for the life of the process.
         */
        private val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    }

    private val yearPicker: NumberPicker
    private val monthPicker: NumberPicker
    private val dayPicker: NumberPicker

    /**
     * Set by attachTo so that later layout passes do not insert the view a second time.
     */
    var added = false

    init {
        setBackgroundColor(AppHelper.getColor(R.color.transparent))
        val root = LayoutInflater.from(context).inflate(R.layout.include_date_picker, this, true)
        yearPicker = root.findViewById(R.id.date_picker_year)
        val years = ArrayList<String>()
        for (i in 1..yearCount) {
            // Builds the list in reverse. Example with yearCount 5 and curYearIdx 1: after
            // reverse() it is "--", Y-1, Y, Y-4, Y-3, Y-2, where Y is currentYear. The current
            // year sits at index curYearIdx + 1, and the older years wrap round after it.
            val year = currentYear - curYearIdx - i + if (i + curYearIdx >= yearCount) yearCount else 0
            years.add(year.toString())
        }
        years.add("--")
        years.reverse()
        yearPicker.minValue = 0
        yearPicker.maxValue = years.size - 1
        yearPicker.displayedValues = years.toTypedArray()
        yearPicker.setOnValueChangedListener { _, _, _ -> updateDayPicker() }

        monthPicker = root.findViewById(R.id.date_picker_month)
        val months = ArrayList<String>()
        months.add("--")
        // shortMonths can hold a thirteenth entry for calendars with thirteen months; take(12)
        // keeps the month wheel at indices 1 to 12.
        months.addAll(DateFormatSymbols().shortMonths.take(12))
        monthPicker.minValue = 0
        monthPicker.maxValue = months.size - 1
        monthPicker.displayedValues = months.toTypedArray()
        monthPicker.setOnValueChangedListener { _, _, _ -> updateDayPicker() }

        dayPicker = root.findViewById(R.id.date_picker_day)
        // Starts at 31 days so any day can be chosen before the year and month are known.
        setDayCount(31)
        if (initDate != null) {
            val date: Calendar = Calendar.getInstance()
            date.setTime(initDate)
            yearPicker.value = toYearPickerValue(date.get(Calendar.YEAR))
            // Calendar.MONTH counts from 0 and wheel index 0 is "--", so January lands on 1.
            monthPicker.value = date.get(Calendar.MONTH) + 1
            // Sizes the day wheel to the chosen month before its value is set.
            updateDayPicker()
            dayPicker.value = date.get(Calendar.DAY_OF_MONTH)
        }
    }

    /**
     * Inverse of toYearPickerValue, with 0 meaning no year. With yearCount 5, curYearIdx 1 and
     * current year Y, index 1 gives Y - 1 and index 2 gives Y. Index 3 takes the wrapped branch
     * and gives Y + 3 - 2 - 5 = Y - 4.
     */
    private fun getYearPickerValue(): Int {
        val value: Int = yearPicker.value
        return when {
            value == 0 -> 0
            value > curYearIdx + 1 -> currentYear + value - curYearIdx - 1 - yearCount
            else -> currentYear + value - curYearIdx - 1
        }
    }

    /**
     * Fills the day wheel with "--" followed by 1 to count, so a wheel index equals the day of the
     * month.
     */
    private fun setDayCount(count: Int) {
        val days = ArrayList<String>()
        days.add("--")
        for (i in 1..Math.min(31, count)) {
            days.add(i.toString())
        }
        // Cleared before the range changes, so the old labels are never paired with a larger range
        // that would leave wheel indices without a label.
        dayPicker.displayedValues = null
        dayPicker.minValue = 0
        dayPicker.maxValue = count
        dayPicker.displayedValues = days.toTypedArray()
    }

    fun attachTo(parent: ViewGroup) {
        // Runs on every layout pass of the parent. The check below lets it act only once, and only
        // after the parent is visible so that its width has been measured.
        parent.viewTreeObserver.addOnGlobalLayoutListener {
            if (parent.visibility == View.VISIBLE && !added) {
                added = true
                parent.removeAllViews()
                parent.addView(this)
                val params = layoutParams
                // Fills the parent's width inside its padding; addView has just given this view
                // its layoutParams.
                params.width = parent.width - parent.paddingEnd - parent.paddingStart
                layoutParams = params
            }
        }
    }

    /**
     * Maps a calendar year to its wheel index, with 0 staying 0. With yearCount 5, curYearIdx 1
     * and current year Y, Y - 1 is above Y - 2 and gives 1. Y - 4 is not above it and gives Y - 4
     * + 2 - Y + 5 = 3.
     */
    fun toYearPickerValue(rawValue: Int): Int = when {
        rawValue == 0 -> 0
        rawValue > currentYear - curYearIdx - 1 -> rawValue + curYearIdx + 1 - currentYear
        else -> rawValue + curYearIdx + 1 - currentYear + yearCount
    }

    fun updateDayPicker() {
        // Does nothing while the year or month is "--", which leaves the previous day count in
        // place. For example, year 2024 with month index 2 selects February and gives 29 days.
        val year = getYearPickerValue()
        val month = monthPicker.value
        if (year != 0 && month != 0) {
            setDayCount(GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DATE))
        }
    }

    /**
     * Returns null if any wheel is on "--". The Calendar starts from the current moment and set
     * replaces only the date fields, so the result keeps the current time of day.
     */
    fun getDate() : Date? {
        val year = getYearPickerValue()
        val month = monthPicker.value
        val day = dayPicker.value
        return if (year != 0 && month != 0 && day != 0) {
            Calendar.getInstance().apply { set(year, month-1, day) }.getTime()
        } else null
    }
}

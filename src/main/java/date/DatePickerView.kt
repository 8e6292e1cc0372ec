/*
 * Wraps a platform DatePicker. User changes update selectedDate and call onDateChanged, setDate
 * moves the picker and the selection, and confirm reports the current selection through onDateSet.
 */
package date

import android.content.Context
import android.widget.DatePicker
import android.widget.FrameLayout
import java.util.Date
import java.util.GregorianCalendar

/**
 * A calendar to pick a day from; the listener hears each change and the confirmed date.
 */
class DatePickerView(context: Context) : FrameLayout(context) {
    interface OnDatePickedListener {
        fun onDateChanged(date: Date)

        fun onDateSet(date: Date)
    }

    private val picker = DatePicker(context)
    var listener: OnDatePickedListener? = null

    /** The day the calendar shows now (midnight); null until the view has one. */
    var selectedDate: Date? = null
        private set

    init {
        addView(picker)
        picker.setOnDateChangedListener { _, year, month, day ->
            val date = GregorianCalendar(year, month, day).time
            selectedDate = date
            listener?.onDateChanged(date)
        }
    }

    /** Shows this day. */
    fun setDate(date: Date) {
        val calendar = GregorianCalendar().apply { time = date }
        // The time of day is dropped; for example, 14:30 on a day becomes 00:00 of the same day.
        selectedDate = GregorianCalendar(calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH),
            calendar.get(GregorianCalendar.DAY_OF_MONTH)).time
        picker.updateDate(calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH), calendar.get(GregorianCalendar.DAY_OF_MONTH))
    }

    /** The user confirms the shown day. */
    fun confirm() {
        // confirm does nothing until a date has been set or changed.
        selectedDate?.let { listener?.onDateSet(it) }
    }
}

package com.gardafen.members.sdk.views

import android.app.Dialog
import date.DatePickerView
import java.util.Date
import java.util.GregorianCalendar

/**
 * Listener for when a date is picked.
 *
 * @param outer The date picker field that opened [dialog].
 */
class DatePickedListener(
    private val dialog: Dialog,
    private val outer: DatePickerField
) : DatePickerView.OnDatePickedListener {

    override fun onDateChanged(date: Date) {}
    override fun onDateSet(date: Date) {
        // The dialog closes first, then the calendar is reset to now. It is overwritten with the
        // picker's selected date, and the field is notified only when a date was selected. If none
        // was selected, the calendar keeps the current time.
        dialog.dismiss()
        outer.calendar = GregorianCalendar()
        outer.picker?.selectedDate?.run {
            outer.calendar?.timeInMillis = time
            outer.notifyChanged()
        }
    }
}

/*
 * A form box that keeps a chosen day in calendar and mirrors it into field.text as MM/dd/yyyy
 * text. Each tap opens a new dialog, built by showPicker around a DatePickerView whose listener
 * gets that dialog and this box. Text comes in through setText or setFieldValue, both parsed by
 * parseText. It goes out through refresh, which always shows field.text rather than its argument.
 * The border drawable is the background, and setStatus only changes its stroke.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.AsyncValidationListener
import app.ui.FieldView
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.form.text.field.container.DatePickerContainer
import com.gardafen.members.sdk.views.form.text.field.container.DropDownContainer
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer
import date.DatePickerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import units.DensityUtils

/**
 * The date box of a TdFormField with TDFieldOptionDatePicker: shows its date ("MM/dd/yyyy", also its
 * value) and, on a tap, a calendar in a dialog whose confirmed day becomes the date. Its border shows the status.
 */
@SuppressLint("ViewConstructor")
class DatePickerField(context: Context, override val field: FormField) : TextView(context), FieldView, DatePickerContainer {
    /**
     * Null while no day is chosen or the text is no date; showPicker then opens on now plus
     * timeInterval hours.
     */
    var calendar: Calendar? = null
    /**
     * The view of the dialog opened last; each showPicker replaces it.
     */
    var picker: DatePickerView? = null
    private var status = FormContainer.Status.DEFAULT
    /**
     * setStatus changes only the stroke, so the white fill and rounded corners set in init stay.
     */
    private val border = GradientDrawable()
    private var bypassIsValid = false
    /** Hours from now to the day the calendar opens on while no date is chosen (the screen's delay). */
    private var timeInterval = 0f

    init {
        hint = field.placeholder
        // A text that is not a MM/dd/yyyy date leaves calendar null and sets no text here, so the
        // hint shows.
        parseText(field.text)
        setOnClickListener { showPicker() }
        border.cornerRadius = DensityUtils.dpToPx(4).toFloat()
        border.setColor(Color.WHITE)
        background = border
        // Draws the first border stroke from the default status's width and colour.
        setStatus(FormContainer.Status.DEFAULT)
    }

    /** Opens the calendar on the current date; its OK button confirms. */
    fun showPicker() {
        val dialog = Dialog(context)
        val view = DatePickerView(context)
        // timeInterval is in hours: 1.5 gives 1.5 × 3,600,000 = 5,400,000 ms, so the calendar
        // opens 90 minutes from now.
        view.setDate(calendar?.time ?: Date(System.currentTimeMillis() + (timeInterval * 3600000).toLong()))
        view.listener = DatePickedListener(dialog, this)
        val box = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        box.addView(view)
        box.addView(TextView(context).apply {
            text = context.getString(android.R.string.ok)
            // OK only calls confirm on the picker; what then happens to the day and the dialog is
            // left to the listener set above.
            setOnClickListener { view.confirm() }
        })
        dialog.setContentView(box)
        picker = view
        dialog.show()
    }

    /** The date changed: the field's text and the shown text follow it. */
    fun notifyChanged() {
        // Nothing changes while no day is chosen.
        val date = calendar?.time ?: return
        // The month comes first, month and day take two digits and the year four; Locale.US keeps
        // the digits ASCII whatever the device language.
        field.text = FORMAT.format(date)
        refresh()
    }

    /**
     * Null, empty and unparsable text return early and keep calendar as it was. SimpleDateFormat
     * is lenient by default, so an out-of-range month or day rolls over instead of failing. The
     * two-argument setText below is TextView's, not the override, so there is no loop.
     */
    private fun parseText(value: String?) {
        val date = value?.takeIf { it.isNotEmpty() }?.let { runCatching { FORMAT.parse(it) }.getOrNull() } ?: return
        calendar = Calendar.getInstance().apply { time = date }
        setText(value, BufferType.NORMAL)
    }

    /**
     * An empty text counts as no value, so callers see null rather than "".
     */
    override fun getFieldValue(): String? = field.text?.takeIf { it.isNotEmpty() }

    override fun setFieldValue(value: Any) {
        // A value that is no date leaves calendar as it was, so notifyChanged writes the previous
        // day back, or does nothing if there was none.
        parseText(value.toString())
        notifyChanged()
    }

    override fun getBottomMargin(): Int = 0

    override fun getStatus() = status

    override fun setStatus(status: FormContainer.Status) {
        this.status = status
        // The stroke is all that shows the status; the fill stays white.
        border.setStroke(DensityUtils.dpToPx(status.borderWidth), status.borderColor)
    }

    override fun getText(): String = super.getText().toString()

    /** A text that is no date ("As soon as possible") is shown as it is. */
    override fun setText(text: String) {
        // field.text is set first because refresh shows field.text, not the argument; parseText
        // then moves calendar only for a real date.
        field.text = text
        parseText(text)
        refresh()
    }

    /**
     * The cast picks the Any overload; without it this call would call itself.
     */
    override fun setFieldValue(value: String) = setFieldValue(value as Any)

    override fun getBypassIsValid() = bypassIsValid

    override fun setBypassIsValid(bypassIsValid: Boolean) {
        this.bypassIsValid = bypassIsValid
    }

    /** A date box has no icon before its text. */
    override fun getLeftIcon(): View? = null

    /**
     * The border is this view's own background, so the status shows on the box itself.
     */
    override fun getStatusContainer(): View = this

    override fun setContainerEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    override fun setContainerFocusable(focusable: Boolean) {
        isFocusable = focusable
    }

    override fun setContainerFocusableInTouchMode(focusable: Boolean) {
        isFocusableInTouchMode = focusable
    }

    /** A day from the calendar needs no check elsewhere. */
    override fun setAsyncValidationListener(listener: AsyncValidationListener) {}

    /** A date box has no items to choose. */
    override fun setItemChangedListener(listener: DropDownContainer.ItemChangedListener) {}

    /** Shows the field's date again. */
    override fun refresh() {
        // TextView's two-argument setText, so the override above does not run again.
        setText(field.text ?: "", BufferType.NORMAL)
    }

    /** No date is chosen any more: the box shows its placeholder. */
    override fun reset() {
        // Cleared first because setText("") ends in parseText(""), which returns early and would
        // keep the old day.
        calendar = null
        setText("")
    }

    override fun setTimeInterval(timeInterval: Float) {
        this.timeInterval = timeInterval
    }

    companion object {
        /**
         * Shared by every box for both parsing and formatting; SimpleDateFormat keeps state
         * between calls, so all uses must stay on one thread.
         */
        private val FORMAT = SimpleDateFormat("MM/dd/yyyy", Locale.US)
    }
}

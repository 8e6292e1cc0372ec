package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.typography.FieldRenderer
import app.ui.FieldView
import com.gardafen.members.sdk.data.FormField
import date.DatePickerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * A date field: shows its date ("MM/dd/yyyy", also its value) and, on a tap, a calendar in a dialog whose
 * confirmed day becomes the date.
 */
@SuppressLint("ViewConstructor")
class DatePickerField(context: Context, override val field: FormField) : TextView(context), FieldView {
    var calendar: Calendar? = null
    var picker: DatePickerView? = null

    init {
        field.view = this
        hint = field.placeholder
        parseText(field.text)
        setOnClickListener { showPicker() }
    }

    /** Opens the calendar on the current date; its OK button confirms. */
    fun showPicker() {
        val dialog = Dialog(context)
        val view = DatePickerView(context)
        calendar?.let { view.setDate(it.time) }
        view.listener = DatePickedListener(dialog, this)
        val box = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        box.addView(view)
        box.addView(TextView(context).apply {
            text = context.getString(android.R.string.ok)
            setOnClickListener { view.confirm() }
        })
        dialog.setContentView(box)
        picker = view
        dialog.show()
    }

    /** The date changed: the field's text and the shown text follow it. */
    fun notifyChanged() {
        val date = calendar?.time ?: return
        field.text = FORMAT.format(date)
        text = field.text
    }

    private fun parseText(value: String?) {
        val date = value?.takeIf { it.isNotEmpty() }?.let { runCatching { FORMAT.parse(it) }.getOrNull() } ?: return
        calendar = Calendar.getInstance().apply { time = date }
        text = value
    }

    override fun getFieldValue(): Any? = field.text?.takeIf { it.isNotEmpty() }

    override fun setFieldValue(value: Any) {
        parseText(value.toString())
        notifyChanged()
    }

    override fun getBottomMargin(): Int = 0

    companion object {
        private val FORMAT = SimpleDateFormat("MM/dd/yyyy", Locale.US)

        @JvmStatic
        fun create(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean =
            FieldRenderer.attach(context, root, index, DatePickerField(context, field), field)
    }
}

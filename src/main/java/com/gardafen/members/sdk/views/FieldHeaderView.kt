/*
 * Builds a vertical stack of a centred title, an optional centred text and a row of option
 * choices. The chosen value lives in fieldValue and is set only by a tap. select then repaints
 * every choice so that just one is highlighted, and calls the listener given through
 * setOnValueSelected.
 */
package com.gardafen.members.sdk.views

import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.ColorResolver
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.FormField

/**
 * The head of a question field: its title, its text, and a row with one choice per option. A tap
 * on a choice makes its option's value the field's value and tells the listener.
 */
class FieldHeaderView(activity: ActivityBase, private val field: FormField) : LinearLayout(activity) {
    /** The value of the chosen option, null until one is chosen. */
    var fieldValue: Any? = null
        private set
    private var onValueSelected: (() -> Unit)? = null
    private val choices = LinearLayout(activity)

    init {
        orientation = VERTICAL
        addView(TextView(activity).apply { text = field.title; gravity = Gravity.CENTER_HORIZONTAL })
        // The text view is left out when text is null or empty.
        if (!field.text.isNullOrEmpty()) addView(TextView(activity).apply { text = field.text; gravity = Gravity.CENTER_HORIZONTAL })
        choices.orientation = HORIZONTAL
        choices.gravity = Gravity.CENTER_HORIZONTAL
        field.options.forEach { option ->
            choices.addView(TextView(activity).apply {
                text = option.text
                gravity = Gravity.CENTER
                // 12 dp in pixels: at density 2.5 this is 30 px on each side.
                val pad = (12 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad)
                setOnClickListener { select(this, option.value) }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        addView(choices)
    }

    fun setOnValueSelected(listener: () -> Unit) {
        onValueSelected = listener
    }

    private fun select(choice: TextView, value: String) {
        fieldValue = value
        // The field's colour is resolved again on each tap.
        val color = ColorResolver.resolveColor(context, field.color)
        for (i in 0 until choices.childCount) {
            // The row holds only the choice TextViews, so the cast holds.
            val other = choices.getChildAt(i) as TextView
            other.setBackgroundColor(if (other === choice) color else Color.TRANSPARENT)
            other.setTextColor(if (other === choice) Color.WHITE else Color.BLACK)
        }
        // Runs after fieldValue is set, so the listener can read it; a second tap on the same
        // choice calls it again.
        onValueSelected?.invoke()
    }
}

/*
 * Keeps the chosen option's index in chosen, with -1 for none. Every choice, whether from the
 * list, from init, setText, setFieldValue, setDropdownSelection or updateInput, goes through
 * choose, which moves the view, sets the options' selected flags and notifies both listeners.
 * Clearing with setText("") is the one path that skips choose, so it tells no listener. A status
 * change only redraws the border's stroke.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import app.ui.AsyncValidationListener
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.DropDownSelectedListener
import com.gardafen.members.sdk.views.DropDownView
import events.FieldProperty
import units.DensityUtils

/**
 * The drop-down box of a TdFormField whose field has options: it shows the chosen option's text
 * and sends its value; the border shows the status.
 */
class DropDownFormContainer(activity: ActivityBase, private val field: FormField) :
    LinearLayout(activity), DropDownContainer {

    private val dropDown = DropDownView(activity, field, field.options.map { it.text })
    private val border = GradientDrawable()
    private var status = FormContainer.Status.DEFAULT
    private var bypassIsValid = false
    /**
     * -1 means no option is chosen; getText then returns "" and getFieldValue null.
     */
    private var chosen = -1
    private var selectedListener: DropDownSelectedListener? = null
    private var itemListener: DropDownContainer.ItemChangedListener? = null
    /** The arrow that tells the box opens a list, in its status frame (TdFormField.removeDownArrow takes it away). */
    private val statusFrame = android.widget.FrameLayout(activity)
    private val downArrow = android.widget.ImageView(activity).apply { setImageResource(form.R.drawable.carrot_icon) }

    init {
        // The box is 48 dp tall and fills its parent's width.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(48))
        border.cornerRadius = DensityUtils.dpToPx(4).toFloat()
        border.setColor(Color.WHITE)
        background = border
        dropDown.hint = field.placeholder
        dropDown.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = choose(position)
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // A tap shows the list (DropDownView.performClick runs this); its dismissal marks the box closed.
        // The box takes no focus from a touch, so the first tap is the click (Enter and TalkBack click too).
        dropDown.setOnClickListener { dropDown.showDropDown() }
        dropDown.isFocusableInTouchMode = false
        // Weight 1 gives the drop-down all the width that the status frame leaves.
        addView(dropDown, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        statusFrame.addView(downArrow)
        addView(statusFrame)
        // Takes the first option, in list order, that is either marked selected or whose value
        // equals the field's text: with A (value "a") before B (selected) and text "a", A wins.
        // With no match, nothing is chosen.
        val start = field.options.indexOfFirst { it.selected || it.value == field.text }
        // The listeners are not set yet, so this first choice reaches no listener.
        if (start >= 0) choose(start)
        // Draws the initial grey 1 dp border.
        setStatus(FormContainer.Status.DEFAULT)
    }

    private fun choose(position: Int) {
        // Guards every caller: the -1 that indexOfFirst gives for no match, or an index past the
        // list, leaves the current choice as it is.
        if (position !in field.options.indices) return
        dropDown.setSelection(position)
        chosen = position
        // Keeps exactly one option flagged selected, the chosen one.
        field.options.forEachIndexed { i, option -> option.selected = i == position }
        selectedListener?.onIndexChanged(position)
        itemListener?.onItemChanged(position)
    }

    override fun getStatus() = status

    override fun setStatus(status: FormContainer.Status) {
        this.status = status
        // The width in dp is turned into pixels, and both the colour and the width come from the
        // Status entry.
        border.setStroke(DensityUtils.dpToPx(status.borderWidth), status.borderColor)
    }

    override fun getText(): String = if (chosen >= 0) field.options[chosen].text else ""

    /** Chooses the option with this text (or value); "" clears the choice. */
    override fun setText(text: String) {
        if (text.isEmpty()) {
            chosen = -1
            dropDown.text = ""
            field.options.forEach { it.selected = false }
            return
        }
        // Takes the first option whose text or value matches: "Red" finds an option titled Red or
        // valued Red, and an unknown text keeps the current choice.
        choose(field.options.indexOfFirst { it.text == text || it.value == text })
    }

    override fun getFieldValue(): String? = if (chosen >= 0) field.options[chosen].value else null

    /**
     * Matches the value only, unlike setText.
     */
    override fun setFieldValue(value: String) = choose(field.options.indexOfFirst { it.value == value })

    override fun getBypassIsValid() = bypassIsValid

    override fun setBypassIsValid(bypassIsValid: Boolean) {
        this.bypassIsValid = bypassIsValid
    }

    /** A drop-down has no icon before its text. */
    override fun getLeftIcon(): View? = null

    override fun getStatusContainer(): View = statusFrame

    override fun setContainerEnabled(enabled: Boolean) {
        dropDown.isEnabled = enabled
    }

    override fun setContainerFocusable(focusable: Boolean) {
        dropDown.isFocusable = focusable
    }

    override fun setContainerFocusableInTouchMode(focusable: Boolean) {
        // Passing true undoes the setting made in init.
        dropDown.isFocusableInTouchMode = focusable
    }

    /** A choice from a list needs no check elsewhere. */
    override fun setAsyncValidationListener(listener: AsyncValidationListener) {}

    override fun setItemChangedListener(listener: DropDownContainer.ItemChangedListener) {
        itemListener = listener
    }

    override fun getDownArrow(): View? = downArrow

    override fun getDropDown(): View = dropDown

    /** Shows the chosen option's text again. */
    override fun refresh() {
        // Applies the stored index to the view again; when nothing is chosen, the view is left as
        // it is.
        if (chosen >= 0) dropDown.setSelection(chosen)
    }

    override fun setDropDownSelectedListener(listener: DropDownSelectedListener) {
        selectedListener = listener
    }

    override fun setDropdownSelection(selection: Int) {
        if (selection in field.options.indices) choose(selection)
    }

    /** A property update chooses the option whose value it sends. */
    override fun updateInput(property: FieldProperty) {
        // A null value leaves the choice alone, and a value that no option has changes nothing
        // either, through the guard in choose.
        property.value?.let { setFieldValue(it) }
    }
}

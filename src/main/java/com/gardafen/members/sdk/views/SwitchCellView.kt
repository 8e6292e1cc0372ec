/*
 * A settings row with a label on the left and a toggle switch on the right, for a field whose
 * options carry the names "Y" and "N". The switch starts checked when an option named "Y" has a
 * value equal to the field text. Each toggle writes "Y" or "N" into field.text, sets every
 * option's selected flag to the new state and then calls the external listener. getFieldValue maps
 * the switch state back to an option value through these names. When analytics is not ready, the
 * whole row takes clicks and forwards them to the switch.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import accessibility.cells.SwitchAccessibility
import app.typography.FieldRenderer
import app.typography.LabelTextStyles
import app.util.StyleApplier
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FormField
import form.ViewIds
import units.toPx

@SuppressLint("ViewConstructor")
class SwitchCellView(mainAct: MainActivity, field: FormField) : BaseFieldView(mainAct, field) {

    private val switchView = ToggleSwitch(mainAct)
    /**
     * Only setOnCheckedChangeListener assigns this; onSwitchChanged calls it after the field has
     * been updated.
     */
    var checkedChangeListener: ToggleSwitch.OnCheckedChangeListener? = null
        private set

    init {
        applyLayout()

        // label (left-aligned text)
        addLabel(0xFF565757.toInt())

        if (field.title.isNotEmpty()) {
            label.text = field.title
            setLabelFor(label.id)
        }

        // toggle switch (initially checked per configuration)
        switchView.id = ViewIds.switchId
        // Neither child takes focus, leaving focus to the row itself.
        switchView.isFocusable = false
        label.isFocusable = false

        // While analytics is not ready, the switch is hidden from accessibility and a row click
        // performs a switch click.
        if(!GardafenSdk.isAnalyticsReady) {
            switchView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
            setLabelFor(switchView.id)
            setOnClickListener { onRowClicked(it) }
        }

        switchView.setOnCheckedChangeListener { view, isChecked ->
            onSwitchChanged(field, view, isChecked)
        }

        // For example, with options (name "Y", value "1") and (name "N", value "0"), a text of "1"
        // starts the switch checked.
        switchView.isChecked = field.options.find { it.value == field.text && it.name == "Y" } != null

        // The label ends left of the switch, while the switch is pinned right, centred vertically,
        // with an end margin of 8 converted by toPx.
        val layoutParams = label.layoutParams as RelativeLayout.LayoutParams
        layoutParams.addRule(RelativeLayout.LEFT_OF, switchView.id)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)

        val switchParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        switchParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        switchParams.addRule(RelativeLayout.CENTER_VERTICAL)
        switchParams.marginEnd = 8.toPx()
        switchView.layoutParams = switchParams
        addView(switchView)

        addTopDivider()
        addBottomDivider()

        // accessibility
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES)
        // The delegate receives the row, the field, the label and the switch.
        ViewCompat.setAccessibilityDelegate(this, SwitchAccessibility(this, field, label, switchView))

    }

    private fun onRowClicked(view: View) {
        switchView.performClick()
    }

    private fun onSwitchChanged(field: FormField, v: ToggleSwitch, isChecked: Boolean) {
        val newValue = if (isChecked) "Y" else "N"
        // Every option, whether named "Y" or "N", gets the same selected flag, equal to isChecked.
        for (opt in field.options) {
            opt.selected = isChecked
        }
        field.text = newValue
        checkedChangeListener?.onCheckedChanged(v, isChecked)
    }

    /**
     * Keeps the switch's enabled state in step with the row.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        switchView.isEnabled = enabled
    }

    override fun setFieldValue(fieldValue: Any) {
        // A value that matches no option is ignored. A match sets the switch from the option's
        // name and stores that name, not the value, in field.text.
        field.options.find { it.value == fieldValue }?.let { option ->
            val isChecked = option.name == "Y"
            switchView.isChecked = isChecked
            option.selected = isChecked
            field.text = option.name
        }
    }

    override fun getFieldValue(): String {
        val selectedValue = if (switchView.isChecked) "Y" else "N"
        // Empty string when no option carries the matching name.
        return field.options.find { it.name == selectedValue }?.value ?: ""
    }

    companion object {
        var cellTag = "cellWithSwitch"
            private set

        /**
         * Always returns true; accessibility is bound only when root is a ConstraintLayout.
         */
        fun create(context: MainActivity, root: ViewGroup, field: FormField, index: Int): Boolean {
            val view = SwitchCellView(context, field)
            FieldRenderer.attacher.run {
                attach(view, root, index)
                if (root is ConstraintLayout) {
                    bindAccessibility(context, field)
                }
            }
            return true
        }
    }

    override fun release() {
    }

    override fun applyFont() {
        StyleApplier.applyStyle(label, LabelTextStyles.captionMedium)
    }

    fun isChecked(): Boolean {
        return switchView.isChecked
    }

    fun setChecked(checked: Boolean) {
        switchView.isChecked = checked
    }

    fun setOnCheckedChangeListener(listener: ToggleSwitch.OnCheckedChangeListener?) {
        checkedChangeListener = listener
    }
}

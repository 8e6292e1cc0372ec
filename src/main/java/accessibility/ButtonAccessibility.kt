package accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.ui.FieldLabels
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.RetryButton

class ButtonAccessibility(view: RetryButton, field: FormField?, private val label: TextView) : FieldAccessibility<RetryButton>(view, field) {
    init {
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
    }

    override fun getRawLabel(): String? {
        // The label's text is used only when there is no field or the field has neither an
        // accessibility label nor a title; a blank title is kept and yields null below.
        val rawLabel = (field?.let { FieldLabels.accessibilityLabel(it) }) ?: label.text?.toString()
        val prefix = field?.run { params }?.run {
            when {
                contains("TDFieldOptionButtonCall") -> formatString("Call number")
                contains("TDFieldOptionButtonFax") -> formatString("Fax number")
                else -> ""
            }
        } ?: ""

        // For example, the call option and "Help" give "Call number \n Help"; without an option
        // the result starts with " \n ".
        return rawLabel?.takeIf { !it.isNullOrBlank() }?.run { "$prefix \n $this" }
    }

    override fun dispatchInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.dispatchInfoListeners(host, info)
        // Reported as a plain Button whatever the field's action state.
        info.setClassName(Button::class.qualifiedName)
    }

    /**
     * Only the "alert" action type swaps the activation hint for "Dimmed".
     */
    override fun getHintText(): String? = when (field?.action?.type) {
        "alert" -> formatString("Dimmed")
        else -> formatString("Double tap to activate")
    }

    override fun getStateText(): String? = formatString("button")

    fun RetryButton.isFieldEnabled(): Boolean = isEnabled

    /**
     * Fills the event from the label, then returns false so the event is not treated as fully
     * populated.
     */
    override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent): Boolean = false.also { onPopulateAccessibilityEvent(host, event) }

    // The label's text is announced in place of the button's own
    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        label.onPopulateAccessibilityEvent(event)
    }
}

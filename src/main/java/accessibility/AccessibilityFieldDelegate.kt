/*
 * Describes a tappable form field row to accessibility services: the delegate, set on the row,
 * makes the node read as a button with a spoken name and the row's enabled state.
 */
package accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

/**
 * Reads a tappable field row as one button named by its label (or, without one, by the field's title).
 */
class AccessibilityFieldDelegate(
    private val view: View,
    private val field: FormField,
    private val label: FormTextLabelTextView?,
) : AccessibilityDelegateCompat() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.className = Button::class.java.name
        // The label's text wins only when it is not empty; a label showing "" falls through to
        // accessibilityLabel, then to title.
        info.contentDescription = label?.text?.toString()?.takeIf { it.isNotEmpty() } ?: field.accessibilityLabel ?: field.title
        info.isEnabled = view.isEnabled
    }
}

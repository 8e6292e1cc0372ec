/*
 * Base delegate for form-field views that picks a spoken label from the field and marks the node
 * as a button or heading, while subclasses override its text getters. The condition given to the
 * parent holds only while the voice assistant is on and analytics is not ready.
 */
package accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.accessibility.AccessibilityTextDelegate
import app.ui.FieldLabels
import app.util.StringResources
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FormField

open class FieldAccessibility<V : View> (
        accessibleView: V,
        protected val field: FormField?,
        protected val isActionable: () -> Boolean = { false }
) : AccessibilityTextDelegate<V>(accessibleView, StringResources.get(), { GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isAnalyticsReady }) {


    // The first non-blank of accessibility label, text and name wins, and the result is null
    // without a field or when all three are blank.
    override fun getRawLabel(): String? = field?.let {
        listOf(FieldLabels.accessibilityLabel(it), it.text, it.name).firstOrNull { !it.isNullOrBlank() }
    }

    override fun dispatchInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.dispatchInfoListeners(host, info)

        field?.let {
            if (it.action != null || it.clickActionListener != null || isActionable()) {
                info.setClassName(Button::class.qualifiedName)
            }
            if(it.params?.contains("TDFieldOptionHeading") == true) {
                info.isHeading = true
            }
        }
    }
}

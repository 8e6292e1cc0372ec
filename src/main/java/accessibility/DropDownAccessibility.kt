/*
 * Supplies a dropdown's spoken text: a dropdown-prefixed label, the field's text as qualifier, and
 * a value read from selectedValue each time the description is requested.
 */
package accessibility

import app.accessibility.AccessibilityTextDelegate
import app.ui.FieldLabels
import app.util.StringResources
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.DropDownView

class DropDownAccessibility(dropDown: DropDownView, private val field: FormField, private val selectedValue: () -> String) : AccessibilityTextDelegate<DropDownView>(
        dropDown,
        StringResources.get(),
        { GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isAnalyticsReady }
) {
    // With no accessibility label the argument is empty, so the dropdown phrase is still spoken.
    override fun getRawLabel(): String = formatString("Dropdown %s", FieldLabels.accessibilityLabel(field) ?: "")

    override fun getLabelQualifier(): String? = field.text

    override fun getDescriptionText(): String? = formatString("Value %s", selectedValue())
}

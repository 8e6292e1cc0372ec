/*
 * Gives a toggle switch spoken text. The description follows its current checked state, the state
 * is always "switch", and the hint says to toggle. The lambda passed to the base delegate checks
 * that the voice assistant is enabled and analytics is not ready.
 */
package accessibility

import app.accessibility.AccessibilityTextDelegate
import app.util.StringResources
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.views.ToggleSwitch

class SwitchAccessibility(
    view: ToggleSwitch,
) : AccessibilityTextDelegate<ToggleSwitch>(view,
    StringResources.get(),
    { GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isAnalyticsReady }
) {
    override fun getDescriptionText(): String {
        return if (view.isChecked) formatString("selected")
        else formatString("not selected")
    }

    override fun getStateText(): String {
        return formatString("switch")
    }

    override fun getHintText(): String {
        return formatString("Double tap to toggle")
    }
}

package accessibility

import app.accessibility.AccessibilityTextDelegate
import ui.FieldDefaults
import com.gardafen.members.sdk.SdkState
import com.gardafen.members.sdk.views.ToggleSwitch

/**
 * The lambda passed to the delegate is true only with the voice assistant on and analytics not
 * ready.
 */
class SwitchAccessibility(
    view: ToggleSwitch,
) : AccessibilityTextDelegate<ToggleSwitch>(view,
    FieldDefaults.defaultField(),
    { SdkState.isVoiceAssistantEnabled() && !SdkState.isAnalyticsReady }
) {
    override fun getDescriptionText(): String {
        // Read on every query, so it follows the current checked state.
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

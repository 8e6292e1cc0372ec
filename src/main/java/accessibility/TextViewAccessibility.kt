/*
 * Provides accessibility text for a text view and treats it as a button only while it has click
 * listeners. In that case its text becomes the label, with a button state and an activate hint;
 * otherwise all three are null. The isActionable callback, false by default, makes the node report
 * the Button class name.
 */
package accessibility

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.accessibility.AccessibilityTextDelegate
import app.util.StringResources
import com.gardafen.members.sdk.GardafenSdk

open class TextViewAccessibility @JvmOverloads constructor(
    view: TextView,
    private val isActionable: () -> Boolean = { false },
) : AccessibilityTextDelegate<TextView>(view,
    StringResources.get(),
    { GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isAnalyticsReady }
)
{
    override fun dispatchInfoListeners(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        super.dispatchInfoListeners(host, info)
        if (isActionable()) {
            // Set after the base call, so it replaces any class name set there.
            info.className = Button::class.qualifiedName
        }
    }

    override fun getStateText(): String? {
        return if (view.hasOnClickListeners()) {
            formatString("button")
        } else {
            null
        }
    }

    override fun getRawLabel() = if (view.hasOnClickListeners()) view.text?.toString() else null

    override fun getHintText() = if (view.hasOnClickListeners()) formatString("Double tap to activate.") else null

    companion object {}
}

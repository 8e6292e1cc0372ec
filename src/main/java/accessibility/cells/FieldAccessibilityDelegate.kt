/*
 * Base for form field accessibility delegates that supplies AccessibilityTextDelegate with the
 * spoken label, a default double-tap hint and a role class name. It treats TalkBack as active only
 * when the voice assistant is enabled and analytics are not ready.
 */
package accessibility.cells

import android.view.View
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.BaseFieldView
import app.util.StringResources
import app.accessibility.AccessibilityTextDelegate
import kotlin.reflect.KClass

abstract class FieldAccessibilityDelegate<V : BaseFieldView>(
    view: V,
    private val field: FormField?,
    private val label: TextView,
) : AccessibilityTextDelegate<V>(
    accessibleView = view,
    stringResource = StringResources.get(),
    isTalkBackActivated = {
        GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isAnalyticsReady
    },
) {
    // Prefers a non-blank accessibilityLabel from the field and falls back to the visible label's
    // text.
    override fun getRawLabel(): String? =
        field
            ?.accessibilityLabel
            ?.takeIf { !it.isBlank() }
            ?: label.text?.toString()

    override fun dispatchInfoListeners(
        host: View,
        info: AccessibilityNodeInfoCompat,
    ) {
        super.dispatchInfoListeners(host, info)
        // Set after the inherited listeners run, so the subclass role decides the reported class
        // name.
        info.setClassName(getRoleClass().qualifiedName)
    }

    protected abstract fun getRoleClass(): KClass<*>

    override fun getHintText(): String? = formatString("Double tap to activate.")
}

/*
 * Builds spoken text for a view from overridable pieces (label, description, state and hint), then
 * writes it onto the view's accessibility node or announces it. Subclasses override the small
 * getters. buildLabelText and buildHintText each join their pieces, and buildAnnouncement joins
 * both results. When TalkBack is reported active, onInitializeAccessibilityNodeInfo puts the label
 * text into the content description and the hint text into the hint.
 */
package app.accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import strings.StringResolver

abstract class AccessibilityTextDelegate<V : View>(
    protected val accessibleView: V,
    private val stringResource: StringResolver,
    private val isTalkBackActivated: () -> Boolean,
) : BaseAccessibilityDelegate() {
    /**
     * With a qualifier, the pattern "%s, <qualifier>" is resolved with the label as its argument.
     * Because formatString returns a non-null String, the elvis fallback is reached only when
     * there is no qualifier.
     */
    protected open fun getLabelText(): String? {
        val label = getRawLabel() ?: return null
        val qualifier = getLabelQualifier()
        // Falls back to the plain label when there is no qualifier or formatting fails.
        val formatted = if (qualifier != null) {
            formatString("%s, $qualifier", label)
        } else {
            null
        } ?: formatString(label)

        return formatted
    }

    private fun buildLabelText(): CharSequence? {
        val buffer = StringBuilder()
        getLabelText()?.let {
            buffer.append(it).append(". ")
        }

        getDescriptionText()?.let {
            buffer.append(it).append(". ")
        }

        // Each present piece ends in ". " and trim drops the final space, so label A and
        // description B give "A. B." If neither piece is present, the result is null.
        val result = buffer.trim()
        return if (result.isBlank()) null else result
    }

    private fun buildHintText(): CharSequence? {
        val buffer = StringBuilder()
        getStateText()?.let {
            buffer.append(it).append(". ")
        }

        getHintText()?.let {
            buffer.append(it).append(". ")
        }

        val result = buffer.trim()
        return if (result.isBlank()) null else result
    }

    private fun buildAnnouncement(): CharSequence? {
        val buffer = StringBuilder()

        buildLabelText()?.let {
            buffer.append(it)
        }

        buildHintText()?.let {
            buffer.append(it)
        }

        val result = buffer.trim()
        return if (result.isBlank()) null else result
    }

    /** What the node reads: the label text unless a delegate tells its own. */
    protected open fun buildDescription(): CharSequence? = buildLabelText()

    protected fun localize(text: String): String = stringResource.getString(text)

    protected open fun getDescriptionText(): String? = null
    protected open fun getHintText(): String? = null
    protected open fun getStateText(): String? = null

    protected open fun isAnnouncementEnabled(view: V): Boolean =
        true

    protected open fun formatString(description: String, vararg args: Any?): String =
        stringResource.getString(description, *args)

    protected open fun getLabelQualifier(): String? = null

    protected open fun getRawLabel(): String? = null

    /**
     * Speaks the combined label and hint text through the view and reports whether there was any
     * text to speak. It does not consult the TalkBack check.
     */
    protected fun announceText(): Boolean {
        val buffer = buildAnnouncement()?.also { accessibleView.announceForAccessibility(it) }
        return buffer != null
    }

    protected open fun clearNodeFlags(host: View, info: AccessibilityNodeInfoCompat) {
        info.isClickable = false
        info.isLongClickable = false

        info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK)
        info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK)
    }

    override fun onInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfoCompat,
    ) {
        // Runs the base setup first, which calls dispatchInfoListeners, so listeners and any
        // subclass overrides of it act before the text and flags below are applied.
        super.onInitializeAccessibilityNodeInfo(host, info)
        if (isTalkBackActivated()) {
            if (isAnnouncementEnabled(accessibleView)) {
                info.setContentDescription(buildDescription())
                info.setHintText(buildHintText())
                // Clears clickable and long-clickable and removes both actions, so the node is not
                // offered as actionable.
                clearNodeFlags(host, info)
            }
        }
    }

    protected val view: V
        get() = accessibleView

    fun getStringResource(): StringResolver {
        return stringResource
    }

    companion object
}

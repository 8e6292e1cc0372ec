package accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.accessibility.AccessibilityTextDelegate
import app.util.StringResources
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.views.rows.ExpandableRow
import messages.RowData

/**
 * Delegate that provides accessibility for an [ExpandableRow].
 */

class ExpandableRowAccessibilityDelegate(view: ExpandableRow, private val rowData: RowData) :
    AccessibilityTextDelegate<ExpandableRow>(
        view, StringResources.get(),
        ExpandableRowAccessibilityDelegate.TalkBackCheck
    ) {

    /**
     * Manipulate the Accessibility Node Info
     *
     * @param host The view for which the [AccessibilityNodeInfoCompat] is populated.
     * @param info The [AccessibilityNodeInfoCompat] instance to initialize.
     */
    override fun dispatchInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        // Base listeners run first, so the changes below are applied after theirs.
        super.dispatchInfoListeners(host, info)
        if (view.isExpanded) {
            // In this state the row is announced as a button
            info.setClassName(Button::class.qualifiedName)
        }
    }

    override fun getStateText(): String? =
        formatString("row")

    /**
     * Announcements are enabled only while the row is expanded.
     */
    override fun isAnnouncementEnabled(view: ExpandableRow): Boolean =
        view.isExpanded

    /**
     * Helper method to get the `content description` for this View
     *
     * @return The content description.
     */
    override fun getDescriptionText(): String =
        /**
         * Joins with ". ": name "Visit" and sub label "Today" give "Visit. Today"; an empty sub
         * label leaves a trailing ". ".
         */
        "${rowData.nameLabel}. ${rowData.subLabel}"

    override fun getRawLabel(): String? = if (view.isExpanded) formatString("Expanded") else formatString(
            "Collapsed"
        )

    /**
     * Helper method to get the `Accessibility Hint` for this View
     *
     * @return The hint's text, or null if no hint.
     */
    override fun getHintText(): String? {
            var hintName = "expand"
            // The details suffix is added only in this branch, and only when subLabelLower has
            // non-blank text.
            if (view.isExpanded) {
                hintName = "collapse"
                if (!rowData.subLabelLower.isBlank()) hintName += HINT_DETAILS_SUFFIX
            }
            val hintText: String? = formatString("Double tap to  " + hintName)
            // A null or blank formatted hint becomes null, so no empty hint is announced.
            return if (hintText != null && !hintText.isBlank()) hintText else null
        }

    /**
     * Passed to the base constructor and evaluated on each invoke, so it follows the current
     * SdkState.
     */
    protected object TalkBackCheck : () -> Boolean {
        override fun invoke(): Boolean =
            // True while a voice assistant is enabled and analytics is not ready yet
            (GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isAnalyticsReady)
    }


    companion object {
        /**
         * Appended straight after the hint name, so it starts with its own ". ".
         */
        private const val HINT_DETAILS_SUFFIX = ". Swipe right for details"
    }
}

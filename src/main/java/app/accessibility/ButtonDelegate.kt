/*
 * Makes a view read as a button with a title, an optional description and a fixed activation hint,
 * each resolved through StringResolver. The title is used directly as the label text, bypassing
 * the parent's raw-label and qualifier path. Changing the title or the description immediately
 * announces the new text. The node's class name is reported as Button, set after any info
 * listeners have run.
 */
package app.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import kotlin.properties.Delegates
import strings.StringResolver

class ButtonDelegate(
    view: View,
    unlocalizedTitle: String?,
    unlocalizedDescription: String?,

    stringResource: StringResolver,
    isTalkBackActivated: () -> Boolean,
) : AccessibilityTextDelegate<View>(view, stringResource, isTalkBackActivated) {
    /**
     * Every assignment triggers an announcement, even one that sets the same value. The value
     * passed to the constructor is not announced.
     */
    var unlocalizedTitle: String? by Delegates.observable(unlocalizedTitle) { _, _, _ ->
        announceText()
    }

    var unlocalizedDescription: String? by Delegates.observable(unlocalizedDescription) { _, _, _ ->
        announceText()
    }

    init {
        // Marks the view as important for accessibility, so services are given its node and the
        // text this delegate supplies.
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun dispatchInfoListeners(
        host: View,
        info: AccessibilityNodeInfoCompat,
    ) {
        super.dispatchInfoListeners(host, info)
        info.setClassName(Button::class.qualifiedName)
    }

    override fun formatString(description: String, vararg args: Any?): String =
        getStringResource().getString(description)

    override fun getLabelText(): String? =
        unlocalizedTitle?.let { formatString(it) }

    override fun getDescriptionText(): String? =
        unlocalizedDescription?.let { formatString(it) }

    /**
     * This is never null, so the hint text and any announcement are never empty.
     */
    override fun getHintText(): String? =
        formatString("Double tap to activate")

    companion object {
        /**
         * Sets up accessibility for this button meaning we are considered a button and should have a default description.
         *
         * @return An instance of a delegate that can update the button text.
         */
        @JvmStatic
        fun create(
            view: View,
            stringResource: StringResolver,
            unlocalizedTitle: String? = null,
            unlocalizedDescription: String? = null,
            isTalkBackActivated: () -> Boolean,
        ): ButtonDelegate? {
            val delegate = ButtonDelegate(
                view,
                unlocalizedTitle,
                unlocalizedDescription,
                stringResource,
                isTalkBackActivated,
            )

            // Installs this delegate directly on the view, not wrapped in
            // ChainedAccessibilityDelegate.
            ViewCompat.setAccessibilityDelegate(view, delegate)

            return delegate
        }

        // Behaves the same as create, with the description left null.
        @JvmStatic
        fun createWithTitle(
            view: View,
            stringResource: StringResolver,
            unlocalizedTitle: String? = null,
            isTalkBackActivated: () -> Boolean,
        ): ButtonDelegate? =
            create(
                view,
                stringResource,
                unlocalizedTitle,
                isTalkBackActivated = isTalkBackActivated,
            )
    }

}

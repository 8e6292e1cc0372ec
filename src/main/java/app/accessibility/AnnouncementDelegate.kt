/*
 * Gives a view a single spoken announcement string, resolved through StringResolver, and reports
 * the node's class as Button. create installs the delegate on the view. After that, each
 * assignment to unlocalizedAnnouncement immediately speaks the resolved label and hint text.
 */
package app.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import kotlin.properties.Delegates
import strings.StringResolver

class AnnouncementDelegate(
    view: View,
    unlocalizedAnnouncement: String?,
    stringResource: StringResolver,
    isTalkBackActivated: () -> Boolean,
) : AccessibilityTextDelegate<View>(view, stringResource, isTalkBackActivated) {
    /**
     * The observer fires on every assignment, even one that sets the same value, but it does not
     * fire for the value passed to the constructor.
     */
    var unlocalizedAnnouncement: String? by Delegates.observable(unlocalizedAnnouncement) { _, _, _ ->
        announceText()
    }

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun dispatchInfoListeners(
        host: View,
        info: AccessibilityNodeInfoCompat,
    ) {
        super.dispatchInfoListeners(host, info)
        info.setClassName(Button::class.qualifiedName)
    }

    /**
     * Any extra arguments are dropped, and only the key itself is resolved.
     */
    override fun formatString(description: String, vararg args: Any?): String =
        getStringResource().getString(description)

    override fun getDescriptionText(): String? =
        unlocalizedAnnouncement?.let { formatString(it) }

    companion object {

        @JvmStatic
        fun create(
            view: View,
            stringResource: StringResolver,
            unlocalizedAnnouncement: String?,
            isTalkBackActivated: () -> Boolean,
        ): AnnouncementDelegate {
            val delegate = AnnouncementDelegate(
                view,
                unlocalizedAnnouncement,
                stringResource,
                isTalkBackActivated,
            )

            // Replaces whatever delegate the view already had.
            ViewCompat.setAccessibilityDelegate(view, delegate)

            return delegate
        }
    }
}

/*
 * Sets a delegate that puts a description before what a screen reader announces for a text view.
 */
package app.ui

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView

/**
 * Helpers for what a screen reader says of a text view.
 */
object TextViewUtils {
    /** The view is read as the description followed by its text, whatever the text becomes. */
    @JvmStatic
    fun setAccessibleText(view: TextView, description: String) {
        view.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // The text is read each time the node is built, so later changes are spoken:
                // description "Name" and text "Ann" give "Name Ann", and an empty text gives
                // "Name".
                info.contentDescription = if (view.text.isNullOrEmpty()) description else "$description ${view.text}"
            }
        }
    }

    @JvmStatic
    fun setAccessibilityText(view: TextView, description: String) = setAccessibleText(view, description)
}

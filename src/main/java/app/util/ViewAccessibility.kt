package app.util

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * Lets [action] add to what the view reports to accessibility services, on top of its usual node info.
 */
fun setAccessibilityAction(view: View, action: (View, AccessibilityNodeInfoCompat) -> Unit) {
    ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            action(host, info)
        }
    })
}

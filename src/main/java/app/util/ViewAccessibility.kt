/*
 * Replaces the view's accessibility delegate with a chained one built from its current delegate
 * and the action, so each call nests the earlier delegate inside the new one.
 */
package app.util

import android.view.View
import app.accessibility.ChainedAccessibilityDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * Lets [action] add to what the view reports to accessibility services, on top of its usual node info.
 */
fun setAccessibilityAction(view: View, action: (View, AccessibilityNodeInfoCompat) -> Unit) {
    ViewCompat.setAccessibilityDelegate(view, ChainedAccessibilityDelegate(ViewCompat.getAccessibilityDelegate(view), null, action))
}

/*
 * Searches a view tree depth-first, in child order, for the view that holds accessibility focus.
 * It also clicks a view through its accessibility action.
 */
package util

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo

/** The view under this one (or itself) that holds the accessibility focus; null when none does. */
fun findAccessibilityFocused(view: View): View? {
    if (view.isAccessibilityFocused) return view
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            // Returns the first match, so the subtree of an earlier child wins over later
            // children.
            findAccessibilityFocused(view.getChildAt(i))?.let { return it }
        }
    }
    return null
}

/** Clicks the view the way a screen reader does. */
fun performAccessibilityClick(view: View): Boolean =
    view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null)

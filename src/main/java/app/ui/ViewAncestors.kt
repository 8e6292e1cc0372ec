/*
 * Walks up from a view's parent. The walk ends at the first parent that is not a ViewGroup, such
 * as the view root, and the view itself is never compared.
 */
package app.ui

import android.view.View
import android.view.ViewGroup

/**
 * Finds views around a view.
 */
object ViewAncestors {
    /** The nearest ancestor of view with this id; null when none has it. */
    @JvmStatic
    fun findAncestorById(view: View, id: Int): ViewGroup? {
        var parent = view.parent
        while (parent is ViewGroup) {
            if (parent.id == id) return parent
            parent = parent.parent
        }
        return null
    }

    @JvmStatic
    fun findParentGroup(view: View, id: Int): ViewGroup? = findAncestorById(view, id)
}

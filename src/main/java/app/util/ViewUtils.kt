package app.util

import android.view.View
import android.view.ViewGroup
import app.ui.FieldView

/**
 * Helpers on the views of a screen's fields.
 */
object ViewUtils {
    /** A group view holds the views of other fields (a group of options or inputs), which carry their own errors. */
    @JvmStatic
    fun isGroupView(view: View?): Boolean =
        view is ViewGroup && (0 until view.childCount).any { view.getChildAt(it) is FieldView }
}

package app.util

import android.view.View
import android.view.ViewGroup
import app.ui.FieldView
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

/**
 * Helpers on the views of a screen's fields.
 */
object ViewUtils {
    /**
     * A group view holds the views of other fields (a group of options or inputs), which carry their own errors;
     * a field's own title label is no member field.
     */
    @JvmStatic
    fun isGroupView(view: View?): Boolean =
        view is ViewGroup && (0 until view.childCount).any { view.getChildAt(it).let { it is FieldView && it !is FormTextLabelTextView } }
}

package app.typography

import android.view.ViewGroup
import app.ui.TdLog
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.FormField
import screens.ScreenController

/**
 * Puts the view of each field on its screen: the field's type picks the view.
 */
class FieldRenderer {
    /** Builds the view of one field type into root at index; false when nothing was added. */
    fun interface Builder {
        fun build(context: ActivityBase, root: ViewGroup, index: Int, field: FormField, controller: ScreenController): Boolean
    }

    companion object {
        private val builders = HashMap<String, Builder>()

        @JvmStatic
        fun register(type: String, builder: Builder) {
            builders[type] = builder
        }

        @JvmStatic
        fun render(context: ActivityBase, root: ViewGroup, index: Int, field: FormField, controller: ScreenController): Boolean {
            val builder = builders[field.type]
            if (builder == null) {
                TdLog.logError(FieldRenderer::class.java, "no view for field type: " + field.type)
                return false
            }
            return builder.build(context, root, index, field, controller)
        }
    }
}

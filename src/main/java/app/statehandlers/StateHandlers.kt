/*
 * Implements ErrorListener by walking the views the provider currently gives. Each FieldView whose
 * field has a name gets that name's message, or null when the map has none, which clears it; other
 * views are skipped.
 */
package app.statehandlers

import android.view.View
import app.ui.FieldView

/**
 * Shows field errors on the screen's views: each view of a named field gets its error (or none)
 * through the provider.
 */
class StateHandlers(
    private val provider: (View, String?) -> Unit,
    private val viewsProvider: () -> Set<View>
) : ErrorListener {
    override fun onFieldErrors(errors: Map<String, String>) {
        viewsProvider().forEach { view ->
            val name = (view as? FieldView)?.field?.name ?: return@forEach
            provider(view, errors[name])
        }
    }
}

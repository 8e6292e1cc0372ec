/*
 * Lets the form apply a field layout to any view through one call, whatever the view's type.
 */
package decoration

import com.gardafen.members.sdk.data.FieldLayout

/**
 * A view styled from its field's layout: hidden when forced, else drawn and styled from the layout.
 */
interface FieldPropertyHandler {
    fun applyLayout(layout: FieldLayout, forceHide: Boolean)
}

/*
 * Callers that omit isCompact get the full-size drawing.
 */
package decoration

import com.gardafen.members.sdk.data.LayoutInfo

/**
 * A view that draws itself from a field's layout; compact layouts draw smaller.
 */
interface LayoutBindable {
    fun bindLayout(layout: LayoutInfo, isCompact: Boolean = false)
}

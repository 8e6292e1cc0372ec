/*
 * Views that implement this are restyled through bindLayout, which by default does not fade the
 * view in.
 */
package styling

import com.gardafen.members.sdk.data.LayoutInfo

/** A field view that takes its look from the field's layout. */
interface StyledField {
    fun bindLayout(layout: LayoutInfo, animate: Boolean = false)
}

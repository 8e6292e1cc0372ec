/*
 * Converts a field's dp padding values to pixels and sets them as the left, top, right and bottom
 * margins.
 */
package app.util

import android.view.ViewGroup
import units.dpToPx
import com.gardafen.members.sdk.views.FieldPadding

fun ViewGroup.MarginLayoutParams.applyMarginPadding(padding: FieldPadding) =
    setMargins(
        padding.left.dpToPx(),
        padding.top.dpToPx(),
        padding.right.dpToPx(),
        padding.bottom.dpToPx(),
    )

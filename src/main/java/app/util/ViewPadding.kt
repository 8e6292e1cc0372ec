package app.util

import android.view.View
import com.gardafen.members.sdk.views.FieldPadding
import units.DensityUtils

/** Sets the view's padding from dp values. */
fun View.applyPadding(padding: FieldPadding) =
    setPadding(
        DensityUtils.dpToPx(padding.left),
        DensityUtils.dpToPx(padding.top),
        DensityUtils.dpToPx(padding.right),
        DensityUtils.dpToPx(padding.bottom),
    )

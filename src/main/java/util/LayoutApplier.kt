/*
 * Overwrites only the dimensions the layout gives and leaves the others as they were. It then
 * reassigns the params, so the view lays itself out again.
 */
package util

import android.view.View
import android.view.ViewGroup
import app.typography.Dimension
import app.typography.DimensionUnit
import com.gardafen.members.sdk.data.LayoutInfo
import units.DensityUtils

/**
 * Sizes a field's view by its layout: a width or height in dp, or in percent of the screen's
 * width or height.
 */
object LayoutApplier {
    @JvmStatic
    fun apply(view: View, layout: LayoutInfo) {
        // A view that has no layout params yet is left alone.
        val params = view.layoutParams ?: return
        val metrics = view.resources.displayMetrics
        layout.width?.let { params.width = pixels(it, metrics.widthPixels) }
        layout.height?.let { params.height = pixels(it, metrics.heightPixels) }
        view.layoutParams = params
    }

    private fun pixels(dimension: Dimension, whole: Int): Int = when (dimension.unit) {
        DimensionUnit.DP -> DensityUtils.dpToPx(dimension.value)
        // A percent is taken of the display's size in pixels, and integer division truncates; 33
        // percent of a 1080 px width gives 356 px.
        DimensionUnit.PERCENT -> whole * dimension.value / 100
    }
}

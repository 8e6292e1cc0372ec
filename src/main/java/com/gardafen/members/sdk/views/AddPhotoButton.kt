/*
 * Displays a rounded, weighted photo slot that shows a tinted add-photo icon until a bitmap is
 * supplied, then shows the cropped photo with a foreground overlay and no tint. reset() and
 * setImageBitmap() switch between those two states, each rewriting scale type, tint, foreground,
 * previewImageSet and the spoken description, while errorStatus separately swaps the background.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import units.DensityUtils
import form.DrawableRes
import app.ui.ColorResolver
import app.util.StringResources

@SuppressLint("ViewConstructor")
internal class AddPhotoButton(context: Context, addRightMargin: Boolean) : AppCompatImageView(context) {

    private val normalBackground = ColorResolver.roundedDrawable(CORNER_RADIUS)
    private val errorBackground = ColorResolver.roundedErrorDrawable(CORNER_RADIUS, true)
    private val tintList = ColorResolver.tintList()

    var previewImageSet = false

    // Only needed once a bitmap is set
    private val foregroundDrawable: Drawable by lazy { ColorResolver.defaultForeground() }

    /**
     * Setting true shows the error background; any bitmap set through setImageBitmap clears it
     * again.
     */
    var errorStatus = false
        set(isError) {
            background = if (isError) errorBackground else normalBackground
            field = isError
        }

    init {
        // Width 0 with weight 1 lets sibling buttons in a horizontal LinearLayout share the row
        // equally, and the right margin separates this one from the next.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT).also {
            it.weight = 1f
            if (addRightMargin) {
                it.rightMargin = DensityUtils.dpToPx(16)
            }
        }
        background = normalBackground
        // Clips the photo to the rounded background outline so its corners stay rounded.
        clipToOutline = true
        contentDescription =
            StringResources.localize("Add Photo Button.") + " " + StringResources.localize("Double tap to activate.")
        reset()
    }

    /** Resets this image button to its initial, empty configuration */
    internal fun reset() {
        setImageResource(DrawableRes.ADD_PHOTO)
        foreground = null
        imageTintList = tintList
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        previewImageSet = false
        contentDescription =
            StringResources.localize("Add Photo Button.") + " " + StringResources.localize("Double tap to activate.")
    }

    /**
     * Height follows the measured width by a fixed ratio, whatever height was requested: a width
     * of 210 px gives (210 * 0.72380954).toInt() = 152 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = measuredWidth
        // Keep a constant aspect ratio
        setMeasuredDimension(width, (width * 0.72380954f).toInt())
    }

    override fun setImageBitmap(bm: Bitmap) {
        // Scale type is set before super so the bitmap is cropped to fill, and the tint is removed
        // so the photo keeps its own colours; reset() restores both.
        scaleType = ImageView.ScaleType.CENTER_CROP
        super.setImageBitmap(bm)
        errorStatus = false
        foreground = foregroundDrawable
        imageTintList = null
        previewImageSet = true
        contentDescription =
            StringResources.localize("Add Photo Button, populated.") + " " + StringResources.localize("Double tap to edit.")
    }

    // Helper function to check whether the preview is set
    internal fun isPreviewImageSet(): Boolean = previewImageSet

    companion object {
        private val CORNER_RADIUS = DensityUtils.dpToFloat(4f)
    }
}

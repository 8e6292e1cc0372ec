/*
 * An image view tied to one form field. It shows a drawable named by the field, and sizes itself
 * either to an optional "image_size" box or to the full width. Later, setPhoto stores an
 * attachment's URI and path and asks FilePicker for a thumbnail at the measured width; if the view
 * has not been laid out yet, the load waits for the next layout pass. onMeasure derives the height
 * from the width. The view contributes no form value, and its refresh and release hooks do
 * nothing.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import app.ui.AppLog
import app.ui.AppUtils
import app.ui.FieldView
import app.ui.FilePicker
import app.typography.FieldRenderer
import util.LayoutApplier
import com.gardafen.members.sdk.data.AttachmentData
import com.gardafen.members.sdk.data.FormField
import form.Dimens
import kotlin.math.roundToInt
import units.toPx
import units.toPxFloat

@SuppressLint("ViewConstructor")
class PhotoView(
        context: Context,
        override val field: FormField) : AppCompatImageView(context), FieldView {

    /**
     * Written together by setPhoto and read by loadPhoto when the thumbnail is requested.
     */
    private var photoUri: Uri? = null
    private var photoPath: String? = null

    /**
     * Reads "image_size" from the action data, treating blank as absent. It strips braces, splits
     * on commas and parses floats, so "{120,80}" gives (120f, 80f). Items past the second are
     * ignored. A bad number or fewer than two items throws inside the try, which logs the text and
     * returns null.
     */
    private fun parseImageSize(field: FormField): Pair<Float, Float>? {
        return field.action?.data?.optString("image_size")?.ifBlank { null }?.let {
            try {
                val size: List<Float> = it.replace(Regex("[{}]"), "").split(",").map { it.toFloat() }
                return@let Pair(size[0], size[1])
            } catch (ex: Exception) {
                AppLog.logError(this, " error parsing image_size: " + it + " | " + ex.message)
                return@let null
            }
        }
    }

    init {
        // Links the field back to this view.
        field.view = this
        scaleType = ScaleType.CENTER_CROP

        // A zero id is skipped, so no image is set unless the resource lookup succeeds.
        AppUtils.getDrawableId(context, field.image)
            .takeIf { it != 0 }?.let{
                setImageResource(it)
            }

        val size = parseImageSize(field)
        // With a size, the view gets a fixed box converted by toPxFloat, and FIT_CENTER keeps the
        // whole image inside it. Without one, it spans the parent width, wraps its height and
        // keeps CENTER_CROP.
        val layout = if (size != null) {
            val (width, height) = size
            scaleType = ScaleType.FIT_CENTER
            LinearLayout.LayoutParams(
                width.toPxFloat().roundToInt(),
                height.toPxFloat().roundToInt()
            )
        } else {
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // Footer fields get no side margin; the field padding is still added below.
        val margin = when {
            field.isFooter -> 0
            else -> resources.getDimensionPixelSize(Dimens.sideMargin)
        }
        // Each side adds the field padding to the side margin, and the top also gets a fixed 10
        // via toPx. For example, a 32 px side margin and a left padding converting to 8 px give a
        // 40 px left margin.
        layout.setMargins(
            margin + field.padding.left.toPxFloat().roundToInt(),
            10.toPx() + field.padding.top.toPxFloat().roundToInt(),
            margin + field.padding.right.toPxFloat().roundToInt(),
            field.padding.bottom.toPxFloat().roundToInt()
        )
        setLayoutParams(layout)
        // Runs after the params above are set, on the already configured view.
        field.layout?.let {
            LayoutApplier.apply(this, it)
        }
    }

    /**
     * Height comes from the measured width, divided by aspectRatio when set. E.g. width 600 with
     * ratio 1.5 gives 400. Without a ratio an exact height (an image_size box) is kept, else the
     * view is square.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var width = measuredWidth
        // A ratio below 1 makes the view taller than wide; for example, width 300 with ratio 0.5
        // gives height 600.
        var height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) measuredHeight else measuredWidth
        field.layout?.aspectRatio?.let {
            height = (width / it.toFloat()).roundToInt()
        }
        setMeasuredDimension(width, height)
    }


    /**
     * Always null, and setFieldValue ignores its argument, so this field adds nothing to the form
     * data.
     */
    override fun getFieldValue(): Any? {
        return null
    }

    override fun setFieldValue(value: Any) {
    }

    override fun getBottomMargin(): Int {
        return resources.getDimensionPixelSize(Dimens.bottomMargin)
    }

    override fun refresh() {
    }

    override fun release() {
    }

    companion object {
        /**
         * Passes measuredWidth as the thumbnail width, which is only meaningful after measurement;
         * this is why setPhoto may defer the call.
         */
        private fun PhotoView.loadPhoto() {
            FilePicker.loadThumbnail(context, measuredWidth, this, photoUri, photoPath)
        }

        private fun reloadPhoto(photoView: PhotoView) {
            photoView.loadPhoto()
        }

        /**
         * Builds the view, attaches it at index in root and binds accessibility for the field; it
         * always reports true.
         */
        fun create(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val view = PhotoView(context, field)
            return FieldRenderer.attacher.run {
                attach(view, root, index)
                bindAccessibility(context, field)
                true
            }
        }
    }

    fun setPhoto(photo: AttachmentData) {
        photoUri = photo.uri
        photoPath = photo.pathTo
        // Loads at once only when the view has been laid out and has no pending layout, so
        // measuredWidth is current.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            reloadPhoto(this)
        } else {
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // The listener removes itself first, so it triggers exactly one load.
                    view.removeOnLayoutChangeListener(this)
                    reloadPhoto(this@PhotoView)
                }
            })
        }
    }
}

/*
 * Shows a form field's image, taken from a drawable resource name or an http or https URL, and
 * sizes, aligns, tints and labels it from the field's text, params, color and accessibility label.
 * The init block registers the view on the field, wires clicks when an action exists, applies
 * padding and then applyImageProperties; later IMAGE and TINT_COLOR properties swap the image or
 * tint. The view carries no value of its own.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FormField
import events.FieldProperty
import events.FieldProperty.PropertyType
import form.FormFieldApi
import image.ImageLoader
import kotlin.math.roundToInt
import form.Dimens
import screens.ScreenController
import app.typography.FieldRenderer
import app.ui.AppUtils
import app.ui.ColorResolver
import app.ui.FieldView
import util.FieldActions
import app.util.applyPadding

@SuppressLint("AppCompatCustomView", "ViewConstructor")
internal class ImageFieldView(
    context: Context,
    private val tdField: FormField,
    private val controller: ScreenController
) : ImageView(context), FieldView, FormFieldApi {

    /**
     * The set image properties from the [tdField] to this view
     */
    private fun applyImageProperties() {
        // If no image could be loaded, scale type, layout params, accessibility and tint are all
        // left untouched.
        if (!loadImage(tdField.image)) return

        // Left is checked first, so it wins when both options are present.
        if (tdField.params.contains("TDFieldOptionLeft")) {
            scaleType = ScaleType.FIT_START
        } else if (tdField.params.contains("TDFieldOptionRight")) {
            scaleType = ScaleType.FIT_END
        }
        val edgeToEdge = tdField.params.contains("TDFieldOptionEdgeToEdge")
        // Edge-to-edge drops the side margins and stretches the image with FIT_XY, overriding any
        // left or right alignment.
        val margin = when (edgeToEdge) {
            true -> 0.also {
                adjustViewBounds = true
                scaleType = ScaleType.FIT_XY
            }

            false -> context.resources.getDimensionPixelSize(Dimens.imageMargin)
        }
        val wrapContent = LinearLayout.LayoutParams.WRAP_CONTENT
        var viewWidth = LinearLayout.LayoutParams.MATCH_PARENT
        var viewHeight = wrapContent
        // Text, when present, is measured and scaled by display density, so 100 by 50 at density
        // 2.0 gives 200 by 100 px; otherwise, or if measuring gives null, the view spans the width
        // and wraps its height.
        if (!tdField.text.isNullOrEmpty()) {
            AppUtils.measureText(tdField.text)?.run {
                viewWidth = (GardafenSdk.displayDensity * width()).roundToInt()
                viewHeight = (GardafenSdk.displayDensity * height()).roundToInt()
            }
        }
        layoutParams = LinearLayout.LayoutParams(viewWidth, viewHeight).also {
            it.gravity = Gravity.CENTER_HORIZONTAL
            it.rightMargin = margin
            it.leftMargin = margin
        }
        // Mark images as not important if there is no accessibility label
        if (!GardafenSdk.isAnalyticsReady) {
            // This runs only while analytics is not ready: a label makes the image spoken with
            // that description, no label keeps it from accessibility services, and otherwise
            // accessibility stays at its default.
            tdField.accessibilityLabel?.let {
                contentDescription = it
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            } ?: run {
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }
        // Tint color
        if (tdField.color.isNotEmpty()) {
            setColorFilter(ColorResolver.resolveColor(context, tdField.color))
        }
    }

    /**
     * Loads an image into the ImageView - could be drawable resource or remote URL.
     */
    private fun loadImage(url: String?): Boolean {
        // An http or https URL is handed to the loader and counts as loaded whatever the outcome;
        // anything else is looked up as a drawable name, and a zero id returns false without
        // changing the image.
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            loadRemoteImage(url ?: "")
        } else {
            val resId = AppUtils.getDrawableId(context, url)
            if (resId == 0) return false
            setImageResource(resId)
        }
        return true
    }

    /* Loads a remote image into this view */
    private fun loadRemoteImage(imageUrl: String) {
        val mainAct: MainActivity = controller.activity
        ImageLoader.load(mainAct, imageUrl, this, null, false)
    }

    override fun handleProperty(property: FieldProperty): Boolean {
        return when (property.type) {
            PropertyType.IMAGE -> {
                // The load result is ignored, and the scale type and layout set at construction
                // are kept.
                loadImage(property.value)
                true
            }

            // A null or blank value keeps the current tint but still counts as handled.
            PropertyType.TINT_COLOR -> {
                (property.value)?.run {
                    (if (isBlank()) null else this)?.let {
                        setColorFilter(ColorResolver.resolveColor(context, it))
                    }
                }
                true
            }

            else -> false
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Mirroring the canvas around its centre before super draws flips the image.
        if (tdField.params?.contains("TDFieldOptionImageFlipHorizontally") == true) {
            // Flip the canvas horizontally
            canvas.scale(-1f, 1f, width / 2f, height / 2f)
        }
        super.onDraw(canvas)
    }

    override val field: FormField
        get() = tdField

    override fun getFieldValue(): Nothing? {
        return null
    }

    override fun setFieldValue(value: Any) {
        // no op
    }

    override fun clearValue() {}
    override fun release() {}
    override fun getBottomMargin(): Int = 0

    init {
        tdField.view = this
        // Clicks are wired only when the field has an action, and onClick then calls the field's
        // clickActionListener, if any.
        if (tdField.action != null || FieldActions.resolveAction(tdField) != null) {
            setOnClickListener { onClick(this, it) }
        }
        tdField.layout?.innerPadding?.let { applyPadding(it) }
        applyImageProperties()
    }

    companion object {
        fun createAndAttach(
            context: Context,
            root: ViewGroup,
            field: FormField,
            index: Int,
            controller: ScreenController
        ): Boolean {
            val fieldView = ImageFieldView(context, field, controller)
            FieldRenderer.attachTo(fieldView, root, index)
            FieldRenderer.notifyAttached(context, field)
            return true
        }

        /* Handles the onClick on image views */
        private fun onClick(owner: ImageFieldView, v: View) {
            val field = owner.tdField
            field.clickActionListener?.onClick(field)
        }
    }
}

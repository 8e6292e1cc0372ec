/*
 * Builds a read-only row for a form field: an avatar on the left and the field's title beside it,
 * laid out horizontally and centred vertically. The avatar is the field's image when it has one.
 * Otherwise it is a circle-style text view showing the title's initials. The companion's attach
 * creates the row and inserts it into a parent at a given index. The value and lifecycle methods
 * do nothing, because the row holds no input.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.typography.FieldRenderer
import app.ui.FieldView
import app.ui.FontProvider
import app.ui.ViewUtils
import app.util.StringResources
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FontHelper
import com.gardafen.members.sdk.data.FormField
import form.Dimens
import form.DrawableRes
import image.ImageLoader

class AvatarFieldView(context: Context, override val field: FormField) : LinearLayout(context),
FieldView {
    private val avatarView: View
    private val titleView: TDTextView

    companion object Companion {
        /**
         * Inserts the row at index through FieldRenderer and adds constraints only when the parent
         * is a ConstraintLayout. It returns true on every path, so callers cannot tell success
         * from failure.
         */
        fun attach(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val fieldView = AvatarFieldView(context, field)
            FieldRenderer.attachTo(fieldView, root, index)
            if (root is ConstraintLayout) {
                FieldRenderer.applyConstraints(context, field)
            }
            return true
        }
    }

    init {
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        // The same horizontal margin is used for start and end. The bottom margin is zero, so the
        // space below the row comes only from the next view.
        val marginSides = ViewUtils.dimenPx(context, Dimens.avatarHorizontalMargin)
        val marginTop = ViewUtils.dimenPx(context, Dimens.avatarTopMargin)
        params.setMargins(marginSides, marginTop, marginSides, 0)
        setLayoutParams(params)
        setOrientation(HORIZONTAL)
        setGravity(Gravity.CENTER_VERTICAL)
        val imageUrl = field.image
        // A blank image string (empty or whitespace) counts as no image, so the initials avatar is
        // used instead.
        if (!imageUrl.isBlank()) {
            val imageView = ImageView(context)
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP)
            // The context must be a MainActivity, or this cast throws at construction time.
            ImageLoader.loadImage(context as MainActivity, imageUrl, imageView, null, false, true)
            avatarView = imageView
        } else {
            val textView = TDTextView(context, null)
            textView.setBackground(ContextCompat.getDrawable(context, DrawableRes.avatarBackground))
            textView.setGravity(Gravity.CENTER)
            textView.setText(StringResources.initials(field.title))
            textView.setTextColor(Color.WHITE)
            FontHelper.setFont(textView, FontProvider.bodyFont())
            // The initials are hidden from accessibility because the row's title text already
            // gives the same name.
            textView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
            avatarView = textView
        }
        // Both avatar kinds get the same square size and end margin, so the title starts at the
        // same place either way.
        val avatarSize = ViewUtils.dimenPx(context, Dimens.avatarSize)
        val avatarParams = LayoutParams(avatarSize, avatarSize)
        avatarParams.setMargins(0, 0, ViewUtils.dimenPx(context, Dimens.avatarEndMargin), 0)
        avatarView.setLayoutParams(avatarParams)
        addView(avatarView)
        titleView = TDTextView(context, null)
        titleView.setText(field.title)
        titleView.setTextColor(Color.BLACK)
        FontHelper.setFont(
            titleView,
            FontProvider.bodyFont().withMediumBodySize(context)
        )
        addView(titleView)
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES)
        // Registers this row as the field's view, so code that holds only the FormField can reach
        // it.
        field.view = this
    }

    override fun getBottomMargin(): Int = 0

    /**
     * Always null: the row stores no value, and setFieldValue, refresh and reset are deliberately
     * empty.
     */
    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any) {}

    override fun refresh() {}

    override fun reset() {}
}

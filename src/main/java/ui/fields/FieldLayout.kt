/*
 * Builds a bordered, vertically stacked card from a form field's style spec. Each ITEM entry
 * becomes a FieldRowView with an optional title, subtitle, details and icon, and each DIVIDER
 * entry becomes a plain colored strip. When the field's params include the collapsible option,
 * rows marked as headers get a rotating carrot and a click handler, and every other child is
 * hidden at construction unless the not-collapsed option is also present. A header click animates
 * the parent and flips the visibility of the non-header children through applyCollapsedState. The
 * companion's attach builds the layout and hands it to FieldRenderer for placement.
 */
package ui.fields

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.transition.AutoTransition
import android.transition.ChangeTransform
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import app.screens.ScreenCallbacks
import app.typography.FieldRenderer
import app.ui.ColorResolver
import app.ui.FieldView
import app.ui.FontProvider
import app.ui.StyleParser
import units.dimenPixels
import units.dpToPixels
import app.util.applyPadding
import com.gardafen.members.sdk.data.FieldSpec
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FieldPadding
import form.Colors
import form.Dimens

/**
 * Acts as a display-only FieldView: it registers itself on the field at the end of init, and its
 * value and refresh hooks do nothing.
 */
internal class FieldLayout(
    context: Context, override val field: FormField,
    private val controllerActions: ScreenCallbacks,
) : LinearLayout(context), FieldView {

    /**
     * Rows registered as collapse headers. applyCollapsedState treats every child not in this list
     * as collapsible content, so dividers are hidden along with non-header rows.
     */
    private val headerViews = mutableListOf<View>()

    init {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            // The same horizontal margin goes on both sides and the bottom margin is zero, so
            // spacing between stacked fields comes from each field's top margin.
            val margin = context.dimenPixels(Dimens.horizontalMargin)
            setMargins(margin, context.dimenPixels(Dimens.topMargin), margin, 0)
        }
        orientation = VERTICAL

        val data = field.data

        val spec = StyleParser.parse(data)

        // Border width and corner radius from the spec are dp values scaled to pixels. Missing
        // ones fall back to dimension resources, and a missing border color falls back to black.
        // The fill color is set only when the spec gives one.
        background = GradientDrawable().apply {
            setStroke(
                spec.borderWidth?.let { context.dpToPixels(it.toInt()) }
                    ?: context.dimenPixels(Dimens.defaultBorderWidth),
                spec.borderColor?.let { ColorResolver.resolve(context, it) } ?: Color.BLACK
            )
            cornerRadius =
                spec.cornerRadius?.let { context.dpToPixels(it.toInt()).toFloat() }
                    ?: context.dimenPixels(Dimens.defaultCornerRadius).toFloat()

            spec.color?.let {
                setColor(ColorResolver.resolve(context, it))
            }
        }

        val params = field.params
        // Both options are read from the field's params, not from the style spec. notCollapsed
        // matters only when collapsible is also present.
        val collapsible = params.contains("TDFieldOptionCollapsible")
        val notCollapsed = params.contains("TDFieldOptionNotCollapsed")

        // Children are added in spec order, so the order of items is both the visual order and the
        // order applyCollapsedState walks. An item whose type matches neither ITEM nor DIVIDER
        // adds nothing.
        spec.items?.forEach { item ->

            val padding = item.padding?.let { FieldPadding(it) }

            when (item.type) {
                FieldSpec.ItemType.ITEM.value -> {
                    val fieldRowView = FieldRowView(context, controllerActions = controllerActions)

                    // Title
                    val title = item.title
                    // A missing title hides the title view. A present title always gets its text,
                    // and only a "bold" param swaps in the medium font; otherwise the regular font
                    // set in FieldRowView's init stays.
                    if (title != null) {
                        fieldRowView.setTitle(title.text)

                        title.params?.let { params ->
                            if (params.contains("bold")) {
                                fieldRowView.setTitleFont(FontProvider.mediumFont().withMediumBodySize(context))
                            }
                        }
                    } else {
                        fieldRowView.setTitleVisible(false)
                    }

                    // Subtitle
                    val subtitle = item.subtitle
                    if (subtitle != null) {
                        fieldRowView.setSubtitle(subtitle.text)

                        subtitle.params?.let { params ->
                            if (params.contains("bold")) {
                                fieldRowView.setSubtitleFont(FontProvider.mediumFont())
                            }
                        }

                        // A blank alignment keeps the layout's own gravity, and unknown values map
                        // to START through alignmentToGravity.
                        subtitle.textAlignment?.let {
                            if (!it.isBlank()) {
                                fieldRowView.setSubtitleGravity(alignmentToGravity(it))
                            }
                        }

                        // A blank or missing color falls back to the default text color resource,
                        // so an empty string never reaches ColorResolver.
                        val subtitleTextColor = subtitle.textColor
                            ?.takeIf { it.isNotBlank() }
                            ?.let { ColorResolver.resolve(context, it) }
                            ?: ContextCompat.getColor(context, Colors.defaultTextColor)
                        fieldRowView.setSubtitleTextColor(subtitleTextColor)

                        // relativeWidth goes straight into the subtitle's percent width constraint
                        // as a fraction; for example, 0.5 asks for half the width.
                        subtitle.relativeWidth?.let {
                            fieldRowView.setSubtitleRelativeWidth(it.toDouble().toFloat())
                        }

                    } else {
                        fieldRowView.setSubtitleVisible(false)
                    }

                    // Details
                    val details = item.details
                    if (details != null) {
                        fieldRowView.setDetails(details.text)

                        details.params?.let { params ->
                            if (params.contains("bold")) {
                                fieldRowView.setDetailsFont(FontProvider.mediumFont())
                            }
                        }

                        details.textAlignment?.let {
                            if (!it.isBlank()) {
                                fieldRowView.setDetailsGravity(alignmentToGravity(it))
                            }
                        }

                        val detailsTextColor = details.textColor
                            ?.takeIf { it.isNotBlank() }
                            ?.let { ColorResolver.resolve(context, it) }
                            ?: ContextCompat.getColor(context, Colors.defaultTextColor)
                        fieldRowView.setDetailsTextColor(detailsTextColor)

                        // Links are applied only when the list is non-empty, so an empty list
                        // leaves the details text without link handling.
                        details.links?.let {
                            if (it.isNotEmpty()) {
                                fieldRowView.setDetailsLinks(it)
                            }
                        }
                    } else {
                        fieldRowView.setDetailsVisible(false)
                    }

                    // Icon
                    item.icon?.let { icon ->
                        icon.name?.let {
                            // An unknown resource name leaves the icon image unchanged but still
                            // visible; see setIconFromResourceName.
                            fieldRowView.setIconFromResourceName(it)
                        }

                        icon.width?.let {
                            // A width string that is not an integer, such as "24dp", is ignored
                            // and the icon keeps its layout width.
                            it.toIntOrNull()?.let { width ->
                                fieldRowView.setIconWidth(width)
                            }
                        }

                        icon.color?.let {
                            if (it.isNotBlank()) {
                                fieldRowView.setIconColorFilter(ColorResolver.resolve(context, it))
                            }
                        }

                        // Adjust start margin of title and subtitle if icon is present

                        if (padding != null) {
                            // The item's left padding in dp also becomes the start margin of the
                            // title and subtitle, but only when an icon entry exists. Without one,
                            // these margins keep their layout values.
                            fieldRowView.setTitleStartMargin(context.dpToPixels(padding.left))
                            fieldRowView.setSubtitleStartMargin(context.dpToPixels(padding.left))
                        }

                    } ?: run {
                        // An item with no icon entry hides the icon view entirely.
                        fieldRowView.setIconVisible(false)
                    }

                    // Padding adjustments

                    padding?.let {
                        // The same FieldPadding is applied to the row itself after all content
                        // setters, in addition to the text margins above.
                        fieldRowView.applyPadding(it)
                    }

                    // If the field is collapsible and this item is a header, add the carrot icon and handle click events

                    if (collapsible && item.isHeader == true) {
                        // A header is registered here, so the applyCollapsedState call at the end
                        // of init skips it and keeps it visible.
                        headerViews.add(fieldRowView)
                        fieldRowView.setCarrotIconVisible(true)
                        fieldRowView.setCarrotIconColorFilter(ContextCompat.getColor(context, Colors.carrotTint))

                        if (notCollapsed) {
                            // Starting expanded means turning the carrot 180 degrees up front, so
                            // its orientation matches the expanded state that later clicks flip
                            // from.
                            fieldRowView.rotateCarrotIcon()
                        }

                        fieldRowView.setOnClickListener { view ->
                            onHeaderClick(this, fieldRowView, view)
                        }
                    }

                    addView(fieldRowView)
                }
                FieldSpec.ItemType.DIVIDER.value -> {
                    val divider = View(context)
                    // An item height in dp overrides the default divider height resource. For a
                    // divider, the padding becomes outer margins rather than inner padding.
                    val dividerHeight = item.height?.let { context.dpToPixels(it.toInt()) }
                        ?: context.dimenPixels(Dimens.dividerHeight)
                    val dividerParams = MarginLayoutParams(
                        MarginLayoutParams.MATCH_PARENT,
                        dividerHeight
                    ).apply {
                        padding?.let {
                            setMargins(
                                context.dpToPixels(it.left),
                                context.dpToPixels(it.top),
                                context.dpToPixels(it.right),
                                context.dpToPixels(it.bottom)
                            )
                        }
                    }
                    divider.layoutParams = dividerParams

                    // Dividers use the field-level border color, not an item color, and a blank or
                    // missing value gives black.
                    divider.setBackgroundColor(
                        spec.borderColor
                            ?.takeIf { it.isNotBlank() }
                            ?.let { ColorResolver.resolve(context, it) }
                            ?: Color.BLACK
                    )
                    addView(divider)
                }
            }
        }

        // With toggle false, every non-header row and divider becomes GONE. With the
        // not-collapsed option nothing is hidden here.
        if (collapsible && !notCollapsed && headerViews.isNotEmpty()) {
            applyCollapsedState(false)
        }

        // Registering the view on the field is the last step, after all children exist.
        field.view = this

    }

    /**
     * These are no-op overrides: the layout carries no editable value, so getFieldValue returns
     * null and setFieldValue ignores its argument.
     */
    override fun refresh() {}

    override fun updateParams() {}

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any) {}

    /**
     * No extra bottom spacing is added beyond the layout's own margins.
     */
    override fun getBottomMargin(): Int {
        return 0
    }

    // Collapsing on click

    // Hides all non-header rows, or flips their visibility when [toggle] is true
    private fun applyCollapsedState(toggle: Boolean) {
        // With toggle true, a GONE child becomes VISIBLE and a VISIBLE one becomes GONE; an
        // INVISIBLE child counts as not visible and becomes VISIBLE. All non-header children flip
        // together, whichever header was clicked.
        children.forEach { child ->
            if (child !in headerViews) {
                val visible = toggle && child.visibility != VISIBLE
                child.visibility = if (visible) VISIBLE else GONE
            }
        }
    }

    private fun onHeaderClick(fieldLayout: FieldLayout, fieldRowView: FieldRowView, clickedHeader: View) {
        // The transition is started on the parent so that siblings below this field also animate
        // as its height changes. beginDelayedTransition must run before the rotation and
        // visibility changes it is meant to capture.
        val sceneRoot = fieldLayout.parent as ViewGroup
        TransitionManager.beginDelayedTransition(
            sceneRoot, TransitionSet().apply {
                addTransition(AutoTransition().apply {
                    duration = 200
                })
                // ChangeTransform is limited to the carrot, so its half-turn rotation animates
                // with acceleration, while AutoTransition covers the rows appearing and
                // disappearing.
                addTransition(ChangeTransform().apply {
                    duration = 200
                    interpolator = AccelerateInterpolator()
                    addTarget(fieldRowView.getCarrotIconView())
                })
            }
        )
        fieldRowView.rotateCarrotIcon()
        fieldLayout.applyCollapsedState(true)
    }

    // Helpers

    private fun alignmentToGravity(alignment: String): Int {
        // Matching is exact and case-sensitive, so "Center" falls through to START, as does any
        // unknown value.
        return when (alignment) {
            "left" -> Gravity.START
            "center" -> Gravity.CENTER
            "right" -> Gravity.END
            else -> Gravity.START
        }
    }

    companion object {
        /**
         * Always returns true once the view is built and attached. The extra style step runs only
         * when the root is a ConstraintLayout. The field's view reference is already set during
         * construction, before attachment.
         */
        fun attach(
            context: Context, root: ViewGroup, field: FormField, index: Int,
            controllerActions: ScreenCallbacks,
        ): Boolean {
            val fieldView = FieldLayout(context, field, controllerActions = controllerActions)
            FieldRenderer.attachTo(fieldView, root, index)
            if (root is ConstraintLayout) {
                FieldRenderer.applyStyle(context, field)
            }
            return true
        }
    }
}

/*
 * A horizontally scrolling row of text segments, one per field option, in option order. The
 * constructor sets margins, builds the segments and records the option flagged as selected. A tap
 * or selectByValue goes through selectSegment, which restyles every segment, stores the new option
 * and index, and then notifies the listener. refresh restyles the segments from the stored index
 * without changing their selected state. getFieldValue reports the selected option's value, and
 * each segment gets its own accessibility delegate.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.accessibility.AccessibilityTextDelegate
import app.typography.FieldRenderer
import app.typography.LabelTextStyles
import app.ui.ColorResolver
import app.ui.FieldView
import app.util.StringResources
import common.formatString
import ui.ViewStyles
import ui.dimen
import app.util.StyleApplier
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.FormField
import form.Dimens
import kotlin.math.roundToInt
import units.toPxFloat

class SegmentedControlView(context: Context, override val field: FormField)
    : HorizontalScrollView(context), FieldView {

    /**
     * Holds only the segments, added in option order, so child position equals option index;
     * updateSelection and selectSegment rely on that.
     */
    private val container = LinearLayout(context)

    private val options: List<FieldOption> = field.options
    private val bottomSpacing = context.dimen(Dimens.segmentBottomMargin)
    /**
     * Starts at 0 while selectedOption starts null; selectSegment updates both together.
     */
    private var selectedIndex = 0
    private var selectedOption: FieldOption? = null
    private var selectionListener: SelectionListener? = null

    init {
        val margin = context.dimen(Dimens.smallSpacing)
        val params = field.params
        // Unless params contains that flag, this overwrites the field's topMargin with the small
        // spacing, and that value feeds the top margin below.
        if(params == null || !params.contains("TDFieldOptionSkipVerticalPadding")) {
            field.topMargin = margin
        }
        val layout = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        val horizontalMargin = if(field.isFooter) 0 else context.dimen(Dimens.sideMargin)
        // The top margin is the field's top padding plus field.topMargin; for example, padding
        // converting to 4 px with a topMargin of 8 gives 12.
        layout.setMargins(
                horizontalMargin,
                field.padding.top.toPxFloat().roundToInt() + field.topMargin,
                horizontalMargin,
                field.padding.bottom.toPxFloat().roundToInt())
        setLayoutParams(layout)
        // Hides the scroll bar and disables the overscroll effect while keeping scrolling.
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER

        val segmentHeight = context.dimen(Dimens.segmentHeight)
        // If several options start flagged selected, the last one becomes selectedIndex and
        // selectedOption.
        options.forEachIndexed { index, option ->
            val selected = option.selected
            container.addView(
                createSegmentView(segmentHeight, margin, option.text, selected, index)
            )
            if(selected) {
                selectedIndex = index
                selectedOption = option
            }
        }
        addView(container)
        field.view = this
    }

    /**
     * The selected segment gets captionMedium and the others captionRegular. The view's isSelected
     * flag is written only when selectedState is true, so refresh changes text style alone.
     */
    private fun styleSegment(segment: TextView, selected: Boolean, selectedState: Boolean) {
        StyleApplier.applyStyle(
            segment,
            if (selected) LabelTextStyles.captionMedium else LabelTextStyles.captionRegular
        )
        if (selectedState) segment.isSelected = selected
    }

    private fun attachAccessibilityDelegate(segment: TextView) {
        ViewCompat.setAccessibilityDelegate(segment, SegmentAccessibilityDelegate(segment))
    }

    private fun createSegmentView(
        segmentHeight: Int,
        margin: Int,
        label: String,
        selected: Boolean,
        index: Int,
    ): TextView =
        TextView(context).apply {

            // Each segment wraps its text at a fixed height, using the small spacing for both side
            // margins and side padding.
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                segmentHeight
            ).apply { setMargins(margin, 0, margin, 0) }

            setPadding(margin, 0, margin, 0)
            gravity = Gravity.CENTER
            text = label
            setTextColor(ViewStyles.textColor())
            // The background takes the field's resolved color together with a fixed second color.
            background = ViewStyles.background(
                ColorResolver.resolve(context, field.color),
                0xFFE2F3FF.toInt()
            )
            styleSegment(this, selected, selectedState = true)
            // The lambda captures this segment's index, which later maps back to options[index].
            setOnClickListener { onSegmentClicked(index, it) }
            attachAccessibilityDelegate(segment = this)
        }

    private fun updateSelection(
        selectedIndex: Int,
        applyStateColor: Boolean,
    ) {
        // Walks the TextView children by position and styles only the one at selectedIndex as
        // selected.
        container.children
            .filterIsInstance<TextView>()
            .forEachIndexed { index, segment ->
                styleSegment(segment, selected = index == selectedIndex, selectedState = applyStateColor)
            }
    }

    /**
     * Restyles and stores the selection before notifying, so a listener calling getFieldValue
     * already sees the new value.
     */
    private fun selectSegment(index: Int) {
        updateSelection(index, applyStateColor = true)
        selectedOption = options[index]
        selectedIndex = index
        selectionListener?.onSelectionChanged()
    }

    fun selectByValue(segmentValue: String) {
        // indexOfFirst yields -1 for an unknown value, which is dropped and leaves the selection
        // unchanged; with duplicate values the first match wins.
        options.indexOfFirst { it.value == segmentValue }.takeIf { it != -1 }?.let(::selectSegment)
    }

    /**
     * Empty string until some option is selected.
     */
    override fun getFieldValue(): String = selectedOption?.value ?: ""

    override fun getBottomMargin() = bottomSpacing

    /**
     * Ignores its argument; selection by value goes through selectByValue.
     */
    override fun setFieldValue(value: Any) {
    }

    override fun refresh() {
        updateSelection(selectedIndex, applyStateColor = false)
    }

    override fun release() {
    }

    fun setOnSelectionChangeListener(listener: SelectionListener) {
        selectionListener = listener
    }

    private fun onSegmentClicked(
        index: Int, v: View,
    ) {
        selectSegment(index)
    }

    companion object {
        /**
         * Always returns true; accessibility is bound only when root is a ConstraintLayout.
         */
        fun create(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val control = SegmentedControlView(context, field)
            return FieldRenderer.attacher.run {
                attach(control, root, index)
                if (root is ConstraintLayout) {
                    bindAccessibility(context, field)
                }
                true
            }
        }
    }

    interface SelectionListener {
        fun onSelectionChanged()
    }

    /**
     * Passes the string resources and a condition that is true only while the voice assistant is
     * enabled and analytics is not ready.
     */
    private class SegmentAccessibilityDelegate(view: TextView)
        : AccessibilityTextDelegate<TextView>(
        view,
        StringResources.get(),
        { GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isAnalyticsReady }
    ) {

        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // Segments built here all have a click listener, which makes them clickable, so they
            // report as Button.
            info.className = if (accessibleView.isClickable) Button::class.java.name else TextView::class.java.name
        }

        override fun getRawLabel(): String? = accessibleView.text?.toString()

        // The hint is offered only for clickable segments.
        override fun getHintText(): String? =
            if (accessibleView.isClickable) "Double tap to select.".formatString() else null
    }
}

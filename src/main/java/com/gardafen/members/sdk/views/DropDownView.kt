/*
 * A single-line text view that acts as a dropdown for a form field. A tap, a released enter key or
 * gaining focus in touch mode runs performClick, which marks the view open and notifies the
 * listener, unless the field is locked or view-only. showDropDown builds a fresh list and sizes a
 * PopupWindow to the space between the field and the main layout container's edges. It places the
 * popup above or below the field, whichever side has more room. Item clicks go to
 * onItemSelectedListener and close the popup, and any dismissal clears the layout listener and
 * runs markClosed, which resets opened.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children

import app.typography.LabelTextStyles

import app.ui.FieldLabels
import app.ui.ViewAncestors

import app.util.StringResources
import app.util.StyleApplier
import util.ViewClip

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.FormField

import form.DrawableRes
import form.LayoutIds
import form.ViewIds

import units.DensityUtils

import kotlin.math.max
import kotlin.math.min

/**
 * Drop down field view that lists its options in a popup window.
 */
class DropDownView @SuppressLint("ClickableViewAccessibility") constructor(
    private val mainAct: ActivityBase,
    field: FormField,
    private val dropDownItems: List<String>,
) : TDTextView(mainAct, null) {

    /**
     * The field's params gate every open, through the locked and view-only checks, and its title
     * chooses the spoken hint.
     */
    private val fieldData: FormField = field

    private companion object {
        /**
         * gapPx separates the popup from the field, and verticalMarginPx is taken off the free
         * space as well when the height is capped; horizontalMarginPx is the side inset used when
         * no left offset is found.
         */
        private val gapPx = DensityUtils.dpToPx(4)
        private val verticalMarginPx = DensityUtils.dpToPx(16)
        private val horizontalMarginPx = DensityUtils.dpToPx(16)
    }

    /**
     * Changed only by setSelection, which keeps it within dropDownItems; it starts at the first
     * item.
     */
    private var selectedPosition = 0
    var onItemSelectedListener: AdapterView.OnItemSelectedListener? = null
    /**
     * Built anew by createListView on every showDropDown, and null before the first one.
     */
    private var adapter: DropDownAdapter? = null
    private var popupWindow: PopupWindow? = null
    private var spinnerListener: SpinnerEventsListener? = null
    /**
     * Set true in performClick and false in markClosed; read through isOpen.
     */
    private var opened = false

    init {
        this.isFocusable = true
        // Focus in touch mode lets a tap or focus move reach onFocusChanged, which opens the
        // dropdown through performClick.
        this.isFocusableInTouchMode = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER_VERTICAL
        setPadding(DensityUtils.dpToPx(12), 0, 0, 0)
        StyleApplier.applyStyle(this, LabelTextStyles.captionRegular)
        setTextColor(Color.BLACK)
        // A hardware enter key acts like a tap on its release, so keyboard users can open the
        // dropdown too; its press is taken as well.
        setOnKeyListener { _, keyCode, event ->
            if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_UP) performClick()
                true
            } else {
                false
            }
        }
        // TalkBack reads the field's label and the selection on show.
        androidx.core.view.ViewCompat.setAccessibilityDelegate(this, accessibility.DropDownAccessibility(this, fieldData) { text?.toString() ?: "" })
    }

    /**
     * Only the current adapter changes, so this has no effect before the first showDropDown, and
     * the next showDropDown builds a new adapter from the constructor's dropDownItems.
     */
    fun setDropDownItems(dropDownItems: List<String>) {
        adapter?.clear()
        adapter?.addAll(dropDownItems)
    }

    private val popupAnchor: View
        get() {
            // Falls back to this view when the activity has no main layout container.
            return mainAct.mainLayoutContainer ?: this
        }

    private val popupGravity: Int
        get() {
            // With TOP gravity the y offset passed to showAtLocation counts from the top of the
            // window. Horizontal centering is why computePopupWidth takes the same inset off both
            // sides.
            return Gravity.TOP or Gravity.CENTER_HORIZONTAL
        }

    val selectedItemPosition: Int
        get() {
            return selectedPosition
        }

    // View-selected events are not sent for this view.
    override fun sendAccessibilityEvent(eventType: Int) {
        if (eventType == AccessibilityEvent.TYPE_VIEW_SELECTED) {
            return
        }

        super.sendAccessibilityEvent(eventType)
    }

    /**
     * Allows registering a callback for spinner open/close events
     */
    interface SpinnerEventsListener {
        /**
         * Called when the spinner dropdown is opened
         */
        fun onOpened()

        /**
         * Called when the spinner dropdown is closed
         */
        fun onClosed()
    }

    fun setSpinnerEventsListener(listener: SpinnerEventsListener?) {
        spinnerListener = listener
    }

    // ------------------------ Dropdown Adapter -------------------------

    class DropDownAdapter(
        context: Context,
        resource: Int,
        items: List<String>
    ) : ArrayAdapter<String>(context, resource, items) {
        override fun getDropDownView(
            position: Int, convertView: View?, parent: ViewGroup
        ): View {
            val view = super.getDropDownView(position, convertView, parent)

            // A blank first row is given a spoken description so screen readers do not announce an
            // empty item.
            if (position == 0 &&
                view is TextView &&
                TextUtils.isEmpty(view.text)
            ) {
                view.contentDescription = StringResources.localize("No option selected")
            }

            return view
        }
    }

    // ------------------------ Lifecycle -------------------------

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Dismissing on detach runs the dismiss listener, so the layout listener is removed and
        // the view is marked closed even when it leaves the window while open.
        popupWindow?.dismiss()
    }

    /**
     * Must run after popupWindow holds the new popup, or the dismiss listener lands on the old
     * one. On dismiss the layout listener is removed, so listeners do not pile up across opens,
     * and the dropdown is marked closed.
     */
    private fun registerLayoutListeners() {
        // Without an observer neither listener is registered, so a later dismissal will not run
        // markClosed.
        val vto = viewTreeObserver ?: return

        val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener =
            ViewTreeObserver.OnGlobalLayoutListener {
                // Any layout pass while a dialog, auth, placeholder, error or alert overlay is
                // visible closes the popup.
                if (isOverlayShowing()) {
                    popupWindow?.dismiss()
                }
            }

        val dismissListener = PopupWindow.OnDismissListener {
            vto.removeOnGlobalLayoutListener(globalLayoutListener)
            markClosed()
        }

        vto.addOnGlobalLayoutListener(globalLayoutListener)
        popupWindow?.setOnDismissListener(dismissListener)
    }

    // Horizontal offset of the given view, summed up over its parents.
    private fun getLeftOffset(view: View): Int? {
        // Returns null when the parent is not a ViewGroup or is a container type not listed here;
        // computePopupWidth then uses horizontalMarginPx.
        val thisParent = view.parent as? ViewGroup ?: return null

        when (thisParent) {
            is LinearLayout -> {
                // In a horizontal row the row's first child gives the start position, so every
                // field in the row gets the same popup inset; in a vertical layout the view's own
                // left is used.
                val startingView = if (thisParent.orientation == LinearLayout.HORIZONTAL) {
                    thisParent.getChildAt(0)
                } else {
                    view
                }

                // The parent's own offset is added recursively and counts as 0 when unknown.
                // Example: a left of 24 in a LinearLayout whose parent reports 16 gives 40.
                return startingView.left + (getLeftOffset(thisParent) ?: 0)
            }

            is FamilyHistoryFieldView -> {
                return view.left + (getLeftOffset(thisParent) ?: 0)
            }

            is FrameLayout, is RelativeLayout, is ConstraintLayout -> {
                // The leftmost child decides the offset, and this view is one of the children, so
                // the list is never empty. Example: children at 32 and 48 give 32.
                val offsetX = thisParent.children.minOf { it.left }
                return offsetX + (getLeftOffset(thisParent) ?: 0)
            }

            else -> return null
        }
    }

    // ------------------------ Events -------------------------

    override fun onFocusChanged(
        focused: Boolean, direction: Int,
        previouslyFocusedRect: Rect?
    ) {
        // For locked or view-only fields the method returns before anything else, so focus opens
        // nothing and super is not called.
        if (fieldData.params.contains("TDFieldOptionLocked")) {
            return
        }


        if (fieldData.params.contains("TDFieldOptionViewOnly")) {
            return
        }

        // Only touch-mode focus opens the dropdown; keyboard focus needs the enter key handled in
        // the key listener.
        if (focused && isInTouchMode) {
            performClick()
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        // super runs first and its result is returned whatever happens below.
        val retVal = super.performAccessibilityAction(action, arguments)

        when (action) {
            // Scrolling steps the selection by one; setSelection ignores a step past either end
            // and does not call onItemSelectedListener.
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> setSelection(selectedPosition + 1)
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> setSelection(selectedPosition - 1)
            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS -> {
                // The hint is spoken 100 ms later, and a missing label becomes an empty string in
                // the message.
                mainAct.uiHandler().postDelayed({
                    val title = fieldData.title
                    if (!title.isNullOrEmpty()) {
                        val label = FieldLabels.labelFor(fieldData) ?: ""
                        announceForAccessibility(StringResources.formatLocalized("Double tap to change %s dropdown selection.", label))
                    } else {
                        announceForAccessibility(StringResources.formatLocalized("Double tap to change dropdown selection."))
                    }
                }, 100)
            }
        }


        return retVal
    }

    override fun performClick(): Boolean {

        if (fieldData.params.contains("TDFieldOptionLocked")) {
            return false
        }

        if (fieldData.params.contains("TDFieldOptionViewOnly")) {
            return false
        }

        // opened is set before super.performClick, so click listeners already see isOpen as true.
        opened = true

        // Inform listener spinner opened
        spinnerListener?.onOpened()

        mainAct.onFieldSubmitted()

        return super.performClick()
    }

    fun setSelection(position: Int) {
        // Out-of-range positions are ignored, so selectedPosition and the shown text always match
        // an existing item.
        if (position < 0 || position >= dropDownItems.size) {
            return
        }
        selectedPosition = position
        text = dropDownItems[position]
    }

    // Marks the dropdown as closed and notifies the spinner listener.
    fun markClosed() {
        opened = false
        spinnerListener?.onClosed()
    }

    // ------------------------ drop down view -------------------------

    fun showDropDown() {
        // viewRect is taken from the parent's visible rectangle, not this view's own, and both
        // rectangles are in screen coordinates.
        val viewRect = Rect()
        val parentRect = Rect()

        (parent as View).getGlobalVisibleRect(viewRect)
        mainAct.mainLayoutContainer.getGlobalVisibleRect(parentRect)

        val listView = createListView()
        val width = computePopupWidth(parentRect, useLeftOffset = true)
        val height = computePopupHeight(width, viewRect, parentRect, listView)
        val anchor = popupAnchor
        val gravity = popupGravity
        val yOff = computeYOffset(viewRect, parentRect, height)

        // createPopupWindow dismisses any popup still showing, which fires that popup's dismiss
        // listener and so markClosed, before the new one is stored here.
        popupWindow = createPopupWindow(listView, width, height)
        popupWindow?.showAtLocation(anchor, gravity, 0, yOff)

        registerLayoutListeners()
    }

    fun dismissPopup() {
        popupWindow?.dismiss()
    }

    val isOpen: Boolean
        get() = opened

    private fun computePopupWidth(parentRect: Rect, useLeftOffset: Boolean): Int {
        val offset = if (useLeftOffset) getLeftOffset(this) ?: horizontalMarginPx else horizontalMarginPx
        // The inset is taken off both sides. Example: a 1080 px container with an offset of 48
        // gives a width of 984.
        return parentRect.width() - offset - offset
    }

    private fun measureListHeight(listView: ListView, maxWidth: Int): Int {
        val adapter = listView.adapter
        // Each row is measured at the exact inner width with an unbounded height, so wrapped rows
        // report their full height.
        val availableWidth = maxWidth - listView.paddingStart - listView.paddingEnd

        var total = 0

        for (i in 0 until adapter.count) {
            val item = adapter.getView(i, null, listView)
            item.measure(
                View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            total += item.measuredHeight
        }

        // Rows are joined by count - 1 dividers. Example: three 120 px rows with 3 px dividers and
        // no padding give 360 + 6 = 366.
        return total + listView.dividerHeight * (adapter.count - 1) + listView.paddingTop + listView.paddingBottom
    }

    private fun computePopupHeight(
        width: Int,
        viewRect: Rect,
        parentRect: Rect,
        listView: ListView
    ): Int {
        val desired = measureListHeight(listView, width)

        val spaceTop = viewRect.top - parentRect.top
        val spaceBottom = parentRect.bottom - viewRect.bottom

        // The popup may use the larger free side less the margin and gap. Example: 400 px above,
        // 900 below, margin 48 and gap 12 give 840, so a 366 px list keeps 366.
        val usable = max(spaceTop, spaceBottom) - (verticalMarginPx + gapPx)
        return min(desired, usable)
    }

    private fun computeYOffset(viewRect: Rect, parentRect: Rect, popupHeight: Int): Int {
        val spaceTop = viewRect.top - parentRect.top
        val spaceBottom = parentRect.bottom - viewRect.bottom

        // The popup goes above only when there is strictly more room above; on a tie it opens
        // below the field, offset by the gap.
        return if (spaceTop > spaceBottom) {
            viewRect.top - popupHeight - gapPx
        } else {
            viewRect.bottom + gapPx
        }
    }

    private fun createListView(): ListView {
        val listView = ListView(context)
        listView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        listView.setBackgroundColor(Color.WHITE)
        // Rounds the list's corners to 8 dp.
        ViewClip.clipToRadius(listView, DensityUtils.dpToPxFloat(8f))
        listView.setDivider(androidx.appcompat.content.res.AppCompatResources.getDrawable(context, DrawableRes.dropDownDivider))
        listView.dividerHeight = DensityUtils.dpToPx(1)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE

        // A new adapter over dropDownItems is made on each open, which replaces the one
        // setDropDownItems last changed.
        adapter = DropDownAdapter(mainAct, LayoutIds.dropDownItem, dropDownItems)
        listView.setAdapter(adapter)
        return listView
    }

    private fun createPopupWindow(
        listView: ListView,
        width: Int,
        height: Int
    ): PopupWindow {
        popupWindow?.dismiss()

        val popup = PopupWindow(width, height)
        // A focusable popup takes key events such as back while it shows.
        popup.isFocusable = true
        popup.elevation = 24f
        popup.setBackgroundDrawable(
            androidx.appcompat.content.res.AppCompatResources.getDrawable(context, DrawableRes.dropDownBackground)
        )

        // The click is only forwarded; selectedPosition and the shown text change only if the
        // listener calls setSelection.
        listView.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
            onItemSelectedListener?.onItemSelected(
                parent,
                view,
                position,
                id
            )
            // Dismissing here runs the listener from registerLayoutListeners, which removes the
            // layout listener and marks the view closed.
            popup.dismiss()
        })

        popup.contentView = listView

        return popup
    }

    private fun isOverlayShowing(): Boolean {
        // Outside an overlay root this reports false, so the layout listener never closes the
        // popup.
        val overlayRoot = ViewAncestors.findAncestorById(this, ViewIds.overlayRoot)
            ?: return false

        val dialogParent = overlayRoot.findViewById<View>(ViewIds.dialogParent)
        val authOverlay = overlayRoot.findViewById<View>(ViewIds.authOverlay)
        val blockingPlaceholder = overlayRoot.findViewById<View>(ViewIds.blockingPlaceholder)
        val errorView = overlayRoot.findViewById<View>(ViewIds.errorView)
        val alertView = overlayRoot.findViewById<View>(ViewIds.alertView)

        // Any one of the five overlay views being visible counts as an overlay showing.
        return dialogParent.visibility == View.VISIBLE ||
                authOverlay.visibility == View.VISIBLE ||
                blockingPlaceholder.visibility == View.VISIBLE ||
                errorView.visibility == View.VISIBLE ||
                alertView.visibility == View.VISIBLE
    }
}

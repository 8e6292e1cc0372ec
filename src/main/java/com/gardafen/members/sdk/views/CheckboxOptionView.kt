/*
 * Builds one selectable option of a checkbox or radio group: a check control, a label and an
 * optional description, positioned with ConstraintLayout. The label can carry clickable link
 * spans. An agreement that must be read is made uncheckable, and checking it runs the field's
 * action instead. Checked changes pass through one master listener on the control, which fans them
 * out to the single listener and then the list of added listeners, and clears error status.
 * setChecked, setEnabled and setErrorStatus update shared flags that the label colour, click
 * handling and accessibility announcements all read.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.ContextMenu
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.CompoundButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.screens.ScreenCallbacks
import app.typography.LabelTextStyles
import app.typography.TextTypography
import app.ui.LinkMovement
import app.util.StringResources
import app.util.StyleApplier
import colors.ColorManager
import colors.ColorScheme
import colors.ColorSet
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FieldOption
import form.Dimens
import form.DrawableRes
import java.util.ArrayList
import colors.ColorName
import units.DensityUtils

class CheckboxOptionView(
    colorManager: ColorManager,
    private val formCheckboxContainer: CheckboxGroupView,
    private val mainActivity: MainActivity,
    private val controller: ScreenCallbacks,
    private val fieldOption: FieldOption,
    private val mode: Mode
) : ConstraintLayout(mainActivity) {
    private val checkBox: CheckBoxField
    private val label: TextView = TextView(mainActivity)
    private val description: TextView
    /**
     * The single slot set by setCheckedChangeListener, which is notified before every listener in
     * the list.
     */
    private var checkedChangeListener: CompoundButton.OnCheckedChangeListener? = null
    private val checkedChangeListeners: MutableList<CompoundButton.OnCheckedChangeListener> =
        ArrayList()
    /**
     * While true, the master checked-change listener returns immediately, so no listener is
     * notified. setChecked uses this for changes made in code.
     */
    var disableCheckedChangeListener = false
    private var errorStatus = false
    /**
     * The row's own gate for clicks, touches and agreement behaviour. It is separate from
     * View.isEnabled, which the label colour reads, and it is turned off for read-required
     * agreements.
     */
    private var enabled = true

    enum class Mode {
        MODE_CHECKBOX,
        MODE_RADIOBUTTON
    }

    private class CheckboxColors(colorSet: ColorSet, context: Context) :
        ColorScheme(colorSet, context) {
        /**
         * A colour set on the field takes priority. The fallbacks below apply only to border,
         * background and active when the set has no value for them, and any other name goes to the
         * base scheme.
         */
        override fun getColor(colorName: ColorName): Int {
            val value = ColorManager.Lookup.findColor(colorSet(), colorName, context())
            if (value != null) {
                return value
            }
            return when (colorName) {
                ColorName.BORDER -> -0x4e4c4d
                ColorName.BACKGROUND -> Color.WHITE
                ColorName.ACTIVE -> -0xff9f04
                else -> super.getColor(colorName)
            }
        }
    }

    companion object Factory {
        fun create(
            formCheckboxContainer: CheckboxGroupView,
            activity: MainActivity,
            controller: ScreenCallbacks,
            fieldOption: FieldOption,
            checkboxMode: Mode
        ): CheckboxOptionView {
            // Colours come from the option's own field, so each option can be themed on its own.
            val colorSet = ColorSet.create(activity, fieldOption.field)
            val colorManager = CheckboxColors(colorSet, activity)
            return CheckboxOptionView(
                colorManager,
                formCheckboxContainer,
                activity,
                controller,
                fieldOption,
                checkboxMode
            )
        }
    }

    init {
        val layoutParams = ConstraintLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        // Computed before the view is attached, so this depends only on the option's data and
        // resources.
        layoutParams.bottomMargin = computeBottomMargin(fieldOption)
        setLayoutParams(layoutParams)
        val optionText = fieldOption.text
        // An option with no visible text cannot take focus, which keeps empty rows out of keyboard
        // and focus traversal.
        isFocusable = optionText != null && !optionText.isBlank()
        // On API 26 and later the platform focus highlight is used. Older versions fall back to a
        // background drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setDefaultFocusHighlightEnabled(true)
        } else {
            setBackgroundResource(DrawableRes.focusHighlightBackground)
        }
        // The radio variant is used through the checkbox type, so the rest of the class handles
        // both modes the same way.
        checkBox =
            if (mode == Mode.MODE_CHECKBOX) CheckBoxField(
                mainActivity,
                colorManager,
                fieldOption.field.layout
            ) else RadioButtonField(
                mainActivity,
                colorManager,
                fieldOption.field.layout
            )
        checkBox.setId(View.generateViewId())
        checkBox.setChecked(fieldOption.selected)
        if (GardafenSdk.isAnalyticsReady) {
            checkBox.setContentDescription("_CheckBoxFieldButton_FieldOption|" + fieldOption.text)
        }
        // setLabelFor keeps a single target id, so each later call replaces this one. After the
        // link branch the row labels the checkbox.
        setLabelFor(checkBox.getId())
        addView(checkBox)
        label.setId(View.generateViewId())
        label.setLayoutParams(LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        label.setTextColor(labelColor)
        addView(label)
        setLabelFor(label.getId())
        // The description is built after the label exists because its constraints refer to the
        // label's id.
        description = createDescriptionView()
        addView(description)
        applyTextStyles()
        if (fieldOption.links.size > 0) {
            val text = SpannableStringBuilder(fieldOption.text)
            for (link in fieldOption.links) {
                if (link.string.isNotEmpty() && fieldOption.text.contains(link.string)) {
                    val start = fieldOption.text.indexOf(link.string)
                    val span = object : LinkSpan(labelColor) {
                        override fun onClick(textView: View) {
                            // Link taps are ignored while the context menu is open. They are also
                            // ignored when the voice assistant is on and there are several links,
                            // because those links are then reached through the context menu built
                            // in onCreateContextMenu.
                            if (mainActivity.contextMenuOpen || (GardafenSdk.isVoiceAssistantEnabled() && fieldOption.links.size > 1)) {
                                return
                            }
                            val field = fieldOption.field
                            val action = field?.action
                            if (field != null && action != null && field.params.contains("TDFieldOptionIsAgreement")) {
                                controller.handleFieldAction(action, field)
                            } else {
                                controller.showMessage(link.url)
                            }
                        }
                    }
                    val field = fieldOption.field
                    // Set up once, at the first link: it turns enabled off, so the checkbox gets one
                    // listener however many links the text has.
                    if (enabled && field != null && field.params.contains("TDFieldOptionIsAgreement") && field.params.contains(
                            "TDFieldOptionReadRequired"
                        ) && field.action != null
                    ) {
                        // A read-required agreement cannot be checked directly; checking it opens the agreement instead.
                        enabled = false
                        // Once enabled is false, every attempt to check the box is reverted, and a
                        // true change runs the agreement action. The nested setChecked(false)
                        // fires this listener again with false, which only unchecks again and
                        // stops there. If setEnabled(true) is called later, the listener just
                        // keeps whatever state was set.
                        addCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                            if (enabled) {
                                if (isChecked) {
                                    buttonView.setChecked(true)
                                } else {
                                    buttonView.setChecked(false)
                                }
                            } else {
                                buttonView.setChecked(false)
                                if (!enabled && isChecked) {
                                    val agreementField = fieldOption.field
                                    if (agreementField != null) {
                                        val fieldAction = agreementField.action
                                        if (fieldAction != null && fieldAction.type != null) {
                                            controller.handleFieldAction(fieldAction, agreementField)
                                        }
                                    }
                                }
                            }
                        })
                    }
                    text.setSpan(
                        span,
                        start,
                        start + link.string.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            label.setText(text)
            // A movement method is needed for ClickableSpan taps in the label to reach onClick.
            label.setMovementMethod(LinkMovement())
            setLabelFor(label.getId())
            setLabelFor(checkBox.getId())
            // In the link branch only the control forwards clicks to the row, because the row
            // itself has no click listener to redirect taps. In radio mode the click is forwarded
            // only when the option does not read as checked.
            checkBox.setOnClickListener(OnClickListener { v: View? ->
                if (enabled) {
                    if (mode == Mode.MODE_RADIOBUTTON) {
                        if (!isChecked) {
                            callOnClick()
                        }
                    } else {
                        callOnClick()
                    }
                }
            })
        } else {
            label.setText(fieldOption.text)
            // Without links, a tap anywhere on the row clicks the control. In radio mode a checked
            // option ignores the tap, so a radio cannot be unchecked by tapping it again.
            setOnClickListener(OnClickListener { v: View? ->
                if (enabled) {
                    if (mode == Mode.MODE_RADIOBUTTON) {
                        if (!isChecked) {
                            checkBox.performClick()
                        }
                    } else {
                        checkBox.performClick()
                    }
                }
            })
        }
        // The 8dp gap between control and label is added only when the label has text. A blank
        // label is hidden so it takes no space.
        if (!label.getText().isBlank()) {
            val labelParams = label.getLayoutParams() as MarginLayoutParams
            labelParams.setMarginStart(DensityUtils.dpToPx(8))
            label.setLayoutParams(labelParams)
        } else {
            label.setVisibility(GONE)
        }
        // This is the only listener set directly on the control. Extra listeners are added through
        // addCheckedChangeListener, so they are not overwritten. Any real change also clears the
        // control's error status and tells the activity.
        checkBox.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (disableCheckedChangeListener) {
                return@OnCheckedChangeListener
            }
            checkedChangeListener?.onCheckedChanged(buttonView, isChecked)
            val size = checkedChangeListeners.size
            // Iterates by index up to the size read before the loop, so the loop does not pick up
            // listeners added while it is running.
            for (i in 0 until size) {
                checkedChangeListeners[i].onCheckedChanged(buttonView, isChecked)
            }
            val isError = checkBox.hasErrorStatus()
            if (isError) {
                checkBox.setErrorStatus(false)
                mainActivity.onErrorStatusCleared()
            }
        })
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES)
        applyConstraints()
    }

    /**
     * Recomputed on every read, so callers must set the label colour again after any change to
     * focus, checked, error or enabled state.
     */
    private val labelColor: Int
        get() = computeLabelColor()

    // Focused labels turn blue and disabled ones grey, unless the option is idle, checked or in error.
    private fun computeLabelColor(): Int {
        // A worked case: when the row is enabled, focused, checked and without error, isIdle and
        // isCheckedIdle are false because of focus, and isErrored is false, so the focused colour
        // is chosen. Adding an error makes isErrored true, and the default colour is kept even
        // though the row has focus.
        val isIdle = isEnabled() && !hasFocus() && !this.isChecked && !errorStatus
        val isFocused = isEnabled() && hasFocus()
        val isCheckedIdle = isEnabled() && !hasFocus() && this.isChecked && !errorStatus
        val isDisabled = !isEnabled()
        val isErrored = isEnabled() && errorStatus
        var color = -0xe7e6e7
        if (!isIdle && !isCheckedIdle && !isErrored) {
            if (isFocused) {
                color = -0xff9f04
            } else if (isDisabled) {
                color = -0x969495
            }
        }
        return color
    }

    private fun createDescriptionView(): TextView {
        val description = TextView(context)
        description.setId(View.generateViewId())
        val layoutParams = ConstraintLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        layoutParams.topMargin = DensityUtils.dpToPx(6)
        description.setLayoutParams(layoutParams)
        description.setTextColor(createTextColors())
        val descriptionText = fieldOption.description
        description.setText(descriptionText)
        // Null and empty descriptions are both hidden. Whitespace-only text stays visible, unlike
        // the label's isBlank check.
        description.setVisibility(if (descriptionText != null && descriptionText.length != 0) VISIBLE else GONE)
        return description
    }

    private fun createTextColors(): ColorStateList {
        // ColorStateList uses the first state set that matches. The disabled entry must therefore
        // come before the empty set, which matches every state.
        return ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf()
            ),
            intArrayOf(-0x969495, -0xa9a8a9)
        )
    }

    private fun computeBottomMargin(option: FieldOption): Int {
        val field = option.field
        val hasDivider =
            field != null && field.params?.contains("TDFieldOptionShowDividerBetweenItems") == true
        // The divider spacing takes priority over the text check, so even an option with no text
        // gets it.
        if (hasDivider) {
            return getResources().getDimensionPixelSize(Dimens.dividedOptionSpacing)
        }
        val optionText = option.text
        return if (optionText != null && !optionText.isBlank()) {
            getResources().getDimensionPixelSize(Dimens.optionSpacing)
        } else 0
    }

    private fun applyConstraints() {
        // The control and label constrain each other's bottoms, so their bottom edges line up
        // whichever one is taller.
        val checkboxParams = checkBox.layoutParams as ConstraintLayout.LayoutParams
        checkboxParams.topToTop = LayoutParams.PARENT_ID
        checkboxParams.startToStart = LayoutParams.PARENT_ID
        checkboxParams.bottomToBottom = label.id
        checkBox.setLayoutParams(checkboxParams)
        val labelParams = label.layoutParams as ConstraintLayout.LayoutParams
        labelParams.topToTop = LayoutParams.PARENT_ID
        labelParams.startToEnd = checkBox.id
        labelParams.endToEnd = LayoutParams.PARENT_ID
        labelParams.bottomToBottom = checkBox.id
        // constrainedWidth with a zero bias keeps long labels wrapping between the control and the
        // parent's end, aligned to the start instead of centred.
        labelParams.constrainedWidth = true
        labelParams.horizontalBias = 0.0f
        label.setLayoutParams(labelParams)
        val descriptionParams = description.layoutParams as ConstraintLayout.LayoutParams
        descriptionParams.topToBottom = label.id
        // The description starts at the label's start, so it is indented past the control.
        descriptionParams.startToStart = label.id
        descriptionParams.endToEnd = LayoutParams.PARENT_ID
        descriptionParams.constrainedWidth = true
        descriptionParams.horizontalBias = 0.0f
        description.setLayoutParams(descriptionParams)
    }

    private fun applyTextStyles() {
        val layout = fieldOption.field?.layout
        // The field's layout typography is used when present, and shared label styles otherwise.
        // Label and description always get the same style.
        val styleDelegate =
            layout?.let { TextTypography.fromData(it) } ?: LabelTextStyles
        StyleApplier.applyTextStyle(label, styleDelegate)
        StyleApplier.applyTextStyle(description, styleDelegate)
    }

    fun addCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener) {
        // Duplicates are found with equals. Adding the same listener instance twice registers it
        // once, but two separately created lambdas both stay.
        if (!checkedChangeListeners.contains(listener)) {
            checkedChangeListeners.add(listener)
        }
    }

    fun updateAccessibilityDescriptions() {
        // This runs only for agreement options while analytics is not ready. Otherwise the
        // descriptions set in init are kept.
        if (!GardafenSdk.isAnalyticsReady && fieldOption.field.params.contains("TDFieldOptionIsAgreement")) {
            val labelText = fieldOption.text
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES)
            checkBox.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES)
            var description = labelText
            if (labelText != null && fieldOption.links != null && fieldOption.links.size > 0) {
                // A single link whose text equals the whole label (ignoring case) is read as one
                // action. Any other set of links points the user to the links menu that
                // onCreateContextMenu builds.
                description = if (fieldOption.links.size == 1 && fieldOption.links[0].string.equals(
                        fieldOption.text,
                        ignoreCase = true
                    )
                ) {
                    labelText + ". " + StringResources.localize("Double tap to activate.")
                } else {
                    labelText + ". " + StringResources.localize("Double tap and hold for links menu.")
                }
            }
            label.setContentDescription(description)
            checkBox.setContentDescription(
                StringResources.localize(
                    "%s Agreement.",
                    label.getText()
                ) + " " + StringResources.localize("Double tap to activate.")
            )
        }
    }

    fun refresh() {
        applyTextStyles()
        updateAccessibilityDescriptions()
        // Posted so the layout request runs after the current pass, once the new styles are in
        // place.
        post { requestLayout() }
    }

    override fun onCreateContextMenu(menu: ContextMenu) {
        if (GardafenSdk.isVoiceAssistantEnabled() && fieldOption.links.size > 0) {
            // Marking the menu open makes the link spans' onClick return early while the menu is
            // shown.
            mainActivity.contextMenuOpen = true
            mainActivity.onContextMenuOpened()
            menu.clear()
            val submenu = menu.addSubMenu("Links")
            for (link in fieldOption.links) {
                // Links with this url get no menu item.
                if (link.url != "http://bold") {
                    submenu.add(link.string).setOnMenuItemClickListener {
                        announceForAccessibility(StringResources.localize("Loading"))
                        controller.showMessage(link.url)
                        // Returning false leaves the click unconsumed, so normal menu handling
                        // continues after the message is shown.
                        false
                    }
                }
            }
        }
        super.onCreateContextMenu(menu)
        announceForAccessibility(StringResources.localize("Menu Open"))
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        label.setTextColor(labelColor)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When enabled and without links, the row consumes every touch event and clicks only on
        // ACTION_UP. Otherwise it still clicks on ACTION_UP but passes the event to the default
        // handling.
        if (enabled && fieldOption.links.size <= 0) {
            if (event.action == MotionEvent.ACTION_UP) {
                callOnClick()
            }
            return true
        }
        if (event.action == MotionEvent.ACTION_UP) {
            callOnClick()
        }
        return super.onTouchEvent(event)
    }

    override fun sendAccessibilityEvent(eventType: Int) {
        // With the voice assistant on and analytics not ready, the announcement is built by hand:
        // label, role, checked state, then either an activation hint or "Not active." when the row
        // is gated off. Every other event goes to the default handling.
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isAnalyticsReady) {
            val description = StringBuilder()
            description.append(label.getText())
            description.append(StringResources.localize(", checkbox."))
            if (this.isChecked) {
                description.append(StringResources.localize("Checked."))
            } else {
                description.append(StringResources.localize("Not checked."))
            }
            description.append("\n")
            if (enabled) {
                description.append(StringResources.localize("Double tap to activate."))
            } else {
                description.append(StringResources.localize("Not active."))
            }
            announceForAccessibility(description.toString())
        } else {
            super.sendAccessibilityEvent(eventType)
        }
    }

    fun setChecked(checked: Boolean) {
        // The flag wraps only the control's update, so listeners see no change made in code. The
        // label colour is set again afterwards because it depends on the checked state.
        disableCheckedChangeListener = true
        checkBox.setChecked(checked)
        disableCheckedChangeListener = false
        label.setTextColor(labelColor)
    }

    /**
     * Also updates the row's own enabled state, which the label colour reads, focusability and the
     * private flag that gates click and touch handling.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        checkBox.setEnabled(enabled)
        isFocusable = enabled
        // Setting this to true also lifts the read-required agreement lock, so its extra listener
        // stops reverting checks.
        this.enabled = enabled
        label.setTextColor(labelColor)
        description.setEnabled(enabled)
    }

    fun setErrorStatus(isError: Boolean) {
        // Stored here as well as on the control because the label colour reads this flag, not the
        // control's status.
        errorStatus = isError
        checkBox.setErrorStatus(isError)
        label.setTextColor(labelColor)
    }

    val isCheckedValue: Boolean
        get() = isChecked

    fun removeFromContainer() {
        // Delegates to the group, passing this option, to clear error statuses.
        formCheckboxContainer.clearErrorStatuses(this)
    }

    val isChecked: Boolean
        get() = checkBox.isChecked
    val hasErrorStatus: Boolean
        get() = checkBox.hasErrorStatus()

    /**
     * Replaces any earlier single listener. Passing null removes it, while the added listeners
     * stay registered.
     */
    fun setCheckedChangeListener(checkedChangeListener: CompoundButton.OnCheckedChangeListener?) {
        this.checkedChangeListener = checkedChangeListener
    }
}

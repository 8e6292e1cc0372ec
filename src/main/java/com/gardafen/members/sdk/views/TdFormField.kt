/*
 * Builds one form input as a vertical stack: an optional title and helper line, a container from
 * FormContainerFactory that holds the actual input, and an error line beneath. Layout and
 * behaviour are driven by the string flags in field.params, which set margins, width fractions,
 * locking and which validators isValid runs. Most getters and setters forward to the container,
 * cast to DropDownContainer, EditTextContainer or DatePickerContainer, and do nothing when it is
 * another kind. Error and warning display changes through setFormStatus and setErrorStatus, which
 * animate visibility changes with a delayed transition. The companion builds fields and attaches
 * them to a parent.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import accessibility.InputFieldAccessibility
import app.typography.DefaultTextStyles
import app.typography.FieldRenderer
import app.typography.LabelTextStyles
import app.ui.AppUtils
import app.ui.AsyncValidationListener
import app.ui.CardValidation
import app.ui.ErrorHandler
import app.ui.FieldValidator
import app.ui.FieldView
import app.ui.TextViewUtils
import app.ui.ViewAncestors
import app.util.setIconWithMargin
import app.util.RegexValidator
import app.util.StringResources
import app.util.StyleApplier
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.form.text.field.container.DatePickerContainer
import com.gardafen.members.sdk.views.form.text.field.container.DropDownContainer
import com.gardafen.members.sdk.views.form.text.field.container.EditTextContainer
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer
import com.gardafen.members.sdk.views.form.text.field.container.ProgressContainer
import com.gardafen.members.sdk.views.form.text.field.container.SubmittableContainer
import form.Dimens
import form.DrawableRes
import form.StringResIds
import form.ViewIds
import fields.ErrorTextResolver
import fields.FieldErrorUtils
import fields.FormContainerFactory
import form.FormFieldApi
import screens.ScreenController
import events.FieldProperty
import units.DensityUtils
import kotlin.math.roundToInt

/**
 * Main form field composite: orchestrates title/helper/container/error views and validation.
 */
class TdFormField(
    activity: ActivityBase,
    screenController: ScreenController?,
    field: FormField
) : LinearLayout(activity), FieldView, FormFieldApi, FieldValidator {
    override val field: FormField
    private val activity: ActivityBase
    private val formErrorDelegate: ErrorHandler
    /**
     * Last value passed to setFormStatus; nothing else in this class changes it, so it can
     * disagree with the container's status after setErrorStatus or focusField.
     */
    private var formStatus: FormStatus = FormStatus.Idle
    /**
     * Set only by setErrorStatus and read by hasError; setFormStatus(Idle) does not clear it.
     */
    private var hasErrorState = false

    private val formContainer: FormContainer
    private var titleView: AppCompatTextView? = null
    private var helperView: AppCompatTextView? = null
    private val errorView: TextView
    /**
     * Resolved on first use and then cached, so a later change of parent does not move the scene
     * root.
     */
    private lateinit var sceneRootLazy: Lazy<ViewGroup?>

    /**
     * Width cache compared in onLayout and onMeasure; it holds whichever width was written last,
     * the fraction onLayout assigned or the size onMeasure measured. It starts at MATCH_PARENT
     * (-1).
     */
    private var measuredWidth = 0
    private var measuredHeight = 0

    init {
        this.activity = activity
        this.field = field
        formErrorDelegate = ErrorHandler(field)
        // Back-reference so code that holds only the FormField can reach this view.
        field.view = this

        orientation = VERTICAL
        // The composite itself is not reported to accessibility services; its child views still
        // can be, and the delegate set below shapes how the field is announced.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO

        setupContainerMarginPadding(field)

        val title = field.title
        // The title and helper are added only when the title is non-empty and the HideTitle flag
        // is absent; a params list of null counts as absent.
        if (title.isNotEmpty() && field.params?.contains("TDFieldOptionHideTitle") != true) {
            // Helper text is resolved only inside this block, so a hidden title also hides the
            // helper.
            val resolvedHelperText = ErrorTextResolver.resolveHelperText(field, context)
            val titleViewInstance = TitleView(context, title)
            titleView = titleViewInstance
            addView(titleViewInstance)

            var helperViewInstance: AppCompatTextView? = null
            resolvedHelperText?.let {
                helperViewInstance = HelperView(context, it)
                addView(helperViewInstance)
            }
            helperView = helperViewInstance
            helperViewInstance?.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            refreshDatePicker()
            // Points the label at the title for now; createErrorView later points labelFor at the
            // error view, and that later assignment is the one that remains.
            labelFor = titleViewInstance.id
        }

        // Child order in this vertical layout is title, helper, container, error view, because
        // each addView appends.
        formContainer = createContainer(screenController)

        if (field.params?.contains("TDFieldOptionLocked") == true || field.params?.contains("TDFieldOptionViewOnly") == true) {
            // Disabling is posted to the UI handler, so it runs after construction finishes; until
            // then the container is enabled. Locked and view-only fields are still skipped by
            // isValid because it reads the flags directly.
            activity.uiHandler().post { disableContainer(this) }
        }

        addView(formContainer as View)

        errorView = createErrorView()

        // Called again here, once the container exists, so a date picker container is refreshed
        // even when no title block ran.
        refreshDatePicker()

        ViewCompat.setAccessibilityDelegate(this, InputFieldAccessibility(this, field))

        sceneRootLazy = lazy {
            // Prefers the nearest ancestor with the transition scene root id; without one, the
            // direct parent is used, and if that is not a ViewGroup there is no root and changes
            // apply without animation.
            ViewAncestors.findAncestorById(this, ViewIds.transitionSceneRoot) ?: parent as? ViewGroup
        }
    }

    /**
     * Creates the concrete container implementation (edit text, dropdown, etc.)
     * via FormContainerFactory.
     */
    private fun createContainer(screenController: ScreenController?): FormContainer {
        // The factory receives this view as well, so the container can call back into the field.
        return FormContainerFactory.createContainer(field, activity, this, screenController)
    }

    /** Creates the error TextView, styles it, and adds it below the container. */
    private fun createErrorView(): TextView {
        return AppCompatTextView(context).apply {
            id = View.generateViewId()
            // Starts hidden; setErrorStatus or setWarningStatus make it visible.
            visibility = View.GONE
            compoundDrawablePadding = DensityUtils.dpToPx(8)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = DensityUtils.dpToPx(4)
                leftMargin = DensityUtils.dpToPx(4)
            }
            setTextColor(Color.rgb(24, 25, 25))
            StyleApplier.applyStyle(this, LabelTextStyles.captionRegular)
            // The error icon is tinted red here; setWarningStatus re-tints it amber and
            // setErrorStatus tints it red again, so the icon colour always follows the last of
            // those calls.
            setCompoundDrawablesWithIntrinsicBounds(DrawableRes.errorIcon, 0, 0, 0)
            StyleApplier.tintDrawables(
                this,
                Color.rgb(201, 49, 26)
            )
            TextViewUtils.setAccessibilityText(
                this,
                description = activity.resources.getString(StringResIds.errorDescription)
            )
            // Inside apply, addView resolves to the enclosing TdFormField, so the error view is
            // appended after the container.
            addView(this)
            this@TdFormField.labelFor = id
        }
    }

    /**
     * Applies warning state to error view and updates container status.
     */
    private fun setWarningStatus(warningText: String?) {
        // Started before any visibility change so the framework can animate the error line
        // appearing.
        beginTransition()
        errorView.visibility = View.VISIBLE
        // A null warning shows an empty but visible line.
        errorView.text = warningText ?: ""
        StyleApplier.tintDrawables(
            errorView,
            Color.rgb(170, 118, 5)
        )
        titleView?.setTextColor(Color.rgb(86, 87, 87))
        // Warning changes the container status but leaves hasErrorState untouched, so hasError
        // stays false for a warning alone.
        formContainer.setStatus(FormContainer.Status.WARNING)
    }

    /**
     * Computes initial container sizing based on params and padding.
     */
    private fun setupContainerMarginPadding(field: FormField) {
        // MATCH_PARENT here is the starting width; onLayout narrows it later for fraction-size
        // flags under a RelativeLayout.
        measuredWidth = ViewGroup.LayoutParams.MATCH_PARENT

        val resources = resources
        var leftMargin = resources.getDimensionPixelSize(Dimens.fieldHorizontalMargin)
        var rightMargin = resources.getDimensionPixelSize(Dimens.fieldHorizontalMargin)
        var bottomMargin = resources.getDimensionPixelSize(Dimens.fieldVerticalMargin)

        // Flags are checked once per occurrence, so a repeated Indent doubles the horizontal
        // margins again; for a 16px base, one Indent gives 32px and two give 64px.
        for (param in field.params) {
            if (param == "TDFieldOptionIndent") {
                leftMargin *= 2
                rightMargin *= 2
            }
            // Only this flag writes field.topMargin; for other fields the value already on the
            // field is used below unchanged.
            if (param == "TDFieldOptionDropdownConditional") {
                // A conditional dropdown marked first keeps the normal vertical gap above it
                // unless SkipVerticalPadding is also set; any other conditional dropdown gets no
                // top gap, so it sits directly under the field before it.
                if (field.params?.contains("TDFieldOptionDropdownFirst") == true) {
                    field.topMargin = if (field.params?.contains("TDFieldOptionSkipVerticalPadding") == true) {
                        0
                    } else {
                        resources.getDimensionPixelSize(Dimens.fieldVerticalMargin)
                    }
                } else {
                    field.topMargin = 0
                }

                // These two exceptions are keyed on screen names and apply only with
                // SingleConditional; on any other screen the margins stay as computed above.
                if (field.params?.contains("TDFieldOptionSingleConditional") == true &&
                    field.screen.name == "ConsultationDermIntake"
                ) {
                    bottomMargin = 0
                }

                if (field.params?.contains("TDFieldOptionSingleConditional") == true &&
                    field.screen.name == "AccountProfileEdit"
                ) {
                    field.topMargin = 0
                }
            }
        }

        val layoutParams = LayoutParams(measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            // Field padding is in dp and is added on top of the pixel margins; at density 2,
            // padding.top of 8 with topMargin 0 gives a 16px top margin.
            setMargins(
                leftMargin + DensityUtils.dpToPxF(field.padding.left).roundToInt(),
                DensityUtils.dpToPxF(field.padding.top).roundToInt() + field.topMargin,
                rightMargin + DensityUtils.dpToPxF(field.padding.right).roundToInt(),
                bottomMargin + DensityUtils.dpToPxF(field.padding.bottom).roundToInt()
            )
        }
        setLayoutParams(layoutParams)
    }

    /**
     * Empty on purpose: reset has no effect on this view.
     */
    override fun onReset() {}

    override fun isValid(): Boolean {
        // Locked, view-only and disabled fields always pass, because their value cannot be changed
        // by the user.
        if (field.params?.contains("TDFieldOptionLocked") != true &&
            field.params?.contains("TDFieldOptionViewOnly") != true &&
            isEnabled
        ) {
            // An autocomplete box checks its own value: against its options, or whether it may be empty.
            (editText as? AutocompleteFieldView)?.let { return it.fieldErrorMessage.isNullOrEmpty() }
            // With bypass on, an empty value passes; a non-empty value still goes through every
            // check below.
            if (bypassIsValid && getText() == "") return true

            var checksPass = true
            if (field.params?.contains("TDFieldOptionCreditCard") == true) {
                // Assigned rather than combined because it is the first check; every later check
                // uses && so it runs only while earlier checks still pass.
                checksPass = CardValidation.isValidCardNumber(getText())
            }

            if (field.params?.contains("TDFieldOptionYear") == true) {
                checksPass = checksPass && FieldErrorUtils.isValidYear(this)
            }
            if (field.params?.contains("TDFieldOptionMonth") == true) {
                checksPass = checksPass && FieldErrorUtils.isValidMonth(this)
            }
            if (field.params?.contains("TDFieldOptionEmail") == true) {
                checksPass = checksPass && FieldErrorUtils.isValidEmail(this)
            }
            if (field.params?.contains("TDFieldOptionZipCode") == true) {
                checksPass = checksPass && FieldErrorUtils.isValidZipCode(this)
            }
            if (field.params?.contains("TDFieldOptionDateOfBirth") == true) {
                checksPass = checksPass && FieldErrorUtils.isValidDateOfBirth(this)
            }
            if (field.params?.contains("TDFieldOptionPhoneNumber") == true) {
                checksPass = checksPass && FieldErrorUtils.isValidPhoneNumber(this)
            }
            if (field.params?.contains("TDFieldOptionTextArea") == true) {
                checksPass = checksPass && FieldErrorUtils.isValidTextArea(this)
            }
            if (field.params?.contains("TDFieldOptionAsyncValidation") == true) {
                checksPass = checksPass && FieldErrorUtils.isAsyncValid(this)
            }
            if (field.params?.contains("TDFieldOptionRegexValidation") == true) {
                checksPass = checksPass && RegexValidator.validateRegex(field, getText()).first
            }
            if (field.params?.contains("TDFieldOptionDateRangeValidation") == true) {
                checksPass = checksPass && FieldErrorUtils.isValidDateRange(this)
            }
            if (field.params?.contains("TDFieldOptionShowCharacterCounter") == true) {
                checksPass = checksPass && FieldErrorUtils.isValidCharacterCount(this)
            }
            // Non-empty text is required even when every flagged check passes: a field with no
            // flags and text "" is invalid, and with text "abc" it is valid.
            return getText().isNotEmpty() && checksPass
        }
        return true
    }

    override fun handleProperty(property: FieldProperty): Boolean {
        when (property.type) {
            FieldProperty.PropertyType.CLEAR_INPUT -> {
                // Clears both the text and, for a dropdown, the selection back to index 0; on
                // other containers setDropdownSelection does nothing.
                setText("")
                setDropdownSelection(0)
            }

            FieldProperty.PropertyType.UPDATE_DROPDOWN_INPUT -> {
                (formContainer as? DropDownContainer)?.updateInput(property)
            }

            else -> return false
        }
        return true
    }

    override fun clearFocus() {
        // The container's visual state is reset before Android focus is dropped, so the field does
        // not keep its focused look.
        resetStatus()
        super.clearFocus()
    }

    fun submit() {
        (formContainer as? SubmittableContainer)?.submit()
        activity.onFieldSubmitted()
    }

    override fun getBaseline(): Int {
        // The baseline sits at the vertical middle of the container: title height 40, helper 30,
        // container top margin 8 and container height 100 give 40 + 30 + 8 + 50 = 128. It reads
        // measured heights, so it is meaningful only after measure.
        var baseline = 0
        titleView?.let { baseline += it.measuredHeight }
        helperView?.let { baseline += it.measuredHeight }
        formContainer.let {
            if (it is View) {
                val layoutParams = it.layoutParams
                if (layoutParams is MarginLayoutParams) {
                    baseline += layoutParams.topMargin
                }
                baseline += (it.measuredHeight / 2.0f).roundToInt()
            }
        }
        return baseline
    }

    /**
     * A field with no value gets the field's error_missing text when that is a String, otherwise a
     * default "missing" message. Any other value gets the "invalid" message. An autocomplete box
     * gives its own message.
     */
    override fun getFieldErrorMessage(): String {
        (editText as? AutocompleteFieldView)?.fieldErrorMessage?.let { return it }
        // An autocomplete box's own message is returned above when it has one; otherwise it falls
        // through to the generic messages below.
        val title = AppUtils.formatTitle(field.title)
        val value = getFieldValue()

        var message = if (value.isNullOrEmpty()) {
            // Any non-String error_missing value is ignored and the default wording is used.
            val errorMissing = AppUtils.findValue(field, "error_missing")
            if (errorMissing is String) {
                StringResources.formatString(errorMissing, arrayOf<Any>(title))
            } else {
                StringResources.formatString("%s field is missing", arrayOf<Any>(title))
            }
        } else {
            StringResources.formatString("%s field is invalid", arrayOf<Any>(title))
        }

        FieldErrorUtils.errorDetail(this)?.let {
            // For regex validation the detail replaces the whole message; otherwise it is
            // appended, so a title T with invalid value and detail D becomes the invalid message
            // for T, then ": D".
            message = if (field.params.contains("TDFieldOptionRegexValidation")) {
                it
            } else {
                "$message: $it"
            }
        }
        return message
    }

    fun focusField() {
        // Locked and view-only fields never take the focused look.
        if (field.params?.contains("TDFieldOptionLocked") == true ||
            field.params?.contains("TDFieldOptionViewOnly") == true
        ) {
            return
        }
        formContainer.setStatus(FormContainer.Status.FOCUSED)
        titleView?.setTextColor(Color.rgb(86, 87, 87))
    }

    fun hideWarning() {
        // Skipping the transition when already hidden avoids starting an animation that changes
        // nothing.
        if (errorView.visibility == VISIBLE) {
            beginTransition()
            errorView.visibility = GONE
        }
    }

    /**
     * Adjust width on third/two-thirds/half for RelativeLayout parents.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Fraction widths apply only under a RelativeLayout parent; in other parents the field
        // keeps its layout width.
        if (parent != null &&
            layoutParams != null &&
            layoutParams is RelativeLayout.LayoutParams
        ) {
            val parentWidth = (parent as View).width
            // The subtracted gap is 1.5 times the horizontal margin, with a separate margin inside
            // a family history view; a 16px margin gives 24px.
            val padding = (
                1.5f * if (parent is FamilyHistoryFieldView) {
                    activity.dimension(Dimens.familyHistoryFieldMargin)
                } else {
                    activity.dimension(Dimens.fieldHorizontalMargin)
                }
            ).roundToInt()
                // Third size takes priority over two-thirds, and two-thirds over half, if several
                // flags are set. With parent width 900 and a 24px gap, the widths are 276, 576 and
                // 426.
                if (field.params?.contains("TDFieldOptionThirdSize") == true) {
                val newWidth = (parentWidth / 3.0f).roundToInt() - padding
                // Writing only on change keeps repeated layout passes from touching the layout
                // params again.
                if (newWidth != measuredWidth) {
                    layoutParams.width = newWidth
                    measuredWidth = newWidth
                }
            } else if (field.params?.contains("TDFieldOptionTwoThirdsSize") == true) {
                val newWidth = (parentWidth / 1.5f).roundToInt() - padding
                if (newWidth != measuredWidth) {
                    layoutParams.width = newWidth
                    measuredWidth = newWidth
                }
            } else if (field.params?.contains("TDFieldOptionHalfSize") == true) {
                val newWidth = (parentWidth / 2.0f).roundToInt() - padding
                if (newWidth != measuredWidth) {
                    layoutParams.width = newWidth
                    measuredWidth = newWidth
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Refreshes the cache after each measure, so the next onLayout compares its target width
        // with the size that was actually measured.
        if (measuredWidth != getMeasuredWidth() || measuredHeight != getMeasuredHeight()) {
            measuredWidth = getMeasuredWidth()
            measuredHeight = getMeasuredHeight()
        }
    }

    fun isEditable(): Boolean {
        // Ignore, Locked and ViewOnly each make the field non-editable; any one of them is enough.
        return !(field.params?.contains("TDFieldOptionIgnore") == true ||
                field.params?.contains("TDFieldOptionLocked") == true ||
                field.params?.contains("TDFieldOptionViewOnly") == true)
    }

    override fun setErrorStatus(isError: Boolean) {
        // Recorded first so hasError reflects the call even when the error line stays hidden.
        hasErrorState = isError
        beginTransition()
        val currentText = errorView.text
        // The error line shows only when there is text, so setErrorMessage must come before this
        // call, as setFormStatus does; an error with no message still turns the title and
        // container red.
        errorView.visibility = if (isError && currentText != null && currentText.isNotEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // Resets the tint to red every time, undoing an amber tint left by setWarningStatus.
        StyleApplier.tintDrawables(
            errorView,
            Color.rgb(201, 49, 26)
        )
        titleView?.setTextColor(
            if (isError) Color.rgb(201, 49, 26) else Color.rgb(86, 87, 87)
        )
        formContainer.setStatus(
            if (isError) {
                FormContainer.Status.ERROR
            } else {
                FormContainer.Status.DEFAULT
            }
        )
    }

    override fun setFocusable(focusable: Boolean) {
        // Turning focus off always applies; turning it on is ignored for locked and view-only
        // fields.
        if (!focusable || (field.params?.contains("TDFieldOptionLocked") != true &&
                    field.params?.contains("TDFieldOptionViewOnly") != true)
        ) {
            formContainer.setContainerFocusable(focusable)
            super.setFocusable(focusable)
        }
    }

    override fun setFocusableInTouchMode(focusable: Boolean) {
        // Unlike setFocusable, only Locked blocks enabling here, so a view-only field can still
        // become focusable in touch mode.
        if (!focusable || field.params?.contains("TDFieldOptionLocked") != true) {
            formContainer.setContainerFocusableInTouchMode(focusable)
            super.setFocusableInTouchMode(focusable)
        }
    }

    fun setFormStatus(value: FormStatus) {
        this.formStatus = value
        when (value) {
            // Idle hides the message and greys the title but leaves the container status and
            // hasErrorState as they were.
            FormStatus.Idle -> {
                if (errorView.visibility == VISIBLE) {
                    beginTransition()
                    errorView.visibility = GONE
                }
                titleView?.setTextColor(Color.rgb(86, 87, 87))
            }

            is FormStatus.Error -> {
                // The message is set before setErrorStatus so the visibility check there sees
                // non-empty text.
                setErrorMessage(value.message)
                setErrorStatus(true)
            }

            is FormStatus.Warning -> {
                setWarningStatus(value.message)
            }
        }
    }

    fun resetToFocused() {
        // Idle first clears the message and title colour, then the container is marked focused.
        setFormStatus(FormStatus.Idle)
        formContainer.setStatus(FormContainer.Status.FOCUSED)
    }

    override fun getFieldValue(): String? {
        return formContainer.getFieldValue()
    }

    private fun disableContainer(tdFormField: TdFormField) {
        // Only the container is disabled; this view's own isEnabled is left unchanged.
        tdFormField.formContainer.setContainerEnabled(false)
    }

    private fun beginTransition() {
        // With no scene root the call is skipped and visibility changes apply at once.
        getSceneRootForTransition()?.let { TransitionManager.beginDelayedTransition(it) }
    }

    private fun getDatePickerContainer(): DatePickerContainer? {
        return if (formContainer is DatePickerContainer) {
            formContainer
        } else {
            null
        }
    }

    private fun getProgressContainer(): ProgressContainer? {
        return if (formContainer is ProgressContainer) {
            formContainer
        } else {
            null
        }
    }

    private fun getSceneRootForTransition(): ViewGroup? {
        return sceneRootLazy.value
    }

    private fun refreshDropdown() {
        (formContainer as? DropDownContainer)?.refresh()
    }

    override fun getBottomMargin(): Int {
            // Always 0, whatever margins setupContainerMarginPadding applied.
            return 0
        }

    val bypassIsValid: Boolean
        get() {
            // Read by isValid to let an empty value pass.
            return formContainer.getBypassIsValid()
        }

    val closeButton: ImageView?
        get() {
            // Null unless the container is an edit text container and its close button is an
            // ImageView.
            return (formContainer as? EditTextContainer)?.getCloseButton() as? ImageView
        }

    val downArrow: ImageView?
        get() {
            return (formContainer as? DropDownContainer)?.getDownArrow() as? ImageView
        }

    val dropDown: DropDownView?
        get() {
            return (formContainer as? DropDownContainer)?.getDropDown() as? DropDownView
        }

    val editText: EditText?
        get() {
            // Null for containers that are not edit text containers; isValid and
            // getFieldErrorMessage use it to detect an autocomplete box.
            return (formContainer as? EditTextContainer)?.getTextInputView()
        }

    fun getErrorView(): TextView {
        return errorView
    }

    fun getFormContainer(): FormContainer {
        return formContainer
    }

    override fun getFormErrorModel(): FormErrorModel {
        return formErrorDelegate.getFormErrorModel()
    }

    fun getFormStatus(): FormStatus {
        return formStatus
    }

    val helperText: String?
        get() {
            // Null when no helper line was created, either because there was no helper text or
            // because the title block was skipped.
            return helperView?.text?.toString()
        }

    fun getHelperTextView(): AppCompatTextView? {
        return helperView
    }

    val leftIcon: ImageView
        get() {
            // A hard cast: throws if the container's left icon is not an ImageView.
            return formContainer.getLeftIcon() as ImageView
        }

    val statusContainer: ViewGroup
        get() {
            // A hard cast: throws if the container's status container is not a ViewGroup.
            return formContainer.getStatusContainer() as ViewGroup
        }

    fun getText(): String {
        return formContainer.getText()
    }

    val title: String
        get() {
            // Empty when the title is hidden or absent, even if field.title has text.
            return titleView?.text?.toString() ?: ""
        }

    fun getTitleView(): AppCompatTextView? {
        return titleView
    }

    override fun hasError(): Boolean {
        return hasErrorState
    }

    override fun hasFocus(): Boolean {
        // Follows the container's status rather than Android focus, so focusField and
        // resetToFocused make this true without moving input focus.
        return formContainer.getStatus() == FormContainer.Status.FOCUSED
    }

    override fun refreshDatePicker() {
        (formContainer as? DatePickerContainer)?.refresh()
    }

    fun refreshDropdownIf(refresh: Boolean) {
        if (refresh) {
            refreshDropdown()
        }
    }

    fun removeDownArrow() {
        downArrow?.let {
            // The arrow is removed from the status container, so it needs a dropdown container
            // whose arrow is an ImageView.
            statusContainer.removeView(it)
        }
    }

    fun resetDatePicker() {
        (formContainer as? DatePickerContainer)?.reset()
    }

    fun resetStatus() {
        formContainer.setStatus(FormContainer.Status.DEFAULT)
    }

    fun setBypassIsValid(bypassIsValid: Boolean) {
        formContainer.setBypassIsValid(bypassIsValid)
    }

    fun setClickListener(listener: OnClickListener) {
        setOnClickListener(listener)
    }

    fun setDecoratedText(spb: SpannableStringBuilder) {
        // Only the plain characters are kept; spans on the builder are dropped by toString.
        setTextValue(spb.toString())
    }

    fun setDropDownSelectedListener(listener: DropDownSelectedListener) {
        (formContainer as? DropDownContainer)?.setDropDownSelectedListener(listener)
    }

    fun setDropdownSelection(selection: Int) {
        (formContainer as? DropDownContainer)?.setDropdownSelection(selection)
    }

    fun setEditTextActionListener(editTextActionListener: EditTextContainer.EditTextActionListener?) {
        (formContainer as? EditTextContainer)?.setEditTextActionListener(editTextActionListener)
    }

    /**
     * Forwards to the container and to super, so isValid, which reads isEnabled, passes a disabled
     * field.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        formContainer.setContainerEnabled(enabled)
    }

    override fun setErrorMessage(errorMessage: String?) {
        errorView.text = errorMessage
    }

    override fun setFieldValue(value: Any) {
        (value as? String)?.let { formContainer.setFieldValue(it) }
    }

    fun setItemChangedListener(listener: DropDownContainer.ItemChangedListener) {
        formContainer.setItemChangedListener(listener)
    }

    fun setOnAsyncValidationListener(listener: AsyncValidationListener) {
        formContainer.setAsyncValidationListener(listener)
    }

    fun setOnDeactivatedListener(listener: EditTextContainer.DeactivatedListener) {
        (formContainer as? EditTextContainer)?.setOnDeactivatedListener(listener)
    }

    fun setText(value: String) {
        formContainer.setText(value)
    }

    fun setTextValue(text: String) {
        // Same as setText, so the container decides how the value is shown.
        setText(text)
    }

    fun setTimeInterval(timeInterval: Float) {
        (formContainer as? DatePickerContainer)?.setTimeInterval(timeInterval)
    }

    fun tintLeftIcon(color: Int, mode: Int, flags: Int) {
        (formContainer.getLeftIcon() as? ImageView)
            ?.let { it.setIconWithMargin(color, mode, flags) }
    }

    fun showLoading() {
        // Loading is shown only by progress containers; on other containers this and hideLoading
        // do nothing.
        getProgressContainer()?.setLoading(true)
    }

    fun hideLoading() {
        getProgressContainer()?.setLoading(false)
    }

    /**
     * Idle clears the message; Error and Warning each carry the message to display.
     */
    sealed class FormStatus {
        object Idle : FormStatus()
        data class Error(val message: String) : FormStatus()
        data class Warning(val message: String) : FormStatus()
    }

    /**
     * Grey, small helper line shown under the title.
     */
    private class HelperView(context: Context, subtitle: String) : AppCompatTextView(context) {
        init {
            setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            StyleApplier.applyStyle(this, DefaultTextStyles.smallRegular)
            setTextColor(Color.rgb(86, 87, 87))
            setText(subtitle)
        }
    }

    /**
     * Grey caption-style title, set to red by setErrorStatus while in error.
     */
    private class TitleView(context: Context, title: String) : AppCompatTextView(context) {
        init {
            setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            StyleApplier.applyStyle(this, LabelTextStyles.captionMedium)
            setTextColor(Color.rgb(86, 87, 87))
            setText(title)
        }
    }

    companion object {
        fun attachTo(
            activityBase: ActivityBase,
            root: ViewGroup,
            field: FormField,
            index: Int,
            viewController: ScreenController
        ): Boolean {
            // The field is created before it is registered, so the screen controller's first
            // responder is set even if adding to the parent reports failure.
            val tdFormField = createFromField(activityBase, field, viewController)
            if (field.params?.contains("TDFieldOptionFirstResponder") == true) {
                viewController.firstResponder = tdFormField
            }

            val attached = FieldRenderer.addField(activityBase, root, index, tdFormField, field)
            // Constraints are applied only for ConstraintLayout parents; other parents rely on the
            // layout params set during construction.
            if (root is ConstraintLayout) {
                FieldRenderer.applyConstraints(activityBase, field)
            }
            // Returns whatever FieldRenderer.addField reported.
            return attached
        }

        @JvmStatic
        fun create(
            activityBase: ActivityBase,
            value: String,
            placeholder: String,
            viewController: ScreenController?
        ): TdFormField {
            // Builds a FormField from the value and placeholder, then runs the same construction
            // path as createFromField.
            return createFromField(activityBase, FormContainerFactory.createField(value, placeholder), viewController)
        }

        @JvmStatic
        fun createFromField(
            activityBase: ActivityBase,
            field: FormField,
            viewController: ScreenController?
        ): TdFormField {
            return TdFormField(activityBase, viewController, field)
        }
    }
}

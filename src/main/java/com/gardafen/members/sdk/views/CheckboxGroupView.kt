/*
 * Builds a checkbox field as a vertical column: an optional top divider, the title, the options
 * (directly or inside a horizontal inner row), optional dividers and a hidden error line. Every
 * option view is stored both on its FieldOption and in optionViews, and the value, validation and
 * property methods each read one or the other. Showing an error takes two calls: setErrorMessage
 * stores the text, then setErrorStatus tints the unchecked options and shows or hides that text.
 * handleProperty lets screen events check options, flag errors or clear all options.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import form.FormFieldApi
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import units.dpToPx as toPixels
import form.R
import org.json.JSONArray
import org.json.JSONObject
import events.FieldProperty
import app.screens.ScreenCallbacks
import app.typography.FieldRenderer
import app.typography.LabelTextStyles
import app.ui.AppUtils
import ui.DataLog
import app.ui.ErrorHandler
import app.ui.FieldValidator
import app.ui.FieldView
import ui.findParentWithId
import util.ErrorStyles
import app.util.StringResources
import app.util.StyleApplier
import java.util.Locale

/**
 * CheckboxGroupView works with a group of CheckboxOptionView.
 *
 * A validation error is shown below the options (full message), and the unchecked
 * options are marked with an error status.
 */
@SuppressLint("ViewConstructor")
open class CheckboxGroupView(
    protected val activity: MainActivity,
    override val field: FormField,
    protected val controller: ScreenCallbacks
) : LinearLayout(activity), FieldView, FormFieldApi, FieldValidator {

    /**
     * Options are keyed by name in insertion order; an option with a duplicate name replaces the
     * earlier entry here, though both views stay in the layout.
     */
    private val fieldHelper = ErrorHandler(field)
    /**
     * Null until setErrorMessage stores a message.
     */
    private var errorMessage: String? = null
    /**
     * Changed only by setErrorStatus. The IS_ERROR_STATUS property path tints options without
     * touching it, so hasErrorStatus can disagree with what the options show.
     */
    private var errorStatus = false
    /**
     * Stays null when the title is blank or hidden, which is why later uses go through a safe
     * call.
     */
    private var titleLabel: FormTextLabelTextView? = null
    @JvmField
    val optionViews: MutableMap<String, CheckboxOptionView> = LinkedHashMap()
    /**
     * Created once in init and never replaced.
     */
    private var errorTextView: AppCompatTextView? = null
    /**
     * Ends up as the final option added; the agreement value reports only this option's checked
     * state.
     */
    private var lastCheckbox: CheckboxOptionView? = null

    // Container of the option views; replaced by a horizontal LinearLayout for the horizontal layout.
    private var optionContainer: ViewGroup = this

    // Optional layout param that forces checkboxes for the field to be rendered horizontally, otherwise rendered vertically
    private val horizontalLayout = field.params?.contains("TDFieldOptionHorizontalLayout") ?: false

    // Scene root for the error transition: the ancestor with the scene root id, else the parent.
    private val sceneRootLazy: Lazy<ViewGroup?> = lazy {
        // Resolved on first error toggle rather than at construction, because the parent is not
        // known until the view is attached; the result is then cached.
        val scene = this.findParentWithId(R.id.transition_scene_root)
        scene ?: (parent as? ViewGroup)
    }


    init {
        // Must run first: the agreement branch of getFieldValue only returns its map when
        // field.view is this view.
        field.view = this

        orientation = VERTICAL
        layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // Accessibility
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

        // Children stack in call order, so this divider sits above the title, and the error text
        // ends up below all options.
        addBottomDivider()
        addTitleLabel()

        // The inner row must exist before addOptionViews runs, because every option is added to
        // optionContainer.
        if (horizontalLayout) {
            addOptionContainer()
        }

        addOptionViews()
        addErrorTextView()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Binding repeats on every attach, so a view that is detached and re-attached is bound
        // again.
        FieldRenderer.bind(activity, field)
    }


    /**
     * Read-only access to the last option added, or null when the field has no options.
     */
    val checkbox: CheckboxOptionView?
        get() = lastCheckbox

    /**
     * An agreement counts as required unless it is also marked optional; required agreements need
     * every option checked, not just one.
     */
    private val isRequiredAgreement: Boolean = field.params?.contains("TDFieldOptionIsAgreement") == true &&
            field.params?.contains("TDFieldOptionIsOptional") != true

    /**
     * Used for the "at least one selected item" message and for the FormErrorModel.
     */
    private val fieldTitle: String
        get() {
            val title = this.field.title
            return when {
                !title.isNullOrEmpty() -> title
                // Fallback order: the field title, then the agreement label, then the raw field
                // name.
                isRequiredAgreement -> StringResources.resolve("Required agreement")
                else -> this.field.name
            }
        }

    /**
     * Populate the container with options views, one for each field item.
     */
    private fun addOptionViews() {
        // Views are created and added in field.options order.
        field.options.forEach { option ->
            createOptionView(option).let { view ->

                if (horizontalLayout) {
                    // Horizontal layout: wrap the width of the options and add an end margin.
                    view.layoutParams = (view.layoutParams as MarginLayoutParams).also {
                        // The cast assumes createOptionView gave the view margin params; the 16dp
                        // end margin spaces the options along the row.
                        it.width = LayoutParams.WRAP_CONTENT
                        it.marginEnd = 16.toPixels()
                    }
                }

                // option.view is read by getFieldValue, setOptionChecked and applyErrorToOptions;
                // optionViews is read by isValid, allOptionsValid, refreshStyle and CLEAR_INPUT.
                optionContainer.addView(view)
                option.view = view
                optionViews[option.name] = view
                // Set initial content description.
                view.updateAccessibilityDescriptions()
                // Hide the error message once an option is checked.
                view.addCheckedChangeListener(::onToggleChanged)

                // In the vertical layout optionContainer is this view, so a divider follows each
                // option, including the last.
                addOptionDivider(option)

                lastCheckbox = view
            }
        }
    }

    private fun addOptionDivider(option: FieldOption) {
        // Dividers between items are skipped in the horizontal layout, since options sit in their
        // own inner container there.
        if (option.field.params?.contains("TDFieldOptionShowDividerBetweenItems") == true && !horizontalLayout) {
            // The item spacing becomes the divider's bottom margin, which is the gap before the
            // next option.
            val divider = createDivider(resources.getDimensionPixelSize(R.dimen.divider_item_spacing))
            this.addView(divider)
        }
    }

    /**
     * Add a hidden text view that reports a failed validation by displaying the error message.
     */
    private fun addErrorTextView() {
        AppCompatTextView(context).let { errorText ->
            errorText.run {
                // A generated id lets setLabelFor below refer to this view.
                id = View.generateViewId()
                // Stays hidden until a validation error with a message is applied.
                visibility = GONE
                compoundDrawablePadding = 8.toPixels()
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).also {
                    it.bottomMargin = 8.toPixels()
                }
                // A fixed colour int for the error text.
                setTextColor(-15197927)
                StyleApplier.applyTextStyle(this, LabelTextStyles.captionRegular)
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_field_error, 0, 0, 0)
                // The error color here is the same value the title switches to while the error is
                // shown.
                StyleApplier.tintCompoundDrawables(this, -3591910)
            }
            // Links this view as the accessibility label of the error text through the generated
            // id.
            setLabelFor(errorText.id)
            addView(errorText)
            errorTextView = errorText
        }
    }


    /**
     * Within a horizontal linear layout, display options horizontally.
     */
    private fun addOptionContainer() {
        // A new LinearLayout is horizontal by default, so no orientation is set.
        optionContainer = LinearLayout(context)
        // Added to this column at the current position, between the title and the error text.
        addView(optionContainer)
    }

    /**
     * Only a check hides the error; unchecking an option never shows it again.
     */
    private fun onToggleChanged(button: CompoundButton, checked: Boolean) {
        if (checked) {
            errorTextView?.let { errorText ->
                if (errorText.visibility == View.VISIBLE) {
                    updateErrorVisibility(false)
                }
            }
        }
    }

    /**
     * Apply the given error status to the unchecked options matching `selectedName`
     * and show the given message below the options.
     *
     * @param selectedName  an option name (if non-empty), or null/empty to apply to all options
     * @param message error message shown below the options.
     */
    private fun applyErrorToOptions(errorStatus: Boolean, selectedName: String?, message: String?) {
        // A null or empty name selects every option; otherwise only options with that exact name.
        val selected = field.options.filter { (((selectedName == null) || selectedName.isEmpty()) || (it.name == selectedName)) }

        // Options without a checkbox view are skipped.
        val checkboxes = selected.mapNotNull { it.view as? CheckboxOptionView }
        // Checked options keep whatever error status they already have.
        val unchecked = checkboxes.filter { !it.isCheckedValue }
        unchecked.forEach {
            it.setErrorStatus(errorStatus)
        }

        // The text is written even when the line stays hidden; a null message clears it.
        errorTextView?.text = message

        // A null message always hides the error text, even when errorStatus is true, as in the
        // IS_ERROR_STATUS path.
        val showErrorText = errorStatus && message != null
        updateErrorVisibility(showErrorText)
    }

    private fun addTitleLabel() {
        val fieldTitle = field.title
        // A blank title, such as spaces only, adds no label.
        if (!fieldTitle.isBlank()) {
            // TDFieldOptionHideTitle suppresses the label even when the title has text.
            if ((field.params == null) || !field.params!!.contains("TDFieldOptionHideTitle")) {
                titleLabel = FormTextLabelTextView(activity)
                titleLabel!!.text = field.title ?: ""

                val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                // The gap between the title and the first option comes from a dimension resource.
                layoutParams.bottomMargin = titleLabel!!.resources.getDimensionPixelSize(R.dimen.field_title_bottom_margin)
                titleLabel!!.layoutParams = layoutParams

                titleLabel!!.setFormTextLabelAccessibilityDelegate(field)
                // The same normal title colour that updateErrorVisibility restores when the error
                // hides.
                titleLabel!!.setTextColor(-11118761)
                StyleApplier.applyTextStyle(titleLabel!!, LabelTextStyles.captionMedium)

                addView(titleLabel)
            }
        }
    }

    private fun addBottomDivider() {
        // Null params mean no top divider.
        field.params?.run {
            if (contains("TDFieldOptionHasBottomDivider")) {
                val showDividerBetweenItems = contains("TDFieldOptionShowDividerBetweenItems")
                // Example: with TDFieldOptionShowDividerBetweenItems also set, the top divider
                // takes the item spacing as its bottom margin, so its gap matches the dividers
                // between options.
                val heightPx: Int = resources.getDimensionPixelSize(if (showDividerBetweenItems) R.dimen.divider_item_spacing else R.dimen.divider_bottom_spacing)
                val divider = createDivider(heightPx)
                addView(divider)
            }
        }
    }

    override fun getBottomMargin(): Int {
        // A lone option with blank text gets no bottom margin.
        return if ((field.options.size == 1) && field.options.first().text.isBlank()) {
            0
        } else {
            resources.getDimensionPixelSize(R.dimen.field_bottom_margin)
        }
    }

    /**
     * Return the texts of the checked options, an agreement map, or a map of option name to
     * checked state ("Y"/"N" or "YES"/"NO").
     */
    override fun getFieldValue(): Any? {
        // Checked in priority order: array form, then the agreement map, then the per-option map.
        // An agreement that fails its checks falls through to the per-option map.
        if (field.params?.contains("TDFieldOptionReturnArray") == true) {
            // Return a list with the texts of the checked options.
            return field.options
                    .filter { (it.view as? CheckboxOptionView)?.isChecked == true }
                    .map { it.text }
        }

        if (field.params?.contains("TDFieldOptionIsAgreement") == true) {
            (field.view as? CheckboxGroupView)?.let { checkboxFieldView ->
                field.action?.data?.let {
                    // Example: action data {"agreement_id": 12} with the last option checked gives
                    // {name: {"agreement_id": "12", "accepted": true}}; a missing id becomes "0".
                    return mapOf(
                            field.name to hashMapOf(
                                    "agreement_id" to it.optInt("agreement_id").toString(),
                                    "accepted" to (checkboxFieldView.lastCheckbox?.isChecked ?: false)
                            )
                    )
                }
            }
        }

        // This is a HashMap, so its iteration order need not follow option order.
        val dict = HashMap<String, String>()
        val fullBool = field.params?.contains("TDFieldOptionReturnFullBool") == true

        // Map of option name to checked state for all option items
        field.options.forEach {
            val checkboxView = it.view as? CheckboxOptionView
            // An option with no checkbox view counts as unchecked.
            val checked = checkboxView?.isChecked ?: false
            // Example: options a checked and b unchecked give {"a": "Y", "b": "N"}, or {"a":
            // "YES", "b": "NO"} with TDFieldOptionReturnFullBool.
            val fieldItemState = when (checked) {
                true -> if (fullBool) "YES" else "Y"
                false -> if (fullBool) "NO" else "N"
            }
            // Options sharing a name overwrite each other here, so the last one's state wins.
            dict[it.name] = fieldItemState
        }
        return dict
    }

    override fun setFieldValue(value: Any) {
        // Only a HashMap is applied; any other value leaves the options unchanged.
        if (value !is HashMap<*, *>) {
            return
        }
        // Example: {"a": "Y", "b": {"accepted": true}} checks a and b, and {"a": "N"} unchecks a.
        // Options not named in the map keep their state.
        for (key in value.keys) {
            if (key is String) {
                val optionValue = value[key]
                var checked = false
                if (optionValue is String) {
                    val fullBool = field.params?.contains("TDFieldOptionReturnFullBool") == true
                    // Exact, case-sensitive match on the token for the current mode; "YES" without
                    // TDFieldOptionReturnFullBool unchecks the option.
                    checked = optionValue == if (fullBool) "YES" else "Y"
                } else if (optionValue is HashMap<*, *>) {
                    val accepted = optionValue["accepted"]
                    // A non-Boolean accepted value, such as the string "true", leaves checked
                    // false and unchecks the option.
                    if (accepted is Boolean) {
                        checked = accepted
                    }
                }
                // Any other value type unchecks the option; keys with no matching option are
                // ignored.
                setOptionChecked(checked, key)
            }
        }
    }

    override fun refreshStyle() {
        titleLabel?.run {
            StyleApplier.applyTextStyle(this, LabelTextStyles.captionMedium)
        }
        optionViews.forEach {
            (it.value).refresh()
        }
    }

    override fun getFieldErrorMessage(): String? {
        // Only a required agreement takes this branch. An optional agreement falls to the plain
        // rule below, where TDFieldOptionIsOptional gives it no message.
        if (isRequiredAgreement) {
            if (!allOptionsValid()) {
                // A validation_error_string extra replaces the built-in messages, which otherwise
                // depend on the field name.
                return AppUtils.getFieldExtra(field, "validation_error_string") as? String
                        ?: when (field.name) {
                            "sharing_phi_disclosure" -> "Please confirm that you agree to Acme Health's " +
                                    StringResources.format("health information release policy in order to continue.")
                            "terms_of_service", "termsAndConditions" -> "Please confirm that you agree " +
                                    StringResources.format("to the Terms and Conditions and Privacy Policy in order to continue.")
                            else -> StringResources.format("Please accept the required agreements in order to continue.")
                        }
            }
        } else if (!field.params.contains("TDFieldOptionIsOptional") && !isValid()) {
            // Example: a field titled "Symptoms" with nothing checked gives "Symptoms must have at
            // least one selected item."
            return StringResources.format("%s must have at least one selected item.", fieldTitle)
        }
        // Null means no error: the field is valid or optional.
        return null
    }

    override fun isValid(): Boolean = if (isRequiredAgreement) {
        // A required agreement with no options counts as valid; a non-optional plain checkbox
        // field with no options does not.
        allOptionsValid()
    } else field.params?.contains("TDFieldOptionIsOptional") == true || optionViews.values.any { it.isChecked }

    /**
     * Unlike isValid, this ignores the optional flag.
     */
    fun allOptionsValid() = if (optionViews.isEmpty()) {
        true // no option views, nothing to validate
    } else {
        // Example: two options with one checked gives false, so a required agreement then fails
        // isValid.
        optionViews.values.all { it.isCheckedValue }
    }

    /**
     * Applies to every unchecked option, since a null name selects them all.
     */
    override fun setErrorStatus(errorStatus: Boolean) {
        this.errorStatus = errorStatus
        // Uses the message stored by setErrorMessage, so that must be called first for the error
        // text to appear.
        applyErrorToOptions(errorStatus, null, errorMessage)
    }

    override fun hasErrorStatus(): Boolean {
        return errorStatus
    }

    /**
     * Only stores the message; nothing changes on screen until setErrorStatus runs.
     */
    override fun setErrorMessage(message: String?) {
        this.errorMessage = message
    }

    /**
     * Returns true only for a property it acted on; unknown types and unreadable values return
     * false.
     */
    override fun handleProperty(property: FieldProperty): Boolean {
        when (property.type) {
            // Example: value "TRUE" with data {"fieldOptionName": "a"} checks option a, and
            // returns true if a has a checkbox view.
            FieldProperty.PropertyType.IS_SELECTED -> {
                // Only "true" or "false" in any case are accepted; anything else, or a missing
                // option name, falls through to return false.
                property.value?.lowercase(Locale.ROOT)?.toBooleanStrictOrNull()?.let { selected ->
                    property.data?.let { data ->
                        val name = if ((data.has("fieldOptionName") && !data.isNull("fieldOptionName"))) {
                            readOptionName(data)
                        } else {
                            null
                        }
                        name?.let {
                            // Returns false when no option has this name.
                            return setOptionChecked(selected, it)
                        }
                    }
                }
            }
            FieldProperty.PropertyType.IS_ERROR_STATUS -> {
                // The view is marked as erroneous before the value is parsed, so this happens even
                // for an unparseable value.
                ErrorStyles.markError(this, true)
                // Example: value "true" with no data tints all unchecked options, hides the error
                // line and returns true.
                property.value?.lowercase(Locale.ROOT)?.toBooleanStrictOrNull()?.let { error ->
                    var name: String? = null
                    property.data?.let { data ->
                        if ((data.has("fieldOptionName") && !data.isNull("fieldOptionName"))) {
                            name = readOptionName(data)
                        }
                    }
                    // Without an option name the status applies to all unchecked options; the null
                    // message hides the error text.
                    applyErrorToOptions(error, name, null)
                    return true
                }

            }
            FieldProperty.PropertyType.CLEAR_INPUT -> {
                // Unchecking does not hide a visible error, because onToggleChanged reacts only to
                // checks.
                optionViews.forEach { optionView ->
                    if (optionView.value.isChecked) {
                        optionView.value.setChecked(false)
                    }
                }
                return true
            }
            else -> {
            }
        }
        return false
    }

    private fun readOptionName(data: JSONObject?): String? {
        // Fixed to String::class, which selects the getString branch below; the cast then keeps
        // the text.
        val `class` = String::class
        var name: String? = null
        // Any JSON read failure is logged and the name stays null.
        try {
            if (`class` == Boolean::class) {
                name = data?.getBoolean("fieldOptionName") as? String
            } else if (`class` == Double::class) {
                name = data?.getDouble("fieldOptionName") as? String
            } else if (`class` == Int::class) {
                name = data?.getInt("fieldOptionName") as? String
            } else if (`class` == Long::class) {
                name = data?.getLong("fieldOptionName") as? String
            } else if (`class` == String::class) {
                name = data?.getString("fieldOptionName") as? String
            } else if (`class` == JSONObject::class) {
                name = data?.getJSONObject("fieldOptionName") as? String
            } else if (`class` == JSONArray::class) {
                name = data?.getJSONArray("fieldOptionName") as? String
            } else {
                DataLog.logError(data, "Unsupported JSON type [" + `class`.simpleName + "]")
            }

        } catch (x: Exception) {
            // A missing or unreadable key is logged here, and null is returned.
            DataLog.logError(data, x.message)
        }
        return name

    }

    override fun release() {
    }

    /**
     * Return true if an option with the given name was found and updated, false otherwise.
     */
    fun setOptionChecked(checked: Boolean, optionName: String): Boolean {
        // The return inside this inline lambda exits setOptionChecked at the first option with a
        // matching name.
        field.options.forEach { fieldOption ->
            if (fieldOption.name == optionName) {
                // An option with no view, or with a view that is not a checkbox, is passed over,
                // and the search goes on to later options with the same name.
                fieldOption.view?.let { view ->
                    if (view is CheckboxOptionView) {
                        // Writes the state only when it differs from the current one.
                        if (checked && !view.isChecked) {
                            view.setChecked(true)
                        } else if (!checked && view.isChecked) {
                            view.setChecked(false)
                        }
                        // Reports true for a matching option even when its state was already as
                        // requested.
                        return true
                    }
                }
            }
        }
        // Reached when no option with this name had a checkbox view.
        return false
    }

    /**
     * Clear the error status of every option view that has one.
     */
    open fun clearErrorStatuses(checkbox: CheckboxOptionView) {
        // Clears every option that has an error status, checked or not. The error line and the
        // title colour are left as they are.
        field.options
                .mapNotNull { it.view as? CheckboxOptionView }
                .filter { it.hasErrorStatus }
                .forEach { view ->
                    view.setErrorStatus(false)
                }
    }

    private fun beginSceneTransition() {
        getSceneRootForTransition()?.let { root ->
            TransitionManager.beginDelayedTransition(root)
        }
    }

    private fun getSceneRootForTransition(): ViewGroup? {
        // The first call resolves and caches the root; later calls reuse it even if the view has
        // since moved.
        return sceneRootLazy.value
    }

    /**
     * Open so a subclass can build a different option view; the default uses checkbox mode with
     * this group as the parent.
     */
    protected open fun createOptionView(option: FieldOption): CheckboxOptionView {
        return CheckboxOptionView.create(
                this,
                activity,
                controller,
                option,
                CheckboxOptionView.Mode.MODE_CHECKBOX)
    }

    private fun updateErrorVisibility(visibility: Boolean) {
        // Must run before the visibility change so the transition captures the old state and
        // animates the new one; with no scene root the change is instant.
        beginSceneTransition()

        errorTextView?.run {
            this.visibility = if (visibility) View.VISIBLE else View.GONE
        }
        // The title follows the error state: error color while the message shows, normal color
        // otherwise.
        titleLabel?.setTextColor(
                if (visibility) {
                    -3591910
                } else {
                    -11118761
                }
        )
    }

    /**
     * Pairs the field with the same title that the error messages use.
     */
    override fun getFormErrorModel(): FormErrorModel {
        return FormErrorModel(field, fieldTitle)
    }

    private fun createDivider(heightPx: Int): View {
        return View(activity).apply {
            // The divider's own height is divider_height; heightPx becomes the space below it.
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.divider_height)).also {
                it.bottomMargin = heightPx
            }
            // Dividers are decorative and are kept out of accessibility focus.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            isFocusable = false
            // The colour comes from the shared divider colour resource, so every divider in the
            // column matches.
            setBackgroundColor(ResourcesCompat.getColor(resources, R.color.divider, null))
        }
    }


    companion object {
        private var CONTAINER_TAG: String = "formCheckboxContainer"

        fun create(context: MainActivity, root: ViewGroup, field: FormField, rootIndex: Int, controllerActions: ScreenCallbacks): Boolean {
            val view = CheckboxGroupView(
                    context,
                    field,
                    controllerActions,
            )
            // The return value reports the attach result; binding runs here and again in
            // onAttachedToWindow.
            val attachedView = FieldRenderer.attach(context, root, rootIndex, view, field)
            FieldRenderer.bind(context, field)
            return attachedView
        }

        /**
         * Read-only access to the private tag string.
         */
        val containerTag: String
            get() {
                return CONTAINER_TAG
            }
    }
}

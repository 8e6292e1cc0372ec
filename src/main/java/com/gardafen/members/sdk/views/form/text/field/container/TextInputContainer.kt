/*
 * Builds a row of an icon, an edit text and a status group that holds the clear button and a
 * progress spinner, and writes every edit straight back into field.text. Focus drives the status
 * and the listeners. Gaining focus sets FOCUSED. Losing it restores DEFAULT, tells the deactivated
 * listener and, for fields with async validation, asks the validation listener to check the text.
 * The keyboard's action key goes to the action listener when one is set, and otherwise to the
 * owner's submit.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import app.ui.AsyncValidationListener
import app.ui.AppUtils
import app.ui.FieldView
import com.gardafen.members.sdk.data.FormField
import accessibility.TextBoxAccessibility
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.views.FormInputView
import com.gardafen.members.sdk.views.TdFormField
import units.DensityUtils

/**
 * The edit-text box of a TdFormField: the field's icon, the text (typed as its params ask), a
 * clear button while there is text and a spinner while the value is checked. Its border shows the
 * status; the keyboard's action key submits the field. Its edit text may be given: a field view's own
 * (AutocompleteFieldView) gives the value.
 */
class TextInputContainer(context: Context, private val field: FormField, private val owner: TdFormField,
    private val editText: EditText = FormInputView(context)) : LinearLayout(context), EditTextContainer, SubmittableContainer, ProgressContainer {

    private var status = FormContainer.Status.DEFAULT
    /**
     * Only stored here; the container itself never reads it.
     */
    private var bypassIsValid = false
    private val leftIcon = ImageView(context)
    private val statusGroup = LinearLayout(context)
    private val closeButton = ImageView(context)
    private val progress = ProgressBar(context)
    private val border = GradientDrawable()
    private var actionListener: EditTextContainer.EditTextActionListener? = null
    private var deactivatedListener: EditTextContainer.DeactivatedListener? = null
    private var asyncListener: AsyncValidationListener? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        border.cornerRadius = DensityUtils.dpToPx(4).toFloat()
        border.setColor(Color.WHITE)
        background = border
        val pad = DensityUtils.dpToPx(8)
        setPadding(pad, 0, pad, 0)

        val icon = AppUtils.getDrawableId(context, field.image)
        // A drawable id of 0 hides the icon.
        leftIcon.visibility = if (icon == 0) GONE else VISIBLE
        if (icon != 0) leftIcon.setImageResource(icon)
        addView(leftIcon)

        // With the edit text's own background dropped, the container's border is the only frame.
        editText.background = null
        editText.hint = field.placeholder
        // A null text starts the box empty.
        editText.setText(field.text ?: "")
        editText.inputType = inputTypeFor(field)
        editText.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        // The keyboard shows a done key, and pressing it fires the listener below.
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        // When an action listener is set, its answer is returned and the owner's submit is
        // skipped; without one, the owner submits and the action is consumed.
        editText.setOnEditorActionListener { _, actionId, _ ->
            actionListener?.onEditorAction(actionId) ?: run {
                owner.submit()
                true
            }
        }
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Gaining focus overrides any status, a warning or an error included.
                setStatus(FormContainer.Status.FOCUSED)
            } else {
                // Only a FOCUSED status reverts, so a warning or error set while the box had focus
                // stays after the focus leaves.
                if (status == FormContainer.Status.FOCUSED) setStatus(FormContainer.Status.DEFAULT)
                deactivatedListener?.onDeactivated()
                // The check runs on the text as it stands when the focus leaves.
                if (field.params.contains("TDFieldOptionAsyncValidation")) asyncListener?.onValidationNeeded(getText())
            }
        }
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // This runs for setText calls from code too, so the field's text always follows
                // the box and the clear button follows the text.
                field.text = s?.toString() ?: ""
                closeButton.visibility = if (field.text.isNullOrEmpty()) GONE else VISIBLE
            }
        })
        (editText as? FormInputView)?.let { ViewCompat.setAccessibilityDelegate(it, TextBoxAccessibility(owner, it, field)) }
        addView(editText)

        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        closeButton.contentDescription = "Clear"
        closeButton.visibility = if (field.text.isNullOrEmpty()) GONE else VISIBLE
        // Clearing goes through the watcher, which empties field.text and hides the button again.
        closeButton.setOnClickListener { setText("") }
        progress.visibility = GONE
        statusGroup.addView(closeButton)
        // A 20 dp spinner, hidden until setLoading(true).
        statusGroup.addView(progress, LayoutParams(DensityUtils.dpToPx(20), DensityUtils.dpToPx(20)))
        addView(statusGroup)
        // Draws the initial grey 1 dp border.
        setStatus(FormContainer.Status.DEFAULT)
    }

    override fun getStatus() = status

    override fun setStatus(status: FormContainer.Status) {
        this.status = status
        border.setStroke(DensityUtils.dpToPx(status.borderWidth), status.borderColor)
    }

    override fun getText(): String = editText.text.toString()

    override fun setText(text: String) {
        editText.setText(text)
    }

    /**
     * An edit text that is a FieldView supplies the value; when it is not one, or its value is
     * null, the typed text is sent.
     */
    override fun getFieldValue(): String? = (editText as? FieldView)?.getFieldValue()?.toString() ?: getText()

    override fun setFieldValue(value: String) = setText(value)

    override fun getBypassIsValid() = bypassIsValid

    override fun setBypassIsValid(bypassIsValid: Boolean) {
        this.bypassIsValid = bypassIsValid
    }

    override fun getLeftIcon(): View = leftIcon

    override fun getStatusContainer(): View = statusGroup

    override fun setContainerEnabled(enabled: Boolean) {
        // The icon is left as it is; only typing and clearing are turned off.
        editText.isEnabled = enabled
        closeButton.isEnabled = enabled
    }

    override fun setContainerFocusable(focusable: Boolean) {
        editText.isFocusable = focusable
    }

    override fun setContainerFocusableInTouchMode(focusable: Boolean) {
        editText.isFocusableInTouchMode = focusable
    }

    override fun setAsyncValidationListener(listener: AsyncValidationListener) {
        asyncListener = listener
    }

    /** An edit text has no items to choose. */
    override fun setItemChangedListener(listener: DropDownContainer.ItemChangedListener) {}

    override fun getCloseButton(): View = closeButton

    override fun getTextInputView(): EditText = editText

    override fun setEditTextActionListener(listener: EditTextContainer.EditTextActionListener?) {
        actionListener = listener
    }

    override fun setOnDeactivatedListener(listener: EditTextContainer.DeactivatedListener) {
        deactivatedListener = listener
    }

    /** The entry is done: the keyboard goes and the box lets go of the focus. */
    override fun submit() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(editText.windowToken, 0)
        // Clearing the focus runs the focus listener when the box had focus, so ending entry with
        // the done key also resets the status, calls the deactivated listener and starts any async
        // check.
        editText.clearFocus()
    }

    /** The spinner replaces the clear button while the value is checked elsewhere. */
    override fun setLoading(loading: Boolean) {
        progress.visibility = if (loading) VISIBLE else GONE
        // When loading ends, the clear button comes back only if there is text.
        closeButton.visibility = if (loading || getText().isEmpty()) GONE else VISIBLE
    }

    /**
     * Read from the spinner's visibility, so no separate flag can fall out of step with it.
     */
    override fun isLoading() = progress.visibility == VISIBLE

    private fun inputTypeFor(field: FormField): Int {
        val params = field.params
        // The first matching param wins: a field with both TDFieldOptionEmail and
        // TDFieldOptionSecure gets the email type, not the password one. Zip code, year, month and
        // credit card all use the number input class.
        return when {
            params.contains("TDFieldOptionEmail") -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            params.contains("TDFieldOptionPhoneNumber") -> InputType.TYPE_CLASS_PHONE
            params.contains("TDFieldOptionZipCode") || params.contains("TDFieldOptionYear") ||
                params.contains("TDFieldOptionMonth") || params.contains("TDFieldOptionCreditCard") -> InputType.TYPE_CLASS_NUMBER
            params.contains("TDFieldOptionTextArea") -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            params.contains("TDFieldOptionSecure") -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else -> InputType.TYPE_CLASS_TEXT
        }
    }
}

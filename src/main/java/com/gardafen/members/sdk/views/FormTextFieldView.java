/*
 * Builds a vertical form row for one FormField: an optional label, a divider, then either an
 * editable six-line text box with an error-icon slot beside it or, for a locked field, a bold
 * read-only copy of its text, a second divider and an optional character counter. The constructor
 * points field.view at this view, and a text watcher copies each edit into field.text, so the
 * field object always holds what the box shows. isValid and the error-message methods read that
 * value and the field's option strings. setErrorStatus stores the state in the ErrorHandler and
 * shows or hides the icon; any later text change hides it again.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontHelper;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.typography.FieldRenderer;
import app.ui.AppUtils;
import app.ui.ColorResolver;
import app.ui.ErrorHandler;
import app.ui.FieldLabels;
import app.ui.FieldValidator;
import app.ui.FieldView;
import app.ui.FontProvider;
import units.DensityUtils;
import app.util.RegexValidator;

import form.Colors;
import form.Dimens;
import form.DrawableRes;

import java.util.Locale;

@SuppressWarnings("deprecation")
public final class FormTextFieldView extends LinearLayout implements FieldView, FieldValidator
{
    public static String viewType = "formTextView";

    /**
     * Holds the error state; the FieldValidator error methods below only delegate to it.
     */
    private final ErrorHandler errorHelper;
    /**
     * Stays null for a locked field, so every method that touches it checks for null first.
     */
    private EditText editText;
    private FrameLayout errorIconContainer;
    private ImageView errorIcon;

    /**
     * Set only when the host activity is a MainActivity; otherwise hideErrorLayout skips the
     * layout refresh.
     */
    private MainActivity activity;
    private FormField field;
    /**
     * Null unless the show-character-counter option is present; both places that update it check
     * for that.
     */
    private CharacterCounterView characterCounter;

    /**
     * Builds the view, lets FieldRenderer.attacher insert it at index in parent, and then runs the
     * after-attach step even if attach reports false; the attach result is returned.
     */
    public static boolean create(Activity activity, final ViewGroup parent, final FormField field, int index)
    {
        FormTextFieldView v = new FormTextFieldView(activity, field);
        boolean created = FieldRenderer.attacher.attach(activity, parent, index, v, field);
        FieldRenderer.attacher.afterAttach(activity, field);
        return created;
    }

    public FormTextFieldView(Activity activity, final FormField field)
    {
        super(activity);
        float density = getResources().getDisplayMetrics().density;
        this.field = field;
        // Links the field back to this view; addCharacterCounter adds the counter through
        // field.view, so it relies on this assignment.
        field.view = this;

        if (activity instanceof MainActivity)
        {
            this.activity = (MainActivity)activity;
        }

        this.errorHelper = new ErrorHandler(field);

        setOrientation(LinearLayout.VERTICAL);

        getResources().getDimensionPixelSize(Dimens.DEFAULT_SPACING);

        LayoutParams params = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        String label = field.title;
        String text = field.text;
        String placeholder = field.placeholder;

        // Locale.ENGLISH keeps the upper-casing independent of the device locale; the upper-cased
        // copy feeds only the read-only label in the locked branch, and field.text is left
        // unchanged.
        if (field.params.contains("TDFieldOptionCapitalizeCharacters"))
        {
            text = text.toUpperCase(Locale.ENGLISH);
        }

        // Eight density-independent pixels in pixels; e.g. density 2.625 gives 21 px.
        int padding = Math.round(8 * density);

        if (!label.isEmpty())
        {
            FormTextLabelTextView tv = new FormTextLabelTextView(activity);
            tv.setText(label);
            tv.setPadding(0, 0, 0, padding);
            FontHelper.setFont(tv, FontProvider.getLabelFont());
            addView(tv);
        }

        View v = createDivider(activity);
        addView(v);

        // Created for locked fields too, because hideErrorLayout and showErrorLayout use it in
        // every case; it is only added to the layout in the editable branch.
        errorIconContainer = new FrameLayout(activity);
        errorIconContainer.setLayoutParams(new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(Dimens.ERROR_ICON_CONTAINER_WIDTH),
                ViewGroup.LayoutParams.MATCH_PARENT));
        errorIconContainer.setVisibility(GONE);

        errorIcon = new ImageView(activity);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams
                (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.gravity = Gravity.CENTER_VERTICAL;
        // 9.5 dp left margin; e.g. density 2 gives 19 px.
        iconParams.leftMargin = Math.round(9.5f * density);
        errorIcon.setLayoutParams(iconParams);
        errorIcon.setVisibility(GONE);
        errorIcon.setImageResource(DrawableRes.ERROR_ICON);
        errorIconContainer.addView(errorIcon);

        // Only unlocked fields get an editable box; locked ones show their text as a label.
        if (!field.params.contains("TDFieldOptionLocked"))
        {
            LinearLayout contLayout = new LinearLayout(activity);
            LinearLayout.LayoutParams contParms = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            contLayout.setOrientation(LinearLayout.HORIZONTAL);
            contLayout.setLayoutParams(contParms);

            editText = new EditText(activity);
            editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            editText.setPadding(padding, padding, padding, padding);

            editText.setBackgroundColor(getResources().getColor(Colors.BACKGROUND_COLOR));
            errorIconContainer.setBackgroundColor(getResources().getColor(Colors.BACKGROUND_COLOR));

            // Six lines tall with text starting at the top, so the box acts as a multi-line area.
            editText.setLines(6);
            editText.setTextColor(Color.BLACK);
            editText.setGravity(Gravity.TOP);
            // setImportantForAutofill exists only from API 26, so older devices skip this;
            // autofill is enabled only when the native-autofill option is in the field params and
            // disabled otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                if (field.params.contains("TDFieldOptionNativeAutofill"))
                    editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
                else
                    editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            }

            FontHelper.setFont(editText, FontProvider.getInputFont());

            FormScreen screen = field.screen;
            // A field without a screen passes null to ColorResolver instead of a bar color.
            ColorResolver.applyColor(editText, screen == null ? null : screen.barColor);

            if (!placeholder.isEmpty())
            {
                editText.setHint(placeholder);
            }

            // Keeps field.text and the counter current on each change, including changes made
            // through setFieldValue.
            editText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    field.text = s.toString();
                    if (characterCounter != null)
                        characterCounter.updateCounter(s.toString().length());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                    // Clears a shown error as soon as the text is about to change, so the icon
                    // disappears on the first edit.
                    hideErrorLayout();
                }

                @Override
                public void afterTextChanged(Editable editable) {}
            });

            contLayout.addView(editText);
            contLayout.addView(errorIconContainer);

            addView(contLayout);

            // Sets an accessibility tag only when analytics is ready and the field has a name;
            // e.g. name "email" and hint "Your email" give "_FormTextField_email|Your email".
            if (GardafenSdk.isAnalyticsReady && field.name != null)
            {
                String postfix = "";
                if (editText.getHint() != null && editText.getHint().length() > 0)
                    postfix = "|" + editText.getHint();

                editText.setContentDescription("_FormTextField_" + field.name + postfix);
            }
        }
        else
        {
            // A locked field with empty text shows only the two dividers.
            if (!text.isEmpty())
            {
                FormTextLabelTextView tv = new FormTextLabelTextView(activity);
                tv.setBold(true);
                tv.setText(text);
                tv.setPadding(padding, padding, padding, padding);
                tv.setBackgroundColor(getResources().getColor(Colors.BACKGROUND_COLOR));
                addView(tv);
            }
        }

        v = createDivider(activity);
        addView(v);

        // Added after the second divider, so the counter sits below the row.
        if (field.params.contains("TDFieldOptionShowCharacterCounter"))
        {
            characterCounter = addCharacterCounter(activity, field);
        }
    }

    /**
     * A missing maximum length is passed to the counter as 0, while the minimum is passed as
     * returned, possibly null. The top margin is set after addView because the parent gives the
     * counter margin-capable layout params only when it is added.
     */
    private CharacterCounterView addCharacterCounter(Activity activity, FormField field)
    {
        Integer minLength = FieldLabels.getMinLength(field);
        Integer maxLength = FieldLabels.getMaxLength(field);
        if (maxLength == null)
            maxLength = 0;
        CharacterCounterView counterView = new CharacterCounterView(activity, minLength, maxLength);
        ((ViewGroup) field.view).addView(counterView);
        counterView.setGravity(Gravity.END);
        ((MarginLayoutParams) counterView.getLayoutParams()).topMargin = DensityUtils.dpToPx(4);
        return counterView;
    }

    /**
     * A full-width line in the divider color, DIVIDER_HEIGHT pixels tall.
     */
    private View createDivider(Context context)
    {
        View divider = new View(context);
        divider.setBackgroundColor(getResources().getColor(Colors.DIVIDER_COLOR));

        LayoutParams params = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(Dimens.DIVIDER_HEIGHT));
        divider.setLayoutParams(params);

        return divider;
    }

    /**
     * Does nothing unless the icon is showing, so ordinary typing causes no layout changes or
     * refreshes; otherwise it gives the box back its MATCH_PARENT width, undoing the fixed width
     * set by showErrorLayout.
     */
    private void hideErrorLayout()
    {
        if (errorIconContainer.getVisibility() == View.VISIBLE)
        {
            errorIconContainer.setVisibility(View.GONE);
            errorIcon.setVisibility(View.GONE);
            if (editText != null)
                editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            if (activity != null)
            {
                activity.refreshLayout();
            }
        }
    }

    /**
     * The EditText is MATCH_PARENT in a horizontal row, which leaves no room for the icon. It gets
     * a fixed pixel width of the current view width minus the icon container; e.g. 1080 px wide
     * with a 120 px container leaves 960 px. A locked field has no EditText; only the icon shows.
     */
    private void showErrorLayout()
    {

        int iconContainerWidth = getResources().getDimensionPixelSize(Dimens.ERROR_ICON_CONTAINER_WIDTH);
        int width = getWidth() - iconContainerWidth;
        if (editText != null)
            editText.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (errorIconContainer != null)
            errorIconContainer.setVisibility(View.VISIBLE);

        if (errorIcon != null)
            errorIcon.setVisibility(View.VISIBLE);
    }

    /**
     * An empty box is invalid, and a locked field starts valid. The optional option forces the
     * result to true, and the regex option then ANDs in the regex result, so an optional field
     * with a regex still fails when the regex rejects its value.
     */
    @Override
    public boolean isValid()
    {
        boolean result = true;

        if (editText != null)
        {
            result = !editText.getText().toString().isEmpty();
        }

        if (field.params.contains("TDFieldOptionIsOptional"))
        {
            result = true;
        }

        if (field.params.contains("TDFieldOptionRegexValidation"))
        {
            result = result && RegexValidator.validate(field, (String) getFieldValue()).first;
        }

        return result;
    }

    /**
     * Returns null when the field is valid or has no regex option; otherwise returns the message
     * half of the regex result. This runs the regex again after isValid has run it.
     */
    public String getRegexErrorMessage()
    {
        String regexFormatValidationMessage = null;
        if (!isValid())
        {
            if (field.params.contains("TDFieldOptionRegexValidation"))
            {
                regexFormatValidationMessage = RegexValidator.validate(field, (String) getFieldValue()).second;
            }
        }
        return regexFormatValidationMessage;
    }

    /**
     * Starts from the localized "missing" message built from the formatted title; a regex message
     * replaces it.
     */
    @Override
    public String getFieldErrorMessage()
    {
        String title = AppUtils.formatTitle(getField().title);
        String errorMessage = GardafenSdk.baseHelper.getLocalizedString("%s field is missing", title);

        String regexError = getRegexErrorMessage();
        if (regexError != null)
        {
            if (getField().params.contains("TDFieldOptionRegexValidation"))
                errorMessage = regexError;
            else
                errorMessage += ": " + regexError;
        }

        return errorMessage;
    }

    /**
     * Returns field.text, which the text watcher keeps in step with the box; an EditText stored in
     * field.view is read directly instead.
     */
    @Override
    public Object getFieldValue()
    {
        String result = field.text;

        View v = field.view;
        if (v != null && v instanceof EditText)
        {
            result = ((EditText)v).getText().toString();
        }

        return result;
    }

    @Override
    public void onAttached()
    {

    }

    @Override
    public void onDetached()
    {

    }

    @Override
    public void setErrorMessage(String errorMessage)
    {
        errorHelper.setErrorMessage(errorMessage);
    }

    @Override
    public boolean hasError()
    {
        return errorHelper.hasError();
    }

    /**
     * Stores the state first, then shows or hides the icon to match.
     */
    @Override
    public void setErrorStatus(boolean errorStatus)
    {
        errorHelper.setErrorStatus(errorStatus);
        if (errorStatus)
            showErrorLayout();
        else
            hideErrorLayout();
    }

    @Override
    public FormErrorModel getFormErrorModel()
    {
        return errorHelper.getFormErrorModel();
    }

    /**
     * Ignores values that are not Strings and locked fields. setText also triggers the watcher,
     * which updates field.text; the counter is updated here as well, with the same length.
     */
    @Override
    public void setFieldValue(Object value)
    {
        if (editText != null && value instanceof String)
        {
            editText.setText((String) value);
            if (characterCounter != null)
                characterCounter.updateCounter(((String) value).length());
        }
    }

    @Override
    public FormField getField()
    {
        return field;
    }

    @Override
    public int getBottomMargin()
    {
        return getResources().getDimensionPixelSize(Dimens.BOTTOM_MARGIN);
    }
}

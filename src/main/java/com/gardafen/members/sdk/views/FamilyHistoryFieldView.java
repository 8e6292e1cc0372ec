/*
 * A checkbox form field that, once checked, grows a vertical list of free-text rows; when the
 * field carries the family-history param, each row gets a relationship dropdown on its left. Rows
 * are kept in display order in fieldRows and chained top-to-bottom inside a ConstraintLayout. The
 * add button below them appends a row only after every existing row validates, and rows get remove
 * buttons whenever more than one row exists. The stored value is parsed from the form field's text
 * ("text/relationship|...") on creation and rebuilt in the same format by getFieldValue.
 * Unchecking the box drops every row.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontHelper;
import com.gardafen.members.sdk.data.FormField;

import accessibility.InputFieldAccessibility;
import accessibility.RemoveButtonAccessibility;
import accessibility.cells.CheckboxSwipeAccessibility;

import app.typography.FieldRenderer;
import app.ui.AppUtils;
import app.ui.ErrorHandler;
import app.ui.FieldValidator;
import app.ui.FieldView;
import app.ui.FontProvider;
import app.util.ViewAccessibilityKt;

import form.Colors;
import form.Dimens;
import form.DrawableRes;
import form.ViewIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import widgets.ActionButton;

import fields.FieldErrorUtils;

import kotlin.Unit;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import screens.ScreenController;

import units.DensityUtils;

public final class FamilyHistoryFieldView extends CheckboxFieldView implements FieldValidator {

    public static String TYPE_NAME = "cellWithCheckMultiple";
    private final ConstraintLayout fieldContainer;
    private final ErrorHandler formErrorHolder;
    private int addButtonMargin;
    private ActionButton addButton;
    private int relationshipMarginStart;
    private View divider;
    /**
     * Text rows in display order; relationship dropdowns are not listed here but hang off their
     * row under the FAMILY_HISTORY_LAYOUT tag. Each row's top constraint points at the previous
     * entry, so this order must match the layout chain.
     */
    private List<TdFormField> fieldRows = new ArrayList<>();
    private ScreenController formCallback;

    /**
     * Builds the container, add button and divider in that order, because each later layout step
     * anchors to an id or params set by an earlier one.
     */
    public FamilyHistoryFieldView(MainActivity activity,
                                  ScreenController formCallback, FormField formField) {
        super(activity, formField);

        this.formCallback = formCallback;

        addButtonMargin = activity.getDimensionPixel(Dimens.ADD_BUTTON_MARGIN);
        relationshipMarginStart = activity.getDimensionPixel(Dimens.RELATIONSHIP_MARGIN_START);

        formErrorHolder = new ErrorHandler(formField);

        // The add button is driven by a synthetic FormField; its accessibility label joins the
        // localized button title and this field's title with a space, e.g. "Add new Siblings".
        final String addButtonTitle = GardafenSdk.baseHelper.getLocalizedString("Add new");
        FormField addNewText = new FormField();
        addNewText.params.add("TDFieldOptionBold");
        addNewText.params.add("TDFieldOptionAdjustIcon");
        addNewText.name = "addNewResponse";
        addNewText.title = addButtonTitle;
        addNewText.accessibilityLabel = formatLabel(addButtonTitle, formField.title);
        addNewText.type = "text";

        if (AppUtils.isTablet(GardafenSdk.getContext())) {
            addNewText.color = "purple";
            addNewText.textColor = "purple";
        } else {
            addNewText.color = "green";
        }

        addNewText.image = "icn-add-white";
        addNewText.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField target) {
                addNewField();
            }
        };

        // A generated id is needed so layoutAddButton can place the button BELOW this container.
        fieldContainer = new ConstraintLayout(getContext());
        fieldContainer.setId(View.generateViewId());
        addView(fieldContainer);
        // Must run after addView, which gives the container the parent's LayoutParams that
        // layoutFieldContainer casts and edits.
        layoutFieldContainer();

        addButton = new ActionButton(activity, addNewText);
        // Stays hidden until updateAddButtonVisibility sees at least one row.
        addButton.setVisibility(GONE);
        addButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        addButton.setFocusable(true);
        addView(addButton);
        layoutAddButton();

        // Must follow the add button's creation: addDivider assigns the button a fixed id and
        // anchors the divider below it.
        addDivider();

        // After parsing, formField.text is emptied; from then on the value is rebuilt from the
        // rows by getFieldValue.
        setUpResponseFields(formField.text);
        formField.text = "";

        updateTitle();
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Icon and label are hidden from accessibility so the whole view is one node handled by
        // CheckboxSwipeAccessibility, which receives both views.
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        ViewCompat.setAccessibilityDelegate(this, new CheckboxSwipeAccessibility(this, formField, label, icon));
    }

    /**
     * Creates the view and hands it to the shared attacher at the given index; the extra
     * attachField call happens only for ConstraintLayout containers. The result is true on every
     * path.
     */
    public static boolean addTo(final MainActivity activity, ViewGroup container,
                                FormField formField, int index, ScreenController formCallback) {
        FamilyHistoryFieldView fieldView = new FamilyHistoryFieldView(activity, formCallback, formField);
        FieldRenderer.attacher.attach(fieldView, container, index);

        if (container instanceof ConstraintLayout) {
            FieldRenderer.attacher.attachField(activity, formField);
        }

        return true;
    }

    /**
     * Builds a dropdown whose options mirror field.options: display text is localized, value is
     * the raw option text. The option whose raw text equals text is preselected; if none matches,
     * no selection is set.
     */
    private TdFormField createRelationshipField(String text, int index) {
        FormField relationshipText = new FormField();
        relationshipText.name = "additionalRelationship";
        relationshipText.type = "formTextField";
        relationshipText.title = GardafenSdk.baseHelper.getLocalizedString("Relationship");

        for (int i = 0; i < field.options.size(); i++) {
            FieldOption option = new FieldOption();
            option.text = GardafenSdk.baseHelper.getLocalizedString(field.options.get(i).text);
            option.value = field.options.get(i).text;

            relationshipText.options.add(option);
        }

        TdFormField relationship = TdFormField.createFromField(activity, relationshipText, null);

        if (relationship.getTitleView() != null) {
            setRegularFontLocked(relationship.getTitleView());
            relationship.getTitleView().setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

            final View helperTextView = relationship.getHelperTextView();

            if (helperTextView != null) {
                helperTextView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }

        // Moves the arrow's left margin out of the layout: for margin 12 and an error margin of 8,
        // the arrow margin becomes 0, the error margin max(0, 8-12) = 0, and the status container
        // narrows by 12.
        if (relationship.getDownArrow() != null && relationship.getDropDown() != null
                && relationship.getErrorView() != null) {
            FrameLayout.LayoutParams imageLayoutParams = (FrameLayout.LayoutParams) relationship.getDownArrow().getLayoutParams();
            int margin = imageLayoutParams.leftMargin;
            imageLayoutParams.leftMargin = 0;

            LinearLayout.LayoutParams errorLayoutParams = (LinearLayout.LayoutParams) relationship.getErrorView().getLayoutParams();
            errorLayoutParams.leftMargin = Math.max(0, errorLayoutParams.leftMargin - margin);

            LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) relationship.getStatusContainer().getLayoutParams();
            containerParams.width -= margin;

            relationship.getDropDown().setPadding(DensityUtils.dpToPx(8), 0, 0, 0);
        }

        for (int i = 0; i < field.options.size(); i++) {
            if (field.options.get(i).text.equals(text)) {
                relationship.setDropdownSelection(i);
                break;
            }
        }

        AccessibilityDelegateCompat delegate = ViewCompat.getAccessibilityDelegate(relationship);

        // Rows after the first report their 1-based position to accessibility, e.g. index 2 gives
        // "3"; the first row keeps the delegate's default.
        if (delegate instanceof InputFieldAccessibility && index > 0) {
            ((InputFieldAccessibility) delegate).setValue(String.valueOf(index + 1));
        }

        return relationship;
    }

    /**
     * The divider is only shown or hidden here for a field marked as last; otherwise its
     * visibility is left as it was.
     */
    private void updateAddButtonVisibility() {
        if (fieldRows.size() == 0) {
            addButton.setVisibility(GONE);

            if (field.params.contains("TDFieldOptionIsLast")) {
                divider.setVisibility(INVISIBLE);
            }
        } else {
            addButton.setVisibility(View.VISIBLE);

            if (field.params.contains("TDFieldOptionIsLast")) {
                divider.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Places the add button at the end edge, below the row container, with field spacing above and
     * below.
     */
    private void layoutAddButton() {
        final int spacing = activity.getDimensionPixel(Dimens.FIELD_SPACING);
        LayoutParams lp = (LayoutParams) addButton.getLayoutParams();
        lp.rightMargin = addButtonMargin;
        lp.bottomMargin = spacing;
        lp.topMargin = spacing;
        lp.addRule(ALIGN_PARENT_END);
        lp.addRule(BELOW, fieldContainer.getId());
    }

    /**
     * The container spans the parent width minus addButtonMargin on both sides and sits below the
     * superclass's bottomDivider.
     */
    private void layoutFieldContainer() {
        LayoutParams lp = (LayoutParams) fieldContainer.getLayoutParams();
        lp.addRule(ALIGN_PARENT_START);
        lp.addRule(ALIGN_PARENT_END);
        lp.addRule(BELOW, bottomDivider.getId());
        lp.leftMargin = lp.rightMargin = addButtonMargin;
    }

    /**
     * Returns Unit to satisfy the Kotlin lambda; makes accessibility traversal reach the remove
     * button after its row.
     */
    private static Unit applyAccessibilityInfo(TdFormField row, View host, AccessibilityNodeInfoCompat accessibilityNodeInfo) {
        accessibilityNodeInfo.setTraversalAfter(row);
        return Unit.INSTANCE;
    }

    /**
     * Focus is cleared first so no removed EditText keeps it; removeAllViews also drops every
     * relationship dropdown.
     */
    private void clearFields() {
        AppUtils.clearFocus(activity);
        fieldContainer.removeAllViews();
        fieldRows.clear();
        addButton.setVisibility(GONE);
    }

    /**
     * Idempotent per row: the REMOVE_BUTTON tag marks a row that already has a button, which is
     * just shown again. Otherwise a wrapper holding a right-aligned remove button is inserted as
     * the row's first child.
     */
    private void addRemoveButton(final TdFormField row) {
        if (row.getTag(ViewIds.REMOVE_BUTTON) != null) {
            ((View) row.getTag(ViewIds.REMOVE_BUTTON)).setVisibility(VISIBLE);
        } else {
            final String titleText = GardafenSdk.baseHelper.getLocalizedString("Remove");
            FormField removeText = new FormField();
            removeText.params.add("TDFieldOptionBold");
            removeText.params.add("TDFieldOptionAdjustIcon");
            removeText.name = "remove_field";
            removeText.title = titleText;
            removeText.accessibilityLabel = formatLabel(titleText, row.getText());
            removeText.type = "text";
            removeText.color = "red";
            removeText.image = "icn-close-white";
            removeText.clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(FormField target) {
                    removeField(row);
                }
            };

            final ActionButton removeButton = new ActionButton(activity, removeText);
            attachAccessibilityDelegate(removeButton, row, titleText, removeText);
            removeButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            removeButton.setFocusable(true);
            FontHelper.setFont(removeButton.textView, FontProvider.getMediumFont());
            removeButton.textView.setLetterSpacing(0.01f);

            final RelativeLayout rowWrapper = new RelativeLayout(activity);
            rowWrapper.setId(ViewIds.ROW_CONTAINER);
            rowWrapper.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

            final LayoutParams lp = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_RIGHT);
            removeButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            removeButton.setFocusable(true);
            removeButton.setLayoutParams(lp);
            rowWrapper.addView(removeButton);
            // Index 0 puts the wrapper above the row's other children.
            row.addView(rowWrapper, 0);
            row.setTag(ViewIds.REMOVE_BUTTON, removeButton);

            ViewAccessibilityKt.setAccessibilityAction(removeButton, (host, info) -> applyAccessibilityInfo(row, host, info));

            if (row.getTitleView() != null) {
                final View helperTextView = row.getHelperTextView();

                if (helperTextView != null) {
                    helperTextView.setVisibility(GONE);
                }

                // The title must leave the row before joining the wrapper, since Android throws
                // when adding a view that still has a parent; it then shares a line with the
                // remove button.
                row.removeView(row.getTitleView());
                rowWrapper.addView(row.getTitleView());
            }
        }
    }

    /**
     * Drops the dropdown linked to the row, if it is still in the container.
     */
    private void removeFamilyRow(TdFormField row) {
        final Object tag = row.getTag(ViewIds.FAMILY_HISTORY_LAYOUT);

        if (tag instanceof TdFormField) {
            final TdFormField relationship = (TdFormField) tag;

            if (fieldContainer.indexOfChild(relationship) != -1) {
                fieldContainer.removeView(relationship);
            }
        }
    }

    /**
     * After removal, the row that moved into the freed index is re-anchored: with rows [A,B,C],
     * removing B makes C sit below A; removing A pins B to the parent top. Dropdowns follow
     * because they are aligned to their row's top.
     */
    private void removeField(final TdFormField row) {
        AppUtils.clearFocus(activity);

        if (fieldContainer.indexOfChild(row) != -1) {
            fieldContainer.removeView(row);
            removeFamilyRow(row);
            addButton.requestFocus();
        }

        int index = fieldRows.indexOf(row);

        if (index != -1) {
            fieldRows.remove(index);

            if (index < fieldRows.size()) {
                View item = fieldRows.get(index);
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) item.getLayoutParams();

                if (index == 0) {
                    lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                    lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                } else {
                    lp.topToBottom = fieldRows.get(index - 1).getId();
                }

                item.setLayoutParams(lp);
            }
        }

        // A single remaining row cannot be removed, so its remove button is hidden.
        if (fieldRows.size() == 1) {
            final TdFormField lastRow = fieldRows.get(0);
            final ActionButton removeButton = (ActionButton) lastRow.getTag(ViewIds.REMOVE_BUTTON);

            if (removeButton != null) {
                removeButton.setVisibility(GONE);
            }
        }
    }

    private void attachAccessibilityDelegate(final ActionButton removeButton, final TdFormField row, final String titleText, final FormField text) {
        ViewCompat.setAccessibilityDelegate(removeButton,
                createAccessibilityDelegate(removeButton, row, titleText, text));
    }

    /**
     * Regular font, slight letter spacing and a single line; shared with the row title views.
     */
    static void setRegularFontLocked(final TextView tv) {
        FontHelper.setFont(tv, FontProvider.getRegularFont());
        tv.setLetterSpacing(0.01f);
        tv.setLines(1);
    }

    /**
     * Empty text leaves the box as the superclass set it. Otherwise the box is checked and, e.g.,
     * "Asthma/Sister|Diabetes/Father" becomes two rows with indices 0 and 1.
     */
    private void setUpResponseFields(String text) {
        if (text.isEmpty()) {
            return;
        }

        icon.setSelected(true);
        icon.setImageResource(DrawableRes.ICON_CHECKED);
        setCheckState("checked");

        // The pipe is escaped because split takes a regex; empty pieces between pipes become empty
        // rows, while trailing empty pieces are dropped by String.split.
        String[] elements = text.split("\\|");

        for (int i = 0; i < elements.length; i++) {
            addField(elements[i], i);
        }

        updateAddButtonVisibility();

        // addField gives remove buttons only to rows after the first, so the first row gets one
        // here once a second row exists.
        if (fieldRows.size() > 1) {
            addRemoveButton(fieldRows.get(0));
        }
    }

    /**
     * The add button needs a fixed id for the divider's BELOW rule; the divider starts invisible.
     */
    private void addDivider() {
        addButton.setId(ViewIds.ADD_BUTTON);
        divider = new View(activity);
        LayoutParams layoutParams = new LayoutParams(MATCH_PARENT,
                getResources().getDimensionPixelOffset(Dimens.DIVIDER_HEIGHT));
        layoutParams.addRule(BELOW, addButton.getId());
        divider.setLayoutParams(layoutParams);
        divider.setBackgroundColor(getResources().getColor(Colors.DIVIDER_COLOR));
        divider.setVisibility(INVISIBLE);
        addView(divider);
    }

    /**
     * Refuses to add while any row or dropdown is invalid (validate also shows their errors).
     * Going from one row to two gives the first row its remove button; the new row is empty, takes
     * index 0, and gets focus plus the soft keyboard.
     */
    private void addNewField() {
        if (!validate()) {
            return;
        }

        if (fieldRows.size() == 1) {
            addRemoveButton(fieldRows.get(0));
        }

        final TdFormField newRow = addField("", 0);
        final EditText editText = newRow.getEditText();

        if (editText != null) {
            editText.requestFocus();
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }

        updateAddButtonVisibility();
    }

    private TdFormField addField(String text, int fieldIndex) {
        String relationshipText = "";

        // Family history entries are stored as "text/relationship"; a single part is the relationship
        if (field.params.contains("TDFieldOptionIsFamilyHistory") &&
                !text.isEmpty()) {
            // E.g. "Asthma/Sister" gives text "Asthma" and relationship "Sister"; "Sister" gives
            // relationship "Sister" and empty text; "a/b/c" has three tokens, so relationship is
            // "a" and text is empty.
            final String[] tokens = text.split("\\/");

            if (tokens.length == 2) {
                text = tokens[0];
                relationshipText = tokens[1];
            } else if (tokens.length > 0) {
                relationshipText = tokens[0];
                text = "";
            }
        }

        TdFormField row = TdFormField.create(activity, text, field.placeholder,
                formCallback);

        if (row.getTitleView() != null) {
            setRegularFontLocked(row.getTitleView());
            row.getTitleView().setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

            final View helperTextView = row.getHelperTextView();

            if (helperTextView != null) {
                helperTextView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }

        if (GardafenSdk.isAnalyticsReady) {
            // The description carries the current container child count, which includes dropdowns,
            // e.g. "history_addedField_2".
            row.getEditText().setContentDescription(field.name + "_addedField_" + fieldContainer.getChildCount());
        }

        row.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        fieldContainer.addView(row);
        // MATCH_CONSTRAINT lets the row stretch between its start and end constraints.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = activity.getDimensionPixel(Dimens.FIELD_SPACING);

        LinearLayout relationship = null;

        if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
            relationship = createRelationshipField(relationshipText, fieldIndex);
            relationship.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

            fieldContainer.addView(relationship);
            ConstraintLayout.LayoutParams relationshipParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            // The dropdown shares the row's top and sits at the parent start; the row then starts
            // at the dropdown's end.
            relationshipParams.topToTop = row.getId();
            relationshipParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            relationshipParams.horizontalWeight = 0.33333334f;

            relationship.setLayoutParams(relationshipParams);

            // This tag is the only link from a row to its dropdown; removeFamilyRow, validate and
            // getFieldValue read it.
            row.setTag(ViewIds.FAMILY_HISTORY_LAYOUT, relationship);
        }

        // fieldRows does not include the new row yet, so its last entry is the row above.
        if (fieldRows.size() > 0) {
            layoutParams.topToBottom = fieldRows.get(fieldRows.size() - 1).getId();
        } else {
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        }

        if (relationship != null) {
            layoutParams.setMarginStart(relationshipMarginStart);

            layoutParams.startToEnd = relationship.getId();
        } else {
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        }

        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        row.setLayoutParams(layoutParams);

        // Every row after the first gets a remove button at once.
        if (fieldRows.size() != 0) {
            addRemoveButton(row);
        }

        if (row.getEditText() != null) {
            row.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        // Added last so the size checks above still count only earlier rows.
        fieldRows.add(row);

        return row;
    }

    /**
     * Recurses through plain ViewGroups but stops at a FieldView, refreshing it without visiting
     * its children.
     */
    private void refreshChildren(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof FieldView) {
                ((FieldView) child).refresh();
            } else if (child instanceof ViewGroup) {
                refreshChildren((ViewGroup) child);
            }
        }
    }

    /**
     * Checks every row and its dropdown without stopping early, so all invalid entries show errors
     * at once. When a row has no specific message, the localized "missing" text with its title is
     * used. With no rows, the result is true.
     */
    @Override
    public boolean validate() {
        icon.isSelected();
        boolean result = true;

        for (TdFormField row : fieldRows) {
            if (!row.isValid()) {
                String error = FieldErrorUtils.getErrorMessage(row);

                if (error == null) {
                    error = missingFieldMessage(row.getTitle());
                }

                row.setFormStatus(new TdFormField.FormStatus.Error(error));
                result = false;
            }

            final Object tag = row.getTag(ViewIds.FAMILY_HISTORY_LAYOUT);

            if (tag instanceof TdFormField) {
                final TdFormField relationship = (TdFormField) tag;

                if (!relationship.isValid()) {
                    String error = FieldErrorUtils.getErrorMessage(relationship);

                    if (error == null) {
                        error = missingFieldMessage(relationship.getTitle());
                    }

                    relationship.setFormStatus(new TdFormField.FormStatus.Error(error));
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public String getFieldErrorMessage() {
        final String name = AppUtils.formatTitle(getField().title);

        return missingFieldMessage(name);
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshChildren(this);
    }

    /**
     * Zero rows means the box is being checked, so a first row is added (validation passes with no
     * rows); otherwise every row is cleared.
     */
    @Override
    protected void toggleCheck() {
        super.toggleCheck();

        if (fieldRows.size() == 0) {
            addNewField();
        } else {
            clearFields();
        }
    }

    @Override
    protected void handleOptionsClick() {
        if (fieldRows.size() == 0) {
            toggleCheck();
        } else {
            clearFields();
            icon.setImageResource(android.R.color.transparent);
            icon.setSelected(false);
        }
    }

    @Override
    public HashMap<String, Object> getFieldValue() {
        // Checked: the first option with non-empty text is marked selected and the loop stops.
        // Unchecked: every option with empty text is marked. Flags are only ever set to true here.
        for (FieldOption optionsItem : field.options) {
            if (optionsItem.text.isEmpty()) {
                if (!icon.isSelected()) {
                    optionsItem.selected = true;
                }
            } else if (icon.isSelected()) {
                optionsItem.selected = true;
                break;
            }
        }

        HashMap<String, Object> fieldValue = super.getFieldValue();
        String text = "";

        // Rebuilds the stored format, e.g. two rows give "Asthma/Sister|Diabetes/Father"; rows
        // without a dropdown contribute just their text.
        for (int i = 0; i < fieldRows.size(); i++) {
            final TdFormField row = fieldRows.get(i);

            if (i != 0) {
                text += "|";
            }

            String relationship = "";

            if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
                final Object tag = row.getTag(ViewIds.FAMILY_HISTORY_LAYOUT);

                if (tag != null && tag instanceof TdFormField) {
                    final TdFormField relationshipRow = (TdFormField) tag;
                    relationship = "/" + relationshipRow.getFieldValue();
                }
            }

            text += row.getFieldValue() + relationship;
        }

        // The key swaps "_ids" for "s", e.g. "condition_ids" becomes "conditions".
        fieldValue.put(field.name.replace("_ids", "s"), text);

        return fieldValue;
    }

    /*
    Private functions
     */

    private AccessibilityDelegateCompat createAccessibilityDelegate(ActionButton remove,
                                                                    TdFormField row,
                                                                    String titleText,
                                                                    FormField buttonField) {
        return new RemoveButtonAccessibility(remove, row, titleText, buttonField);
    }

    private String formatLabel(String label, String title) {
        return String.format("%s %s", label, title);
    }

    private String missingFieldMessage(String fieldName) {
        // Localized format string with the field name filled in.
        return GardafenSdk.baseHelper.getLocalizedString(
                "%s field is missing", fieldName);
    }

    /*
    Form field error part
     */

    @Override
    public FormErrorModel getFormErrorModel() {
        // Error state for the form is kept by the ErrorHandler built from the form field in the
        // constructor; these four methods forward to it.
        return formErrorHolder.getFormErrorModel();
    }

    @Override
    public boolean hasFormError() {
        return formErrorHolder.hasError();
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        formErrorHolder.setErrorMessage(errorMessage);
    }

    @Override
    public void setErrorStatus(boolean show) {
        formErrorHolder.setErrorStatus(show);
    }
}

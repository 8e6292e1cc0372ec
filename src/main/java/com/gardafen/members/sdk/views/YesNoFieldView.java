/*
 * Renders a Yes/No form row and lets the user change the answer through a radio dialog. When the
 * row is No, its title and subtitle dim and its check icon disappears. The active flag is the
 * shared state: the constructor derives it from the selected options, and showDialog pre-checks
 * the matching radio. selectYes and selectNo flip the flag, redraw title and icon, mark the
 * options named Y or N, and refresh the accessibility delegate's extra text. With a voice
 * assistant enabled a choice applies only after a confirm button; otherwise tapping a radio
 * applies it at once. canSelect gates both the dialog and the accessibility summary.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import accessibility.cells.ButtonAccessibility;
import app.typography.FieldRenderer;
import app.ui.FontProvider;
import app.ui.AppUtils;
import app.ui.TypefaceSpan;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontHelper;
import com.gardafen.members.sdk.data.FormField;
import form.Colors;
import form.Dimens;
import form.DrawableRes;
import form.ViewIds;

public final class YesNoFieldView extends BaseFieldView {
    public static String typeName = "cellWithSubtitle";
    private ImageView yesIcon;
    /**
     * Defaults to true, the same Yes state that getFieldValue falls back to when no option is
     * selected.
     */
    private boolean active = true;
    /**
     * Final and assigned only at the end of the constructor, so any method that can run earlier
     * must check it for null.
     */
    private final ButtonAccessibility accessibilityDelegate;

    public YesNoFieldView(MainActivity activity, FormField field) {
        super(activity, field);

        // The row starts active unless an option whose value is "N" is selected. setActive runs
        // before accessibilityDelegate is assigned.
        for (FieldOption option : field.options) {
            if(option.value.equals("N") && option.selected) {
                setActive(false);
            }
        }

        applyLayout();

        //add label
        addDefaultLabel();
        // Must follow addDefaultLabel, because updateTitle draws nothing while label is null.
        updateTitle();

        //add icon on the right for Yes value
        yesIcon = new ImageView(activity);
        final int iconSize = getResources().getDimensionPixelSize(Dimens.cellIconSize);
        // The icon is square, vertically centred, and inset from the right edge by one icon width.
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iconSize, iconSize);
        lp.rightMargin = iconSize;
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        yesIcon.setLayoutParams(lp);
        addView(yesIcon);
        // Called only after yesIcon exists, since updateIcon dereferences it.
        updateIcon();

        addTopDivider();
        addBottomDivider();

        setOnClickListener(this::onCellClick);

        // Built last because it needs the label and the final active state. canSelect decides
        // whether the row is presented as selectable.
        accessibilityDelegate = new ButtonAccessibility(this, field, label, canSelect());
        accessibilityDelegate.setExtraText(getCurrentSelectedOption());
        ViewCompat.setAccessibilityDelegate(this, accessibilityDelegate);
    }

    private void onCellClick(View v) {
        // Rows that can no longer be selected ignore taps entirely.
        if(!canSelect()) {
            return;
        }
        showDialog();
    }

    private void selectNo() {
        active = false;

        updateTitle();
        updateIcon();
        activity.dismissDialog();
        // Options are matched by name here. The extra text is refreshed only after the flags
        // change, so it reads the new selection.
        for (FieldOption option : field.options) {
            if(option.name.equals("Y")) {
                option.selected = false;
            }
            if(option.name.equals("N")) {
                option.selected = true;
            }
        }

        accessibilityDelegate.setExtraText(getCurrentSelectedOption());
    }

    private void updateIcon() {
        // The check mark appears only on an active row with a title. Otherwise a transparent
        // drawable keeps the slot empty.
        if (active && !field.title.isEmpty()) {
            yesIcon.setImageResource(DrawableRes.activeIcon);
        } else {
            yesIcon.setImageResource(android.R.color.transparent);
        }
    }

    private void updateTitle() {
        if (label == null) {
            return;
        }

        //add upper-case title
        SpannableStringBuilder builder = new SpannableStringBuilder(field.title.toUpperCase());
        // For example, title "Peanut" and text "Rash" give "PEANUT\nRash". The primary typeface
        // covers 0 to 6 and the secondary covers 6 to 11.
        Typeface tfBase = FontProvider.primaryFont().getTypeface();
        builder.setSpan(new TypefaceSpan(tfBase), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        //add normal text field.text below the title
        if (!field.text.isEmpty()) {

            int startFrom = builder.length();

            String nextLineConcat = "\n" + field.text;

            // With an empty title the builder is empty, so the leading newline is dropped and the
            // text span starts at 0.
            if (startFrom == 0) nextLineConcat = nextLineConcat.replace("\n", "");

            builder.append(nextLineConcat);
            Typeface tfSmall = FontProvider.secondaryFont().getTypeface();
            builder.setSpan(new TypefaceSpan(tfSmall), startFrom, startFrom + nextLineConcat.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            //without a title the row gets a fixed height of 40dp
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) this.getLayoutParams();

            // The cast above requires LinearLayout params on this view, and the height is touched
            // only when there is subtitle text. At density 2 the fixed height is 80px.
            if(field.title.isEmpty()) {
                layout.height = Math.round(40*density);
            } else {
                layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }

        // Inactive or untitled rows are drawn at half opacity.
        if (active && !field.title.isEmpty()) {
            label.setAlpha(1f);
        } else {
            label.setAlpha(0.5f);
        }


        FontHelper.setFont(label, FontProvider.secondaryFont());
        label.setText(builder);
    }

    private String getCurrentSelectedOption() {
        // When several options are selected, the last one's text wins. With none selected, the
        // localized "Unknown status" is used.
        String currentSelected = GardafenSdk.baseHelper.getLocalizedString("Unknown status");
        for (FieldOption option : field.options) {
            if(option.selected) {
                currentSelected = option.text;
            }
        }
        return currentSelected;
    }

    private void selectYes() {
        active = true;

        updateTitle();
        updateIcon();
        activity.dismissDialog();
        for (FieldOption option : field.options) {
            if(option.name.equals("Y")) {
                option.selected = true;
            }
            if(option.name.equals("N")) {
                option.selected = false;
            }
        }

        accessibilityDelegate.setExtraText(getCurrentSelectedOption());
    }

    /**
     * Always returns true; the view is inserted at index through the shared attacher.
     */
    public static boolean create(MainActivity activity, ViewGroup layout, FormField field, int index) {
        final YesNoFieldView cv = new YesNoFieldView(activity, field);

        FieldRenderer.Attacher attacher = FieldRenderer.attacher;

        // construct
        attacher.insert(cv, layout, index);

        // apply extra styles for style-aware layout
        if(layout instanceof ConstraintLayout){
            attacher.applyConstraintStyle(activity, field);
        }

        return true;
    }

    // SHOW DIALOG

    private void showDialog() {
        // No dialog opens for an untitled row, or when either the Y option or the other option
        // lacks text.
        if(field.title.isEmpty()) {
            return;
        }
        String yesLabel = "";
        String noLabel = "";
        for (FieldOption option : field.options) {
            // Every option not named Y counts as the No choice, so when there are several, the
            // last one's text is used.
            if(option.name.equals("Y")) {
                yesLabel = option.text;
            } else {
                noLabel = option.text;
            }
        }

        if(yesLabel.isEmpty() || noLabel.isEmpty()) {
            return;
        }

        Dialog dialog = activity.createDialog();
        dialog.show();

        //setting body text
        TextView dialogText = dialog.findViewById(ViewIds.dialogMessage);
        dialogText.setText(getDialogMessage());

        //setting title text
        TextView alertTitle = dialog.findViewById(ViewIds.dialogTitle);
        String title = getDialogTitle();
        // The title bar appears only for allergy or medicine rows, and screen readers treat it as
        // a heading.
        if(alertTitle != null && title != null) {
            alertTitle.setVisibility(View.VISIBLE);
            alertTitle.setText(title);
            ViewCompat.setAccessibilityDelegate(alertTitle, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setHeading(true);
                }
            });
        }

        TextView cancelButton = dialog.findViewById(ViewIds.dialogCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissDialog();
            }
        });

        RadioGroup radioGroup = dialog.findViewById(ViewIds.dialogOptions);

        // No is added before Yes, so it is the first radio in the group.
        RadioButton noButton = AppUtils.createRadioButton(activity);
        noButton.setText(noLabel);
        noButton.setTextColor(getResources().getColor(Colors.optionNoText));
        radioGroup.addView(noButton);

        RadioButton yesButton = AppUtils.createRadioButton(activity);
        yesButton.setText(yesLabel);
        radioGroup.addView(yesButton);

        if (GardafenSdk.isVoiceAssistantEnabled()) {
            final TextView confirmButton = dialog.findViewById(ViewIds.dialogConfirm);
            // The confirm button is shown only while a radio is checked. Because the pre-check
            // below runs after this listener is attached, it becomes visible as soon as the dialog
            // opens.
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> updateVisibility(confirmButton, group, checkedId));
            confirmButton.setOnClickListener(v -> onRadioClick(noButton, v));
        } else {
            // Without a voice assistant, tapping either radio applies that choice at once and
            // closes the dialog.
            noButton.setOnClickListener(this::onNoClicked);
            yesButton.setOnClickListener(this::onYesClicked);
        }

        // Pre-checks the radio that matches the current state.
        if (active) {
            yesButton.setChecked(true);
        } else {
            noButton.setChecked(true);
        }

    }

    private void setActive(boolean active) {
        this.active = active;
        // accessibilityDelegate is still null when this is called from the constructor.
        if(accessibilityDelegate != null) {
            // Keeps the summary flag in step with canSelect, which changes when a medicine row
            // becomes inactive.
            accessibilityDelegate.setShowSummary(canSelect());
        }
    }

    private String getDialogTitle() {
        // Returns null for other rows, which keeps the dialog title hidden.
        if(field.params.contains("TDFieldOptionIsAllergy")) {
            return GardafenSdk.baseHelper.getLocalizedString("Update Allergy");
        } else if(field.params.contains("TDFieldOptionIsMedicine")){
            return GardafenSdk.baseHelper.getLocalizedString("Update Medication");
        }
        return null;
    }

    private String getDialogMessage() {
        String message;
        if(field.params.contains("TDFieldOptionIsAllergy")) {
            // Allergy rows show the title, then the reaction taken from field.text.
            message = field.title + "\n";
            message += GardafenSdk.baseHelper.getLocalizedString("Reaction")+ ": ";
            message += field.text;
        } else {
            message = "";
            // Medication text is read as "quantity, frequency". For example, "2 tablets, twice
            // daily" gives Quantity: 2 tablets and Frequency: twice daily. Without a ", "
            // separator the message is empty, and any parts after the second are ignored.
            String fields[] = field.text.split(", ");
            if(fields.length > 1) {
                message = field.title + "\n";
                message += GardafenSdk.baseHelper.getLocalizedString("Quantity") + ": ";
                message += fields[0] + "\n";
                message += GardafenSdk.baseHelper.getLocalizedString("Frequency") + ": ";
                message += fields[1];
            }
        }

        return message;
    }

    private static void updateVisibility(TextView confirmButton, RadioGroup radioGroup, int checkedId) {
        // RadioGroup reports -1 when no button is checked.
        if (checkedId != -1) {
            confirmButton.setVisibility(View.VISIBLE);
        } else {
            confirmButton.setVisibility(View.GONE);
        }
    }

    private void onRadioClick(RadioButton noButton, View v) {
        // Only the No radio is inspected; any other state is applied as Yes.
        if (noButton.isChecked()) {
            selectNo();
        } else {
            selectYes();
        }

        activity.dismissDialog();
    }

    @Override
    public Object getFieldValue() {
        // Treatment rows with an action report the action's data. Otherwise the value of the first
        // selected option is returned, or "Y" when none is selected.
        if (field.params.contains("TDFieldOptionIsTreatment")) {
            FieldAction action = field.action;
            if (action != null) {
                return action.data;
            }
        }
        for (FieldOption option : field.options) {
            if (option.selected) {
                return option.value;
            }
        }
        return "Y";
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public void refresh() {

    }

    private boolean canSelect() {
        // Medicine rows answered No cannot be reopened, while every other row stays selectable.
        // For example, a medicine row with active false gives false || false = false.
        return active || !field.params.contains("TDFieldOptionIsMedicine");
    }

    private void onNoClicked(View v) {
        selectNo();
    }

    private void onYesClicked(View v) {
        selectYes();
    }
}

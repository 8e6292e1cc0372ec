/*
 * Checkbox row that mirrors its checked state into the selection flags of the field's options. For
 * family-history or includes-options fields it instead opens a radio dialog, whose choice becomes
 * field.text and a second title line. The constructor builds the icon, label, vertical divider and
 * horizontal dividers in a fixed order, restores the check from field.text, and wires the icon to
 * toggleCheck or to handleOptionsClick. setFieldValue and getFieldValue translate between option
 * values and a map keyed by the field name and a shortened name. When analytics is ready the
 * icon's description and tag hold a checked or not_checked string; otherwise the description is
 * the label text.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontHelper;
import com.gardafen.members.sdk.data.FormField;

import app.typography.FieldRenderer;
import app.ui.AppUtils;
import app.ui.FieldLabels;
import app.ui.FontProvider;
import app.ui.TypefaceSpan;

import accessibility.cells.CheckboxAccessibility;

import form.Colors;
import form.Dimens;
import form.DrawableRes;
import form.ViewIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class CheckboxFieldView extends BaseFieldView {
    public static String cellTypeName = "cellWithCheck";
    // views, dialogs, etc.
    private View dividerView;
    // vars and options
    private boolean isFamilyHistory;
    private boolean includesOptions = false;

    public CheckboxFieldView(MainActivity activity, FormField field) {
        super(activity, field);
        // Check flags.
        if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
            isFamilyHistory = true;
        }

        if (field.params.contains("TDFieldOptionIncludesOptions")) {
            includesOptions = true;
        }

        // Layout params come first, and the icon is created and given its id before
        // addDefaultLabel so the label can be laid out left of it.
        applyLayout();
        icon = new CheckboxImageView(activity);
        icon.setId(ViewIds.cellCheckIcon);
        addDefaultLabel();

        // Set the field title.
        if (!field.title.isEmpty()) {
            updateTitle();

            // Setting a listener makes the label clickable, so for option fields a tap on the
            // label is consumed there and does nothing instead of reaching the row's click
            // handler.
            if (isFamilyHistory || includesOptions) {
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }

        // Set the check icon.
        int checkIconSize = getResources().getDimensionPixelSize(Dimens.cell_height);
        RelativeLayout.LayoutParams paramsCheck = new RelativeLayout.LayoutParams(checkIconSize, checkIconSize);

        icon.setBackgroundResource(DrawableRes.selectable_background);
        paramsCheck.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (label != null) {
            paramsCheck.addRule(RelativeLayout.ALIGN_TOP, label.getId());
            paramsCheck.addRule(RelativeLayout.ALIGN_BOTTOM, label.getId());
            // Without analytics the icon reads out the label text; with analytics, setCheckState
            // writes the state string there instead.
            if (!GardafenSdk.isAnalyticsReady) {
                icon.setContentDescription(label.getText());
            }
        }

        icon.setLayoutParams(paramsCheck);
        icon.setColorFilter(Color.BLACK);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        addView(icon);

        int checkboxDividerWithIconSize = getResources().getDimensionPixelOffset(Dimens.divider_height);

        dividerView = new View(activity);
        RelativeLayout.LayoutParams divParams = new RelativeLayout.LayoutParams(checkboxDividerWithIconSize, activity.getDimensionPx(Dimens.cell_height));
        divParams.addRule(RelativeLayout.ALIGN_LEFT, icon.getId());
        if (label != null) {
            divParams.addRule(RelativeLayout.ALIGN_TOP, label.getId());
            divParams.addRule(RelativeLayout.ALIGN_BOTTOM, label.getId());
        }
        dividerView.setLayoutParams(divParams);
        dividerView.setBackgroundColor(getResources().getColor(Colors.divider));
        addView(dividerView);

        addTopDivider();
        addBottomDivider();

        // Restores the initial check. An option whose text equals field.text and whose name is Y
        // checks the box and selects every Y option. Each non-matching option before it writes
        // not_checked, and with no options no state is written at all.
        for (FieldOption option : field.options) {
            if (option.text.equals(field.text) && option.name.equals("Y")) {
                icon.setImageResource(DrawableRes.checkmark);
                icon.setSelected(true);
                for (FieldOption opt : field.options) {
                    opt.selected = opt.name.equals("Y");
                }
                setCheckState("checked");
                break;
            } else {
                setCheckState("not_checked");
            }
        }

        // Fields with options open the options dialog from the icon, others toggle the check.
        if (isFamilyHistory || includesOptions) {
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleOptionsClick();
                }
            });
        } else {
            icon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleCheck();
                }

            });
        }

        //Tell the label and icon not to take accessibility focus
        label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        //Make talkback recognize the boxes as 1 element that can be interacted with
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        icon.setLabelFor(this.getId());
        icon.setFocusable(false);
        label.setFocusable(false);

        // Row clicks act only while the voice assistant is on, and then they are forwarded to the
        // icon's own click handler.
        setOnClickListener(v -> onRowClick(v));

        ViewCompat.setAccessibilityDelegate(this, new CheckboxAccessibility(this, field, label, icon));
    }

    /**
     * Constraints are applied only when the parent is a ConstraintLayout; the method always
     * returns true.
     */
    public static boolean create(MainActivity activity, ViewGroup parent, FormField field, int pos) {
        CheckboxFieldView v = new CheckboxFieldView(activity, field);
        // insert view into parent at position, apply style and constraints
        FieldRenderer.attachTo(v, parent, pos);
        if (parent instanceof ConstraintLayout) {
            FieldRenderer.applyConstraints(activity, field);
        }
        return true;
    }

    /**
     * Writes the state only when analytics is ready, both as the icon's content description and as
     * its tag.
     */
    protected void setCheckState(String state) {
        if (GardafenSdk.isAnalyticsReady) {
            this.icon.setContentDescription(state);
            this.icon.setTag(state);
        }
    }

    protected void showOptionsDialog() {
        // Create a dialog.
        Dialog options = activity.createOptionsDialog();
        options.show();

        TextView title = options.findViewById(ViewIds.dialogTitle);

        // Family-history fields get a localized question built around the title. Includes-options
        // fields use their placeholder with %@ replaced by the lowercased title, e.g. "Which %@?"
        // with title "Asthma" becomes "Which asthma?". Without a placeholder the title view keeps
        // its default text.
        if (isFamilyHistory) {
            title.setText(GardafenSdk.baseHelper.getLocalizedString("Who has %s history in your family?", field.title));
        } else if (includesOptions) {
            if (field.placeholder != null && !field.placeholder.isEmpty()) {
                String placeholder = field.placeholder;
                if (placeholder.contains("%@")) {
                    placeholder = placeholder.replace("%@", field.title.toLowerCase(Locale.ENGLISH));
                }
                title.setText(placeholder);
            }
        }

        TextView skip = options.findViewById(ViewIds.dialogCancel);
        skip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissDialog();
            }
        });

        RadioGroup radioGroup = options.findViewById(ViewIds.dialogOptions);

        // An option with empty text gets no radio button; it stands for no choice, and
        // handleOptionsClick selects it when the check is removed.
        for (final FieldOption option : field.options) {
            if (option.text.equals("")) continue;

            final RadioButton radio = AppUtils.createRadioButton(activity);
            radio.setText(GardafenSdk.baseHelper.getLocalizedString(option.text));
            radio.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking an option stores its text as the field value, refreshes the title
                    // and checks the box. It leaves only this option selected before closing the
                    // dialog.
                    field.text = option.text;
                    updateTitle();
                    radio.setChecked(true);
                    icon.setImageResource(DrawableRes.checkmark);
                    icon.setSelected(true);
                    for (FieldOption opt : field.options) {
                        opt.selected = false;
                    }
                    option.selected = true;
                    activity.dismissDialog();
                }
            });

            radioGroup.addView(radio);

            // Select from existing value.
            if (option.selected) {
                radio.setChecked(true);
            }
        }

        options.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only with analytics off and the voice assistant on does the icon's description
                // go back to the label text, with focus announced again once the dialog closes.
                if (!GardafenSdk.isAnalyticsReady) {
                    //If the voice assistant is enabled, reset the icon's description to the label
                    if (GardafenSdk.isVoiceAssistantEnabled() == true) {
                        icon.setContentDescription(label.getText());
                        icon.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        icon.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }
            }

        });
    }

    /**
     * The icon's selection decides the direction. Checking selects every option named Y and clears
     * the rest, unchecking does the reverse, and then the new state is announced and recorded.
     */
    protected void toggleCheck() {
        if (!icon.isSelected()) {
            icon.setImageResource(DrawableRes.checkmark);
            icon.setSelected(true);

            for (FieldOption option : field.options) {
                if (option.name.equals("Y")) {
                    option.selected = true;
                } else {
                    option.selected = false;
                }
            }

            announceForAccessibility(GardafenSdk.baseHelper.getLocalizedString("%s checked", FieldLabels.getAccessibilityLabel(field)));
            setCheckState("checked");
        } else {
            icon.setImageResource(android.R.color.transparent);
            icon.setSelected(false);

            for (FieldOption option : field.options) {
                if (option.name.equals("Y")) {
                    option.selected = false;
                } else {
                    option.selected = true;
                }
            }

            announceForAccessibility(GardafenSdk.baseHelper.getLocalizedString("%s not checked", FieldLabels.getAccessibilityLabel(field)));
            setCheckState("not_checked");
        }
    }

    /**
     * A tap on an unchecked box only opens the dialog; the box becomes checked when an option is
     * picked there. A tap on a checked box clears field.text, unchecks it and selects the
     * empty-text option.
     */
    protected void handleOptionsClick() {
        // Existing value.
        if (!icon.isSelected()) {
            showOptionsDialog();
        } else {
            field.text = "";

            icon.setImageResource(android.R.color.transparent);
            icon.setSelected(false);

            for (FieldOption option : field.options) {
                if (option.text.equals("")) {
                    option.selected = true;
                } else {
                    option.selected = false;
                }
            }

            updateTitle();
        }
    }

    /**
     * Builds an uppercase title span in the default font and, for option fields with a non-empty
     * value, appends a second line in the light variant. Example: title "Asthma" with
     * family-history value "Mother" gives "ASTHMA" and a line "Relationship: Mother", both parts
     * localized.
     */
    protected void updateTitle() {
        if (label == null) return;

        SpannableStringBuilder span = new SpannableStringBuilder(field.title.toUpperCase());
        span.setSpan(new TypefaceSpan(FontProvider.defaultFont().getTypeface()), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!field.text.isEmpty() && isFamilyHistory) {
            int start = span.length();

            String subtitle = "\n" + GardafenSdk.baseHelper.getLocalizedString("Relationship") + ": " + GardafenSdk.baseHelper.getLocalizedString(field.text);

            span.append(subtitle);
            span.setSpan(new TypefaceSpan(FontProvider.defaultFont().inLight().getTypeface()), start, start + subtitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (!field.text.isEmpty() && includesOptions) {
            int start = span.length();
            String subtitle = "\n" + field.text;

            span.append(subtitle);
            span.setSpan(new TypefaceSpan(FontProvider.defaultFont().inLight().getTypeface()), start, start + subtitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        FontHelper.setFont(this.label, FontProvider.titleFont());
        this.label.setText(span);
    }

    /**
     * Reads this field's entry from a map keyed by field name. Input that is not a map, a missing
     * key, or a value that is neither a list nor a string leaves the view unchanged.
     */
    @Override
    public void setFieldValue(Object value) {
        if (!(value instanceof HashMap)) return;

        Object thisValue = ((HashMap<String, Object>) value).get(field.name);

        if (thisValue == null) return;

        String checkValue = "";

        // A list is turned into the bracketed form that option values use, e.g. ["1","2"] becomes
        // "[1,2]"; only String elements are copied.
        if (thisValue instanceof ArrayList) {
            ArrayList valuesArray = (ArrayList) thisValue;

            checkValue = "[";

            for (int i = 0; i < valuesArray.size(); i++) {
                if (valuesArray.get(i) instanceof String) {
                    checkValue = checkValue + (String) valuesArray.get(i);
                    // Add key separator.
                    if (i != valuesArray.size() - 1) {
                        checkValue = checkValue + ",";
                    }
                }
            }

            checkValue = checkValue + "]";
        } else if (thisValue instanceof String) {
            checkValue = (String) thisValue;
        } else {
            return;
        }

        // The first option whose value equals the built string sets field.text, and if none
        // matches nothing changes. The box is checked when that text is non-empty, and selection
        // follows text equality, so every option sharing that text becomes selected.
        for (FieldOption option : field.options) {
            if (option.value.equals(checkValue)) {
                field.text = option.text;
                // Only option fields redraw their title with the new value.
                if (field.params.contains("TDFieldOptionIncludesOptions") || field.params.contains("TDFieldOptionIsFamilyHistory")) {
                    if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
                        updateTitle();
                    } else if (field.params.contains("TDFieldOptionIncludesOptions")) {
                        updateTitle();
                    }
                }
                boolean check = field.text.length() > 0;
                icon.setSelected(check);
                if (check) {
                    icon.setImageResource(DrawableRes.checkmark);
                    icon.setSelected(true);
                } else {
                    icon.setImageResource(android.R.color.transparent);
                    icon.setSelected(false);
                }

                setCheckState(check ? "checked" : "not_checked");

                for (FieldOption option2 : field.options) {
                    option2.selected = field.text.equals(option2.text);
                }

                break;
            }
        }
    }

    /**
     * The base class recolors the top and bottom dividers, and the vertical divider by the icon
     * takes the same color.
     */
    @Override
    protected void setHighlighted(boolean highlight) {
        super.setHighlighted(highlight);

        int color = resolveBarColor(highlight);
        dividerView.setBackgroundColor(color);
    }

    @Override
    public HashMap<String, Object> getFieldValue() {
        HashMap<String, Object> out = new HashMap<String, Object>();

        for (FieldOption option : field.options) {
            if (!option.selected) continue;
            String shortField = field.name.replace("_ids", "s");
            out.put(field.name, option.value);
            if (option.value.contains("[")) {
                ArrayList<String> numbers = new ArrayList<String>();
                numbers.addAll(Arrays.asList(option.value.substring(1, option.value.length() - 1).split(",")));
                out.put(field.name, numbers);
            }
            // Option fields put the value, or its list, under the short key too, while plain
            // checkboxes put the option's text there.
            if (field.params.contains("TDFieldOptionIncludesOptions")) {
                out.put(shortField, option.value);
                if (option.value.contains("[")) {
                    ArrayList<String> numbers = new ArrayList<String>();
                    numbers.addAll(Arrays.asList(option.value.substring(1, option.value.length() - 1).split(",")));
                    out.put(shortField, numbers);
                }
            } else {
                out.put(shortField, option.text);
            }
            break;
        }

        return out;
    }

    private void onRowClick(View v) {
        if (GardafenSdk.isVoiceAssistantEnabled()) {
            this.icon.callOnClick();
        }
    }

    @Override
    public void clear() {

    }
}

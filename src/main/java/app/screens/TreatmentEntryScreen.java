/*
 * Collects treatment fields and submits them as a name-to-value map through the ModalDelegate.
 * bindScreen gives each switch cell a "Y" option before the base bind and wires the footer
 * addButton to submitTreatment. It also restores any savedValues into the views. submitTreatment
 * gathers the values, calls onSubmit, turns on navigator loading and clears savedValues.
 */
package app.screens;

import android.view.View;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.TdFormField;
import com.gardafen.members.sdk.views.SwitchCellView;

import app.ui.FieldView;

import java.util.HashMap;

import screens.ScreenController;

public final class TreatmentEntryScreen extends ScreenController {

    /**
     * savedValues is set from outside this class, read in bindScreen and cleared on submit.
     */
    public HashMap<String, String> savedValues;
    public HashMap<String, Object> extraValues;

    private FormField addButtonField;

    /**
     * Only addButtonField is validated with isFieldValid. Without that field, submission skips
     * validation.
     */
    public void submitTreatment() {
        if (addButtonField != null) {
            if (!isFieldValid(addButtonField))
                return;
        }

        final HashMap<String, String> values = new HashMap<>();
        for (FormField field : formScreen.fields) {
            View view = field.view;
            if (view instanceof FieldView) {
                FieldView item = (FieldView) view;
                // Null values are skipped, so those fields are absent from the map. Non-null
                // values are cast to String.
                if (item.getFieldValue() != null)
                    values.put(field.name, (String) item.getFieldValue());
            }
        }

        if (formScreen.modalDelegate != null && formScreen.modalDelegate instanceof ModalDelegate) {
            ((ModalDelegate) formScreen.modalDelegate).onSubmit(values);
        }

        // Loading is switched on here but not switched off in this class.
        activity.navigator.setLoading(true);
        // Clearing stops a later bind from restoring the submitted values.
        if(this.savedValues != null) {
            this.savedValues.clear();
        }
    }

    @Override
    public void bindScreen(FormScreen screen) {
        for (FormField field : screen.fields) {
            // Each switch cell gets text "Y" and one more "Y" option on every bind call.
            if (field.type.equals("cellWithSwitch")) {
                field.text = "Y";
                FieldOption option = new FieldOption();
                option.field = field;
                option.name = "Y";
                option.value = "Y";
                option.text = "Y";
                field.options.add(option);
            }
        }

        super.bindScreen(screen);

        // The add button is looked up among the footer fields after the base bind, not among the
        // body fields.
        this.addButtonField = FormField.getFieldByName(screen.footerFields, "addButton");
        if (this.addButtonField != null) {
            this.addButtonField.setOnActionListener(new ClickActionListener() {
                @Override
                public void onClick(FormField field) {
                    submitTreatment();
                }
            });
        }

        if(this.savedValues != null && this.savedValues.size() > 0) {
            for (FormField field : screen.fields) {
                if (savedValues.containsKey(field.name)) {
                    if (field.view instanceof TdFormField) {
                        ((TdFormField) field.view).setTextValue(savedValues.get(field.name));
                    } else if (field.view instanceof SwitchCellView) {
                        // "YES" or "Y" checks the switch, and any other value, such as "N",
                        // unchecks it. Views of other types are left untouched.
                        if (savedValues.get(field.name).equals("YES") || savedValues.get(field.name).equals("Y")) {
                            ((SwitchCellView) field.view).setChecked(true);
                        } else {
                            ((SwitchCellView) field.view).setChecked(false);
                        }
                    }
                }
            }

            // Restored values change the button title to the localized "Save Treatment".
            if(addButtonField != null)
                addButtonField.title    =   GardafenSdk.baseHelper.getLocalizedString("Save Treatment");
        }

    }

}

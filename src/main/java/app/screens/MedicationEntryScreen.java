/*
 * Collects a medication entry and passes it to the MedicationCallback held by the modal delegate.
 * bindScreen wires the add button to saveMedication. saveMedication validates the form, then reads
 * dosage and frequency text, the frequency field value and the status switch. It adds three values
 * from screen_data, calls the callback, and returns to the medical history screen after a short
 * delay.
 */
package app.screens;

import android.view.View;

import app.ui.AppUtils;

import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.views.SwitchCellView;
import com.gardafen.members.sdk.views.TdFormField;

import org.json.JSONObject;

import screens.ScreenController;

public final class MedicationEntryScreen extends ScreenController {

    /**
     * Returns early when validation fails, so the callback is not called and no navigation
     * happens.
     */
    private void saveMedication(){
        activity.hideKeyboard();
        if(!validateForm()){
            return;
        }

        String dosage = "";
        View view = fieldViews.get("medication_dosage");
        if(view != null && view instanceof TdFormField){
            TdFormField field = (TdFormField)view;
            dosage = field.getText();
        }

        String frequency = "";
        view = fieldViews.get("medication_frequency");
        if(view != null && view instanceof TdFormField){
            TdFormField field = (TdFormField)view;
            frequency = field.getText();
        }
        // view still refers to the frequency view here. instanceof is false for null, so a missing
        // view gives an empty id without a null check.
        String frequencyId = view instanceof TdFormField ? ((TdFormField)view).getFieldValue() : "";

        boolean statusQuestion = false;
        view = fieldViews.get("statusQuestion");
        if(view != null && view instanceof SwitchCellView){
            statusQuestion = ((SwitchCellView)view).isChecked();
        }

        // Get medication data from screen_data
        String medicationId = "";
        String medicationName = "";
        String medicationCodeFormat = "";

        // The three values are the item's name, code and code_type keys, in the order they go to
        // onSave. Without a JSONObject all three stay empty.
        Object screenData = formScreen.data.get("screen_data");
        if(screenData != null && screenData instanceof JSONObject){
            JSONObject item = (JSONObject)screenData;
            medicationId = item.optString("name");
            medicationName = item.optString("code");
            medicationCodeFormat = item.optString("code_type");
        }

        // The callback runs only when the delegate implements MedicationCallback. Navigation below
        // happens either way.
        if(formScreen.modalDelegate != null && formScreen.modalDelegate instanceof ScreenCallbacks.MedicationCallback){
            ((ScreenCallbacks.MedicationCallback)formScreen.modalDelegate).onSave(medicationId, medicationName, medicationCodeFormat,
                    dosage, frequencyId, frequency, statusQuestion);
        }

        // Opening MyMedicalHistory is delayed 100 ms on the activity handler.
        activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                navigator.openScreen(true, false, "MyMedicalHistory");
            }
        }, 100);
    }

    @Override
    public void bindScreen(FormScreen screen) {
        super.bindScreen(screen);

        View view = fieldViews.get("addButton");
        if(view != null){
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    saveMedication();
                }
            });
        }
    }
}

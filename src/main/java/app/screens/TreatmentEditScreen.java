/*
 * Adds or edits a treatment by using the search field inherited from TreatmentListScreen as its
 * text input. A non-empty editValues map marks edit mode: the title changes, and the search field
 * is prefilled with the value whose key is the name of the first field of the entry screen loaded
 * from the action. The footer "nextButton" calls submitForm. That method validates, copies the
 * search text into the first field of the action's target screen, and pushes a new
 * TreatmentEntryScreen carrying the edit values, the extra values and this screen's modal
 * delegate.
 */
package app.screens;

import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.AppUtils;
import app.ui.JsonMapper;
import screens.ScreenController;

public class TreatmentEditScreen extends TreatmentListScreen {

    /**
     * Maps field names to values; null or empty means add mode. submitForm writes the edited text
     * back into this same map.
     */
    public HashMap<String,String> editValues;

    @Override
    public String getItemName(int position)
    {
        // Returns "" when the treatment has no "name", after printing the stack trace.
        String result = "";
        try {
            result = treatments.get(position).getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onQueryChanged(String query) {

        // A load that is still pending or running is cancelled with interruption and its spinner
        // hidden before the base class starts the new query. A cancelled AsyncTask does not reach
        // onPostExecute, so results for an old query are not delivered.
        if(loadTask != null && (loadTask.getStatus() == AsyncTask.Status.RUNNING
                || loadTask.getStatus() == AsyncTask.Status.PENDING)) {
            loadTask.cancel(true);
            searchField.hideLoading();
        }

        super.onQueryChanged(query);
    }

    @Override
    public void onScreenBound(final FormScreen screen) {

        // The title is set before the base binding, so the bound screen shows it.
        if(editValues != null && editValues.size() > 0) {
            screen.title = GardafenSdk.baseHelper.getLocalizedString("Edit treatment");
        } else {
            screen.title = GardafenSdk.baseHelper.getLocalizedString("Add new treatment");
        }

        super.onScreenBound(screen);

        FormField field = FormField.getFieldByName(screen.footerFields, "nextButton");
        if(field != null) {
            // The next button submits through submitForm instead of its default action.
            field.setOnActionListener(new ClickActionListener() {
                @Override
                public void onClick(FormField field) {
                    submitForm();
                }
            });
        }

        if(searchField != null && searchField.getEditText() != null) {
            searchField.getEditText().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // enter key released
                    if(keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP && TreatmentEditScreen.this.formScreen.action != null) {
                        // The Enter release is consumed only when the screen has an action;
                        // otherwise false lets the key go on to default handling.
                        activity.hideKeyboard();
                        return true;
                    }
                    return false;
                }
            });
        }

        // populate values if this is an edit view
        ScreenController editController;
        if (editValues != null && editValues.size() > 0) {
            try {
                // The edit values are passed to the loaded entry screen as JSON; if the conversion
                // throws, the catch below loads the same screen with null data.
                final JSONObject editJson = (JSONObject) JsonMapper.toJson(editValues);
                editController = (TreatmentEntryScreen) FormScreen.loadScreenByIdentifier(
                    activity,
                    this.formScreen.action.value,
                    buildFormData(),
                    session,
                    editJson);
            } catch (JSONException e) {
                e.printStackTrace();

                // always load something instead of crashing
                editController = (TreatmentEntryScreen) FormScreen.loadScreenByIdentifier(
                    activity,
                    this.formScreen.action.value,
                    buildFormData(),
                    session,
                    null
                );
            }

            if (editController != null) {
                // The first field of the loaded entry screen names the key in editValues whose
                // value is put into the search field.
                final FormField formField = editController.formScreen.fields.get(0);
                searchField.setTextValue(
                    editValues.get(formField.name)
                );
            }

        }
    }

    public void submitForm () {

        // validate form
        final FormField formField = FormField.getFieldByName(
            formScreen.footerFields,
            "nextButton"
        );
        // Nothing is pushed when the required fields fail validation.
        if (validateRequiredFields(formField) == false) {
            return;
        }

        final FormScreen contentScreen =
            GardafenSdk.eventBus.getScreenByName(formScreen.action.value);

        // With no screen registered under the action's value, the submit stops.
        if (contentScreen == null) {
            return;
        }

        // fill in text input field
        final FormField field = contentScreen.fields.get(0);

        if (field != null) {
            // The typed search text becomes the text of the target screen's first field.
            field.text = searchField.getFieldValue();
        }

        final TreatmentEntryScreen controller = new TreatmentEntryScreen();

        // set edit data if available
        if (editValues != null && editValues.size() > 0) {

            if (field != null) {
                // The new text is stored back under the field's name, so savedValues holds the
                // edited value.
                editValues.put(field.name, field.text);
            }

            controller.savedValues = editValues;
        }

        controller.formScreen = contentScreen;

        try {
            // If extraJson cannot be converted, the stack trace is printed, extraValues stays at
            // its initial value and the screen is still pushed.
            controller.extraValues = JsonMapper.toMap(extraJson);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The target screen gets this screen's modal delegate before it is pushed.
        contentScreen.modalDelegate = formScreen.modalDelegate;

        // push treatment entry screen
        navigator.showScreen(controller, true, null, null);
    }

}

/*
 * Sends the member's medical-history entries to the server. Each entry callback turns its values
 * into a map, and save posts it to the path for its kind: allergies, medications or treatments. A
 * drug-list pick opens the list action's screen as a modal with the pick as its data. A tapped
 * treatment opens the addTreatment screen filled with its values and saves the edit with the row's
 * id. After a successful save the open modal closes, and a failed one shows an error.
 */
package app.screens;

import android.util.Pair;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import api.ApiClient;
import api.ErrorResult;
import app.ui.ErrorMessages;
import messages.ListItem;
import screens.ScreenController;

/**
 * The member's medical history, as the server holds it (the list of its "cells_path", asked for
 * whenever the screen shows): its buttons open the allergy and treatment entry screens as modals,
 * and the drug list, whose pick opens the medication entry screen. The entry screens hand their
 * entries back here (as their modalDelegate), and each one is sent to the server, which keeps it;
 * a tap on a treatment's row opens the treatment editor with its values, whose save replaces them.
 */
public final class MyMedicalHistoryScreen extends BaseListScreen implements ScreenCallbacks.AllergyCallback, ScreenCallbacks.MedicationCallback, ModalDelegate, FormActions.ActionHandler {

	@Override
	public void onSave(String reactantId, String reactantName, String code, String reactionName, boolean nameFromList, boolean statusQuestion) {
		// The allergy callback sends each argument under its own key, and the two flags keep their
		// boolean type in the body map.
		save("ehr/allergies", entry("reactantId", reactantId, "reactantName", reactantName, "code", code, "reactionName", reactionName,
				"nameFromList", nameFromList, "statusQuestion", statusQuestion));
	}

	/** The medication entry screen hands on the picked medication's name first, then its code and the code's format. */
	@Override
	public void onSave(String name, String code, String codeFormat, String dosage, String frequencyId, String frequency, boolean statusQuestion) {
		save("ehr/medications", entry("medicationName", name, "code", code, "codeFormat", codeFormat, "dosage", dosage,
				"frequencyId", frequencyId, "frequency", frequency, "statusQuestion", statusQuestion));
	}

	@Override
	public void onSubmit(HashMap<String, String> values) {
		// Copied into the Object-valued map that save takes, and the values stay strings.
		save("ehr/treatments", new HashMap<>(values));
	}

	/**
	 * A medication picked on the drug list (pushed over this screen): the list's action opens as a
	 * modal, titled by the pick, with the pick as its screen_data.
	 */
	@Override
	public void populateProviderFields(ListItem selection) {
		// The modal's screen is named by the action of the list screen the pick came from
		// (selection.owner).
		ScreenController entry = FormScreen.loadScreenByName(activity, selection.owner.formScreen.action.value);
		entry.formScreen.data.put("screen_data", selection.rawData);
		entry.formScreen.title = selection.title;
		// This screen becomes the receiver of whatever the modal submits.
		entry.formScreen.modalDelegate = this;
		// Once the list has gone back to this screen.
		activity.getHandler().post(() -> navigator.presentModal(entry));
	}

	/** A tapped treatment opens the addTreatment button's screen with its values to edit; their save replaces them. */
	@Override
	public void onItemSelected(JSONObject data) {
		JSONObject treatment = data.optJSONObject("treatment");
		FormField add = FormField.getFieldByName(formScreen.fields, "addTreatment");
		// With no treatment object or no addTreatment field, editor stays null and the check below
		// ignores the tap.
		ScreenController editor = treatment == null || add == null ? null : FormScreen.loadScreenByName(activity, add.action.value);
		// Only a TreatmentEditScreen takes editValues, and a screen of any other type leaves the
		// tap without effect.
		if (editor instanceof TreatmentEditScreen) {
			HashMap<String, String> values = new HashMap<>();
			for (Iterator<String> keys = treatment.keys(); keys.hasNext(); ) {
				String key = keys.next();
				// optString turns every value into text, so {"a": 2} becomes a mapped to "2",
				// because the editor takes strings.
				values.put(key, treatment.optString(key));
			}
			((TreatmentEditScreen) editor).editValues = values;
			// This delegate replaces the screen's own onSubmit for the edit, so the saved entry
			// carries the row's top-level id (null when absent) alongside the edited values.
			editor.formScreen.modalDelegate = (ModalDelegate) edited -> {
				HashMap<String, Object> entry = new HashMap<>(edited);
				entry.put("id", data.opt("id"));
				save("ehr/treatments", entry);
			};
			navigator.presentModal(editor);
		}
	}

	/** An entry's values, from its names and values in turn. */
	private static HashMap<String, Object> entry(Object... namesAndValues) {
		HashMap<String, Object> entry = new HashMap<>();
		// Names and values must alternate, so the array's length must be even. For example, ("a",
		// 1, "b", true) gives {a=1, b=true}.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			entry.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return entry;
	}

	/**
	 * Sends the entry to the server (on a worker thread); once it is kept, the spinner (a
	 * treatment's) goes and the entry screens' modal closes, which asks for the history again. An
	 * error shows over the entry screen.
	 */
	private void save(String path, HashMap<String, Object> entry) {
		// The network call runs off the UI thread, and everything after it comes back through
		// runOnUiThread.
		new Thread(() -> {
			Pair<Boolean, ?> result = GardafenSdk.apiClientInstance.makeApiCall(ApiClient.HttpMethod.POST, path, entry, false);
			activity.runOnUiThread(() -> {
				// The loading indicator is cleared on both success and failure.
				activity.navigator.setLoading(false);
				if (!result.first) {
					showError(result.second instanceof ErrorResult ? ((ErrorResult) result.second).message : ErrorMessages.generic());
				} else if (navigator.modalNavigator() != null) {
					navigator.modalNavigator().closeModal(true, null);
				}
			});
		}, "save " + path).start();
	}
}

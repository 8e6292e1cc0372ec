package app.screens;

import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import screens.ScreenController;

/**
 * The member's medical history: its buttons open the allergy, medication and treatment entry
 * screens as modals, which hand their entries back here (as their modalDelegate). Each entry kept
 * shows as a row; a tap on a treatment's row opens the treatment editor with its values.
 */
public final class MyMedicalHistoryScreen extends BaseListScreen implements ScreenCallbacks.AllergyCallback, ScreenCallbacks.MedicationCallback, ModalDelegate {

	@Override
	public void onSave(String reactantId, String reactantName, String code, String reactionName, boolean nameFromList, boolean statusQuestion) {
		keep(newRow(), reactantName, reactionName, null);
	}

	/** The medication entry screen hands on the picked medication's name first, then its code. */
	@Override
	public void onSave(String name, String code, String codeFormat, String dosage, String frequencyId, String frequency, boolean statusQuestion) {
		keep(newRow(), name + " " + dosage, frequency, null);
	}

	@Override
	public void onSubmit(HashMap<String, String> values) {
		keep(newRow(), values.get("treatment_name"), null, values);
	}

	/** A tapped treatment opens the addTreatment button's screen with its values to edit; their save replaces them. */
	@Override
	public void onItemSelected(JSONObject data) {
		JSONObject treatment = data.optJSONObject("treatment");
		FormField add = FormField.getFieldByName(formScreen.fields, "addTreatment");
		ScreenController editor = treatment == null || add == null ? null : FormScreen.loadScreenByName(activity, add.action.value);
		if (editor instanceof TreatmentEditScreen) {
			HashMap<String, String> values = new HashMap<>();
			for (Iterator<String> keys = treatment.keys(); keys.hasNext(); ) {
				String key = keys.next();
				values.put(key, treatment.optString(key));
			}
			((TreatmentEditScreen) editor).editValues = values;
			editor.formScreen.modalDelegate = (ModalDelegate) edited -> keep(data, edited.get("treatment_name"), null, edited);
			navigator.presentModal(editor);
		}
	}

	/** A new row at the end of the list (the screen data "screen_data"). */
	private JSONObject newRow() {
		if (getDataArray() == null) {
			formScreen.data.put("screen_data", new JSONArray());
		}
		JSONObject row = new JSONObject();
		getDataArray().put(row);
		return row;
	}

	/**
	 * Writes the entry into its row; once it is kept, the spinner (a treatment's) goes and the
	 * entry screens' modal closes, which shows the rows again.
	 */
	private void keep(JSONObject row, String title, String subtitle, HashMap<String, String> treatment) {
		try {
			row.put("title", title).put("subtitle", subtitle).put("treatment", treatment == null ? null : new JSONObject(treatment));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		activity.getHandler().post(() -> {
			activity.navigator.setLoading(false);
			if (navigator.modalNavigator() != null) {
				navigator.modalNavigator().closeModal(true, null);
			}
		});
	}
}

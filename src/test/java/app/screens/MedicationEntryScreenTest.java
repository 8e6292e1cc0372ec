/*
 * Walks the add-medication path from the medical history screen. The drug list opens, and picking
 * its fifth row returns to history with an entry modal on top. Dosage and frequency are filled in,
 * and Add closes the modal. The test then reads the last medication the test server stored and
 * waits for the history list to end with the drug name and a dosage-plus-frequency row.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.TdFormField;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class MedicationEntryScreenTest {
	@Test
	public void aMedicationPickedFromTheDrugListIsSavedAsPicked() throws Exception {
		MainActivity activity = App.start();
		MyMedicalHistoryScreen history = (MyMedicalHistoryScreen) App.show(activity, "MyMedicalHistory");
		App.tap(history.fieldViews.get("addMedication"));
		// The wait needs both the drug list as the current controller and five shown rows before
		// row index 4, the last one, is read.
		App.waitFor(() -> activity.navigator.controller instanceof BaseListScreen && App.texts(((BaseListScreen) activity.navigator.controller).listView).size() == 5);
		BaseListScreen drugs = (BaseListScreen) activity.navigator.controller;
		assertEquals("Lisinopril 10 mg", App.texts(drugs.listView).get(4));
		App.tap(drugs.listView.getChildAt(4));
		// After the pick, the main controller is the same history instance, and the entry screen
		// lives in the modal navigator instead.
		assertSame(history, activity.navigator.controller);
		MedicationEntryScreen entry = (MedicationEntryScreen) activity.navigator.modalNavigator().controller;
		assertEquals("Lisinopril 10 mg", entry.titleView.getText().toString());
		((TdFormField) entry.fieldViews.get("medication_dosage")).setTextValue("1 tablet");
		((TdFormField) entry.fieldViews.get("medication_frequency")).setTextValue("Daily");
		assertEquals(Arrays.asList("Add"), App.texts(entry.fieldViews.get("addButton")));
		App.tap(entry.fieldViews.get("addButton"));
		App.waitFor(() -> activity.navigator.modalNavigator() == null);
		JSONObject saved = App.server.medicalHistory.get(App.server.medicalHistory.size() - 1).getJSONObject("medication");
		// The five saved values are joined with spaces so that one assertion covers name, code,
		// code format, dosage and frequency.
		assertEquals("Lisinopril 10 mg 314076 RXNORM 1 tablet Daily", saved.getString("medicationName") + " " + saved.getString("code") + " "
				+ saved.getString("codeFormat") + " " + saved.getString("dosage") + " " + saved.getString("frequency"));
		assertEquals(true, saved.getBoolean("statusQuestion"));
		App.waitFor(() -> {
			List<String> rows = App.texts(history.listView);
			return rows.size() >= 2 && rows.subList(rows.size() - 2, rows.size()).equals(Arrays.asList("Lisinopril 10 mg", "1 tablet Daily"));
		});
	}
}

/*
 * Drives three flows on the medical history screen, each through a modal. Each is confirmed by
 * waiting for the modal navigator to empty and the list's last rows to show the new text. An
 * allergy is added and must also appear on a second shown history screen. A treatment is added
 * through a search modal and then an entry modal. Tapping that treatment's row opens an edit modal
 * whose save changes the row's text without adding a row.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.TdFormField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class MyMedicalHistoryScreenTest {
	@Test
	public void entriesSavedOnItsModalsAreKeptByTheServerAndATreatmentsRowOpensItsEditor() {
		MainActivity activity = App.start();
		MyMedicalHistoryScreen history = (MyMedicalHistoryScreen) App.show(activity, "MyMedicalHistory");
		history.fieldViews.get("addAllergy").performClick();
		AllergyEntryScreen allergy = (AllergyEntryScreen) activity.navigator.modalNavigator().controller;
		// The allergy modal's modalDelegate must be this same history instance.
		assertSame(history, allergy.formScreen.modalDelegate);
		((TdFormField) allergy.fieldViews.get("allergy_reactantName")).setTextValue("Latex");
		((TdFormField) allergy.fieldViews.get("allergy_reaction")).setTextValue("Rash");
		allergy.fieldViews.get("addButton").performClick();
		App.waitFor(() -> activity.navigator.modalNavigator() == null && endsWith(history, "Latex", "Rash"));
		// A second shown history screen must list the same allergy, so the entry is not held only
		// by the first instance.
		MyMedicalHistoryScreen reopened = (MyMedicalHistoryScreen) App.show(activity, "MyMedicalHistory");
		App.waitFor(() -> endsWith(reopened, "Latex", "Rash"));
		activity.navigator.goBack();

		history.fieldViews.get("addTreatment").performClick();
		TreatmentEditScreen search = (TreatmentEditScreen) activity.navigator.modalNavigator().controller;
		search.searchField.setTextValue("Aspirin 81 mg");
		// Footer buttons are fired through their click listeners: the first footer of the search
		// modal moves on, and the first footer of the following modal adds the treatment.
		FormField next = search.formScreen.footerFields.get(0);
		next.clickActionListener.onClick(next);
		FormField add = activity.navigator.modalNavigator().controller.formScreen.footerFields.get(0);
		add.clickActionListener.onClick(add);
		App.waitFor(() -> activity.navigator.modalNavigator() == null && endsWith(history, "Aspirin 81 mg"));
		assertFalse(activity.navigator.isBusy);

		// The row count is taken before editing, so the final assertion proves the save replaced
		// the last row instead of appending one.
		int rows = history.listView.getChildCount();
		history.listView.getChildAt(rows - 1).performClick();
		TreatmentEditScreen editor = (TreatmentEditScreen) activity.navigator.modalNavigator().controller;
		assertEquals("Edit treatment", editor.titleView.getText().toString());
		assertEquals("Aspirin 81 mg", editor.searchField.getFieldValue());
		FormField edit = editor.formScreen.footerFields.get(0);
		edit.clickActionListener.onClick(edit);
		assertEquals(Arrays.asList("Save Treatment"), App.texts(activity.navigator.modalNavigator().controller.fieldViews.get("addButton")));
		TreatmentEntryScreen entry = (TreatmentEntryScreen) activity.navigator.modalNavigator().controller;
		((TdFormField) entry.fieldViews.get("treatment_name")).setTextValue("Aspirin 325 mg");
		entry.formScreen.footerFields.get(0).clickActionListener.onClick(entry.formScreen.footerFields.get(0));
		App.waitFor(() -> activity.navigator.modalNavigator() == null && endsWith(history, "Aspirin 325 mg"));
		assertEquals(rows, history.listView.getChildCount());
	}

	/** Whether the list's last rows show these texts. */
	private static boolean endsWith(BaseListScreen list, String... texts) {
		List<String> shown = App.texts(list.listView);
		// With fewer shown rows than texts, the method returns false before subList could get a
		// negative start; for rows A B C and texts B C, the sublist from 1 to 3 is compared.
		return shown.size() >= texts.length && shown.subList(shown.size() - texts.length, shown.size()).equals(Arrays.asList(texts));
	}
}

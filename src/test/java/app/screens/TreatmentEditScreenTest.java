/*
 * Follows a treatment from search to entry. The query fills the result list asynchronously, the
 * chosen name moves to the entry screen, and the add action hands the entered values to the modal
 * delegate, which here is a map that keeps them.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class TreatmentEditScreenTest {
	@Test
	public void aFoundTreatmentIsEnteredAndSubmittedToTheDelegate() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "TreatmentSearch");
		TreatmentEditScreen search = (TreatmentEditScreen) activity.navigator.controller;
		assertEquals("Add new treatment", search.titleView.getText().toString());
		HashMap<String, String> submitted = new HashMap<>();
		// The method reference is cast to ModalDelegate, so whatever map the add action delivers
		// is copied into submitted.
		search.formScreen.modalDelegate = (ModalDelegate) submitted::putAll;
		search.onQueryChanged("aspirin");
		// The search answers asynchronously, so the test waits until both results have arrived
		// before reading them.
		App.waitFor(() -> search.treatments.size() == 2);
		assertEquals("Aspirin 81 mg", search.getItemName(0));
		FormField next = search.formScreen.footerFields.get(0);
		// The name typed into the search field before Next is what the entry screen shows as its
		// first field.
		search.searchField.setTextValue("Aspirin 81 mg");
		next.clickActionListener.onClick(next);
		TreatmentEntryScreen entry = (TreatmentEntryScreen) activity.navigator.controller;
		assertEquals("Aspirin 81 mg", entry.formScreen.fields.get(0).text);
		assertEquals("Y", entry.formScreen.fields.get(1).options.get(0).value);
		FormField add = entry.formScreen.footerFields.get(0);
		add.clickActionListener.onClick(add);
		assertTrue(submitted.containsKey("treatment_name"));
	}
}

package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class MyMedicalHistoryScreenTest {
	@Test
	public void entriesSavedOnItsModalsShowAsRowsAndATreatmentsRowOpensItsEditor() {
		MainActivity activity = App.start();
		MyMedicalHistoryScreen history = (MyMedicalHistoryScreen) App.show(activity, "MyMedicalHistory");
		history.fieldViews.get("addAllergy").performClick();
		AllergyEntryScreen allergy = (AllergyEntryScreen) activity.navigator.modalNavigator().controller;
		assertSame(history, allergy.formScreen.modalDelegate);
		allergy.fieldViews.get("addButton").performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNull(activity.navigator.modalNavigator());
		assertEquals(Arrays.asList("Peanut", "Hives"), App.texts(history.listView));

		history.fieldViews.get("addTreatment").performClick();
		TreatmentEditScreen search = (TreatmentEditScreen) activity.navigator.modalNavigator().controller;
		search.searchField.setTextValue("Aspirin 81 mg");
		FormField next = search.formScreen.footerFields.get(0);
		next.clickActionListener.onClick(next);
		FormField add = activity.navigator.modalNavigator().controller.formScreen.footerFields.get(0);
		add.clickActionListener.onClick(add);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.navigator.modalNavigator());
		assertFalse(activity.navigator.isBusy);
		assertEquals(Arrays.asList("Peanut", "Hives", "Aspirin 81 mg"), App.texts(history.listView));

		history.listView.getChildAt(1).performClick();
		TreatmentEditScreen editor = (TreatmentEditScreen) activity.navigator.modalNavigator().controller;
		assertEquals("Edit treatment", editor.formScreen.title);
		assertEquals("Aspirin 81 mg", editor.searchField.getFieldValue());
	}
}

/*
 * Fills in the allergy entry screen and presses its add button, then checks what reaches the
 * screen's AllergyCallback and which screen opens next. The callback is installed as the form
 * screen's modalDelegate, so the save is captured in a list and can be inspected.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gardafen.members.sdk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class AllergyEntryScreenTest {
	@Test
	public void addSavesTheTypedAllergyThenOpensTheHistory() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "AllergyEntry");
		AllergyEntryScreen screen = (AllergyEntryScreen) activity.navigator.controller;
		List<Object> saved = new ArrayList<>();
		screen.formScreen.modalDelegate = (ScreenCallbacks.AllergyCallback) (id, name, code, reaction, fromList, active) ->
				saved.addAll(Arrays.asList(id, name, code, reaction, fromList, active));
		((com.gardafen.members.sdk.views.TdFormField) screen.fieldViews.get("allergy_reactantName")).setTextValue("Latex");
		((com.gardafen.members.sdk.views.TdFormField) screen.fieldViews.get("allergy_reaction")).setTextValue("Rash");
		screen.fieldViews.get("addButton").performClick();
		// The typed reactant serves as both id and name; the code is empty, the reaction is kept,
		// fromList is false and active is true.
		assertEquals(Arrays.asList("Latex", "Latex", "", "Rash", false, true), saved);
		// The history screen opens through the main looper, so the looper is run 100 ms forward
		// before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("MyMedicalHistory", activity.navigator.controller.formScreen.name);
	}
}

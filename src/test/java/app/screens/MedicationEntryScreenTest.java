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
public class MedicationEntryScreenTest {
	@Test
	public void addingHandsTheMedicationToTheDelegateThenOpensTheHistory() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "MedicationEntry");
		MedicationEntryScreen screen = (MedicationEntryScreen) activity.navigator.controller;
		List<Object> saved = new ArrayList<>();
		screen.formScreen.modalDelegate = (ScreenCallbacks.MedicationCallback) (id, name, codeFormat, dosage, frequencyId, frequency, status) ->
				saved.addAll(Arrays.asList(id, name, codeFormat, dosage, frequency));
		screen.fieldViews.get("addButton").performClick();
		assertEquals(Arrays.asList("Aspirin", "1191", "RXNORM", "81 mg", "Daily"), saved);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("MyMedicalHistory", activity.navigator.controller.formScreen.name);
	}
}

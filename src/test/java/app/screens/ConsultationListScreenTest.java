/*
 * Tests the ConsultationList screen and its static parseConsultation. That method turns one served
 * JSON consultation into a ConsultationItem with styled diagnosis text, names, a prescription list
 * and a date. The screen test checks that two served items appear with title, date and a two-line
 * body, and that tapping one opens ConsultationMembers.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.ConsultationItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.TypefaceSpan;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class ConsultationListScreenTest {
	@Test
	public void listsTheServedConsultationsAndOpensMembers() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "ConsultationList");
		ConsultationListScreen screen = (ConsultationListScreen) activity.navigator.controller;
		assertEquals(2, screen.listItems.size());
		assertEquals("Dermatology", screen.listItems.get(0).title);
		assertEquals("May 1, 2024", screen.listItems.get(0).rightLabel);
		// The row body joins the diagnosis and the excuse-note line with a newline.
		assertTrue(App.texts(screen.listView).contains("Acne\nAuthorized Excuse Note Available"));
		assertEquals("Past visits", screen.titleView.getText().toString());
		screen.listView.getChildAt(0).performClick();
		assertEquals("ConsultationMembers", activity.navigator.controller.formScreen.name);
	}

	@Test
	public void parsesOneConsultation() throws Exception {
		ConsultationItem item = ConsultationListScreen.parseConsultation(App.start(), new JSONObject("{\"specialty_name\":\"Dermatology\","
				+ "\"excuse_note_present\":true,\"member_first_name\":\"Ann\",\"provider_first_name\":\"Bo\",\"provider_last_name\":\"Li\","
				+ "\"prescriptions\":[\"A\",\"\",\"B\"]}"));
		// With no diagnosis served, the text is only the 32-character excuse-note notice. It
		// carries one color span and a TypefaceSpan that starts at index 0. The span is exclusive
		// at both ends, so text inserted at either edge does not take its style.
		assertEquals("Authorized Excuse Note Available", item.diagnosis.toString());
		assertEquals(1, item.diagnosis.getSpans(0, 32, ForegroundColorSpan.class).length);
		assertEquals(0, item.diagnosis.getSpanStart(item.diagnosis.getSpans(0, 32, TypefaceSpan.class)[0]));
		assertEquals(Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, item.diagnosis.getSpanFlags(item.diagnosis.getSpans(0, 32, TypefaceSpan.class)[0]));
		// With only a first name, the separator stays on: "Ann ".
		assertEquals("Ann ", item.patientName);
		assertEquals("Bo Li", item.doctorsName);
		// Prescriptions ["A", "", "B"] become "- A\n- B"; the empty entry is skipped.
		assertEquals("- A\n- B", item.rxPrescribed);
		// With no date in the JSON, the formatted date is empty.
		assertEquals("", item.formattedDate);
	}
}

package com.gardafen.members.sdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import screens.ScreenController;
import testing.App;

/**
 * The autocomplete box of a text field: its options come from the screen's "screen_data".
 */
@RunWith(RobolectricTestRunner.class)
public class FieldViews1AutocompleteTest {

	static AutocompleteFieldView plan(FormField field) throws Exception {
		MainActivity activity = App.start();
		ScreenController screen = FieldViews1Test.open(activity);
		screen.formScreen.data.put("screen_data", new JSONArray("[{\"plan\": [{\"text\": \"Plan A\", \"value\": \"A1\"},"
				+ " {\"text\": \"plan a \", \"value\": \"A2\"}, {\"text\": \"Banana\", \"value\": \"B\"}]}]"));
		field.name = "plan";
		field.title = "Plan";
		return new AutocompleteFieldView(activity, screen, field, new TdFormField(activity, screen, field));
	}

	@Test
	public void picksTheValueOfTheTypedOption() throws Exception {
		AutocompleteFieldView box = plan(new FormField());
		assertEquals("[Plan A, plan a , Banana]", box.getDropDownItems().toString());
		box.setText("Plan A");
		assertEquals("A1", box.getFieldValue());
		box.setText("plan a");
		assertEquals("plan a", box.getFieldValue().toString());
		assertNull(box.getFieldErrorMessage());
		assertEquals(0, box.getBottomMargin());
	}

	@Test
	public void emptyRequiredBoxIsMissing() throws Exception {
		FormField field = new FormField();
		field.params.add("TDFieldOptionSortAlphabetically");
		AutocompleteFieldView box = plan(field);
		assertEquals("[Banana, Plan A, plan a ]", box.getDropDownItems().toString());
		assertEquals("Plan field is missing", box.getFieldErrorMessage());
		field.params.add("TDFieldOptionValidateOptions");
		box.setText("xyz");
		assertEquals("Insurance plan not recognized. Please enter a recognized plan.", box.getFieldErrorMessage());
	}
}

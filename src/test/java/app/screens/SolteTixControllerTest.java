package app.screens;

import static org.junit.Assert.assertEquals;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class SolteTixControllerTest {
	@Test
	public void templatedItemsGoBelowTheAnchorAndASelectedItemBecomesTheSelection() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "SolteTixList");
		SolteTixController screen = (SolteTixController) activity.navigator.controller;
		assertEquals("header", screen.formScreen.fields.get(0).name);
		assertEquals("Show A", screen.formScreen.fields.get(1).title);
		assertEquals("footer", screen.formScreen.fields.get(3).name);
		FormField item = screen.formScreen.fields.get(2);
		screen.handleFieldAction(item.action, item);
		assertEquals(1, screen.selectedData.size());
		assertEquals(8, ((JSONObject) screen.selectedData.get("url_request_data")).optInt("id"));
		screen.handleFieldAction(item.action, screen.formScreen.fields.get(3));
		assertEquals(8, ((JSONObject) screen.selectedData.get("url_request_data")).optInt("id"));
	}

	@Test
	public void moreShowsTheNextPageInPlaceOfTheFirst() {
		SolteTixController screen = (SolteTixController) App.show(App.start(), "SolteTixList");
		screen.fieldViews.get("more").performClick();
		assertEquals("Show C", screen.formScreen.fields.get(1).title);
		assertEquals("footer", screen.formScreen.fields.get(2).name);
		assertEquals(screen.formScreen.fields.get(1).view, screen.container.getChildAt(2));
		assertEquals(5, screen.container.getChildCount());
	}
}

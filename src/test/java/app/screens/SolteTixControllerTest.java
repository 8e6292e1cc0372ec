/*
 * Checks how the templated list screen places its generated items among its fixed fields, and how
 * paging swaps them. Items are inserted after the anchor field named in templated_list.position.
 * Their index in fields and their place among the container's views therefore both depend on that
 * anchor. The second test moves the anchor to the last field, where each page's items are expected
 * to follow every fixed view.
 */
package app.screens;

import static org.junit.Assert.assertEquals;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;

import java.util.Arrays;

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
		// Index 0 is the anchor, 1 and 2 are the two templated items of the first page, and 3 is
		// the first fixed field after them.
		assertEquals("header", screen.formScreen.fields.get(0).name);
		assertEquals("Show A", screen.formScreen.fields.get(1).title);
		assertEquals("footer", screen.formScreen.fields.get(3).name);
		FormField item = screen.formScreen.fields.get(2);
		// Clicking an item stores its request data as the only entry of selectedData.
		item.view.performClick();
		assertEquals(1, screen.selectedData.size());
		assertEquals(8, ((JSONObject) screen.selectedData.get("url_request_data")).optInt("id"));
		// Running the item's action against a field that is not an item leaves the earlier
		// selection unchanged.
		screen.handleFieldAction(item.action, screen.formScreen.fields.get(3));
		assertEquals(8, ((JSONObject) screen.selectedData.get("url_request_data")).optInt("id"));
	}

	@Test
	public void moreShowsTheNextPageInPlaceOfTheFirst() throws Exception {
		MainActivity activity = App.start();
		SolteTixController screen = (SolteTixController) App.show(activity, "SolteTixList");
		assertEquals(Arrays.asList("Shows", "Upcoming", "Show A", "Show B", "That's all", "More"), App.texts(screen.container));
		// More replaces Show A and Show B with Show C and Show D in the same slots instead of
		// appending them.
		screen.fieldViews.get("more").performClick();
		assertEquals("Show C", screen.formScreen.fields.get(1).title);
		assertEquals("footer", screen.formScreen.fields.get(3).name);
		// The first templated field's view is expected at container child 2 although it is field
		// 1, so field and view indexes differ here.
		assertEquals(screen.formScreen.fields.get(1).view, screen.container.getChildAt(2));
		assertEquals(Arrays.asList("Shows", "Upcoming", "Show C", "Show D", "That's all", "More"), App.texts(screen.container));

		// A templated list that ends the screen: each page follows the last view, in order.
		SolteTixController last = (SolteTixController) FormScreen.loadScreenByName(activity, "SolteTixList");
		((JSONObject) last.formScreen.data.get("templated_list")).getJSONObject("position").put("field_name", "more");
		activity.navigator.showScreen(last, false, null, null);
		last.fieldViews.get("more").performClick();
		assertEquals(Arrays.asList("Shows", "Upcoming", "That's all", "More", "Show C", "Show D"), App.texts(last.container));
	}
}

/*
 * Checks the templated list pieces on their own. These are the deserialized position, the builder
 * that turns data items into form fields, the pagination presenter that decides which items are
 * visible, and the helper that swaps a data set inside screen data. The builder and the presenter
 * come from the same factory and share one delegate, and the delegate supplies the item type that
 * each built field carries.
 */
package app.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.screens.FieldListListener;
import app.soltetix.builder.TemplateBuilder;
import app.soltetix.pagination.PaginationState;
import json.JsonDeserializers;

@RunWith(RobolectricTestRunner.class)
public class SolteTixTest {
	/**
	 * Three items under a template whose title fills in name, anchored below the header field.
	 */
	private static final String LIST = "{\"position\":{\"field_name\":\"header\",\"alignment\":\"below\"},"
			+ "\"template\":{\"name\":\"doctor\",\"type\":\"text\",\"title\":\"Dr {{name}}\"},"
			+ "\"data\":{\"items\":[{\"name\":\"Ada\"},{\"name\":\"Bo\"},{\"name\":\"Cy\"}]}}";

	/**
	 * A delegate that only names its screen and item types and ignores the fields it is given.
	 */
	private final FieldListListener delegate = new FieldListListener() {
		public String getScreenType() {
			return "default";
		}

		public String getItemType() {
			return "doctorRow";
		}

		public void setFields(List<? extends FormField> fields) {
		}
	};

	@Test
	public void buildsTheItemFieldsOfThePageShown() throws Exception {
		FormScreen screen = new FormScreen(new JSONObject("{\"name\":\"Doctors\",\"data\":{\"templated_list\":" + LIST
				+ ",\"pagination\":{\"page\":1,\"page_size\":2,\"total\":3}}}"));
		// The deserializer is looked up by Kotlin class in the shared deserializer map and reads
		// the templated_list object.
		SolteTixData data = (SolteTixData) JsonDeserializers.jsonDeserializableMap.get(kotlin.jvm.JvmClassMappingKt.getKotlinClass(SolteTixData.class))
				.fromJson((JSONObject) screen.data.get("templated_list"));
		assertEquals(SolteTixData.SolteTixPosition.Alignment.BELOW, data.getPosition().getAlignment());
		TemplateBuilder builder = SolteTixPaginationFactory.INSTANCE.createTemplateBuilder(data, delegate, null);
		PaginationState state = SolteTixPaginationFactory.INSTANCE.buildPresenter(screen, builder, delegate);
		assertFalse(state.hasNextPage());
		assertTrue(state.hasPreviousPage());
		// visibleRange gives the builder only the items of the current page.
		List<FormField> fields = builder.build(state.visibleRange());
		assertEquals(1, fields.size());
		assertEquals("Dr Cy", fields.get(0).title);
		// A built field's name joins the template name with the item's index in the whole list,
		// not its index in the page.
		assertEquals("doctor.2", fields.get(0).name);
		// The delegate's item type and the raw item are stored in each field's data.
		assertEquals("doctorRow", fields.get(0).data.get("templated_field_type"));
		assertEquals("Cy", ((JSONObject) fields.get(0).data.get("templated_field_data_model_key")).getString("name"));

		// A pagination value that is a plain string instead of an object yields no presenter.
		screen.data.put("pagination", "none");
		assertNull(SolteTixPaginationFactory.INSTANCE.buildPresenter(screen, builder, delegate));
	}

	@Test
	public void replacesADataSetInPlaceOrAddsIt() throws Exception {
		FormScreen screen = new FormScreen(new JSONObject("{\"data\":{\"screen_data\":{\"templated_list\":{\"data\":{\"items\":[9,8,7]}}}}}"));
		JSONObject list = ((JSONObject) screen.data.get("screen_data")).getJSONObject("templated_list");
		JSONArray items = list.getJSONObject("data").getJSONArray("items");
		// An existing array under the key is changed in place, so the items reference taken
		// earlier shows the new contents.
		SolteTixDataSetKt.replaceDataSet(screen, new JSONArray("[1,2]"), "items");
		assertEquals("[1,2]", items.toString());
		// A key with no array yet gets the new array added beside the existing one.
		SolteTixDataSetKt.replaceDataSet(screen, new JSONArray("[3]"), "other");
		assertEquals("[3]", list.getJSONObject("data").getJSONArray("other").toString());
	}
}

/*
 * Checks that the store parser reads flat keys, where pipe-joined names stand for nested address
 * parts. It also checks that the parser builds a one-line address and keeps the default on bad
 * coordinates.
 */
package app.screens;

import static org.junit.Assert.assertEquals;

import com.gardafen.members.sdk.data.PharmacyStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreJsonParserTest {
	@Test
	public void flatKeysFillTheStoreAndBadCoordinatesKeepTheDefault() throws Exception {
		PharmacyStore store = StoreJsonParser.INSTANCE.fromJson(new JSONObject("{\"StoreName\":\"CVS\",\"id\":\"p1\",\"distance\":\"1.2\","
				+ "\"Address|AddressLine1\":\"1 Main St\",\"Address|City\":\"Springfield\",\"Address|State\":\"IL\",\"Address|ZipCode\":\"62701\","
				+ "\"Address|Latitude\":\"40.1\",\"Address|Longitude\":\"abc\"}"));
		assertEquals("CVS", store.storeName);
		assertEquals("p1", store.pharmacy_id);
		// The valid latitude is used, while a longitude that fails to parse leaves lng at -1, the
		// default.
		assertEquals(40.1, store.lat, 0);
		assertEquals(-1, store.lng, 0);
		// The address joins the line and city with a space, then puts state and zip after a comma;
		// an empty object gives an empty address, not null.
		assertEquals("1 Main St Springfield, IL 62701", store.addressString.toString());
		assertEquals("", StoreJsonParser.INSTANCE.fromJson(new JSONObject()).addressString.toString());
	}
}

/*
 * Covers how a screen's request is built and what runs before navigation. The request builder
 * copies the screen's selected data and app settings into params unless the screen opts out. An
 * empty member ID is reported but does not stop the request. The pre-navigation handler returns
 * false for an action without a pre-navigation step. A close step dismisses the modal and shows
 * the target screen. A geolocation step copies the last known fix into the target's request and
 * calls the retry callback.
 */
package provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import com.gardafen.members.sdk.BaseSdkHelper;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.ApiRequest;
import screens.ScreenController;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class RequestAndPreNavigationTest {
	@Test
	public void theRequestCarriesTheScreensSelectedDataAndSettings() throws Exception {
		MainActivity activity = App.start();
		ScreenController screen = activity.navigator.controller;
		// This option makes populateParams leave the request untouched; it is removed again so the
		// rest of the test builds normal requests.
		screen.formScreen.params.add("TDScreenOptionDontSendParams");
		ApiRequest untouched = new ApiRequest();
		new RequestBuilder(screen).populateParams(untouched);
		assertTrue(untouched.params.isEmpty());
		screen.formScreen.params.clear();

		// Entries under url_request_data are merged flat into params, while other selected data
		// goes whole under selectedData, as the check after the clear shows.
		screen.selectedData.put("url_request_data", new HashMap<>(Map.of("x", 1)));
		GardafenSdk.setBooleanPreference("demo_mode_enabled", true);
		ApiRequest request = new RequestBuilder(screen).buildRequest();
		assertEquals(1, request.params.get("x"));
		// The boolean preference arrives as the string "1", not as a Boolean.
		assertEquals("1", request.params.get("demo_mode_enabled"));
		assertTrue(request.params.containsKey("supported_biometrics"));

		screen.selectedData.clear();
		screen.selectedData.put("k", "v");
		assertEquals(Map.of("k", "v"), new RequestBuilder(screen).buildRequest().params.get("selectedData"));

		// An empty member_id on ConsultationMembers is reported; the request still goes.
		List<Exception> reported = new ArrayList<>();
		// The helper is swapped for one that collects reported exceptions. The static field is not
		// restored, so it stays swapped afterwards.
		GardafenSdk.baseHelper = new BaseSdkHelper() {
			@Override
			public void onException(Exception e) {
				reported.add(e);
			}
		};
		screen.formScreen.name = "ConsultationMembers";
		assertTrue(new RequestBuilder(screen).buildRequest() != null);
		assertEquals("ConsultationMembers, member_id empty", reported.get(0).getMessage());
	}

	@Test
	public void preNavigationClosesTheModalThenPushesOrFetchesTheLocation() throws Exception {
		MainActivity activity = App.start();
		ScreenController welcome = activity.navigator.controller;
		PreNavigationHandler handler = new PreNavigationHandler(welcome);
		// A default action has no pre-navigation step, so the handler reports that it did nothing.
		assertFalse(handler.handlePreNavigation(new FieldAction(), welcome, null));

		activity.navigator.presentModal(FormScreen.loadScreenByName(activity, "NextStep"));
		ScreenController next = FormScreen.loadScreenByName(activity, "NextStep");
		FieldAction close = new FieldAction(new JSONObject("{preNavigation:['TDActionNavCloseModalScreen'],"
				+ " postNavigation:['TDActionNavPushViewController']}"));
		assertTrue(handler.handlePreNavigation(close, next, null));
		assertNull(activity.navigator.modalNavigator());
		assertSame(next, activity.navigator.controller);

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.1);
		here.setLongitude(4.3);
		// Granting fine location and enabling GPS with a last known fix gives the geolocation step
		// a position to read.
		shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		int[] retries = {0};
		FieldAction locate = new FieldAction(new JSONObject("{preNavigation:['TDActionNavGetGeolocation']}"));
		assertTrue(new PreNavigationHandler(next).handlePreNavigation(locate, next, () -> retries[0]++));
		// The retry callback ran once, and the fix's latitude landed in the target screen's
		// request, not in the welcome screen's.
		assertEquals(1, retries[0]);
		assertEquals(52.1, next.request.params.get("latitude"));
	}
}

/*
 * Tests the ConsultSearch screen, a state picker. Its search field filters served options, a
 * "Current Location" row sits first, and the device location is turned into a state name through
 * Geocoder. Location permission and a last known GPS fix are set through Robolectric shadows
 * before App.start. Two Geocoder shadows choose between finding Texas and finding nothing. Picks
 * land in selectedValues and the request params, and the field's ProgressContainer shows loading
 * while a location is being resolved.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import app.ui.LocationPermissionHandler;
import com.gardafen.members.sdk.views.form.text.field.container.ProgressContainer;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class ConsultSearchControllerTest {
	/**
	 * Opens the screen as the current controller and returns that controller cast.
	 */
	private static ConsultSearchController open(MainActivity activity) {
		activity.navigator.openScreen(false, false, "ConsultSearch");
		return (ConsultSearchController) activity.navigator.controller;
	}

	/**
	 * Reads option texts from the controller's own filtered list, apart from the row views built
	 * from it.
	 */
	private static List<String> texts(ConsultSearchController screen) {
		List<String> texts = new ArrayList<>();
		for (JSONObject option : screen.options) {
			texts.add(option.optString("text"));
		}
		return texts;
	}

	/**
	 * Sets text on the inner EditText, so the field filters on the edit just as it would when
	 * typing.
	 */
	private static void type(ConsultSearchController screen, String text) {
		screen.searchField.getEditText().setText(text);
	}

	@Test
	public void typingFiltersTheStatesAndARowPicksOne() throws Exception {
		// Permission is granted up front, so the Current Location row is offered.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity activity = App.start();
		ConsultSearchController screen = open(activity);
		type(screen, "te");
		// "te" keeps only Texas among the states, and the Current Location row stays first.
		assertEquals(List.of("Current Location", "Texas"), texts(screen));
		assertEquals(View.VISIBLE, screen.optionsView.getVisibility());
		assertEquals(List.of("Current Location", "Texas"), App.texts(screen.optionsView));

		// Clearing the text shows every row; child 2 is Ohio, after Current Location and Texas.
		type(screen, "");
		screen.optionsView.getChildAt(2).performClick();
		assertEquals("Ohio", screen.searchField.getText());
		// A pick fills the field with the name, stores the code OH under "state" and hides the
		// list.
		assertEquals("OH", screen.selectedValues.get("state"));
		assertEquals(View.GONE, screen.optionsView.getVisibility());
		assertEquals(List.of("Current Location", "Texas", "Ohio"), texts(screen));

		// Tapping the field after a partial edit puts the picked name back.
		screen.searchField.setText("Oh");
		screen.searchField.getEditText().performClick();
		assertEquals("Ohio", screen.searchField.getText());

		// The second field's action submits. The session exists once the server answers, and it
		// received the state as the name "Ohio", not the code.
		screen.handleAction(screen.formScreen.fields.get(1).action, null);
		App.waitFor(() -> screen.session != null);
		assertEquals("Ohio", screen.session.json.getJSONObject("received").getString("state"));
	}

	/** A geocoder that finds Texas everywhere. */
	@Implements(Geocoder.class)
	public static class TexasGeocoder {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Returns a lower-case "texas"; the test then expects "Texas" in both the field and
			// the params.
			Address address = new Address(Locale.US);
			address.setAdminArea("texas");
			return Collections.singletonList(address);
		}
	}

	/** A geocoder that finds no address. */
	@Implements(Geocoder.class)
	public static class NowhereGeocoder {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// An empty list models a location with no matching address.
			return Collections.emptyList();
		}
	}

	/** Location allowed, and the device in Austin. */
	private static void placeDevice() {
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// The fix is stamped with the current time. Its latitude 30.27 comes back unchanged in the
		// request params.
		here.setLatitude(30.27);
		here.setLongitude(-97.74);
		here.setTime(System.currentTimeMillis());
		// Sets both a last known fix and an enabled GPS provider.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	@Config(shadows = TexasGeocoder.class)
	public void theCurrentLocationResolvesToTheStateOfTheDevicesAddress() {
		placeDevice();
		MainActivity activity = App.start();
		// isFirstRun is cleared before opening; the wait below expects the location flow to set it
		// true again.
		GardafenSdk.isFirstRun = false;
		ConsultSearchController screen = open(activity);

		App.waitFor(() -> GardafenSdk.isFirstRun && screen.searchField.getText().startsWith("Texas"));
		// The text is the state plus "current_location", 5 + 1 + 16 = 22 characters, styled by two
		// TypefaceSpans.
		assertEquals("Texas current_location", screen.searchField.getText());
		assertEquals(2, ((Spanned) screen.searchField.getEditText().getText()).getSpans(0, 22, app.ui.TypefaceSpan.class).length);
		assertEquals("Texas", screen.request.params.get("state"));
		assertEquals(30.27, screen.request.params.get("latitude"));
		// Loading ends once the address has been applied.
		assertFalse(((ProgressContainer) screen.searchField.getFormContainer()).isLoading());
	}

	@Test
	@Config(shadows = NowhereGeocoder.class)
	public void aLocationWithNoAddressClearsTheFieldAndEndsTheLoading() {
		placeDevice();
		MainActivity activity = App.start();
		GardafenSdk.isFirstRun = false;
		ConsultSearchController screen = open(activity);
		// With no address the field ends empty and loading still stops.
		App.waitFor(() -> GardafenSdk.isFirstRun && screen.searchField.getText().isEmpty());
		assertFalse(((ProgressContainer) screen.searchField.getFormContainer()).isLoading());
	}

	@Test
	public void aRefusedLocationClearsTheFieldAndLaterRowsOfTheSameTextGo() throws Exception {
		MainActivity activity = App.start();
		ConsultSearchController screen = open(activity);
		// Before any permission answer, the field starts on "Current Location".
		assertEquals("Current Location", screen.searchField.getText());
		// A denial clears the field, hides its close button and stores locationAllowed as false.
		activity.onRequestPermissionsResult(LocationPermissionHandler.REQUEST_CODE, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("", screen.searchField.getText());
		assertEquals(View.GONE, screen.searchField.getCloseButton().getVisibility());
		assertFalse(activity.locationAllowed);

		// Not allowed: the term filters nothing; two served "Current Location" rows in a row both go.
		screen.searchField.getField().data.put("search_data", new JSONArray("[{\"text\":\"Current Location\"},{\"text\":\"Current Location\"},{\"text\":\"Texas\"}]"));
		type(screen, "zz");
		// The result keeps one Current Location row ahead of Texas.
		assertEquals(List.of("Current Location", "Texas"), texts(screen));
	}

	@Test
	public void aUserWhoRefusedBeforeIsAskedOnlyOnPickingTheCurrentLocationRow() {
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// A stored false under pref_location_allowed makes startup skip the request: the field
		// starts empty and no permission is asked for.
		context.getSharedPreferences(context.getPackageName() + "_preferences", android.content.Context.MODE_PRIVATE)
				.edit().putBoolean("pref_location_allowed", false).commit();
		MainActivity activity = App.start();
		ConsultSearchController screen = open(activity);
		assertEquals("", screen.searchField.getText());
		assertEquals(null, shadowOf(activity).getLastRequestedPermission());

		type(screen, "");
		// Child 0 is the Current Location row. Picking it is what asks for permission, and the
		// grant then starts loading the location.
		screen.optionsView.getChildAt(0).performClick();
		shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		activity.onRequestPermissionsResult(LocationPermissionHandler.REQUEST_CODE, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(activity.locationAllowed);
		assertTrue(((ProgressContainer) screen.searchField.getFormContainer()).isLoading());
	}

	@Test
	public void aTypedStateIsCheckedAgainstTheOptions() throws Exception {
		MainActivity activity = App.start();
		ConsultSearchController screen = open(activity);
		// The Done action validates the text against the options; "Atlantis" is not among them and
		// toasts "State field is invalid".
		screen.setSearchText("Atlantis");
		screen.searchField.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("State field is invalid", ShadowToast.getTextOfLatestToast());

		int toasts = ShadowToast.shownToastCount();
		// Matching ignores case, so "ohio" passes and the toast count does not change.
		screen.setSearchText("ohio");
		screen.searchField.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(toasts, ShadowToast.shownToastCount());

		// Without search_data there are no options, so the same "ohio" now fails.
		screen.searchField.getField().data.remove("search_data");
		screen.searchField.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("State field is invalid", ShadowToast.getTextOfLatestToast());

		// Done on "Current Location" leaves focus in the field.
		screen.setSearchText("Current Location");
		screen.searchField.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(screen.searchField.getEditText().hasFocus());
	}
}

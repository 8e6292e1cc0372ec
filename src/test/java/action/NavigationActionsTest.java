/*
 * Drives screen and back actions through the activity's navigator and checks which
 * ScreenController is current afterwards. action() parses a JSON string into a FieldAction;
 * JSONObject accepts the single-quoted, unquoted-key form used here. The first test covers
 * forwarding request params, returning to a screen already on the stack, and cases where nothing
 * moves. The second covers back handling while a modal navigator is open on top of the main one.
 */
package action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import screens.Navigator;
import screens.ScreenController;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class NavigationActionsTest {
	private static FieldAction action(String json) throws Exception {
		return new FieldAction(new JSONObject(json));
	}

	@Test
	public void aScreenActionOpensTheNamedScreenWithTheForwardedParams() throws Exception {
		MainActivity activity = App.start();
		ScreenController welcome = activity.navigator.controller;
		// The forward-params step should carry url_request_data into the next screen, so x=1 shows
		// up both in its data and as its one selected entry.
		welcome.handleAction(action("{type:'screen', value:'NextStep', preNavigation:['TDActionNavForwardUrlRequestParams'],"
				+ " data:{url_request_data:{x:1}}}"), null);
		assertEquals("NextStep", activity.navigator.controller.formScreen.name);
		assertEquals(1, activity.navigator.controller.formScreen.data.get("x"));
		assertEquals(1, activity.navigator.controller.selectedData.size());

		// A screen of progress 0 that the stack can go back to is reached by going back.
		activity.navigator.controller.handleAction(action("{type:'screen', value:'Welcome'}"), null);
		assertSame(welcome, activity.navigator.controller);

		// No such screen, or an invalid form that needs validation: nothing moves.
		welcome.handleAction(action("{type:'screen', value:'NoSuchScreen'}"), null);
		// With isFormValid forced to false, an action that needs validation should stop before any
		// navigation.
		ScreenController invalid = new ScreenController() {
			@Override
			public boolean isFormValid() {
				return false;
			}
		};
		invalid.formScreen = welcome.formScreen;
		// The stub reuses the Welcome screen definition and is shown so that it becomes the
		// navigator's current controller.
		activity.navigator.showScreen(invalid, false, null, null);
		invalid.handleAction(action("{type:'screen', value:'NextStep', needsValidation:true}"), null);
		assertSame(invalid, activity.navigator.controller);
	}

	@Test
	public void backGoesBackInTheModalWhileOneIsOpenElseInTheActivity() throws Exception {
		MainActivity activity = App.start();
		ScreenController welcome = activity.navigator.controller;
		activity.navigator.openScreen(false, false, "NextStep");
		activity.navigator.presentModal(FormScreen.loadScreenByName(activity, "Welcome"));
		Navigator modal = activity.navigator.modalNavigator();
		modal.pushScreen(FormScreen.loadScreenByName(activity, "NextStep"), false);

		ScreenController main = activity.navigator.controller;
		// With a modal open, back from the main controller pops the modal's own stack from
		// NextStep to Welcome and leaves the main controller in place.
		new BackNavigationAction(main).execute();
		assertEquals("Welcome", modal.controller.formScreen.name);
		assertSame(main, activity.navigator.controller);

		// A screen in the modal goes back in it too: at its root the modal closes.
		modal.controller.handleAction(action("{type:'back'}"), null);
		assertNull(activity.navigator.modalNavigator());
		// Once the modal is closed, the same action goes back in the activity, from NextStep to
		// Welcome.
		new BackNavigationAction(main).execute();
		assertSame(welcome, activity.navigator.controller);
	}
}

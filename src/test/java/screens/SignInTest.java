/*
 * Signs in through the SignIn screen with a push token already set. A good sign-in stores the
 * current user and registers that token with the server. A refused sign-in leaves nobody signed
 * in, and the clear button empties the password. State shared through the server and the SDK is
 * undone after each test.
 */
package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.UserData;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ui.FieldView;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@After
	public void signOut() {
		// Signs out and drops the push token both locally and from the server's set, so a later
		// test's token wait cannot be satisfied by an earlier run.
		UserData.logOutBackgroundTasks();
		FirebaseInstanceId.getInstance().setToken(null);
		synchronized (App.server.pushTokens) {
			App.server.pushTokens.remove("push-tok");
		}
	}

	private ScreenController signIn(String password) {
		MainActivity activity = App.start();
		FirebaseInstanceId.getInstance().setToken("push-tok");
		activity.navigator.openScreen(false, false, "SignIn");
		ScreenController screen = activity.navigator.controller;
		((FieldView) screen.fieldViews.get("username")).setFieldValue("ann");
		((FieldView) screen.fieldViews.get("password")).setFieldValue(password);
		screen.fieldViews.get("loginButton").performClick();
		return screen;
	}

	@Test
	public void signingInStoresTheMemberAndRegistersTheDeviceForPushes() {
		signIn("secret");
		App.waitFor(() -> App.server.pushTokens.contains("push-tok"));
		// The member ID is the absolute value of the username's hash, and the stored data is the
		// username itself.
		assertEquals(Math.abs("ann".hashCode()), GardafenSdk.currentUser.memberID);
		assertEquals("ann", GardafenSdk.currentUser.data);
		assertTrue(App.server.requests.contains("POST /login"));
	}

	@Test
	public void clearEmptiesThePassword() {
		ScreenController screen = App.show(App.start(), "SignIn");
		FieldView password = (FieldView) screen.fieldViews.get("password");
		password.setFieldValue("secret");
		screen.fieldViews.get("clearButton").performClick();
		assertEquals("", password.getFieldValue());
	}

	@Test
	public void aRefusedSignInKeepsNobodySignedIn() {
		// Clearing earlier dialogs ensures the wait below sees only the dialog this sign-in
		// raises.
		ShadowAlertDialog.reset();
		// An empty password is refused, and the server's message shows in a dialog.
		signIn("");
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Wrong username or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(GardafenSdk.currentUser);
	}
}

/*
 * Checks the result path of the BiometricsEnable screen. A successful onResult stores the
 * biometrics flag on the shared user data and moves on to Welcome. A failed one leaves both the
 * flag and the current screen unchanged. User data with a member id is installed first, because
 * the flag is read back from GardafenSdk.eventBus.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.UserData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class BiometricsControllerTest {
	@Test
	public void successEnablesBiometricsAndCloses_failureKeepsTheScreen() throws Exception {
		MainActivity activity = App.start();
		GardafenSdk.eventBus.setUserData(new UserData(new JSONObject().put("member_id", 7)));
		activity.navigator.openScreen(false, false, "BiometricsEnable");
		BiometricsController screen = (BiometricsController) activity.navigator.controller;
		// The second argument differs between the calls (7, then 1); the outcomes checked here
		// follow the boolean.
		screen.onResult(false, 7);
		assertFalse(GardafenSdk.eventBus.getUserData().hasBiometricsEnabled());
		assertEquals(screen, activity.navigator.controller);
		screen.onResult(true, 1);
		assertTrue(GardafenSdk.eventBus.getUserData().hasBiometricsEnabled());
		assertEquals("Welcome", activity.navigator.controller.formScreen.name);
	}

	@Test
	public void theEnableButtonShowsTheDevicesPromptWhoseSuccessEnablesBiometrics() throws Exception {
		MainActivity activity = App.start();
		// Reports a fingerprint feature, so the enable button goes through the device prompt that
		// the shadow then completes.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
		GardafenSdk.eventBus.setUserData(new UserData(new JSONObject().put("member_id", 7)));
		App.show(activity, "BiometricsEnable").fieldViews.get("enableButton").performClick();
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		// The prompt's result is delivered on the main looper, so the looper is drained before the
		// flag is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GardafenSdk.eventBus.getUserData().hasBiometricsEnabled());
		assertEquals("Welcome", activity.navigator.controller.formScreen.name);
	}
}

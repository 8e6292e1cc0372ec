/*
 * Tests the BiometricsSettings screen. Its touchIDSwitch turns biometrics on only after the device
 * prompt succeeds. Its last form field is a hint that is hidden or shown depending on whether the
 * hardware is available. The open helper installs user data with a member id before navigating, so
 * hasBiometricsEnabled reads a known user. The two tests differ only in whether the fingerprint
 * feature and the ability to authenticate are reported.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.UserData;
import com.gardafen.members.sdk.views.SwitchCellView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class BiometricsScreenTest {
	/**
	 * Installs fresh user data, opens the settings screen as the current controller and returns
	 * that controller cast.
	 */
	private static BiometricsScreen open(MainActivity activity) throws Exception {
		GardafenSdk.eventBus.setUserData(new UserData(new JSONObject().put("member_id", 7)));
		activity.navigator.openScreen(false, false, "BiometricsSettings");
		return (BiometricsScreen) activity.navigator.controller;
	}

	@Test
	public void turningTheSwitchOnAsksForTheFingerprintAndOnlyASuccessStoresTheFlag() throws Exception {
		MainActivity activity = App.start();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
		((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
		BiometricsScreen screen = open(activity);
		SwitchCellView toggle = (SwitchCellView) screen.fieldViews.get("touchIDSwitch");
		assertEquals("Use Fingerprint", FormField.getFieldByName(screen.formScreen.fields, "touchIDSwitch").title);
		// The hint is always the last field, and its title is filled in even while it is hidden.
		FormField hint = screen.formScreen.fields.get(screen.formScreen.fields.size() - 1);
		assertEquals("Fingerprint is currently unavailable on this device. Please try again another time.", hint.title);
		assertEquals(View.GONE, hint.view.getVisibility());
		assertTrue(toggle.isEnabled());

		// Checking the switch only starts the prompt; the flag stays false until the prompt
		// reports success.
		toggle.setChecked(true);
		assertFalse(GardafenSdk.eventBus.getUserData().hasBiometricsEnabled());
		// A cancelled prompt flips the switch back off once its callback runs on the main looper.
		ShadowBiometricPrompt.cancelCurrentSession();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(toggle.isChecked());
		toggle.setChecked(true);
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GardafenSdk.eventBus.getUserData().hasBiometricsEnabled());
		// Turning the switch off clears the flag immediately, with no prompt.
		toggle.setChecked(false);
		assertFalse(GardafenSdk.eventBus.getUserData().hasBiometricsEnabled());
	}

	@Test
	public void withoutBiometricHardwareTheSwitchIsOffAndTheHintShows() throws Exception {
		MainActivity activity = App.start();
		BiometricsScreen screen = open(activity);
		SwitchCellView toggle = (SwitchCellView) screen.fieldViews.get("touchIDSwitch");
		FormField hint = screen.formScreen.fields.get(screen.formScreen.fields.size() - 1);
		// Without hardware the hint reads with two empty gaps, and the assertion matches that
		// exact text.
		assertEquals("To use  for the app, you must first have  enabled on your device.", hint.title);
		assertTrue(App.texts(screen.container).contains(hint.title));
		assertFalse(toggle.isEnabled());
		assertFalse(toggle.isChecked());
		// Cancelling the screen leads to Welcome.
		screen.onCancel();
		assertEquals("Welcome", activity.navigator.controller.formScreen.name);
	}
}

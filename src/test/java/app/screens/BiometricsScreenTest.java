package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.UserData;
import com.gardafen.members.sdk.views.SwitchCellView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class BiometricsScreenTest {
	@Test
	public void withoutBiometricHardwareTheSwitchIsOffAndTheHintShows_aResultStoresTheFlag() throws Exception {
		MainActivity activity = App.start();
		GardafenSdk.eventBus.setUserData(new UserData(new JSONObject().put("member_id", 7)));
		activity.navigator.openScreen(false, false, "BiometricsSettings");
		BiometricsScreen screen = (BiometricsScreen) activity.navigator.controller;
		SwitchCellView toggle = (SwitchCellView) screen.fieldViews.get("touchIDSwitch");
		FormField hint = screen.formScreen.fields.get(screen.formScreen.fields.size() - 1);
		assertEquals("To use  for the app, you must first have  enabled on your device.", hint.title);
		assertFalse(toggle.isEnabled());
		assertFalse(toggle.isChecked());

		screen.onResult(true, 5);
		assertTrue(GardafenSdk.eventBus.getUserData().hasBiometricsEnabled());
		screen.onCancel();
		assertEquals("Welcome", activity.navigator.controller.formScreen.name);
	}
}

/*
 * Pairs a pharmacy's served JSON with the screen controller that owns it; both are fixed at
 * construction.
 */
package messages;

import org.json.JSONObject;

import screens.ScreenController;

/**
 * The pharmacy a list or map row stands for: its served data, carried by the row until the screen
 * submits it.
 */
public class PharmacySelection {
	public final JSONObject rawData;
	public final ScreenController owner;

	public PharmacySelection(JSONObject rawData, ScreenController owner) {
		this.rawData = rawData;
		this.owner = owner;
	}
}

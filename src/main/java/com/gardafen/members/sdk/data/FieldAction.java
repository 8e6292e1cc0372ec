/*
 * Parses an action definition into its parts and lists of navigation steps; strings also serves
 * other parsers that need a string list.
 */
package com.gardafen.members.sdk.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What a field or screen does when it is acted on: a type ("screen", "modal_screen", "url",
 * "dialog", ...), its value (a screen identifier, a url, ...) and extra data.
 */
public class FieldAction {
	public String type;
	public String value;
	public JSONObject data;
	public boolean needsValidation;
	/**
	 * Non-null even from the empty constructor, so callers can iterate without checks.
	 */
	public List<String> preNavigation = new ArrayList<>();
	public List<String> postNavigation = new ArrayList<>();

	public FieldAction() {
	}

	public FieldAction(JSONObject json) {
		type = json.optString("type", null);
		value = json.optString("value", null);
		data = json.optJSONObject("data");
		// An absent flag reads as false.
		needsValidation = json.optBoolean("needsValidation");
		preNavigation = strings(json.optJSONArray("preNavigation"));
		postNavigation = strings(json.optJSONArray("postNavigation"));
	}

	static ArrayList<String> strings(JSONArray array) {
		ArrayList<String> list = new ArrayList<>();
		// A null array gives an empty list; entries turn into text, e.g. 5 becomes "5".
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.optString(i));
		}
		return list;
	}
}

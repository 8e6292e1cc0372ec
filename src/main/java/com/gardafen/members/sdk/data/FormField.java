package com.gardafen.members.sdk.data;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One field of a screen as the server defines it; its view writes itself into {@link #view}.
 */
public class FormField {
	public String name;
	public String type;
	public String title = "";
	public String text;
	public String placeholder = "";
	public String image = "";
	public String color = "";
	public String textColor = "";
	public String accessibilityLabel;
	public List<String> params = new ArrayList<>();
	public HashMap<String, Object> data = new HashMap<>();
	public FieldAction action;
	public FormScreen screen;
	public View view;
	public int topMargin;

	public FormField() {
	}

	public FormField(JSONObject json, FormScreen screen) {
		this.screen = screen;
		name = json.optString("name", null);
		type = json.optString("type", null);
		title = json.optString("title");
		text = json.optString("text", null);
		placeholder = json.optString("placeholder");
		image = json.optString("image");
		color = json.optString("color");
		textColor = json.optString("textColor");
		accessibilityLabel = json.optString("accessibilityLabel", null);
		topMargin = json.optInt("topMargin");
		params = FieldAction.strings(json.optJSONArray("params"));
		data = FormScreen.values(json.optJSONObject("data"));
		JSONObject actionJson = json.optJSONObject("action");
		action = actionJson == null ? null : new FieldAction(actionJson);
	}

	static List<FormField> list(JSONArray array, FormScreen screen) {
		List<FormField> fields = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				fields.add(new FormField(item, screen));
			}
		}
		return fields;
	}

	/**
	 * The field with this name, null when there is none.
	 */
	public static FormField getFieldByName(List<FormField> fields, String name) {
		for (FormField field : fields) {
			if (field != null && name.equals(field.name)) {
				return field;
			}
		}
		return null;
	}
}

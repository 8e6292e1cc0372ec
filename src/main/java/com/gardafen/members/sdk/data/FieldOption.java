/*
 * Parses one option of a field and keeps a link back to that field; list parses an array of them
 * for FormField.
 */
package com.gardafen.members.sdk.data;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One option of a field (a checkbox, a choice, a page): what it shows, what it sends, and whether it is chosen.
 */
public class FieldOption {
	public String name;
	public String text = "";
	public String value = "";
	public String description;
	public boolean selected;
	public List<Link> links = new ArrayList<>();
	public FormField field;
	public View view;

	public FieldOption() {
	}

	public FieldOption(JSONObject json, FormField field) {
		this.field = field;
		name = json.optString("name", null);
		// Without a fallback optString gives empty text, so text and value are never null from
		// JSON, while name and description may be.
		text = json.optString("text");
		value = json.optString("value");
		description = json.optString("description", null);
		selected = json.optBoolean("selected");
		links = Link.list(json.optJSONArray("links"), field);
	}

	static List<FieldOption> list(JSONArray array, FormField field) {
		List<FieldOption> options = new ArrayList<>();
		// A null array gives an empty list; entries that are not objects are skipped.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				options.add(new FieldOption(item, field));
			}
		}
		return options;
	}
}

/*
 * Parses the layouts of a container field, each with an id and the fields it holds, for
 * FormField's constructor.
 */
package com.gardafen.members.sdk.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One layout of a container field (a page of a carousel, the body of a container): its id and the
 * fields that it holds.
 */
public class FormFieldLayout {
	public String layoutId;
	public List<FormField> containerFields = new ArrayList<>();

	public FormFieldLayout(JSONObject json, FormField field) {
		// An absent id reads as empty text.
		layoutId = json.optString("layoutId");
		JSONArray fields = json.optJSONArray("fields");
		for (int i = 0; fields != null && i < fields.length(); i++) {
			JSONObject item = fields.optJSONObject(i);
			if (item != null) {
				// Nested fields belong to the container's screen, not to the container, so
				// field.screen must already be set.
				containerFields.add(new FormField(item, field.screen));
			}
		}
	}

	static List<FormFieldLayout> list(JSONArray array, FormField field) {
		List<FormFieldLayout> layouts = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			// Non-object entries are skipped.
			if (item != null) {
				layouts.add(new FormFieldLayout(item, field));
			}
		}
		return layouts;
	}
}

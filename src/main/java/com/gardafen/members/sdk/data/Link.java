/*
 * Turns a JSON array of link runs into Link objects, each tied to the field it belongs to.
 */
package com.gardafen.members.sdk.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A run of a text that links somewhere: string is the linked text, url where it leads ("http://bold" marks bold text).
 */
public class Link {
	public String string;
	public String url;
	public FormField field;

	public Link() {
	}

	public Link(JSONObject json, FormField field) {
		this.field = field;
		// Missing keys read as empty strings here; only the no-argument constructor leaves string
		// and url null.
		string = json.optString("string");
		url = json.optString("url");
	}

	static List<Link> list(JSONArray array, FormField field) {
		List<Link> links = new ArrayList<>();
		// A null array yields an empty list, and entries that are not JSON objects are skipped.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				links.add(new Link(item, field));
			}
		}
		return links;
	}
}

/*
 * Reads one conditional rule: the governing field's name and its required value.
 */
package com.gardafen.members.sdk.data;

import org.json.JSONObject;

/**
 * A rule that ties fields to another one of their screen: they apply while the field named
 * fieldName has the value value ({"field": ..., "value": ...}).
 */
public class FieldConditional {
	public final String fieldName;
	public final Object value;

	public FieldConditional(JSONObject json) {
		fieldName = json.optString("field", null);
		// The raw JSON value, of any JSON type.
		value = json.opt("value");
	}
}

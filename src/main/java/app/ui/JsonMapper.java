/*
 * Converts both ways between org.json values and Java maps, lists and arrays, recursing into
 * nested values. toJson walks maps, collections and object arrays. toMap and toList go through
 * fromJson, which turns a JSONObject into a HashMap, a JSONArray into an ArrayList and
 * JSONObject.NULL into null.
 */
package app.ui;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/**
 * Converts between JSON and plain collections.
 */
public final class JsonMapper {
	private JsonMapper() {
	}

	/**
	 * A map becomes a JSONObject, a collection or array a JSONArray; other values stay as they are.
	 */
	public static Object toJson(Object value) throws JSONException {
		if (value instanceof Map) {
			JSONObject json = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				// Keys become strings, so a key 1 and a key "1" land on the same name, and the
				// entry iterated last wins.
				json.put(String.valueOf(e.getKey()), toJson(e.getValue()));
			}
			return json;
		}
		if (value instanceof Collection) {
			JSONArray json = new JSONArray();
			for (Object item : (Collection<?>) value) {
				json.put(toJson(item));
			}
			return json;
		}
		if (value instanceof Object[]) {
			JSONArray json = new JSONArray();
			for (Object item : (Object[]) value) {
				json.put(toJson(item));
			}
			return json;
		}
		// Null becomes JSONObject.NULL so the key or slot is kept rather than dropped; strings,
		// numbers and booleans pass through unchanged.
		return value == null ? JSONObject.NULL : value;
	}

	/**
	 * A JSONObject as a map, nested objects as maps and arrays as lists; null gives an empty map.
	 */
	public static java.util.HashMap<String, Object> toMap(JSONObject json) throws JSONException {
		java.util.HashMap<String, Object> map = new java.util.HashMap<>();
		if (json != null) {
			for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				map.put(key, fromJson(json.get(key)));
			}
		}
		return map;
	}

	/** A JSONArray as a list, nested objects as maps and arrays as lists. */
	@SuppressWarnings("unchecked")
	public static java.util.List<Object> toList(JSONArray array) throws JSONException {
		// A null array reaches fromJson as null and comes back as null, not as an empty list.
		return (java.util.List<Object>) fromJson(array);
	}

	private static Object fromJson(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			java.util.ArrayList<Object> list = new java.util.ArrayList<>();
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				list.add(fromJson(((JSONArray) value).get(i)));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}
}

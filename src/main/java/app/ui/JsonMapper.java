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
		return value == null ? JSONObject.NULL : value;
	}
}

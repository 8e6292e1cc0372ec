/*
 * Wraps one response for a screen. The constructor parses any "fields" array into FormField
 * objects at once, so fields is ready as soon as the event exists; getJsonParams reads the
 * "params" object anew on each call.
 */
package api;

import org.json.JSONObject;

/**
 * The answer to a screen's request: its path, whether it succeeded and its JSON.
 */
public class ResponseEvent {
	private final String path;
	private final boolean success;
	public JSONObject json;
	/** The fields that the answer brings (its "fields": a chat's new messages), none when absent. */
	public final java.util.List<com.gardafen.members.sdk.data.FormField> fields = new java.util.ArrayList<>();

	public ResponseEvent(String path, boolean success, JSONObject json) {
		this.path = path;
		this.success = success;
		this.json = json;
		// A null json, or one without a "fields" array, leaves fields empty rather than null.
		if (json != null && json.optJSONArray("fields") != null) {
			app.ui.FieldFactory.parseFieldList(fields, json.optJSONArray("fields"), false, null, null);
		}
	}

	public String getPath() {
		return path;
	}

	public boolean isSuccess() {
		return success;
	}

	/** The params that the answer hands on to the next request (its "params" object), null when none. */
	public JSONObject getJsonParams() {
		return json == null ? null : json.optJSONObject("params");
	}
}

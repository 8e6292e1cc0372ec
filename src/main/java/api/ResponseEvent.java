package api;

import org.json.JSONObject;

/**
 * The answer to a screen's request: its path, whether it succeeded and its JSON.
 */
public class ResponseEvent {
	private final String path;
	private final boolean success;
	public JSONObject json;

	public ResponseEvent(String path, boolean success, JSONObject json) {
		this.path = path;
		this.success = success;
		this.json = json;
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

/*
 * Parses heartbeat-related response bodies into a Heartbeat or a provider-state event, and returns
 * null on any failure.
 */
package response

import app.signaling.ProviderState
import org.json.JSONObject

object ResponseMapper {
    /**
     * The body as the given type; null when it is not JSON or lacks a required key.
     */
    fun parse(body: String, type: ResponseType): Heartbeat? = runCatching {
        // Malformed JSON throws here, and runCatching turns that into null.
        val json = JSONObject(body)
        // The when covers every ResponseType, so a new type needs its own branch here.
        when (type) {
            // getString and getLong throw when a key is missing, so a body without url, token or
            // initial_delay gives null.
            ResponseType.HEARTBEAT -> Heartbeat(
                json.getString("url"),
                json.getString("token"),
                json.getLong("initial_delay"),
            )
        }
    }.getOrNull()

    /** The end of a session that a heartbeat answer reports ({"state": DONE/..., "info"}), else null. */
    fun event(body: String): Pair<ProviderState, String>? = runCatching {
        val json = JSONObject(body)
        // valueOf throws on an unknown state name, which becomes null; a missing info falls back
        // to optString's default.
        ProviderState.valueOf(json.getString("state")) to json.optString("info")
    }.getOrNull()
}

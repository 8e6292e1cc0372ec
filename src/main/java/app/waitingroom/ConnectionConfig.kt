/*
 * Holds the waiting room's connection settings, built from JSON by Parser; only conference_id is
 * required.
 */
package app.waitingroom

import com.gardafen.members.sdk.data.FieldAction
import json.JsonParser
import org.json.JSONObject

/**
 * The waiting room's "screen_data": who joins which conference, the handshake endpoints, the
 * timeouts (s, 0 = the defaults) and the actions run when the session is ready or times out.
 */
data class ConnectionConfig(
    val conferenceId: String,
    val attendeeId: String,
    val attendeeToken: String,
    val waitingHandshakeUrl: String,
    val heartbeatHandshakeUrl: String?,
    val backgroundTimeout: Long,
    val globalTimeout: Long,
    val sessionReadyAction: FieldAction?,
    val timeoutActions: List<FieldAction>?,
) {
    /**
     * An absent timeout_actions gives null, while an empty array gives an empty list; an element
     * that is not an object throws.
     */
    object Parser : JsonParser<ConnectionConfig> {
        /**
         * getString throws JSONException when conference_id is missing, which fails the whole
         * parse. Other strings default to "" (an empty heartbeat url becomes null), and numbers
         * default to 0. {"conference_id":"c1","global_timeout":30} gives attendeeId "",
         * backgroundTimeout 0, globalTimeout 30 and both action fields null.
         */
        override fun fromJson(rawData: JSONObject) = ConnectionConfig(
            conferenceId = rawData.getString("conference_id"),
            attendeeId = rawData.optString("attendee_id"),
            attendeeToken = rawData.optString("attendee_token"),
            waitingHandshakeUrl = rawData.optString("waiting_handshake_url"),
            heartbeatHandshakeUrl = rawData.optString("heartbeat_handshake_url").ifEmpty { null },
            backgroundTimeout = rawData.optLong("background_timeout"),
            globalTimeout = rawData.optLong("global_timeout"),
            sessionReadyAction = rawData.optJSONObject("session_ready_action")?.let { FieldAction(it) },
            timeoutActions = rawData.optJSONArray("timeout_actions")?.let { actions ->
                (0 until actions.length()).map { FieldAction(actions.getJSONObject(it)) }
            },
        )
    }
}

/*
 * Turns one JSON entry into an event paired with its raw state definition, dropping entries whose
 * event is missing or unknown.
 */
package com.gardafen.members.sdk.actions

import org.json.JSONObject

/** One entry of a field's "actionEventStates": the event and the state definition that it applies. */
data class ActionEventState(val event: ActionEventType, val state: JSONObject) {
    companion object {
        /** Null for a missing object or an unknown event. */
        @JvmStatic
        fun fromJsonOrNull(json: JSONObject?): ActionEventState? {
            val event = ActionEventType.fromValue(json?.optString("event")) ?: return null
            // json is not null here, since a null object yields no event.
            return ActionEventState(event, json!!)
        }
    }
}

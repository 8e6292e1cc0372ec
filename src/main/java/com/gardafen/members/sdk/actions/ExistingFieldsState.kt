/*
 * Reads one entry that sets a named field of the screen to a value; optString turns a missing name
 * into empty text, which yields no entry.
 */
package com.gardafen.members.sdk.actions

import org.json.JSONObject

/** One entry of "existingFieldsStates": the value that a named field of the screen takes. */
data class ExistingFieldsState(val name: String, val value: Any?) {
    companion object {
        /** Null when the entry names no field. */
        @JvmStatic
        fun fromJsonOrNull(json: JSONObject): ExistingFieldsState? =
            json.optString("name").takeIf { it.isNotEmpty() }?.let { ExistingFieldsState(it, json.opt("value")) }
    }
}

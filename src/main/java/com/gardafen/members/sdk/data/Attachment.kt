/*
 * Builds a served attachment's name and extension from its JSON; either stays null when its key is
 * absent.
 */
package com.gardafen.members.sdk.data

import org.json.JSONObject

/** A file attached to a field or message: its name and its extension ("pdf"). */
data class Attachment(val name: String?, val attachmentExtension: String?) {
    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): Attachment =
            Attachment(json.optString("name", null), json.optString("extension", null))
    }
}

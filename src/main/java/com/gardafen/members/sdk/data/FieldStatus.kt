/*
 * Parses a named dialog of a screen with its own fields, each pointing back to that screen.
 */
package com.gardafen.members.sdk.data

import org.json.JSONObject

/**
 * A status dialog of a screen: its name, the fields it shows, its options ("data") and its layout.
 */
class FieldStatus(json: JSONObject, screen: FormScreen?) {
    val name: String? = json.optString("name", null)
    val data: JSONObject? = json.optJSONObject("data")
    val layout: LayoutInfo? = LayoutInfo.fromJson(json.optJSONObject("layout"))
    /**
     * A missing array gives an empty list, and entries that are not objects are dropped.
     */
    val fields: MutableList<FormField> = json.optJSONArray("fields").let { array ->
        (0 until (array?.length() ?: 0)).mapNotNull { array!!.optJSONObject(it)?.let { item -> FormField(item, screen) } }.toMutableList()
    }
}

/*
 * Turns a field's data map into a FieldSpec, reading the nested JSON of items, texts, icons and
 * links into their own FieldSpec types. Every value is read with a type check or an opt call, so a
 * wrong type or a missing key gives null instead of throwing. For example, a "borderWidth" given
 * as the string "2" gives null.
 */
package app.ui

import com.gardafen.members.sdk.data.FieldSpec
import com.gardafen.members.sdk.data.Link
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the style of a card field from its data: "borderWidth", "borderColor", "cornerRadius",
 * "color" and "items" (each {"type": "item"|"divider", "title"/"subtitle"/"details": {"text", "params",
 * "textAlignment", "textColor", "relativeWidth", "links"}, "icon": {"name", "width", "color"},
 * "padding", "isHeader", "height"}). What is missing stays null.
 */
object StyleParser {
    @JvmStatic
    fun parse(data: Map<String, Any?>): FieldSpec {
        // Items must be a JSONArray; entries that are not objects are skipped, so the list can be
        // shorter than the array.
        val items = data["items"] as? JSONArray
        return FieldSpec(
            borderWidth = data["borderWidth"] as? Number,
            borderColor = data["borderColor"] as? String,
            cornerRadius = data["cornerRadius"] as? Number,
            color = data["color"] as? String,
            items = items?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::item) } },
        )
    }

    private fun item(json: JSONObject) = FieldSpec.Item(
        type = json.optString("type", null),
        title = json.optJSONObject("title")?.let(::text),
        subtitle = json.optJSONObject("subtitle")?.let(::text),
        details = json.optJSONObject("details")?.let(::text),
        icon = json.optJSONObject("icon")?.let {
            FieldSpec.Icon(it.optString("name", null), it.optString("width", null), it.optString("color", null))
        },
        padding = json.optJSONObject("padding"),
        isHeader = if (json.has("isHeader")) json.optBoolean("isHeader") else null,
        height = json.opt("height") as? Number,
    )

    private fun text(json: JSONObject): FieldSpec.Text {
        // Each param is read as a string, so a number 5 becomes "5"; link entries that are not
        // objects are dropped.
        val params = json.optJSONArray("params")
        val links = json.optJSONArray("links")
        return FieldSpec.Text(
            text = json.optString("text", null),
            params = params?.let { array -> (0 until array.length()).map { array.optString(it) } },
            textAlignment = json.optString("textAlignment", null),
            textColor = json.optString("textColor", null),
            relativeWidth = json.opt("relativeWidth") as? Number,
            links = links?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let { l -> Link(l, null) } } },
        )
    }
}

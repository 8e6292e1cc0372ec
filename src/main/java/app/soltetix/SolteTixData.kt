/*
 * Models a served templated list. Parser builds it from JSON, and items picks the objects of the
 * named data set that the template renders at the given position.
 */
package app.soltetix

import json.JsonParser
import org.json.JSONObject

/**
 * A served templated list (the screen data "templated_list"): where its items go among the
 * screen's fields, the field template of one item, and the data sets that the items are made of.
 */
class SolteTixData(
    val position: SolteTixPosition?,
    val template: JSONObject?,
    val data: JSONObject,
    val dataSetKey: String
) {
    /** The items go next to the field of this name: above or below it. */
    class SolteTixPosition(val fieldName: String, val alignment: Alignment) {
        enum class Alignment { ABOVE, BELOW }
    }

    /** The data models of the items: the objects of the data set. */
    val items: List<JSONObject>
        get() {
            // A missing set gives an empty list and non-object entries are dropped, and the list
            // is recomputed on every read.
            val set = data.optJSONArray(dataSetKey) ?: return emptyList()
            return (0 until set.length()).mapNotNull { set.optJSONObject(it) }
        }

    /**
     * {"position": {"field_name", "alignment": "above"|"below"}, "template": {field}, "data": {sets},
     * "data_set_key": key of the set shown (default "items")}.
     */
    object Parser : JsonParser<SolteTixData> {
        override fun fromJson(rawData: JSONObject) = SolteTixData(
            rawData.optJSONObject("position")?.let {
                // field_name is required, so getString throws without it. Alignment defaults to
                // "below" and is uppercased before valueOf, so "Above" gives ABOVE and an unknown
                // word throws.
                SolteTixPosition(it.getString("field_name"), SolteTixPosition.Alignment.valueOf(it.optString("alignment", "below").uppercase()))
            },
            rawData.optJSONObject("template"),
            rawData.optJSONObject("data") ?: JSONObject(),
            rawData.optString("data_set_key", "items")
        )
    }
}

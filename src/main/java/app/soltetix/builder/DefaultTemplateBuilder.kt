/*
 * Builds one form field per item whose index lies in the requested range. The template JSON is
 * copied as text, each "{{key}}" is replaced by the item's value, and the text is parsed back. The
 * field is then renamed with the index, passed to the optional callback and tagged in its data.
 * DefaultPaginationPresenter calls it with the visible page's range.
 */
package app.soltetix.builder

import app.soltetix.SolteTixData
import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject

/**
 * Makes each item's field from the list's template: "{{key}}" in the template's texts becomes the
 * item's value of key, the name gets the item's index, and the field's data keeps the item type
 * (templated_field_type) and the item (templated_field_data_model_key). The callback may change
 * each field's JSON first (dataModel, itemField, index, first index of the range).
 */
class DefaultTemplateBuilder(
    private val solteTix: SolteTixData,
    private val itemType: String?,
    val screenType: String?,
    private val callback: ((JSONObject, JSONObject, Int, Int) -> Unit)?
) : TemplateBuilder {

    override fun build(range: IntRange?): List<FormField> {
        val template = solteTix.template ?: return emptyList()
        val items = solteTix.items
        // Indexes outside the items are dropped: with 5 items and range 3..7, only 3 and 4 get
        // fields, and the callback's last argument is 3.
        val indexes = (range ?: items.indices).filter { it in items.indices }
        return indexes.map { index ->
            val model = items[index]
            var text = template.toString()
            for (key in model.keys()) {
                // Quoting escapes quotes and backslashes in the value, so the replaced text still
                // parses at JSONObject(text).
                text = text.replace("{{$key}}", JSONObject.quote(model.optString(key)).removeSurrounding("\""))
            }
            val itemField = JSONObject(text)
            itemField.put("name", template.optString("name", "item") + "." + index)
            callback?.invoke(model, itemField, index, indexes.first())
            // Data is read after the callback, so data the callback put on itemField is kept and
            // extended.
            val data = itemField.optJSONObject("data") ?: JSONObject()
            data.put("templated_field_type", itemType)
            data.put("templated_field_data_model_key", model)
            itemField.put("data", data)
            FormField(itemField, null)
        }
    }
}

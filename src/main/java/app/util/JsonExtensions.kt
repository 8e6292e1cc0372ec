/*
 * Extension helpers over org.json objects and arrays for converting to lists and maps, merging,
 * filtering, copying and appending. Thin wrappers hand JSON to FieldFactory to build form fields.
 */
package app.util

import app.ui.FieldFactory
import com.gardafen.members.sdk.data.FieldConditional
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.FormScreen
import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.toJsonObjectList() =
    (0 until length()).map { optJSONObject(it) }.filterNotNull()

fun JSONObject.toStringMap() = keys().asSequence().toList().associateWith { getString(it) }

/**
 * Mutates and returns the receiver. Keys missing here are added, nested objects merge recursively
 * and arrays are concatenated. Any other clash, including a non-object or non-array value already
 * here, takes the source value. For example, {a:{x:1},l:[1]} merged with {a:{y:2},l:[2],b:3}
 * becomes {a:{x:1,y:2},l:[1,2],b:3}.
 */
fun JSONObject.deepMerge(source: JSONObject): JSONObject {
    source.keys().forEach { key ->
        val sourceValue = source.get(key)
        if (!has(key)) {
            put(key, sourceValue)
        } else {
            when {
                sourceValue is JSONObject -> {
                    optJSONObject(key)?.deepMerge(sourceValue) ?: put(key, sourceValue)
                }
                sourceValue is JSONArray -> {
                    val array = optJSONArray(key)
                    if (array != null) (0 until sourceValue.length()).forEach {
                        array.put(sourceValue[it])
                    }
                    else
                        put(key, sourceValue)
                }
                else -> put(key, sourceValue)
            }
        }
    }
    return this
}

/**
 * Builds a new object from the keys the predicate accepts and leaves the receiver unchanged.
 */
inline fun JSONObject.filter(predicate: (JSONObject, String) -> Boolean): JSONObject {
    val json = JSONObject()
    keys().asSequence().forEach {
        if (predicate(this, it)) json.put(it, get(it))
    }
    return json
}

/**
 * Serialising and reparsing yields a copy that shares no nested objects with the receiver.
 */
fun JSONObject.copyJson() = JSONObject(toString())

fun JSONObject.isNotEmpty() = length() > 0

fun JSONArray.parseFieldList(isMultiColumn: Boolean, screen: FormScreen, conditional: FieldConditional? = null) =
    arrayListOf<FormField>().also {
        FieldFactory.parseFieldList(it, this, isMultiColumn, screen, conditional)
    }

fun JSONObject.parseField(
    fields: List<FormField>? = null,
    isPartOfMultiRow: Boolean = false,
    screen: FormScreen? = null,
    conditional: FieldConditional? = null,
): FormField =
    FieldFactory.parseField(
        this,
        fields,
        isPartOfMultiRow,
        screen,
        conditional
    )

/**
 * getJSONObject throws for any entry that is not an object.
 */
fun JSONArray.appendObjects(array: JSONArray) {
    for (i in 0 until array.length()) {
        put(array.getJSONObject(i))
    }
}

/**
 * Skips JSON null values and overwrites keys already present.
 */
fun JSONObject.putAllNonNull(other: JSONObject?) {
    (other?.keys())?.forEach {
        if (!other.isNull(it))
            put(it, other[it])
    }
}

fun JSONObject.putIfAbsent(key: String, value: JSONObject) = apply {
    if (!has(key)) {
        put(key, value)
    }
}

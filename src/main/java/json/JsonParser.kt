/*
 * The parser contract: implementers supply fromJson, which may throw, and fromJsonOrNull turns any
 * Exception into null.
 */
package json

import org.json.JSONObject

/**
 * Turns a served JSON object into a model of type T.
 */
interface JsonParser<T> {
    fun fromJson(rawData: JSONObject): T

    /**
     * The model, or null when the JSON does not make one.
     */
    fun fromJsonOrNull(json: JSONObject): T? = try {
        fromJson(json)
    } catch (e: Exception) {
        null
    }
}

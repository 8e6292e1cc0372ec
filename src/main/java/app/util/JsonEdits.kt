/*
 * Two in-place edits of org.json values.
 */
package app.util

import org.json.JSONArray
import org.json.JSONObject

/** Puts the object under the key, in place of what was there. */
fun JSONObject.putObject(key: String, value: JSONObject): JSONObject = put(key, value)

/** Fills target in place with the elements of source: the same length, source's elements in order. */
fun replaceElements(target: JSONArray, source: JSONArray) {
    // Trims from the end, then overwrites by index: a target of 5 and a source of 3 lose two
    // elements, then slots 0 to 2 are set.
    while (target.length() > source.length()) {
        target.remove(target.length() - 1)
    }
    for (i in 0 until source.length()) {
        target.put(i, source.opt(i))
    }
}

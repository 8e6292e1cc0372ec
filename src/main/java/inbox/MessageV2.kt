/*
 * Wraps one served inbox message and reads its texts once, when it is built.
 */
package inbox

import org.json.JSONObject

/**
 * A message of the inbox, as the server sends it: its title, subtitle, and the served data.
 */
class MessageV2(val rawData: JSONObject) {
    /**
     * The null fallback leaves title null when it is absent, whereas subtitle falls back to empty.
     */
    val title: String? = rawData.optString("title", null)
    val subtitle: String = rawData.optString("subtitle")
}

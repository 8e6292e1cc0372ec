/*
 * Turns a palettes JSON object into Palette values, each holding its id and a map from property to
 * string.
 */
package parser

import org.json.JSONObject
import theme.Palette

/**
 * Reads a "palettes" object: {"<paletteId>": {"<property>": "<colour>", ...}, ...}. An entry that
 * is not an object is skipped.
 */
class PaletteParser {
    /**
     * A non-object entry gives null from optJSONObject and mapNotNull drops it. The order follows
     * the JSONObject's key iteration.
     */
    fun parse(json: JSONObject): Collection<Palette> =
        json.keys().asSequence().mapNotNull { id ->
            json.optJSONObject(id)?.let { props -> Palette(id, props.keys().asSequence().associateWith { props.optString(it) }) }
        }.toList()
}

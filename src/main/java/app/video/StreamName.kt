package app.video

import org.json.JSONObject

/**
 * Stream data of a remote stream, parsed from JSON by [Parser.parse]
 *
 * @param name Stream name
 * @param label The label for the stream name
 * @param isMain Whether it is the main stream or any
 */
class StreamName(val name: String, val label: String, private val isMain: Boolean) {

    companion object Parser {
        /**
         * Null input returns null, as does a string that is not valid JSON. Missing fields become
         * an empty string or false.
         */
        fun parse(data: String?): StreamName? {
            data ?: return null
            return try {
                val jsonData = JSONObject(data)
                StreamName(
                    name = jsonData.optString("name"),
                    label = jsonData.optString("label"),
                    isMain = jsonData.optBoolean("isMain")
                )
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Check whether this input arg "other" is similar to "StreamName" or not, with data class style
     */
    override fun equals(other: Any?): Boolean {
        // Equality compares name, label and isMain, matching hashCode below so that instances work
        // as map keys.
        if (this === other) return true
        if (other !is StreamName) return false
        if (this.name != other.name) return false
        if (this.label != other.label) return false
        if (this.isMain != other.isMain) return false
        return true
    }

    /**
     * override the hashCode based on the [name], [label] and [isMain] params similar to data class
     */
    override fun hashCode(): Int {
        // The hash follows the data-class pattern. For example, name hash 1 with label hash 2 and
        // isMain true gives (1*31+2)*31+1 = 1024.
        var result = name.hashCode()
        result = 31 * result + label.hashCode()
        result = 31 * result + if (isMain) 1 else 0
        return result
    }

    /**
     * Make the [toString] implementation equivalent to data class [toString]
     */
    override fun toString(): String {
        return "StreamName(name=$name, label=$label, isMain=$isMain)"
    }
}

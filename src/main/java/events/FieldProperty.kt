/*
 * Carries one server-sent property update for a field; the enum lists the kinds a field view may
 * apply through handleProperty.
 */
package events

import org.json.JSONObject

/**
 * An update of one field's property sent by the server: its [type], an optional [value] and optional [data].
 */
class FieldProperty(val type: PropertyType, val value: String?, val data: JSONObject?) {

    enum class PropertyType {
        TEXT, IMAGE, TINT_COLOR, IS_SELECTED, IS_ERROR_STATUS, CLEAR_INPUT, UPDATE_DROPDOWN_INPUT, UPDATE_CAROUSEL_PAGES
    }
}

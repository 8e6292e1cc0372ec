package app.screens

import app.ui.FieldView
import org.json.JSONObject

/**
 * The base of the chat screens of a message room (the room's id is "message_room_id" in the
 * server's answers).
 */
open class MessagingScreen : screens.ChatScreen() {
    /**
     * An answer about this room sets the values it names on the room screen's fields (its
     * toggles), by field name.
     */
    fun applyMessageToggles(json: JSONObject?) {
        json?.keys()?.forEach { name ->
            (fieldViews[name] as? FieldView)?.setFieldValue(json.get(name))
        }
    }

    companion object {
        /** Whether the answer comes from a message room. */
        @JvmStatic
        fun isFromMessageRoom(json: JSONObject?): Boolean = json?.has("message_room_id") == true
    }
}

/*
 * Names the user events a field's state can answer and maps their JSON strings back to them.
 */
package com.gardafen.members.sdk.actions

/** The user event that a field's action event state answers ("event" in the definition). */
enum class ActionEventType(val value: String) {
    ON_CLICK_EVENT("onClick");

    companion object {
        @JvmStatic
        fun fromValue(value: String?): ActionEventType? = entries.firstOrNull { it.value == value }
    }
}

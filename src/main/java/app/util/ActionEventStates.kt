/*
 * Keeps one ResettableLazy of parsed action event states per form field, stored in the field's
 * data map so every accessor below shares it. The first read parses the labels'
 * "actionEventStates" array. setActionEventStates replaces the held value with the parse of a
 * given array, and resetActionEventStates resets that same holder.
 */
package app.util

import app.cache.ResettableLazy
import app.cache.ResettableLazyImpl
import app.ui.FieldLabels
import com.gardafen.members.sdk.actions.ActionEventState
import com.gardafen.members.sdk.actions.ActionEventType
import com.gardafen.members.sdk.actions.ExistingFieldsState
import com.gardafen.members.sdk.data.FormField
import org.json.JSONArray
import org.json.JSONObject

private fun FormField.createActionEventStatesLazy(): ResettableLazy<List<ActionEventState>?> = ResettableLazyImpl {
    FieldLabels.getLabels(this)?.optJSONArray("actionEventStates").parseActionEventStates()
}

// The parsed states are kept in the field's data map so they are parsed only once.
@Suppress("UNCHECKED_CAST")
private fun FormField.getCachedActionEventStates() =
    (data["ActionEventStatesMemory"] as? ResettableLazy<List<ActionEventState>?>) ?: createActionEventStatesLazy().also {
        data["ActionEventStatesMemory"] = it
    }

/**
 * If every entry fails to parse, the result is an empty list. Null comes only from a null object
 * or a missing key.
 */
fun JSONObject?.parseExistingFieldsStates() =
    this?.optJSONArray("existingFieldsStates")?.let { array ->
        (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.let { ExistingFieldsState.fromJsonOrNull(it) }
        }
    }

/**
 * A null state list counts as having no click event.
 */
fun FormField.hasOnClickEvent() = getActionEventStates()?.any { it.event == ActionEventType.ON_CLICK_EVENT } == true

/**
 * Returns null for a null array and also when no entry parses, so it never returns an empty list.
 */
fun JSONArray?.parseActionEventStates() =
    this?.let { array ->
        (0 until array.length()).mapNotNull { ActionEventState.fromJsonOrNull(array.optJSONObject(it)) }
            .takeIf { it.isNotEmpty() }
    }

/**
 * "a|b" gives ["a", "b"]; an empty string gives null.
 */
fun String?.parseActionEventStatesTags() = this?.takeIf { it.isNotEmpty() }?.split("|")?.toList()?.takeIf { it.isNotEmpty() }

fun FormField.setActionEventStates(json: JSONArray?) =
    getCachedActionEventStates().set(json.parseActionEventStates())

fun FormField.getActionEventStates() = getCachedActionEventStates().value

/**
 * optString returns an empty string for a missing key, and the tag parser maps that to null.
 */
fun FormField.getActionEventStatesTags() =
    FieldLabels.getLabels(this)?.optString("actionEventStatesTags").parseActionEventStatesTags()

fun FormField.resetActionEventStates() {
    return getCachedActionEventStates().reset()
}

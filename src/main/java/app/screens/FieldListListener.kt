package app.screens

import com.gardafen.members.sdk.data.FormField

/**
 * Both types may be null.
 */
interface FieldListListener {
    /** The type of the screen that lists the items. */
    val screenType: String?
    /** The type that each item's field is tagged with (templated_field_type). */
    val itemType: String?

    /**
     * Called to populate the fields
     */
    fun setFields(fields: List<FormField>)
}

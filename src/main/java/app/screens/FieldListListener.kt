package app.screens

import com.gardafen.members.sdk.data.FormField

/**
 * Both the title and the subtitle may be null.
 */
interface FieldListListener {
    val title: String?
    val subtitle: String?

    /**
     * Called to populate the fields
     */
    fun setFields(fields: List<FormField>)
}

package app.soltetix.builder

import com.gardafen.members.sdk.data.FormField

/**
 * Makes the fields of a templated list's items.
 */
interface TemplateBuilder {
    /** The fields of the items in range (all items when it is null). */
    fun build(range: IntRange?): List<FormField>?
}

/*
 * Static helpers over a field's data map and its nested layouts, where several names are aliases
 * of one check. flattenFields walks each layout's containerFields recursively and lists a field
 * before the fields inside it, and findFirst searches that list only when nested is set.
 */
package app.ui

import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Link
import org.json.JSONObject

/**
 * Reads what a field's definition says about its texts: its "labels" data, its spoken label, and
 * which of its links stand in its title.
 */
object FieldLabels {
    /**
     * Gives null when the field has no "labels" entry or when the entry is not a JSONObject;
     * setLabel then puts a new object in its place.
     */
    @JvmStatic
    fun getLabels(field: FormField): JSONObject? = field.data["labels"] as? JSONObject

    /** Puts a value into the field's "labels" data (made when it has none): a dialog's entry learns what it acts on. */
    @JvmStatic
    fun setLabel(field: FormField, key: String, value: Any?) {
        (getLabels(field) ?: JSONObject().also { field.data["labels"] = it }).put(key, value)
    }

    /** The field's spoken name: its accessibility label, else its title (what [labelFor] gives). */
    @JvmStatic
    fun accessibilityLabel(field: FormField): String? = labelFor(field)

    /**
     * An alias of accessibilityLabel, which itself returns labelFor; a blank accessibility label
     * counts as missing.
     */
    @JvmStatic
    fun getAccessibilityLabel(field: FormField): String? = accessibilityLabel(field)

    /** The name that a field's label shows: its accessibility label, else its title. */
    @JvmStatic
    fun labelFor(field: FormField): String? = field.accessibilityLabel?.takeIf { it.isNotBlank() } ?: field.title

    /** The fewest characters the field's value may have ("minLength"), null when it sets none. */
    @JvmStatic
    fun getMinLength(field: FormField): Int? = (field.data["minLength"] as? Number)?.toInt()

    /**
     * Works like getMinLength: a Number is cut to an Int by toInt, so 12.7 gives 12, and a string
     * value gives null.
     */
    @JvmStatic
    fun getMaxLength(field: FormField): Int? = (field.data["maxLength"] as? Number)?.toInt()

    /** A link acts when its text stands in the field's title and it leads somewhere. */
    @JvmStatic
    fun isActionableLink(field: FormField, link: Link): Boolean =
        !link.string.isNullOrEmpty() && !link.url.isNullOrEmpty() && field.title?.contains(link.string) == true

    /**
     * isLinkRelevant and isLinkEnabled are both isActionableLink. The empty-text check matters
     * because every title contains the empty string, and a null title is never actionable.
     */
    @JvmStatic
    fun isLinkRelevant(field: FormField, link: Link): Boolean = isActionableLink(field, link)

    @JvmStatic
    fun isLinkEnabled(field: FormField, link: Link): Boolean = isActionableLink(field, link)

    /** The field and the fields of its containers, depth first. */
    @JvmStatic
    fun flattenFields(field: FormField): Collection<FormField> =
        listOf(field) + field.fieldLayouts.flatMap { it.containerFields.orEmpty() }.flatMap { flattenFields(it) }

    /** The first field that matches; with [nested] the fields inside containers are searched too. */
    @JvmStatic
    fun findFirst(fields: List<FormField>, nested: Boolean, predicate: (FormField) -> Boolean): FormField? =
        (if (nested) fields.flatMap { flattenFields(it) } else fields).firstOrNull(predicate)

    /** The views of the fields that have one. */
    @JvmStatic
    fun collectViews(fields: List<FormField>): List<android.view.View> = fields.mapNotNull { it.view }
}

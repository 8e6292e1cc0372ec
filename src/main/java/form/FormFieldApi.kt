package form

import events.FieldProperty

/**
 * A field view that takes property updates sent for its field.
 */
interface FormFieldApi {
    /** Applies [property] to the view; false when the view has nothing for its type. */
    fun handleProperty(property: FieldProperty): Boolean

    /** The view's own state goes back to its start (nothing to do by default). */
    fun onReset() {}

    /** A date shown by the view is formatted again (nothing to do by default). */
    fun refreshDatePicker() {}
}

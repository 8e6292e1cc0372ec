package events

/**
 * Something that happened in a field's view, for tracking: its [name] and a [value] such as the page shown.
 */
data class FieldEvent(val name: String, val value: String?)

package messages

/**
 * What a row that expands (views.rows.ExpandableRow) shows: its name, its sub label, and the
 * details below them while it is expanded (blank when it has none).
 */
data class RowData(val nameLabel: String, val subLabel: String, val subLabelLower: String)

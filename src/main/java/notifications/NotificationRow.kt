package notifications

/** A shown notice: its resolved text and the item it stands for. */
data class NotificationRow(val text: String, val item: NotificationItem)

/*
 * Data class equality compares type and timestamp, so notices of the same type differ by their
 * time.
 */
package notifications

data class NotificationItem(val type: NotificationType, val timestamp: Long)

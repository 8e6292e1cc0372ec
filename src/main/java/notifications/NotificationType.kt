/*
 * The kinds of notice; the only one is visible for 5000 ms.
 */
package notifications

/** The in-call notices; a visible one is shown for durationMillis. */
enum class NotificationType(val isVisible: Boolean, val durationMillis: Long) {
    USER_MUTED(true, 5_000),
}

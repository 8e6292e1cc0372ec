package comm

/**
 * Who joins which conference, how long the app may stay in the background and how long the
 * session may last; actions runs when either runs out.
 */
data class ConnectionTimeouts(
    val conferenceId: String,
    val attendeeId: String,
    val attendeeToken: String,
    val bgTimeoutInMs: Long,
    val sessionTimeoutInMs: Long,
    val actions: () -> Unit,
)

package session

/**
 * The patient's part of a waiting-room session: the attendee token, the session to close when the
 * app stayed too long in the background (pollTimeout, ms), and the session's length (pollPeriod,
 * ms).
 */
class PatientJoinData(
    val token: String,
    val session: AutoCloseable,
    val pollTimeout: Long,
    val pollPeriod: Long,
)

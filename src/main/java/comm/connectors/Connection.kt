package comm.connectors

/**
 * The attendee that a connector has joined to a conference.
 */
data class Connection(val conferenceId: String, val attendeeId: String, val token: String)

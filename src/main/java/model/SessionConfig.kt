/*
 * Holds the values needed to join a video session, read through accessors.
 */
package model

/** The video session to join: the vendor's api key, the session id and the attendee's token. */
class SessionConfig(private val apiKey: String, private val sessionId: String, private val token: String) {
    fun apiKey() = apiKey
    fun sessionId() = sessionId
    fun token() = token

    /**
     * The token is left out, so logging a config shows only the api key and the session id.
     */
    override fun toString() = "SessionConfig(apiKey=$apiKey, sessionId=$sessionId)"
}

package response

/**
 * A heartbeat handshake's answer: where and with which token to beat, and how often (ms).
 */
data class Heartbeat(val url: String, val token: String, val initialDelay: Long)

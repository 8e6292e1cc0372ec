package comm

/**
 * The waiting room's handshake endpoint and, when the visit has one, the heartbeat's (absolute, or
 * relative to the app's server).
 */
data class HandshakeUrls(val waitingUrl: String, val heartbeatUrl: String?)

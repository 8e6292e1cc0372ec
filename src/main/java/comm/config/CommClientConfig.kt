package comm.config

import comm.HandshakeUrls

/**
 * What the comm client's requests need: the handshake endpoints of the waiting room.
 */
data class CommClientConfig(val handshakeUrls: HandshakeUrls)

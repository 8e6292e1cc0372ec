/*
 * Creates connectors under a lock and wraps creation in a Result. The old entry is released before
 * the new one is stored, so at most one connector stays live.
 */
package comm.connectors

import comm.ConnectionTimeouts
import comm.Connector
import comm.Logger

/**
 * Keeps one live connector: creating a new one releases the previous one.
 */
class ConnectorRegistry(
    private val factory: ConnectorFactory,
    private val logger: Logger,
) : Connectors {
    override var entry: Connector? = null
        private set

    @Synchronized
    override fun createConnector(timeouts: ConnectionTimeouts): Result<Connector> = runCatching {
        // The old entry is released before creation. If creation or release throws, onFailure
        // leaves entry null, so no connector remains.
        entry?.release()
        factory.create(timeouts).also {
            logger.debug("Connector created for conference ${timeouts.conferenceId}")
            entry = it
        }
    }.onFailure { entry = null }

    @Synchronized
    override fun shutdown() {
        // After shutdown the entry is null, so getConnection returns null.
        entry?.release()
        entry = null
    }
}

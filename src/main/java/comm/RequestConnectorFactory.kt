/*
 * Creates a new RequestConnector for each set of timeouts. All of them share one store, sender,
 * logger and dispatcher, but each has its own scope and status, so a used connector is replaced,
 * not restarted.
 */
package comm

import kotlinx.coroutines.CoroutineDispatcher
import comm.connectors.ConnectorFactory
import comm.connectors.ConnectionStore

class RequestConnectorFactory(
    private val connectionStore: ConnectionStore,
    private val requestSender: RequestSender,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : ConnectorFactory {
    override fun create(timeouts: ConnectionTimeouts): Connector =
        RequestConnector(timeouts, connectionStore, requestSender, logger, dispatcher)
}

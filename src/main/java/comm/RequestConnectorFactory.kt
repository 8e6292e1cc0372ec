package comm

import kotlinx.coroutines.CoroutineDispatcher
import lc.ConnectorFactory
import yf.ConnectionStore
import zc.Logger

class RequestConnectorFactory(
    private val connectionStore: ConnectionStore,
    private val requestSender: RequestSender,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : ConnectorFactory {
    override fun create(timeouts: ConnectionTimeouts): Connector =
        RequestConnector(timeouts, connectionStore, requestSender, logger, dispatcher)
}

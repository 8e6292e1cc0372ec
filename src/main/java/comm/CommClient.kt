/*
 * Holds a single process-wide communication client whose connectors come from a ConnectorRegistry
 * backed by a request-based connector factory. create builds the connection store, the request
 * sender and that factory once, with callbacks dispatched on the main thread. shutdown passes the
 * shutdown on to the connectors.
 */
package comm

import android.content.Context
import comm.config.CommClientConfig
import kotlinx.coroutines.Dispatchers
import comm.connectors.ConnectorFactory
import comm.connectors.ConnectorRegistry
import comm.connectors.Connectors
import comm.config.ConfigProvider
import logging.LoggerProvider
import comm.connectors.ConnectionStore

class CommClient internal constructor(
    connectorFactory: ConnectorFactory,
    private val logger: Logger,
) : CommClientApi {
    override val connectors: Connectors = ConnectorRegistry(
        connectorFactory,
        logger
    )

    override fun shutdown() {
        logger.debug("CommClient shutting down")
        connectors.shutdown()
    }

    companion object Factory {
        @Volatile
        private var instance: CommClient? = null

        fun create(
            context: Context,
            configProvider: ConfigProvider? = null,
            logger: Logger = LoggerProvider.getFactory().create(),
            commClientConfig: CommClientConfig,
        ): CommClientApi =
            instance ?: synchronized(this) {
                instance ?: run {
                    // ConnectionStore is given the application context instead of the caller's
                    // context, which may be an activity.
                    val applicationContext = context.applicationContext
                    val connectionStore =
                        ConnectionStore(applicationContext, logger, configProvider)
                    val requestSender = RequestSender(
                        logger = logger,
                        callbackDispatcher = Dispatchers.Main,
                        commClientConfig = commClientConfig
                    )
                    val connectorFactory = RequestConnectorFactory(
                        connectionStore,
                        requestSender,
                        logger,
                        Dispatchers.Main
                    )
                    CommClient(connectorFactory, logger)
                        .also { instance = it }
                }
            }
    }
}

package connector

/**
 * Any listener that a [Connector] accepts: a [ConnectorEventListener] gets its status events, a
 * [ConnectorDataListener] the data it receives.
 */
interface ConnectorListener

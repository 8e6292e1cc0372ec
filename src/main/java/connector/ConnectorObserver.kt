package connector

import events.ConnectorEvent

/**
 * Observer of a [Connector].
 */
interface ConnectorObserver {
    /**
     * Invoked with an event from a connector.
     *
     * @param event the event
     */
    fun onStatusChanged(event: ConnectorEvent?)

    /**
     * Invoked to give a `Connector` instance to the `ConnectorObserver`.
     *
     * @param connector the connector
     */
    fun attach(connector: Connector?)
}

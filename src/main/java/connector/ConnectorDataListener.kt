package connector

import data.ConnectorData

/**
 * `ConnectorDataListener` defines a listener to receive data sent
 * from a `Connector`.
 */
interface ConnectorDataListener : ConnectorListener {
    /**
     * Invoked when a `Connector` receives data.
     *
     * @param data The `data` received
     */
    fun onReceive(data: ConnectorData?)
}

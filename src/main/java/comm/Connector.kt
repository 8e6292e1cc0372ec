/*
 * Adds the joined connection, a single ready callback and a release call to the generic connector
 * contract.
 */
package comm

import comm.connectors.Connection

/**
 * A waiting-room connection: started once, ready when the provider joins, released by its owner.
 */
interface Connector : connector.Connector {
    val connection: Connection?

    fun setOnReadyListener(listener: (() -> Unit)?)

    fun release()
}
